/*
 * Defines a Jenkins build parameter whose value is one or several entries picked from a list,
 * stored as a single string joined by SelectionCodec. The list comes from plain choices, from
 * label/value options, from a REST endpoint, or, when the parameter names parents in dependsOn,
 * from CascadeResolver using the parents' submitted values. Every entry path (form JSON, plain
 * request, CLI) ends in SelectionCodec.selectedFrom, which checks the submission against the
 * options resolved at that moment. REST results are cached per definition in a transient snapshot
 * keyed by URL with a deadline; the setters for the REST source, cache time and dependencies drop
 * it. The nested descriptor persists an administrator-managed list of allowed REST origins, which
 * remoteOptions checks before it reads the cache or fetches.
 */
package io.jenkins.plugins.smartselect;

import hudson.Extension;
import hudson.cli.BuildCommand;
import hudson.cli.CLICommand;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.StringParameterValue;
import hudson.util.FormValidation;
import hudson.util.HttpResponses;
import hudson.util.Secret;

import jakarta.servlet.ServletException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.kohsuke.stapler.verb.POST;

/**
 * Option sources are tried in a fixed order by getResolvedOptions: dependent parameters get none,
 * then the REST URL, then explicit options, then plain choices.
 */
public class SmartSelectParameterDefinition extends ParameterDefinition {

    private static final long serialVersionUID = 1L;

    /**
     * Used only when options is empty and no REST URL is set; each entry then serves as both value
     * and label.
     */
    private List<String> choices = new ArrayList<>();
    /**
     * Configured defaults, kept as entered; they are matched against the current options each time
     * a default is computed, never at configuration time.
     */
    private List<String> defaultValues = new ArrayList<>();
    /**
     * Only "SINGLE" or "MULTI" can be set through setMode; a fresh definition starts in
     * multi-select mode.
     */
    private String mode = "MULTI";
    private boolean searchable = true;
    private List<SelectOption> options = new ArrayList<>();
    /**
     * An empty URL means the parameter is not remote; see isRemote.
     */
    private String restUrl = "";
    private String restItemsPath = "";
    private Secret restToken;
    /**
     * Lifetime of a REST snapshot, limited to 0–300 by the setter; with 0 the deadline equals the
     * load time, so every later call fetches again.
     */
    private int cacheSeconds = 30;
    /**
     * Parent names joined by commas, already trimmed, deduplicated and validated by setDependsOn.
     */
    private String dependsOn = "";
    /**
     * Text produced by DependentOptionsCodec.normalize; empty means no dependent options are
     * configured.
     */
    private String dependentOptions = "";

    public String getDependsOn() { return dependsOn == null ? "" : dependsOn; }
    @DataBoundSetter
    public void setDependsOn(String value) {
        // Names may be separated by commas or line breaks; for example " a,\n b, a " is stored as
        // "a,b".
        String normalized = (value == null ? "" : value).trim();
        List<String> names = Arrays.stream(normalized.split("[,\\r\\n]+")).map(String::trim)
                .filter(name -> !name.isEmpty()).distinct().toList();
        // At most 8 parents; none may equal this parameter's own name, and each must start with a
        // letter, digit or underscore and be at most 128 characters long.
        if (names.size() > 8 || names.stream().anyMatch(name -> name.equals(getName())
                || !name.matches("[\\p{L}\\p{N}_][\\p{L}\\p{N}_.-]{0,127}"))) {
            throw new IllegalArgumentException(Messages.DependenciesInvalid());
        }
        this.dependsOn = String.join(",", names);
        // A change of parents can change what is resolved, so the cached REST result is dropped.
        this.restSnapshot = null;
    }
    /**
     * Because the setter never stores empty entries, an empty string yields an empty list here
     * rather than a list holding one blank name.
     */
    public List<String> getDependencies() {
        return getDependsOn().isEmpty()
                ? List.of()
                : List.of(getDependsOn().split(","));
    }

