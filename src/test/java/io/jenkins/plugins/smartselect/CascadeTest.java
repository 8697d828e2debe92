/*
 * Tests options that depend on other parameters' values, as the options endpoint sees them and as
 * each build source sees them. One loopback JSON endpoint is started once for the whole class, and
 * its origin is allowed on the descriptor before any test runs. endpoint.requests counts fetches,
 * which lets the tests tell a cached answer from a new fetch. Parent values come in as a JSON
 * object, and any parent that is left out takes its own default.
 */
package io.jenkins.plugins.smartselect;

import static io.jenkins.plugins.smartselect.Requests.entry;
import static io.jenkins.plugins.smartselect.Requests.form;
import static io.jenkins.plugins.smartselect.Requests.job;
import static io.jenkins.plugins.smartselect.Requests.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hudson.cli.BuildCommand;
import hudson.cli.CLICommand;
import hudson.model.Descriptor.FormException;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.StringParameterDefinition;
import hudson.model.StringParameterValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Options that depend on other parameters' values, as the build page's endpoint and builds ask for them. */
class CascadeTest {
    /**
     * Started in serve and stopped in stop; every test fetches from the same server.
     */
    static JsonEndpoint endpoint;
    /**
     * Obtained from a throwaway definition. Its allowed origins are set once, in serve.
     */
    static final SmartSelectParameterDefinition.DescriptorImpl descriptor =
            (SmartSelectParameterDefinition.DescriptorImpl) new SmartSelectParameterDefinition("any").getDescriptor();

    @BeforeAll
    static void serve() throws IOException, FormException {
        endpoint = new JsonEndpoint().serve("/versions", 200, "application/json", "[\"1.0\", \"2.0\"]");
        // Without this origin, version's REST URL would be refused and version would have no
        // options.
        descriptor.configure(null, new JSONObject().element("allowedRestOrigins", endpoint.origin));
    }

    @AfterAll
    static void stop() {
        endpoint.server.stop(0);
    }

    /**
     * Builds a single select whose options depend on the comma-separated parents. Its options are
     * given as JSON text keyed by the parents' values.
     */
    static SmartSelectParameterDefinition dependent(String name, String dependsOn, String dependentOptions) {
        SmartSelectParameterDefinition parameter = new SmartSelectParameterDefinition(name);
        parameter.setMode("SINGLE");
        parameter.setDependsOn(dependsOn);
        parameter.setDependentOptions(dependentOptions);
        return parameter;
    }

    /** region, a plain parameter; tier, a single select; zone on both; rack on zone; version from REST on region. */
    static Job<?, ?> deployment() {
        SmartSelectParameterDefinition tier = new SmartSelectParameterDefinition("tier");
        tier.setMode("SINGLE");
        tier.setChoices("web\ndb");
        // Keys join the parents' values with commas, in dependsOn order: region eu and tier web
        // select "eu,web".
        SmartSelectParameterDefinition zone = dependent("zone", "region,tier",
                "{\"eu,web\": [\"eu-1\", \"eu-2\"], \"us,web\": [\"us-1\"], \"eu,db\": [\"eu-db\"]}");
        // This default applies only when eu-2 is among the options for the current parents.
        zone.setDefaultValues("eu-2");
        SmartSelectParameterDefinition version = new SmartSelectParameterDefinition("version");
        version.setDependsOn("region");
        // ${region} is filled in with region's value in the query; the test checks the encoding.
        version.setRestUrl(endpoint.origin + "/versions?region=${region}&v=1");
        version.setCacheSeconds(300);
        return job(new StringParameterDefinition("region", "eu"), tier, zone,
                dependent("rack", "zone", "{\"eu-1\": [\"r1\"], \"eu-2\": [\"r2\", \"r3\"]}"), version);
    }

    /**
     * Returns the answer's data object, which holds options and defaultValue, or an error.
     */
    static JSONObject options(Job<?, ?> job, String name, String parents, boolean refresh) {
        return JSONObject.fromObject(descriptor.doOptions(job, name, parents, refresh).getBody()).getJSONObject("data");
    }

    /**
     * Summarises an answer as "values default value", for example "eu-1,eu-2 default eu-2".
     */
    static String values(JSONObject answer) {
        return String.join(",", answer.getJSONArray("options").stream().map(option -> ((JSONObject) option).getString("value")).toList())
                + " default " + answer.getString("defaultValue");
    }

    @Test
    void optionsEndpointAnswersForParentValues() {
        Job<?, ?> job = deployment();
        // Tier falls back to its first choice, web, giving the key "us,web"; eu-2 is not offered,
        // so the first option, us-1, becomes the default.
        assertEquals("us-1 default us-1", values(options(job, "zone", "{\"region\": \"us\"}", false)));
        // Empty parents: region defaults to eu and tier to web, so the key is "eu,web" and the
        // default eu-2 is among the options.
        assertEquals("eu-1,eu-2 default eu-2", values(options(job, "zone", "", false)));
        assertEquals("eu-db default eu-db", values(options(job, "zone", "{\"tier\": \"db\"}", false)));
        // zone itself is not given, so it is derived first: eu and web give zone eu-2, and rack's
        // options for eu-2 are r2 and r3, with the first as default.
        assertEquals("r2,r3 default r2", values(options(job, "rack", "{\"region\": \"eu\"}", false)));
        // "us,db" has no entry, so zone has no options and rack ends up with no options and an
        // empty default.
        assertEquals(" default ", values(options(job, "rack", "{\"region\": \"us\", \"tier\": \"db\"}", false)));

        int before = endpoint.requests.size();
        // version has no mode set, so it is a multi select with no default. The space and the
        // ampersand are form-encoded in the query.
        assertEquals("1.0,2.0 default ", values(options(job, "version", "{\"region\": \"a b&c\"}", false)));
        assertEquals("/versions?region=a+b%26c&v=1", endpoint.requests.getLast());
        // The same parents inside the 300-second cache window are answered without a new request.
        options(job, "version", "{\"region\": \"a b&c\"}", false);
        assertEquals(before + 1, endpoint.requests.size());
        // refresh=true fetches again even though a cached answer exists.
        options(job, "version", "{\"region\": \"a b&c\"}", true);
        assertEquals(before + 2, endpoint.requests.size());
    }

