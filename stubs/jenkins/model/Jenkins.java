// Stands in for the Jenkins host: the one instance, its home folder and the current user's permissions.
package jenkins.model;

import hudson.security.Permission;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Jenkins {
    public static final Permission ADMINISTER = new Permission("Administer");
    private static final Jenkins INSTANCE = new Jenkins();

    private final Set<Permission> withheld = ConcurrentHashMap.newKeySet();
    private final Path rootDir;

    private Jenkins() {
        try {
            String home = System.getenv("JENKINS_HOME");
            rootDir = home == null ? Files.createTempDirectory("jenkins") : Files.createDirectories(Path.of(home));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Jenkins get() {
        return INSTANCE;
    }

    /** The folder that holds the configuration: JENKINS_HOME, or a new folder for this run. */
    public Path getRootDir() {
        return rootDir;
    }

    /** Every permission is held unless the host takes it away here. */
    public void setPermission(Permission permission, boolean held) {
        if (held) {
            withheld.remove(permission);
        } else {
            withheld.add(permission);
        }
    }

    public void checkPermission(Permission permission) {
        if (withheld.contains(permission)) {
            throw new SecurityException("The current user is missing the " + permission + " permission");
        }
    }
}