    public String getDependentOptions() {return dependentOptions == null ? "" : dependentOptions;}
    @DataBoundSetter
    public void setDependentOptions(Object value) {
        // A blank string counts as no dependent options; any other value, string or structured, is
        // normalized by the codec, which may reject it.
        if (value == null || value instanceof String text && text.isBlank()) {
            this.dependentOptions = "";
        } else {
            this.dependentOptions = DependentOptionsCodec.normalize(value);
        }
    }
    public boolean hasDependentOptions() { return !getDependentOptions().isBlank(); }
    /**
     * Parsed from the stored text on each call; nothing is cached.
     */
    Map<String, List<SelectOption>> getParsedDependentOptions() {
        return DependentOptionsCodec.parse(getDependentOptions());
    }
    /**
     * The raw map holds parent parameter values by name, as submitted from the form, the request,
     * the CLI or doOptions.
     */
    public List<SelectOption> getOptionsFor(Job<?, ?> job, Map<String, String> raw) {
        return CascadeResolver.resolve(this, job, raw);
    }
    /**
     * Without parents this uses the normal default rules. With parents it keeps the configured
     * defaults present in the resolved options; for example defaults [b, z] and options [a, b]
     * give "b". In single mode, more than one surviving default is an error, and none falls back
     * to the first option; in multi mode none gives an empty value.
     */
    String defaultFor(List<SelectOption> resolvedOptions) {
        List<String> allowed = resolvedOptions.stream().map(SelectOption::getValue).toList();
        if (getDependencies().isEmpty()) {
            return SelectionCodec.join(effectiveDefaults(allowed));
        }
        List<String> result = defaultValues.stream().filter(allowed::contains).toList();
        if (!isMulti() && result.size() > 1) {
            throw new IllegalArgumentException(Messages.SingleDefaults());
        }
        if (result.isEmpty() && !isMulti() && !allowed.isEmpty()) {
            result = List.of(allowed.get(0));
        }
        return SelectionCodec.join(result);
    }

    // Runtime snapshot; never serialized and never included in equals/hashCode.
    private transient volatile RestSnapshot restSnapshot;

    /**
     * expiresAt is a System.nanoTime deadline; a snapshot is reused only while the current
     * nanoTime is below it and the URL matches.
     */
    private record RestSnapshot(String url, List<SelectOption> options, long expiresAt) {}

    public String getRestUrl() { return restUrl == null ? "" : restUrl; }
    @DataBoundSetter
    public void setRestUrl(String value) {
        // Trimmed, so a URL made only of spaces makes the parameter non-remote.
        this.restUrl = value == null ? "" : value.trim();
        this.restSnapshot = null;
    }

    public String getRestItemsPath() { return restItemsPath == null ? "" : restItemsPath; }
    @DataBoundSetter
    public void setRestItemsPath(String value) {
        this.restItemsPath = value == null ? "" : value.trim();
        this.restSnapshot = null;
    }

    /**
     * A missing token is read as an empty Secret, so callers can take the plain text without a
     * null check.
     */
    public Secret getRestToken() { return restToken == null ? Secret.fromString("") : restToken; }
    @DataBoundSetter
    public void setRestToken(String value) {
        // Secret.fromString also accepts the encrypted form of a secret and restores it, which
        // copyWithDefaultValue relies on.
        this.restToken = Secret.fromString(value);
        this.restSnapshot = null;
    }

    public int getCacheSeconds() { return cacheSeconds; }
    @DataBoundSetter
    public void setCacheSeconds(int seconds) {
        // Values outside 0–300 are rejected before any state changes.
        if (seconds < 0 || seconds > 300) {
            throw new IllegalArgumentException("Cache duration must be between 0 and 300 seconds");
        }
        this.cacheSeconds = seconds;
        this.restSnapshot = null;
    }

    public boolean isRemote() { return !getRestUrl().isEmpty(); }

    /**
     * Synchronized on the same monitor as remoteOptions, so a refresh cannot land in the middle of
     * a load.
     */
    private synchronized void clearRestCache() { this.restSnapshot = null; }

