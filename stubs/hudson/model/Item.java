// Stands in for the Jenkins host: an item such as a job, guarded by the current user's permissions.
package hudson.model;

import hudson.security.Permission;

import jenkins.model.Jenkins;

public interface Item {
    Permission BUILD = new Permission("Build");
    Permission CONFIGURE = new Permission("Configure");

    default void checkPermission(Permission permission) {
        Jenkins.get().checkPermission(permission);
    }
}
