/*
 * Sets up a job whose smart select parameters are configured the way a job form or a Pipeline
 * symbol would configure them. It prints what the build page would list, then builds the job four
 * ways: from a web form, from a buildWithParameters URL, from the CLI, and with no parameters.
 * Values come from name=value arguments, and an optional --rest=URL adds a parameter whose options
 * are fetched from that URL. The parameters are processed in declaration order, and that order
 * matters: each parameter's shown value is recorded before any parameter that depends on it looks
 * it up.
 */
package io.jenkins.plugins.smartselect.example;

import hudson.cli.BuildCommand;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.StringParameterDefinition;

import io.jenkins.plugins.smartselect.SelectOption;
import io.jenkins.plugins.smartselect.SmartSelectParameterDefinition;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

/**
 * Does Jenkins's part for a job with smart select parameters: configures them as the job form or
 * Pipeline's smartSelect symbol would, shows what the build page lists, and builds the job from
 * the web form, the buildWithParameters URL, the CLI and the defaults. The values submitted come
 * from the command line as name=value arguments; --rest=URL adds a parameter whose options come
 * from the JSON endpoint at that URL, whose origin it allows as an administrator would. The
 * options of zone depend on region's value, which the command line may give.
 */
public final class SmartSelectExample {
    private SmartSelectExample() {
    }