    /**
     * The URL is validated against the allowed origins before the cache is consulted, so a
     * narrowed origin list also blocks cached results. Calls are serialized per definition, so at
     * most one fetch runs at a time. If loading throws, the exception propagates and the old
     * snapshot stays in place.
     */
    synchronized List<SelectOption> remoteOptions(String requestUrl) {
        DescriptorImpl descriptor = (DescriptorImpl) getDescriptor();
        RestOptionSource.validate(requestUrl, descriptor.getAllowedRestOrigins());
        RestSnapshot snapshot = restSnapshot;
        if (snapshot != null && snapshot.url().equals(requestUrl)
                && System.nanoTime() < snapshot.expiresAt()) {
            return snapshot.options();
        }
        List<SelectOption> loaded = RestOptionSource.load(requestUrl, getRestItemsPath(), getRestToken().getPlainText(),
                descriptor.getAllowedRestOrigins());
        // With cacheSeconds 30 the deadline is load time plus 30,000,000,000 nanoseconds; the
        // snapshot is only replaced after a successful load.
        restSnapshot = new RestSnapshot(requestUrl, loaded, System.nanoTime() + TimeUnit.SECONDS.toNanos(cacheSeconds));
        return loaded;
    }

    /** Parameter data for the renderer, with an optional error message. */
    public static final class OptionView {
        /**
         * Options as resolved when the view was built; the renderer reads them through the getters
         * below.
         */
        private final List<SelectOption> options;
        private final String defaultValue;
        private final String error;
        private final Set<String> selected;
        OptionView(List<SelectOption> options, String defaultValue, String error) {
            this.options = options;
            this.defaultValue = defaultValue;
            this.error = error;
            // The default string is split once into a set, so isSelected is a lookup per option
            // rather than a reparse.
            this.selected = new HashSet<>(SelectionCodec.defaultsFrom(defaultValue));
        }
        public List<SelectOption> getOptions() { return options; }
        public String getDefaultValue() { return defaultValue; }
        public String getError() { return error; }
        public String getOptionsJson() { return OptionCodec.toJson(options); }
        /** Whether the value is part of the default selection. */
        public boolean isSelected(String value) { return selected.contains(value); }
    }

    /** Options and defaults for rendering; dependent parameters start empty. */
    public OptionView getView() {
        // Dependent options cannot be resolved without parent values, so the view starts with no
        // options, no default and no error.
        if (!getDependencies().isEmpty()) {
            return new OptionView(List.of(), "", "");
        }
        try {
            List<SelectOption> currentOptions = getResolvedOptions();
            String defaultValue = SelectionCodec.join(
                    effectiveDefaults(currentOptions.stream().map(SelectOption::getValue).toList()));
            return new OptionView(currentOptions, defaultValue, "");
        } catch (IllegalArgumentException unavailable) {
            return new OptionView(List.of(), "", Messages.ViewUnavailable());
        }
    }

    public List<SelectOption> getOptions() {
        // Returns an unmodifiable copy and tolerates a null field.
        return options == null ? List.of() : List.copyOf(options);
    }

    @DataBoundSetter
    public void setOptions(Object source) {
        // The parsed list is copied into a mutable list owned by this definition.
        this.options = new ArrayList<>(OptionCodec.parse(source));
    }

    public String getOptionsText() {
        // No options renders as an empty text rather than an empty JSON list.
        return getOptions().isEmpty() ? "" : OptionCodec.toJson(getOptions());
    }

    public List<SelectOption> getResolvedOptions() {
        if (!getDependencies().isEmpty()) {
            return List.of();
        }
        // Remote options go through the snapshot cache, so this may trigger a fetch when the
        // snapshot has expired.
        if (isRemote()) return remoteOptions(getRestUrl());
        return getOptions().isEmpty()
                ? choices.stream().map(choice -> new SelectOption(choice, choice)).toList()
                : getOptions();
    }

