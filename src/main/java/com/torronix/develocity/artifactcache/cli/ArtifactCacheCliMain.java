/*
 * Entry point of the command-line tool. main builds one instance and passes the arguments to
 * runAndExit, and picocli sends them to the store or restore subcommand. The ExecutionErrorHandler
 * given to the base constructor receives failures from command execution.
 */
package com.torronix.develocity.artifactcache.cli;

import com.torronix.develocity.artifactcache.cli.commands.RestoreCommand;
import com.torronix.develocity.artifactcache.cli.commands.StoreCommand;
import com.torronix.develocity.artifactcache.cli.util.ExecutionErrorHandler;
import com.torronix.enterprise.cli.EnterpriseCliMain;

import picocli.CommandLine;

@CommandLine.Command(
    name = "develocity-artifact-cache-cli",
    description = "Stores and restores content in the Artifact and Setup cache",
    subcommands = {StoreCommand.class, RestoreCommand.class}
)
public final class ArtifactCacheCliMain extends EnterpriseCliMain {

    public ArtifactCacheCliMain() {
        super(new ExecutionErrorHandler());
    }

    public static void main(String[] args) {
        new ArtifactCacheCliMain().runAndExit(args);
    }
}