    @Test
    void optionsEndpointRefusesBadInputWithGenericError() {
        // Each parameter here is refused for a different reason: a placeholder in the URL path, a
        // parent that is a multi select, two parameters that depend on each other, a parent nobody
        // declares, and a parent value that is a number, not a string.
        SmartSelectParameterDefinition placeholderInPath = new SmartSelectParameterDefinition("path");
        placeholderInPath.setDependsOn("region");
        placeholderInPath.setRestUrl(endpoint.origin + "/versions/${region}?v=1");
        SmartSelectParameterDefinition multiParent = new SmartSelectParameterDefinition("tiers");
        multiParent.setChoices("web");
        Job<?, ?> job = job(new StringParameterDefinition("region", "eu"), placeholderInPath, multiParent,
                dependent("sized", "tiers", "{\"web\": [\"s\"]}"),
                dependent("a", "b", "{\"x\": [\"y\"]}"), dependent("b", "a", "{\"y\": [\"z\"]}"),
                dependent("orphan", "ghost", "{\"x\": [\"y\"]}"), dependent("zone", "region", "{\"eu\": [\"eu-1\"]}"));
        JSONObject manyParents = new JSONObject();
        JSONObject longParents = new JSONObject();
        // manyParents ends up with 33 short keys, p0 to p32. Because i/2 repeats, longParents ends
        // up with 17 keys, p0 to p16, each 2000 characters long.
        for (int i = 0; i < 33; i++) {
            manyParents.put("p" + i, "v");
            longParents.put("p" + i / 2, "x".repeat(2000));
        }
        Map<String, String> refused = Map.of("a", "", "orphan", "", "path", "", "sized", "", "zone", "{\"region\": 1}");
        // The parameter's name is the assertion message, so a failure points at the case that went
        // wrong.
        refused.forEach((name, parents) -> assertEquals(Messages.OptionsUnavailable(), options(job, name, parents, false).optString("error"), name));
        // For each oversized parents input, the answer carries only the generic error and no
        // options.
        for (String parents : List.of(manyParents.toString(), "{\"region\": \"" + "e".repeat(2049) + "\"}", longParents.toString())) {
            JSONObject answer = options(job, "zone", parents, false);
            assertEquals(Messages.OptionsUnavailable(), answer.getString("error"));
            assertFalse(answer.has("options"));
        }
        // Without BUILD permission, the endpoint throws; finally restores the permission so later
        // tests are unaffected.
        Jenkins.get().setPermission(Item.BUILD, false);
        try {
            assertThrows(SecurityException.class, () -> options(job, "zone", "", false));
        } finally {
            Jenkins.get().setPermission(Item.BUILD, true);
        }
    }

    @Test
    void buildTakesParentsFromWhereItCameFrom() {
        Job<?, ?> job = deployment();
        SmartSelectParameterDefinition zone = (SmartSelectParameterDefinition)
                job.getProperty(ParametersDefinitionProperty.class).getParameterDefinition("zone");
        // The form supplies the parents region us and tier web next to zone's own entry.
        JSONObject[] entries = {entry("region", "us"), entry("tier", "web"), entry("zone", "us-1")};
        assertEquals("us-1", ((StringParameterValue) zone.createValue(form(job, entries), entries[2])).getValue());
        // eu-1 is not among the options for "us,web", so the value is refused.
        assertThrows(IllegalArgumentException.class, () -> zone.createValue(form(job, entries), entry("zone", "eu-1")));

        assertEquals("us-1", zone.createValue(url(job, "region", "us", "zone", "us-1")).getValue());
        // With no zone in the query, region eu and tier's default web give the default eu-2.
        assertEquals("eu-2", zone.createValue(url(job, "region", "eu")).getValue());
        assertThrows(IllegalArgumentException.class, () -> zone.createValue(url(job, "region", "us", "zone", "eu-1")));
        // A parent given twice in the query is refused.
        assertThrows(IllegalArgumentException.class, () -> zone.createValue(url(job, "region", "us", "region", "eu")));

        BuildCommand command = new BuildCommand();
        command.job = job;
        // zone reads region from the command's parameters; tier takes its default.
        command.parameters.put("region", "us");
        assertEquals("us-1", zone.createValue(command, "us-1").getValue());
        assertThrows(IllegalArgumentException.class, () -> zone.createValue(command, "eu-1"));
        // A CLICommand that is not a BuildCommand is refused even for us-1.
        assertThrows(IllegalArgumentException.class, () -> zone.createValue(new CLICommand() { }, "us-1"));
    }
}
