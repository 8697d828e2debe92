// Stands in for the Jenkins host: a job and its properties, such as its parameters.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Job<JobT, RunT> implements Item {
    private final List<Object> properties = new CopyOnWriteArrayList<>();

    public void addProperty(Object property) {
        properties.add(property);
    }

    public <T> T getProperty(Class<T> type) {
        return properties.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
