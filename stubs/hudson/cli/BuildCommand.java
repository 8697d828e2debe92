// Stands in for the Jenkins host: the CLI's build command, with the job and the parameters it was given.
package hudson.cli;

import hudson.model.Job;

import java.util.HashMap;
import java.util.Map;

public class BuildCommand extends CLICommand {
    public Job<?, ?> job;
    public Map<String, String> parameters = new HashMap<>();
}
