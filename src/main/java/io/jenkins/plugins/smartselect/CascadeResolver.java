/*
 * Works out which options a select parameter offers, following its parent parameters recursively
 * through the job's parameter definitions. Parameters without dependencies, and static ones
 * without a dependent-options map, return their own options directly. The rest build one of two
 * things from their parents' values: a lookup key for the parsed dependent-options map, or a URL
 * whose query carries the URL-encoded values, which is handed to the parameter's remote fetch. A
 * parent's value comes from the submitted map when that map holds the parent's name, otherwise
 * from the parent's default. A path set is filled on the way down and emptied in finally blocks,
 * so cycles and chains deeper than sixteen fail with an IllegalArgumentException.
 */
package io.jenkins.plugins.smartselect;

import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.SimpleParameterDefinition;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Resolves the options of a select, either static or depending on parent parameters. */
final class CascadeResolver {
    private CascadeResolver() {
    }

    /**
     * Entry point that starts each resolution with an empty path, so recursion state is never
     * shared between separate calls. Every parent problem surfaces as an IllegalArgumentException
     * carrying a localized message.
     */
    static List<SelectOption> resolve(SmartSelectParameterDefinition parameter, Job<?, ?> job, Map<String, String> submitted) {
        return resolve(parameter, job, submitted, new HashSet<>());
    }