    /**
     * Recomputed on each call through getResolvedOptions, so validation always runs against
     * current options, including a fresh REST fetch when needed.
     */
    private List<String> allowedValues() {
        return getResolvedOptions().stream().map(SelectOption::getValue).toList();
    }

    @DataBoundConstructor
    public SmartSelectParameterDefinition(String name) {
        // The name is set here before any DataBound setter runs, which setDependsOn needs for its
        // self-reference check.
        super(name);
    }

    public List<String> getChoices() {
        return List.copyOf(choices);
    }

    @DataBoundSetter
    public void setChoices(Object source) {
        // choicesFrom accepts the form text as well as the list passed by copyWithDefaultValue.
        this.choices = new ArrayList<>(SelectionCodec.choicesFrom(source));
    }

    public String getChoicesText() {
        // Line-separated text used to fill the configuration form.
        return String.join("\n", choices);
    }

    public List<String> getDefaultValues() {
        return List.copyOf(defaultValues);
    }

    @DataBoundSetter
    public void setDefaultValues(Object source) {
        // defaultsFrom accepts the form text or the string value passed by copyWithDefaultValue.
        this.defaultValues = new ArrayList<>(SelectionCodec.defaultsFrom(source));
    }

    public String getDefaultValuesText() {
        return SelectionCodec.join(defaultValues);
    }

    public String getMode() {
        return mode;
    }

    @DataBoundSetter
    public void setMode(String mode) {
        // A null mode fails this check too, because it equals neither constant.
        if (!"SINGLE".equals(mode) && !"MULTI".equals(mode)) {
            throw new IllegalArgumentException("mode must be SINGLE or MULTI");
        }
        this.mode = mode;
    }

    public boolean isSearchable() {
        return searchable;
    }

    @DataBoundSetter
    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isMulti() {
        return "MULTI".equals(mode);
    }

    private List<String> effectiveDefaults() {
        return effectiveDefaults(allowedValues());
    }

    /**
     * No current options means no defaults. Without configured defaults, single mode takes the
     * first option and multi mode takes none; for example single mode with choices [a, b] gives
     * "a". Otherwise the configured defaults are checked against the current values by
     * selectedFrom.
     */
    private List<String> effectiveDefaults(List<String> current) {
        if (current.isEmpty()) {
            return List.of();
        }
        if (defaultValues.isEmpty()) {
            return isMulti() ? List.of() : List.of(current.get(0));
        }
        return SelectionCodec.selectedFrom(SelectionCodec.join(defaultValues), current, isMulti());
    }

    public String getDefaultValueForBuild() {
        return SelectionCodec.join(effectiveDefaults());
    }

    public boolean isInitiallySelected(String choice) {
        // Resolves options and defaults again on each call, which can include a REST fetch.
        return effectiveDefaults().contains(choice);
    }

    @Override
    public StringParameterValue getDefaultParameterValue() {
        // A dependent parameter cannot resolve its default without parent values, so it offers an
        // empty string.
        if (!getDependencies().isEmpty()) {
            return new StringParameterValue(this.getName(), "", this.getDescription());
        }
        // With nothing to choose from, no default value is offered at all.
        if (allowedValues().isEmpty()) {
            return null;
        }
        return new StringParameterValue(this.getName(), getDefaultValueForBuild(), this.getDescription());
    }

    public StringParameterValue createValue(String submitted) {
        // A bare string carries no parent values, so dependent parameters cannot be created this
        // way.
        if (!getDependencies().isEmpty()) {
            throw new IllegalArgumentException(Messages.ParentsRequired());
        }
        // selectedFrom checks the submission against the current allowed values and the mode
        // before it is joined again.
        List<String> selected = SelectionCodec.selectedFrom(submitted, allowedValues(), isMulti());
        return new StringParameterValue(this.getName(), SelectionCodec.join(selected), this.getDescription());
    }

