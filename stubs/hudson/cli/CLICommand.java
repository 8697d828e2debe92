// Stands in for the Jenkins host: a command given on the command line interface.
package hudson.cli;

public abstract class CLICommand {
}
