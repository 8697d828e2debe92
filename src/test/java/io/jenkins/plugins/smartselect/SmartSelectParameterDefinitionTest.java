/*
 * Tests one smart select definition on its own. It checks how each setter parses text or lists and
 * which configurations it refuses, the choices check in the form, what the build page shows, the
 * value a build gets from a web form, a URL, the CLI or the defaults, and copying with a new
 * default. Every test builds its own parameter named target, so no state is shared except the
 * permissions, which are restored after use.
 */
package io.jenkins.plugins.smartselect;

import static io.jenkins.plugins.smartselect.Requests.entry;
import static io.jenkins.plugins.smartselect.Requests.form;
import static io.jenkins.plugins.smartselect.Requests.job;
import static io.jenkins.plugins.smartselect.Requests.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.cli.BuildCommand;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.StringParameterValue;
import hudson.util.FormValidation;

import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.Test;

class SmartSelectParameterDefinitionTest {

    /**
     * Builds a parameter named target from a mode, newline-separated choices and comma-separated
     * defaults.
     */
    private static SmartSelectParameterDefinition select(String mode, String choices, String defaults) {
        SmartSelectParameterDefinition parameter = new SmartSelectParameterDefinition("target");
        parameter.setMode(mode);
        parameter.setChoices(choices);
        parameter.setDefaultValues(defaults);
        return parameter;
    }

    /**
     * Build values are string parameter values; this unwraps the string.
     */
    private static String value(Object parameterValue) {
        return ((StringParameterValue) parameterValue).getValue();
    }

    @Test
    void configuresEachFieldFromTextOrLists() {
        // Choices are trimmed, blank lines are dropped and repeats are dropped, so " dev
        // \n\nprod\ndev" becomes [dev, prod]. Defaults are split on commas and keep their order: "
        // prod,,dev " becomes [prod, dev].
        SmartSelectParameterDefinition parameter = select("SINGLE", " dev \n\nprod\ndev", " prod,,dev ");
        assertEquals(List.of("dev", "prod"), parameter.getChoices());
        assertEquals(List.of("prod", "dev"), parameter.getDefaultValues());
        // A plain string option takes its value as its label, and the repeated "us" is kept once.
        parameter.setOptions("[{\"value\": \"eu\", \"label\": \"Europe\"}, \"us\", \"us\"]");
        List<SelectOption> options = parameter.getOptions();
        // A map without a label gets the value as its label; the list form must parse to the same
        // options as the JSON text form.
        parameter.setOptions(List.of(Map.of("value", "eu", "label", "Europe"), Map.of("value", "us")));
        assertEquals(List.of(new SelectOption("eu", "Europe"), new SelectOption("us", "us")), options);
        assertEquals(options, parameter.getOptions());
        // Parents are split on commas and newlines, trimmed, and repeats are dropped.
        parameter.setDependsOn(" region,\nzone ,region");
        assertEquals(List.of("region", "zone"), parameter.getDependencies());
        // The map and the JSON text forms store the same text, and both "x" and {"value": "x"}
        // parse to the option x labelled x.
        parameter.setDependentOptions(Map.of("eu,a", List.of("x")));
        String fromMap = parameter.getDependentOptions();
        parameter.setDependentOptions("{\"eu,a\": [{\"value\": \"x\"}]}");
        assertEquals(fromMap, parameter.getDependentOptions());
        assertEquals(List.of(new SelectOption("x", "x")), parameter.getParsedDependentOptions().get("eu,a"));
    }

