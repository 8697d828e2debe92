/*
 * Tests options fetched from JSON endpoints served on the loopback address, each endpoint set up
 * to succeed or fail in a particular way. Before each test, the allowed origins are reset to the
 * server's origin, because one test replaces them. The tests check the administrator's setting of
 * allowed origins, parsing, bearer tokens, refusals that show a generic error, caching, and the
 * four ways a build gets its value. endpoint.requests and endpoint.authorizations show what was
 * actually sent.
 */
package io.jenkins.plugins.smartselect;

import static io.jenkins.plugins.smartselect.Requests.entry;
import static io.jenkins.plugins.smartselect.Requests.form;
import static io.jenkins.plugins.smartselect.Requests.job;
import static io.jenkins.plugins.smartselect.Requests.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hudson.cli.BuildCommand;
import hudson.model.Descriptor.FormException;
import hudson.model.Job;
import hudson.model.StringParameterValue;

import java.io.IOException;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Options from a JSON endpoint that a server on the loopback address serves. */
class RestOptionsTest {
    /**
     * Started once for all tests and stopped in stop.
     */
    static JsonEndpoint endpoint;

    static final SmartSelectParameterDefinition.DescriptorImpl descriptor =
            (SmartSelectParameterDefinition.DescriptorImpl) new SmartSelectParameterDefinition("any").getDescriptor();

    @BeforeAll
    static void serve() throws IOException {
        // The paths serve a plain list, value and label objects nested under data.items, a 500
        // status, a text/plain type, and a body of about one mebibyte.
        endpoint = new JsonEndpoint()
                .serve("/versions", 200, "application/json", "[\"1.0\", \"1.1\", \"2.0\"]")
                .serve("/labelled", 200, "application/json; charset=utf-8",
                        "{\"data\": {\"items\": [{\"value\": \"eu\", \"label\": \"Europe\"}]}}")
                .serve("/failing", 500, "application/json", "[\"1.0\"]")
                .serve("/text", 200, "text/plain", "[\"1.0\"]")
                .serve("/large", 200, "application/json", "[\"" + "x".repeat(1024 * 1024) + "\"]");
    }

    @AfterAll
    static void stop() {
        endpoint.server.stop(0);
    }

    @BeforeEach
    void allowServer() throws FormException {
        // Runs before each test because administratorSetsAllowedOrigins leaves different origins
        // behind.
        descriptor.configure(null, new JSONObject().element("allowedRestOrigins", endpoint.origin + "\n"));
    }

    static SmartSelectParameterDefinition rest(String path) {
        SmartSelectParameterDefinition parameter = new SmartSelectParameterDefinition("version");
        parameter.setRestUrl(endpoint.origin + path);
        return parameter;
    }

    @Test
    void administratorSetsAllowedOrigins() throws FormException {
        // Accepts a mixed-case host, a blank line and a trailing slash, and keeps the text exactly
        // as typed.
        descriptor.configure(null, new JSONObject().element("allowedRestOrigins", "https://Options.example\n\nhttp://127.0.0.1:8080/"));
        assertEquals("https://Options.example\n\nhttp://127.0.0.1:8080/", descriptor.getAllowedRestOrigins());
        // Refused: a path, a query, user info, a fragment, a non-HTTP scheme and a missing scheme.
        // One bad line rejects the whole setting even after a good line, and the exception names
        // the field.
        for (String refused : List.of("https://options.example/api", "https://options.example?a=b", "https://user@options.example",
                "https://options.example#top", "ftp://options.example", "options.example")) {
            FormException error = assertThrows(FormException.class,
                    () -> descriptor.configure(null, new JSONObject().element("allowedRestOrigins", "https://ok.example\n" + refused)));
            assertEquals("allowedRestOrigins", error.getFormField());
        }
        // A refused configure leaves the earlier setting in place.
        assertEquals("https://Options.example\n\nhttp://127.0.0.1:8080/", descriptor.getAllowedRestOrigins());
        // Without ADMINISTER, configure throws and the setting stays unchanged.
        Jenkins.get().setPermission(Jenkins.ADMINISTER, false);
        try {
            assertThrows(SecurityException.class, () -> descriptor.configure(null, new JSONObject().element("allowedRestOrigins", "")));
        } finally {
            Jenkins.get().setPermission(Jenkins.ADMINISTER, true);
        }
        assertEquals("https://Options.example\n\nhttp://127.0.0.1:8080/", descriptor.getAllowedRestOrigins());
    }

