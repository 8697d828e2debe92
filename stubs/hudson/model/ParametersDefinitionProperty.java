// Stands in for the Jenkins host: the parameters a job declares.
package hudson.model;

import java.util.List;

/**
 * Unlike the Jenkins class, this stub is not a JobProperty.
 */
public class ParametersDefinitionProperty {
    private final List<ParameterDefinition> definitions;

    public ParametersDefinitionProperty(ParameterDefinition... definitions) {
        this.definitions = List.of(definitions);
    }

    public List<ParameterDefinition> getParameterDefinitions() {
        return definitions;
    }

    public ParameterDefinition getParameterDefinition(String name) {
        return definitions.stream().filter(definition -> definition.getName().equals(name)).findFirst().orElse(null);
    }
}