    @Override public ParameterValue createValue(StaplerRequest2 request, JSONObject json) {
        // The value must be a string or absent; absent means the default for dependent parameters
        // and an empty submission otherwise.
        Object raw = json.opt("value");
        if (raw != null && !(raw instanceof String)) {
            throw new IllegalArgumentException("Parameter value must be a string");
        }
        if (getDependencies().isEmpty()) return createValue(raw == null ? "" : (String) raw);
        Map<String, String> parameters = new HashMap<>();
        try {
            // The form's "parameter" entry is one object for a single parameter or an array for
            // several, and both are read the same way.
            Object parameterJson = request.getSubmittedForm().get("parameter");
            Collection<?> values = parameterJson instanceof JSONArray array ? array : List.of(parameterJson);
            for (Object item : values) {
                if (item instanceof JSONObject object && object.get("name") instanceof String name) {
                    Object value = object.get("value");
                    // String, boolean and numeric values are kept as text; other value types are
                    // skipped, while an entry without a string name fails the whole form and a
                    // repeated name is rejected.
                    if (value instanceof String || value instanceof Boolean || value instanceof Number) {
                        if (parameters.putIfAbsent(name, value.toString()) != null) {
                            throw new IllegalArgumentException(Messages.ParameterDuplicate());
                        }
                    }
                } else {
                    throw new IllegalArgumentException(Messages.FormInvalid());
                }
            }
        } catch (ServletException e) {
            // Form read errors are reported as IllegalArgumentException, like the other submission
            // errors.
            throw new IllegalArgumentException(Messages.FormRead());
        }
        return contextualValue(request.findAncestorObject(Job.class), parameters, (String) raw);
    }

    /**
     * Resolves options for the given parent values, uses defaultFor when nothing was submitted,
     * and keeps only values that selectedFrom accepts for those options.
     */
    private StringParameterValue contextualValue(Job<?, ?> job, Map<String, String> raw, String submitted) {
        List<SelectOption> resolvedOptions = getOptionsFor(job, raw);
        String value = submitted == null ? defaultFor(resolvedOptions) : submitted;
        List<String> selected = SelectionCodec.selectedFrom(
                value, resolvedOptions.stream().map(SelectOption::getValue).toList(), isMulti());
        return new StringParameterValue(this.getName(), SelectionCodec.join(selected), this.getDescription());
    }

    @Override public StringParameterValue createValue(StaplerRequest2 request) {
        String[] raw = request.getParameterValues(this.getName());
        // Each parameter must appear at most once in the request.
        if (raw != null && raw.length != 1) {
            throw new IllegalArgumentException(Messages.ParameterDuplicate());
        }
        if (getDependencies().isEmpty()) {
            // A missing value falls back to the default, which may be null when there are no
            // options.
            return raw == null ? getDefaultParameterValue() : createValue(raw[0]);
        }
        Job<?, ?> job = request.findAncestorObject(Job.class);
        Map<String, String> parameters = new HashMap<>();
        ParametersDefinitionProperty property = job == null
                ? null : job.getProperty(ParametersDefinitionProperty.class);
        if (property != null) {
            // Every parameter defined on the job that appears once in the request becomes a parent
            // value; a repeated one is rejected.
            for (ParameterDefinition definition : property.getParameterDefinitions()) {
                String[] values = request.getParameterValues(definition.getName());
                if (values != null) {
                    if (values.length != 1) {
                        throw new IllegalArgumentException(Messages.ParameterDuplicate());
                    }
                    parameters.put(definition.getName(), values[0]);
                }
            }
        }
        return contextualValue(job, parameters, raw == null ? null : raw[0]);
    }

    @Override public StringParameterValue createValue(CLICommand command, String submitted) {
        // Only the build command carries the job and its other parameter values, so dependent
        // parameters reject other commands.
        if (getDependencies().isEmpty()) return createValue(submitted);
        if (command instanceof BuildCommand build) {
            return contextualValue(build.job, build.parameters == null ? Map.of() : build.parameters, submitted);
        }
        throw new IllegalArgumentException(Messages.CliBuildOnly());
    }