    /**
     * Parses the arguments into submitted values, in command-line order. For example, region=us
     * zone=us-east gives {region=us, zone=us-east}, and an argument without '=' maps its name to
     * "".
     */
    public static void main(String[] args) throws Descriptor.FormException {
        Map<String, String> submitted = new LinkedHashMap<>();
        String restUrl = null;
        for (String argument : args) {
            String[] pair = argument.split("=", 2);
            if (pair[0].equals("--rest")) {
                restUrl = pair[1];
            } else {
                submitted.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }

        // Configured from text, as the job form gives it: choices separated by newlines, and one
        // default value.
        SmartSelectParameterDefinition environment = new SmartSelectParameterDefinition("environment");
        environment.setDescription("Where to deploy");
        environment.setMode("SINGLE");
        environment.setChoices("dev\nstaging\nprod");
        environment.setDefaultValues("staging");

        // Options given as value and label maps, as the Pipeline symbol passes them. No mode is
        // set, so services keeps the default mode, and its default selection is api and web.
        SmartSelectParameterDefinition services = new SmartSelectParameterDefinition("services");
        services.setOptions(List.of(Map.of("value", "api", "label", "API server"),
                Map.of("value", "web", "label", "Web front end"), Map.of("value", "worker", "label", "Queue worker")));
        services.setDefaultValues(List.of("api", "web"));

        // zone's options depend on region, a plain string parameter.
        SmartSelectParameterDefinition zone = new SmartSelectParameterDefinition("zone");
        // Keys of the dependent options are region values; each option is either a plain string or
        // a value and label map.
        zone.setMode("SINGLE");
        zone.setDependsOn("region");
        zone.setDependentOptions(Map.of("eu", List.of("eu-west", "eu-north"),
                "us", List.of(Map.of("value", "us-east", "label", "US East"))));

        // region comes before zone, so region's shown value is already recorded by the time zone
        // asks for it.
        List<ParameterDefinition> parameters = new ArrayList<>(
                List.of(environment, services, new StringParameterDefinition("region", "eu"), zone));
        if (restUrl != null) {
            URI uri = URI.create(restUrl);
            environment.getDescriptor().configure(null, new JSONObject()
                    .element("allowedRestOrigins", uri.getScheme() + "://" + uri.getRawAuthority()));
            SmartSelectParameterDefinition release = new SmartSelectParameterDefinition("release");
            release.setMode("SINGLE");
            release.setRestUrl(restUrl);
            parameters.add(release);
        }

        Job<?, ?> job = new Job<>();
        // The definitions are read back from the job's property, so every source below works on
        // what the job actually declares.
        job.addProperty(new ParametersDefinitionProperty(parameters.toArray(ParameterDefinition[]::new)));
        List<ParameterDefinition> definitions = job.getProperty(ParametersDefinitionProperty.class).getParameterDefinitions();

        System.out.println("The build page lists (* marks the default selection):");
        Map<String, String> shown = new LinkedHashMap<>();
        for (ParameterDefinition definition : definitions) {
            String name = definition.getName();
            // A plain string parameter shows its default value as text; for the other branches,
            // select is bound by the pattern.
            if (!(definition instanceof SmartSelectParameterDefinition select)) {
                shown.put(name, (String) definition.getDefaultParameterValue().getValue());
                System.out.println("  " + name + ": a text field, " + shown.get(name));
            } else if (!select.getDependencies().isEmpty()) {
                // The build page's script asks the options endpoint with its parents' current values.
                JSONObject parents = new JSONObject();
                // For each parent, uses the command-line value if there is one, otherwise what the
                // page shows for that parent, which is why parents have to be listed before the
                // parameter that depends on them.
                select.getDependencies().forEach(parent -> parents.put(parent, submitted.getOrDefault(parent, shown.get(parent))));
                String answer = ((SmartSelectParameterDefinition.DescriptorImpl) select.getDescriptor())
                        .doOptions(job, name, parents.toString(), false).getBody();
                System.out.println("  " + name + ": the options endpoint answers " + answer + " for " + parents);
                // Records the default from the answer's data object; optString gives "" when there
                // is no default.
                shown.put(name, JSONObject.fromObject(answer).getJSONObject("data").optString("defaultValue"));
            } else {
                SmartSelectParameterDefinition.OptionView view = select.getView();
                StringBuilder line = new StringBuilder("  " + name + ":");
                for (SelectOption option : view.getOptions()) {
                    // An asterisk marks options in the default selection.
                    line.append(' ').append(option.getValue()).append(" (").append(option.getLabel()).append(')')
                            .append(view.isSelected(option.getValue()) ? "*" : "");
                }
                System.out.println(line + (view.getError().isEmpty() ? "" : " error: " + view.getError()));
                // For a multi select, the default value is the selected values joined with commas.
                shown.put(name, view.getDefaultValue());
            }
        }

        // The browser submits every parameter, the shown selection unless the command line changes it.
        Map<String, JSONObject> entries = new LinkedHashMap<>();
        // Builds one form entry per parameter, in page order. Each entry takes the command-line
        // value if there is one, otherwise the shown value.
        shown.forEach((name, value) -> entries.put(name,
                new JSONObject().element("name", name).element("value", submitted.getOrDefault(name, value))));
        // The request carries the whole form as a "json" parameter, so a dependent parameter can
        // read its parents' values from the other entries.
        StaplerRequest2 form = new StaplerRequest2(Map.of("json",
                new String[] {new JSONObject().element("parameter", JSONArray.fromObject(entries.values())).toString()}), job);
        build("the web form", definitions, definition -> definition.createValue(form, entries.get(definition.getName())));

        // Only values given on the command line go into the query; any parameter left out takes
        // its default.
        Map<String, String[]> query = new LinkedHashMap<>();
        submitted.forEach((name, value) -> query.put(name, new String[] {value}));
        StaplerRequest2 url = new StaplerRequest2(query, job);
        build("the buildWithParameters URL", definitions, definition -> definition.createValue(url));

        BuildCommand command = new BuildCommand();
        command.job = job;
        // Every submitted value goes into the command's parameters, so a dependent parameter can
        // read its parents from there.
        command.parameters.putAll(submitted);
        build("the CLI", definitions, definition -> submitted.containsKey(definition.getName())
                ? definition.createValue(command, submitted.get(definition.getName()))
                : definition.getDefaultParameterValue());

        // A timer build submits nothing, so every parameter takes its default; a null default
        // prints as (none).
        build("no parameters (a timer)", definitions, ParameterDefinition::getDefaultParameterValue);
    }

    /**
     * Builds one value per definition and prints the line only if every definition accepts its
     * value. The first IllegalArgumentException rejects the whole build, just as one bad parameter
     * blocks a real build; any other exception propagates.
     */
    private static void build(String source, List<ParameterDefinition> definitions,
            Function<ParameterDefinition, ParameterValue> valueOf) {
        List<String> values = new ArrayList<>();
        try {
            for (ParameterDefinition definition : definitions) {
                ParameterValue value = valueOf.apply(definition);
                values.add(definition.getName() + "=" + (value == null ? "(none)" : value.getValue()));
            }
            System.out.println("A build from " + source + " gets: " + String.join(" ", values));
        } catch (IllegalArgumentException refused) {
            System.out.println("A build from " + source + " is refused: " + refused.getMessage());
        }
    }
}
