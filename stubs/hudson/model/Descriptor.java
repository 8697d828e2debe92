// Stands in for the Jenkins host: a descriptor, whose own fields are its global configuration.
package hudson.model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public abstract class Descriptor<T> {

    public abstract String getDisplayName();

    /** Takes the global configuration form's section; the host saves nothing when it throws. */
    public boolean configure(StaplerRequest2 request, JSONObject json) throws FormException {
        return true;
    }

    /** Reads the fields back from the home folder, if they were saved. */
    public synchronized void load() {
        Path file = configFile();
        if (!Files.exists(file)) {
            return;
        }
        try {
            JSONObject json = JSONObject.fromObject(Files.readString(file));
            for (Field field : persistedFields()) {
                if (json.has(field.getName())) {
                    field.set(this, json.get(field.getName()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the fields to the home folder. */
    public synchronized void save() {
        JSONObject json = new JSONObject();
        try {
            for (Field field : persistedFields()) {
                json.put(field.getName(), field.get(this));
            }
            Files.writeString(configFile(), json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Path configFile() {
        return Jenkins.get().getRootDir().resolve(getClass().getName() + ".json");
    }

    private List<Field> persistedFields() {
        List<Field> fields = Arrays.stream(getClass().getDeclaredFields())
                .filter(field -> (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0).toList();
        fields.forEach(field -> field.setAccessible(true));
        return fields;
    }

    /** A form input that the descriptor refuses, with the field it is shown on. */
    public static final class FormException extends Exception {
        private final String formField;

        public FormException(String message, String formField) {
            super(message);
            this.formField = formField;
        }

        public String getFormField() {
            return formField;
        }
    }
}
