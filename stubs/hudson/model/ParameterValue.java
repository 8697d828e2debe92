// Stands in for the Jenkins host: the value a build takes for a parameter.
package hudson.model;

import java.io.Serializable;

public abstract class ParameterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;

    protected ParameterValue(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public abstract Object getValue();
}