    @Test
    void listsOptionsFromRestSource() throws Exception {
        SmartSelectParameterDefinition parameter = rest("/versions");
        parameter.setMode("SINGLE");
        parameter.setDefaultValues("1.1");
        // The token is sent as a Bearer Authorization header, as checked below.
        parameter.setRestToken("t0ken");
        SmartSelectParameterDefinition.OptionView view = parameter.getView();
        assertEquals("", view.getError());
        assertEquals(List.of("1.0", "1.1", "2.0"), view.getOptions().stream().map(SelectOption::getValue).toList());
        assertEquals("1.1", view.getDefaultValue());
        assertEquals("Bearer t0ken", endpoint.authorizations.get("/versions"));

        Job<?, ?> job = job(parameter);
        assertEquals("2.0", ((StringParameterValue) parameter.createValue(form(job, entry("version", "2.0")), entry("version", "2.0"))).getValue());
        assertEquals("1.0", parameter.createValue(url(job, "version", "1.0")).getValue());
        // A URL without version takes the default, 1.1.
        assertEquals("1.1", parameter.createValue(url(job)).getValue());
        assertEquals("1.1", parameter.getDefaultParameterValue().getValue());
        BuildCommand command = new BuildCommand();
        command.job = job;
        assertEquals("2.0", parameter.createValue(command, "2.0").getValue());
        // 3.0 is not among the fetched options, so the CLI and the URL both refuse it.
        assertThrows(IllegalArgumentException.class, () -> parameter.createValue(command, "3.0"));
        assertThrows(IllegalArgumentException.class, () -> parameter.createValue(url(job, "version", "3.0")));
    }

    @Test
    void readsValueLabelObjectsUnderItemsPath() {
        SmartSelectParameterDefinition parameter = rest("/labelled");
        // The path walks the nested objects; each item's value and label become an option.
        parameter.setRestItemsPath("data.items");
        assertEquals(List.of(new SelectOption("eu", "Europe")), parameter.getView().getOptions());
        // With no token set, no Authorization header is sent, which the endpoint records as "".
        assertEquals("", endpoint.authorizations.get("/labelled"));
        parameter.setRestItemsPath("data.missing");
        assertEquals(Messages.ViewUnavailable(), parameter.getView().getError());
    }

    @Test
    void refusedSourcesGiveViewErrorAndNoOptions() {
        // A failure status, a non-JSON content type and an oversized body each give the generic
        // error and no options.
        for (String path : List.of("/failing", "/text", "/large")) {
            SmartSelectParameterDefinition.OptionView view = rest(path).getView();
            assertEquals(Messages.ViewUnavailable(), view.getError(), path);
            assertEquals(List.of(), view.getOptions(), path);
        }
        int before = endpoint.requests.size();
        SmartSelectParameterDefinition notAllowed = new SmartSelectParameterDefinition("version");
        notAllowed.setRestUrl("http://localhost:" + endpoint.server.getAddress().getPort() + "/versions");
        assertEquals(Messages.ViewUnavailable(), notAllowed.getView().getError());
        assertEquals(before, endpoint.requests.size());
    }

    @Test
    void cachesOptionsForCacheSeconds() {
        // The default cacheSeconds is 30, so the second view reuses the first fetch.
        SmartSelectParameterDefinition parameter = rest("/versions");
        parameter.getView();
        parameter.getView();
        int loaded = endpoint.requests.size();
        // Changing the token makes the next view fetch again rather than use the cache.
        parameter.setRestToken("changed");
        parameter.getView();
        assertEquals(loaded + 1, endpoint.requests.size());
        // With cacheSeconds 0, every view fetches, giving two more requests.
        parameter.setCacheSeconds(0);
        parameter.getView();
        parameter.getView();
        assertEquals(loaded + 3, endpoint.requests.size());
    }
}
