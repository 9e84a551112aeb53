/*
 * Picocli help renderer that adds nothing of its own; it passes the command spec and color scheme
 * straight to CommandLine.Help.
 */
package com.torronix.enterprise.cli;

import picocli.CommandLine;

/**
 * Usage help of every command; headings, footer and width come from the command annotations.
 */
public class CliCommandUsageMessageSpec extends CommandLine.Help {

    public CliCommandUsageMessageSpec(CommandLine.Model.CommandSpec spec, CommandLine.Help.ColorScheme colorScheme) {
        super(spec, colorScheme);
    }
}
