/*
 * Base class for command groups: the picocli annotation adds the hidden help subcommand and a
 * footer that points at per-command help. Running the group without a subcommand only prints its
 * usage.
 */
package com.torronix.enterprise.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import picocli.CommandLine;

@CommandLine.Command(footer = "%nRun '${COMMAND-FULL-NAME} COMMAND --help' for more information on a command.", subcommands = EnterpriseHelpCliCommand.class)
public abstract class BaseEnterpriseCliCommandGroup extends CliCommand {

    public BaseEnterpriseCliCommandGroup() {

    }

    /**
     * A null handler leaves picocli's default execution exception handling in place.
     */
    public BaseEnterpriseCliCommandGroup(@Nullable CommandLine.IExecutionExceptionHandler exceptionHandler) {
        super(exceptionHandler);
    }

    /**
     * A group does no work of its own, so a bare invocation shows the list of its commands.
     */
    @Override
    protected void executeCommand() throws Exception {
        printUsage();
    }
}
