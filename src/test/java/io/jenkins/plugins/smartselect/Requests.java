package io.jenkins.plugins.smartselect;

import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParametersDefinitionProperty;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

/** Builds a job with parameters, and the requests that Jenkins hands to them: a build form's submission and a build URL. */
final class Requests {
    private Requests() {
    }

    /** A job that declares the parameters. */
    static Job<?, ?> job(ParameterDefinition... definitions) {
        Job<?, ?> job = new Job<>();
        job.addProperty(new ParametersDefinitionProperty(definitions));
        return job;
    }

    /** A form entry, as the build page submits it for one parameter. */
    static JSONObject entry(String name, Object value) {
        return new JSONObject().element("name", name).element("value", value);
    }

    /** The build page's form submission, on the job's URL. */
    static StaplerRequest2 form(Job<?, ?> job, JSONObject... entries) {
        String form = new JSONObject().element("parameter", JSONArray.fromObject(entries)).toString();
        return new StaplerRequest2(Map.of("json", new String[] {form}), job);
    }

    /** The buildWithParameters URL's query, given as name and value pairs. */
    static StaplerRequest2 url(Job<?, ?> job, String... pairs) {
        Map<String, String[]> parameters = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            parameters.merge(pairs[i], new String[] {pairs[i + 1]}, (old, added) -> new String[] {old[0], added[0]});
        }
        return new StaplerRequest2(parameters, job);
    }
}