    private static List<SelectOption> resolve(SmartSelectParameterDefinition parameter, Job<?, ?> job, Map<String, String> submitted, Set<String> path) {
        // With no parents, the parameter's own resolved options are final, and the parameter never
        // enters the path.
        if (parameter.getDependencies().isEmpty()) return parameter.getResolvedOptions();
        // A static parameter whose dependencies feed no dependent-options map gets its explicit
        // options. Failing those, it gets one option per choice, with the choice as both value and
        // label, so choices dev and prod become dev/dev and prod/prod.
        if (!parameter.isRemote() && !parameter.hasDependentOptions()) {
            return parameter.getOptions().isEmpty()
                    ? parameter.getChoices().stream().map(v -> new SelectOption(v, v)).toList()
                    : parameter.getOptions();
        }
        // Limits the cascade depth and rejects parameters already on the resolution path
        if (path.size() >= 16 || !path.add(parameter.getName())) {
            // Example: in a chain of seventeen dependent parameters, the seventeenth call finds
            // sixteen names already on the path and throws. A parameter reached again through its
            // own parents fails the add.
            throw new IllegalArgumentException(Messages.CascadeCycle());
        }
        // The finally block removes this name again, so the path holds only the current chain of
        // calls. Two parents that share a grandparent can each resolve it without it being taken
        // for a cycle.
        try {
            if (parameter.hasDependentOptions()) {
                if (job == null) {
                    throw new IllegalArgumentException(Messages.CascadeContext());
                }
                // For a job without parameter definitions this is null, and every dependency then
                // fails as missing.
                ParametersDefinitionProperty properties = job.getProperty(ParametersDefinitionProperty.class);
                List<String> parts = new ArrayList<>();
                for (String dependency : parameter.getDependencies()) {
                    ParameterDefinition definition = properties == null ? null : properties.getParameterDefinition(dependency);
                    String value;
                    // Only single-select smart parents can feed a dependent-options key. The
                    // parent's own options are resolved first, and its submitted or default value
                    // is checked against them by SelectionCodec.selectedFrom.
                    if (definition instanceof SmartSelectParameterDefinition parent) {
                        if (parent.isMulti()) {
                            throw new IllegalArgumentException(Messages.DependentOptionsMultiParent());
                        }
                        List<SelectOption> parentOptions = resolve(parent, job, submitted, path);
                        String submittedValue = submitted.containsKey(dependency) ? submitted.get(dependency) : parent.defaultFor(parentOptions);
                        List<String> selected = SelectionCodec.selectedFrom(submittedValue, parentOptions.stream().map(SelectOption::getValue).toList(), false);
                        value = SelectionCodec.join(selected);
                    } else if (definition instanceof SimpleParameterDefinition simple) {
                        // Other simple parameters are rebuilt from the submitted text or take
                        // their default. The result must pass the definition's own validity check
                        // and hold a String, Boolean or Number; anything else is refused.
                        ParameterValue parameterValue = submitted.containsKey(dependency)
                                ? simple.createValue(submitted.get(dependency)) : simple.getDefaultParameterValue();
                        if (parameterValue == null || !simple.isValid(parameterValue)) {
                            throw new IllegalArgumentException(Messages.ParentInvalid());
                        }
                        Object raw = parameterValue.getValue();
                        if (!(raw instanceof String) && !(raw instanceof Boolean) && !(raw instanceof Number)) {
                            throw new IllegalArgumentException(Messages.ParentSensitive());
                        }
                        value = String.valueOf(raw);
                        if (value.length() > 2048) {
                            throw new IllegalArgumentException(Messages.ParentLength());
                        }
                    } else {
                        throw new IllegalArgumentException(Messages.ParentMissing());
                    }
                    // A blank value from any parent ends resolution with no options rather than
                    // building a partial key.
                    if (value == null || value.isBlank()) return List.of();
                    parts.add(value);
                }
                // Example: parents env and region with values prod and eu give the key prod,eu. A
                // key missing from the map yields an empty list.
                String key = String.join(",", parts);
                return parameter.getParsedDependentOptions().getOrDefault(key, List.of());
            }
            // With no dependent-options map this parameter takes the remote path, which needs the
            // job to look up its parents.
            if (job == null || !parameter.isRemote()) throw new IllegalArgumentException(Messages.CascadeContext());
            ParametersDefinitionProperty properties = job.getProperty(ParametersDefinitionProperty.class);
            String template = parameter.getRestUrl();
            // The position of '?' is taken from the template before any substitution.
            int queryStart = template.indexOf('?');
            for (String dependency : parameter.getDependencies()) {
                String token = "${" + dependency + "}";
                // Parent values may only be substituted into the query part of the URL
                if (queryStart < 0 || template.indexOf(token) <= queryStart) throw new IllegalArgumentException(Messages.CascadePlaceholder());
                ParameterDefinition definition = properties == null ? null : properties.getParameterDefinition(dependency);
                String value;
                if (definition instanceof SmartSelectParameterDefinition parent) {
                    List<SelectOption> parentOptions = resolve(parent, job, submitted, path);
                    String submittedValue = submitted.containsKey(dependency) ? submitted.get(dependency) : parent.defaultFor(parentOptions);
                    // Unlike the dependent-options branch, multi-select parents are allowed here;
                    // their selected values are joined into one string before encoding.
                    List<String> selected = SelectionCodec.selectedFrom(submittedValue, parentOptions.stream().map(SelectOption::getValue).toList(), parent.isMulti());
                    value = SelectionCodec.join(selected);
                } else if (definition instanceof SimpleParameterDefinition simple) {
                    ParameterValue parameterValue = submitted.containsKey(dependency)
                            ? simple.createValue(submitted.get(dependency)) : simple.getDefaultParameterValue();
                    if (parameterValue == null || !simple.isValid(parameterValue)) throw new IllegalArgumentException(Messages.ParentInvalid());
                    Object raw = parameterValue.getValue();
                    if (!(raw instanceof String) && !(raw instanceof Boolean) && !(raw instanceof Number)) {
                        throw new IllegalArgumentException(Messages.ParentSensitive());
                    }
                    value = String.valueOf(raw);
                    if (value.length() > 2048) throw new IllegalArgumentException(Messages.ParentLength());
                } else {
                    throw new IllegalArgumentException(Messages.ParentMissing());
                }
                if (value == null || value.isBlank()) return List.of();
                // URLEncoder with UTF-8 uses form encoding: a space becomes '+', and characters
                // such as '$', '{', '&' and '?' are percent-escaped. A substituted value therefore
                // cannot add query parameters or a new placeholder.
                template = template.replace(token, URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
            // Any placeholder still present names a parameter that is not among the declared
            // dependencies.
            if (template.contains("${")) {
                throw new IllegalArgumentException(Messages.ParentUndeclared());
            }
            return parameter.remoteOptions(template);
        } finally {
            path.remove(parameter.getName());
        }
    }

}
