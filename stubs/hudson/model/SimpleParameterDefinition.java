// Stands in for the Jenkins host: a parameter whose value is made from a single string.
package hudson.model;

import hudson.cli.CLICommand;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public abstract class SimpleParameterDefinition extends ParameterDefinition {
    private static final long serialVersionUID = 1L;

    protected SimpleParameterDefinition(String name) {
        super(name);
    }

    public abstract ParameterValue createValue(String value);

    @Override
    public ParameterValue createValue(StaplerRequest2 request, JSONObject json) {
        // Unlike Jenkins, where subclasses parse the form's JSON entry, this stub reads only that
        // entry's "value" key.
        return createValue(json.getString("value"));
    }

    @Override
    public ParameterValue createValue(StaplerRequest2 request) {
        String[] values = request.getParameterValues(getName());
        if (values == null) {
            return getDefaultParameterValue();
        }
        if (values.length != 1) {
            throw new IllegalArgumentException("Illegal number of parameter values for " + getName() + ": " + values.length);
        }
        return createValue(values[0]);
    }

    @Override
    public ParameterValue createValue(CLICommand command, String value) {
        return createValue(value);
    }
}