    @Override public boolean isValid(ParameterValue value) {
        // A value is valid only if it is a string value that selectedFrom accepts against the
        // options resolved now.
        if (!(value instanceof StringParameterValue string)) return false;
        try {
            SelectionCodec.selectedFrom(string.getValue(), allowedValues(), isMulti());
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override public ParameterDefinition copyWithDefaultValue(ParameterValue defaultValue) {
        // Values of another type or ones no longer valid leave the definition as it is.
        if (!(defaultValue instanceof StringParameterValue string) || !isValid(defaultValue)) return this;
        SmartSelectParameterDefinition copy = new SmartSelectParameterDefinition(getName());
        copy.setDescription(getDescription());
        copy.setChoices(choices);
        // Options are passed as value/label maps so setOptions parses them the same way as
        // configured data; each setter reapplies its own checks on the copy.
        copy.setOptions(getOptions().stream().map(option -> Map.of(
                "value", option.getValue(), "label", option.getLabel())).toList());
        copy.setMode(mode);
        copy.setSearchable(searchable);
        copy.setRestUrl(getRestUrl());
        copy.setRestItemsPath(getRestItemsPath());
        // The token is handed over in encrypted form and restored by Secret.fromString in the
        // setter.
        copy.setRestToken(getRestToken().getEncryptedValue());
        copy.setCacheSeconds(cacheSeconds);
        copy.setDependsOn(getDependsOn());
        if (hasDependentOptions()) copy.setDependentOptions(getDependentOptions());
        // The accepted value becomes the copy's configured default; the copy starts without a REST
        // snapshot.
        copy.setDefaultValues(string.getValue());
        return copy;
    }

    /**
     * The token is left out of the hash, while equals compares it; equal definitions still hash
     * the same.
     */
    @Override public int hashCode() {
        return Objects.hash(getName(), getDescription(), choices, defaultValues, mode, searchable,
                getOptions(), getRestUrl(), getRestItemsPath(), cacheSeconds, getDependsOn(), getDependentOptions());
    }

    @Override public boolean equals(Object value) {
        if (this == value) return true;
        if (!(value instanceof SmartSelectParameterDefinition other)) return false;
        return Objects.equals(getName(), other.getName())
                && Objects.equals(getDescription(), other.getDescription())
                && Objects.equals(choices, other.choices)
                && Objects.equals(defaultValues, other.defaultValues)
                && Objects.equals(mode, other.mode)
                && searchable == other.searchable
                && Objects.equals(getOptions(), other.getOptions())
                && Objects.equals(getRestUrl(), other.getRestUrl())
                && Objects.equals(getRestItemsPath(), other.getRestItemsPath())
                && Objects.equals(getRestToken().getPlainText(), other.getRestToken().getPlainText())
                && cacheSeconds == other.cacheSeconds
                && Objects.equals(getDependsOn(), other.getDependsOn())
                && Objects.equals(getDependentOptions(), other.getDependentOptions());
    }

    @Extension
    @Symbol("smartSelect")
    public static class DescriptorImpl extends ParameterDescriptor {

        /**
         * Newline-separated origins, stored as entered after an outer trim.
         */
        private String allowedRestOrigins = "";

        public DescriptorImpl() {
            // Restores the persisted origin list when the descriptor is created.
            load();
        }

        /** Newline-separated origins allowed for the REST option source. */
        public String getAllowedRestOrigins() {
            return allowedRestOrigins == null ? "" : allowedRestOrigins;
        }

        public void setAllowedRestOrigins(String value) {
            // Only administrators may change the origin list.
            Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            String normalized = value == null ? "" : value.trim();
            // Each non-blank line must be an origin that RestOptionSource.origin accepts, with no
            // query and a path that is empty or "/"; a line with a path such as /api is rejected.
            // URI.create reports bad syntax as IllegalArgumentException.
            for (String line : normalized.split("\\R")) {
                if (line.isBlank()) continue;
                URI uri = URI.create(line.trim());
                RestOptionSource.origin(uri); // validates the origin
                if (uri.getRawQuery() != null
                        || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath()))) {
                    throw new IllegalArgumentException(Messages.OriginFormat());
                }
            }
            // Stored only after every line has passed, so a bad line leaves the old list in place.
            this.allowedRestOrigins = normalized;
        }

        @Override
        public boolean configure(StaplerRequest2 req, JSONObject json)
                throws FormException {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            try {
                // Any invalid line is reported as a form error on the origins field, and nothing
                // is saved.
                setAllowedRestOrigins(json.optString("allowedRestOrigins", ""));
            } catch (IllegalArgumentException invalid) {
                throw new FormException(Messages.OriginsInvalid(), "allowedRestOrigins");
            }
            save();
            return true;
        }

        /**
         * Returns the options and default value of a parameter of the job,
         * resolved against the submitted parent values.
         */
        @RequirePOST
        public HttpResponse doOptions(
                @AncestorInPath Job<?, ?> job,
                @QueryParameter String name,
                @QueryParameter String parents,
                @QueryParameter boolean refresh) {
            // Requires build permission on the job and a smart select parameter of that name; the
            // request must be a POST.
            if (job == null) throw new IllegalArgumentException("Job is required");
            job.checkPermission(Item.BUILD);
            ParametersDefinitionProperty property = job.getProperty(ParametersDefinitionProperty.class);
            ParameterDefinition definition = property == null ? null : property.getParameterDefinition(name);
            if (!(definition instanceof SmartSelectParameterDefinition parameter)) {
                throw new IllegalArgumentException("Unknown smart select parameter");
            }
            JSONObject result = new JSONObject();
            try {
                // Clearing first makes the resolution below fetch REST options anew.
                if (refresh) parameter.clearRestCache();
                Map<String, String> submitted = new HashMap<>();
                if (parents != null && !parents.isBlank()) {
                    // Size limits apply before and after parsing: at most 32 KiB of text, 32
                    // parents, and string values of at most 2048 characters each.
                    if (parents.length() > 32 * 1024) {
                        throw new IllegalArgumentException(Messages.ParentsLength());
                    }
                    JSONObject json = JSONObject.fromObject(parents);
                    if (json.size() > 32) {
                        throw new IllegalArgumentException(Messages.ParentsCount());
                    }
                    for (Object rawEntry : json.entrySet()) {
                        Map.Entry<?, ?> item = (Map.Entry<?, ?>) rawEntry;
                        Object value = item.getValue();
                        if (!(value instanceof String text) || text.length() > 2048) {
                            throw new IllegalArgumentException(Messages.ParentsFormat());
                        }
                        submitted.put(item.getKey().toString(), text);
                    }
                }
                List<SelectOption> options = parameter.getOptionsFor(job, submitted);
                result.put("options", JSONArray.fromObject(OptionCodec.toJson(options)));
                // The default is computed from the same resolved options that are returned, so
                // both stay consistent.
                result.put("defaultValue", parameter.defaultFor(options));
            } catch (IllegalArgumentException unavailable) {
                // Report a generic error without details.
                result.put("error", Messages.OptionsUnavailable());
            }
            // Errors are reported inside a normal JSON response under "error" rather than as an
            // HTTP failure.
            return HttpResponses.okJSON(result);
        }

        @Override
        public String getDisplayName() {
            return Messages.DisplayName();
        }

        /** Requires at least one valid choice. */
        @POST
        public FormValidation doCheckChoices(@AncestorInPath Item item, @QueryParameter String value) {
            // Without an item the check needs administrator rights; otherwise it needs configure
            // permission on the item. An empty parse result or a parse error is reported as a
            // field error.
            if (item == null) Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            else item.checkPermission(Item.CONFIGURE);
            try {
                List<String> parsed = SelectionCodec.choicesFrom(value);
                return parsed.isEmpty()
                        ? FormValidation.error(Messages.ChoicesRequired())
                        : FormValidation.ok();
            } catch (IllegalArgumentException ex) {
                return FormValidation.error(ex.getMessage());
            }
        }
    }
}