    @Test
    void refusesBadConfiguration() {
        SmartSelectParameterDefinition parameter = new SmartSelectParameterDefinition("target");
        assertThrows(IllegalArgumentException.class, () -> parameter.setMode("BOTH"));
        assertThrows(IllegalArgumentException.class, () -> parameter.setCacheSeconds(-1));
        assertThrows(IllegalArgumentException.class, () -> parameter.setCacheSeconds(301));
        // A parameter cannot depend on itself, and nine parents are refused.
        assertThrows(IllegalArgumentException.class, () -> parameter.setDependsOn("region,target"));
        assertThrows(IllegalArgumentException.class, () -> parameter.setDependsOn("a,b,c,d,e,f,g,h,i"));
        // Options must be a list or a JSON array, and dependent options must be a JSON object.
        assertThrows(IllegalArgumentException.class, () -> parameter.setOptions(Map.of("value", "a")));
        assertThrows(IllegalArgumentException.class, () -> parameter.setOptions("{\"value\": \"a\"}"));
        assertThrows(IllegalArgumentException.class, () -> parameter.setDependentOptions("[\"a\"]"));
        // Each refused setter leaves the previous value: mode stays MULTI, cacheSeconds stays 30
        // and dependsOn stays empty.
        assertEquals("MULTI", parameter.getMode());
        assertEquals(30, parameter.getCacheSeconds());
        assertEquals("", parameter.getDependsOn());
    }

    @Test
    void optionAndChoiceRules() {
        SmartSelectParameterDefinition parameter = new SmartSelectParameterDefinition("target");
        // A value repeated with another label, a label too long, and a comma, which joins stored values.
        assertThrows(IllegalArgumentException.class, () -> parameter.setOptions("[{\"value\": \"a\", \"label\": \"A\"}, \"a\"]"));
        assertThrows(IllegalArgumentException.class, () -> parameter.setOptions(List.of(Map.of("value", "a", "label", "x".repeat(257)))));
        // 257-character labels and choices are refused, as is a list of 2001 choices.
        assertThrows(IllegalArgumentException.class, () -> parameter.setOptions("[\"a,b\"]"));
        assertThrows(IllegalArgumentException.class, () -> parameter.setChoices("a,b"));
        assertThrows(IllegalArgumentException.class, () -> parameter.setChoices("x".repeat(257)));
        assertThrows(IllegalArgumentException.class,
                () -> parameter.setChoices(java.util.stream.IntStream.range(0, 2001).mapToObj(String::valueOf).toList()));
    }

