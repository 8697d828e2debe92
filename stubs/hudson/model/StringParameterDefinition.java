// Stands in for the Jenkins host: the plain string parameter, the usual parent of a dependent select.
package hudson.model;

public class StringParameterDefinition extends SimpleParameterDefinition {
    private static final long serialVersionUID = 1L;

    private final String defaultValue;

    public StringParameterDefinition(String name, String defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }

    @Override
    public StringParameterValue createValue(String value) {
        return new StringParameterValue(getName(), value, getDescription());
    }

    @Override
    public StringParameterValue getDefaultParameterValue() {
        return createValue(defaultValue);
    }
}
