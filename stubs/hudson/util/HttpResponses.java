// Stands in for the Jenkins host: ready-made web answers.
package hudson.util;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;

public final class HttpResponses {
    private HttpResponses() {
    }

    /** A JSON answer that wraps the data as {"status": "ok", "data": ...}. */
    public static HttpResponse okJSON(JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("status", "ok");
        body.put("data", data);
        return body::toString;
    }
}
