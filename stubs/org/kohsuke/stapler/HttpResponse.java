// Stands in for the Jenkins host: what a web method answers.
package org.kohsuke.stapler;

public interface HttpResponse {
    /** The body that would be sent to the browser. */
    String getBody();
}