    @Test
    void choicesCheckAnswersOkOrError() {
        SmartSelectParameterDefinition.DescriptorImpl descriptor =
                (SmartSelectParameterDefinition.DescriptorImpl) new SmartSelectParameterDefinition("target").getDescriptor();
        Job<?, ?> job = new Job<>();
        // Two choices pass the check. Input with only blank lines gets the ChoicesRequired error,
        // and a comma fails the check even without a job.
        assertEquals(FormValidation.Kind.OK, descriptor.doCheckChoices(job, "a\nb").kind);
        FormValidation empty = descriptor.doCheckChoices(job, "\n ");
        assertEquals(FormValidation.Kind.ERROR, empty.kind);
        assertEquals(Messages.ChoicesRequired(), empty.getMessage());
        assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckChoices(null, "a,b").kind);
        // Without CONFIGURE permission on the job, the check throws; the permission is restored in
        // finally.
        Jenkins.get().setPermission(Item.CONFIGURE, false);
        try {
            assertThrows(SecurityException.class, () -> descriptor.doCheckChoices(job, "a"));
        } finally {
            Jenkins.get().setPermission(Item.CONFIGURE, true);
        }
    }

    @Test
    void buildPageShowsOptionsAndDefaultSelection() {
        SmartSelectParameterDefinition parameter = select("MULTI", "a\nb\nc", "c,a");
        SmartSelectParameterDefinition.OptionView view = parameter.getView();
        assertEquals(List.of("a", "b", "c"), view.getOptions().stream().map(SelectOption::getValue).toList());
        // Options follow the order of the choices, while the default keeps its given order, c then
        // a.
        assertEquals("c,a", view.getDefaultValue());
        assertTrue(view.isSelected("a"));
        assertFalse(view.isSelected("b"));
        assertEquals("", view.getError());
        // The options JSON lists each option's value and label in order.
        assertEquals("[{\"value\":\"a\",\"label\":\"a\"}]", select("SINGLE", "a", "").getView().getOptionsJson());
    }

    @Test
    void buildFromWebForm() {
        SmartSelectParameterDefinition single = select("SINGLE", "a\nb", "");
        assertEquals("b", value(single.createValue(form(job(single), entry("target", "b")), entry("target", "b"))));
        // A single select refuses two comma-joined values.
        assertThrows(IllegalArgumentException.class, () -> single.createValue(form(job(single)), entry("target", "a,b")));
        SmartSelectParameterDefinition multi = select("MULTI", "a\nb\nc", "");
        // A multi select takes a comma-joined string and refuses an unknown value, or a value sent
        // as a JSON array rather than a string.
        assertEquals("a,c", value(multi.createValue(form(job(multi)), entry("target", "a,c"))));
        assertThrows(IllegalArgumentException.class, () -> multi.createValue(form(job(multi)), entry("target", "a,d")));
        assertThrows(IllegalArgumentException.class, () -> multi.createValue(form(job(multi)), entry("target", List.of("a"))));
    }

    @Test
    void buildFromUrl() {
        SmartSelectParameterDefinition parameter = select("MULTI", "a\nb\nc", "b");
        assertEquals("a,c", value(parameter.createValue(url(job(parameter), "target", "a,c"))));
        // A URL without target takes the default, b.
        assertEquals("b", value(parameter.createValue(url(job(parameter), "other", "x"))));
        // target given twice in the query is refused, not merged.
        assertThrows(IllegalArgumentException.class, () -> parameter.createValue(url(job(parameter), "target", "a", "target", "b")));
        assertThrows(IllegalArgumentException.class, () -> parameter.createValue(url(job(parameter), "target", "d")));
    }

    @Test
    void buildFromCli() {
        SmartSelectParameterDefinition parameter = select("SINGLE", "a\nb", "");
        BuildCommand command = new BuildCommand();
        command.job = job(parameter);
        command.parameters.put("target", "b");
        assertEquals("b", value(parameter.createValue(command, "b")));
        assertThrows(IllegalArgumentException.class, () -> parameter.createValue(command, "c"));
    }

    @Test
    void buildWithoutParametersTakesDefault() {
        // A single select with no default takes its first choice.
        assertEquals("a", value(select("SINGLE", "a\nb", "").getDefaultParameterValue()));
        assertEquals("b", value(select("SINGLE", "a\nb", "b").getDefaultParameterValue()));
        assertEquals("c,a", value(select("MULTI", "a\nb\nc", "c,a").getDefaultParameterValue()));
        // A multi select with no default gets an empty string, and a select with no choices has no
        // default value at all.
        assertEquals("", value(select("MULTI", "a\nb", "").getDefaultParameterValue()));
        assertNull(select("SINGLE", "", "").getDefaultParameterValue());
    }

    @Test
    void copyWithNewDefaultKeepsEverySetting() {
        SmartSelectParameterDefinition parameter = select("MULTI", "a\nb\nc", "a");
        parameter.setDescription("Targets");
        parameter.setOptions(List.of(Map.of("value", "a", "label", "A"), Map.of("value", "b", "label", "B")));
        parameter.setSearchable(false);
        parameter.setRestItemsPath("items");
        parameter.setRestToken("s3cret");
        parameter.setCacheSeconds(5);
        // isValid accepts a comma-joined value only if every part is a choice.
        assertTrue(parameter.isValid(new StringParameterValue("target", "a,b", null)));
        assertFalse(parameter.isValid(new StringParameterValue("target", "c", null)));

        // The copy replaces only the default and keeps every other setting, including the token.
        SmartSelectParameterDefinition copy =
                (SmartSelectParameterDefinition) parameter.copyWithDefaultValue(new StringParameterValue("target", "b", null));
        assertEquals(List.of("b"), copy.getDefaultValues());
        assertEquals("s3cret", copy.getRestToken().getPlainText());
        // Once its default is put back, the copy equals the original, which shows every other
        // setting was copied.
        copy.setDefaultValues("a");
        assertEquals(parameter, copy);
        // A default that is not among the choices returns the same instance unchanged.
        assertSame(parameter, parameter.copyWithDefaultValue(new StringParameterValue("target", "c", null)));
    }
}
