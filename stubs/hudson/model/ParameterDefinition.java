// Stands in for the Jenkins host: a parameter that a job declares, and the values builds take from it.
package hudson.model;

import hudson.Extension;
import hudson.cli.CLICommand;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public abstract class ParameterDefinition implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<Class<?>, ParameterDescriptor> DESCRIPTORS = new ConcurrentHashMap<>();

    private final String name;
    private String description;

    protected ParameterDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The type's descriptor: its nested class marked @Extension, created once, as extension loading does. */
    public ParameterDescriptor getDescriptor() {
        return DESCRIPTORS.computeIfAbsent(getClass(), type -> {
            for (Class<?> nested : type.getDeclaredClasses()) {
                if (nested.isAnnotationPresent(Extension.class) && ParameterDescriptor.class.isAssignableFrom(nested)) {
                    try {
                        return (ParameterDescriptor) nested.getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e instanceof InvocationTargetException invocation ? invocation.getCause() : e);
                    }
                }
            }
            throw new IllegalStateException("No descriptor is registered for " + type.getName());
        });
    }

    /** A value from the build form: the parameter's entry of the submitted form. */
    public abstract ParameterValue createValue(StaplerRequest2 request, JSONObject json);

    /** A value from the buildWithParameters URL's request parameters; null when there is none. */
    public abstract ParameterValue createValue(StaplerRequest2 request);

    /** A value given to the CLI's build command. */
    public abstract ParameterValue createValue(CLICommand command, String value);

    /** The value of a build that gives none, such as a timer's; null when there is none. */
    public ParameterValue getDefaultParameterValue() {
        return null;
    }

    public boolean isValid(ParameterValue value) {
        return true;
    }

    /** This definition with the value as its default, as a job's rebuild or a Pipeline's properties step makes. */
    public ParameterDefinition copyWithDefaultValue(ParameterValue defaultValue) {
        return this;
    }

    public abstract static class ParameterDescriptor extends Descriptor<ParameterDefinition> {
    }
}
