/*
 * Hidden help subcommand for a group. picocli calls init with the help command's CommandLine,
 * colour scheme and writers before it runs; executeCommand then prints usage for the named sibling
 * subcommand or, with no argument, for the parent group.
 */
package com.torronix.enterprise.cli;

import java.io.PrintWriter;

import picocli.CommandLine;

@CommandLine.Command(
    name = "help",
    helpCommand = true,
    hidden = true,
    description = "Displays help for the command"
)
final class EnterpriseHelpCliCommand extends CliCommand implements CommandLine.IHelpCommandInitializable2 {

    @CommandLine.Parameters(paramLabel = "COMMAND", description = "The COMMAND to display the usage help message for")
    private String[] command = new String[0];

    private CommandLine helpCommandLine;
    private CommandLine.Help.ColorScheme colorScheme;
    private PrintWriter outWriter;
    private PrintWriter errWriter;

    @Override
    public void init(
        final CommandLine helpCmd,
        final CommandLine.Help.ColorScheme colorScheme,
        final PrintWriter out,
        final PrintWriter err
    ) {
        this.helpCommandLine = helpCmd;
        this.colorScheme = colorScheme;
        this.outWriter = out;
        this.errWriter = err;
    }

    @Override
    protected void executeCommand() {
        final CommandLine parent = this.helpCommandLine.getParent();
        if (this.command.length > 0) {
            // Only the first word is used, so "help foo bar" shows usage for foo alone; the lookup
            // is an exact match on the name.
            final CommandLine subcommand = parent.getSubcommands().get(this.command[0]);
            if (subcommand == null) {
                // A ParameterException is handled by picocli as a parse error rather than an
                // execution failure, so the user gets an invalid-input message and exit code.
                throw new CommandLine.ParameterException(parent, "Unknown subcommand '" + this.command[0] + "'.", null, this.command[0]);
            }
            // Uses the writer and colour scheme that picocli passed to init, not this command's
            // own spec.
            subcommand.usage(this.outWriter, this.colorScheme);
        } else {
            parent.usage(this.outWriter, this.colorScheme);
        }
    }

}
