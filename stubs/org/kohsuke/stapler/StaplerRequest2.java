// Stands in for the Jenkins host: the web request that Stapler hands to the plugin.
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class StaplerRequest2 {
    private final Map<String, String[]> parameters;
    private final List<Object> ancestors;

    /** The request's parameters, and the objects its URL passes through from the root on. */
    public StaplerRequest2(Map<String, String[]> parameters, Object... ancestors) {
        this.parameters = parameters;
        this.ancestors = List.of(ancestors);
    }

    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    /** The form a browser submits, sent as JSON in the "json" request parameter. */
    public JSONObject getSubmittedForm() throws ServletException {
        String[] json = getParameterValues("json");
        if (json == null || json.length != 1) {
            throw new ServletException("This page expects a form submission");
        }
        return JSONObject.fromObject(json[0]);
    }

    /** The nearest object of the type on the URL's path. */
    public <T> T findAncestorObject(Class<T> type) {
        for (Object ancestor : ancestors.reversed()) {
            if (type.isInstance(ancestor)) {
                return type.cast(ancestor);
            }
        }
        return null;
    }
}
