/*
 * Entry-point base for the command-line program: it adds a version flag whose text comes from
 * ClassPathFileVersionProvider. runAndExit parses and runs the command, then ends the JVM with the
 * resulting exit code.
 */
package com.torronix.enterprise.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.obfuscation.MainClass;

import picocli.CommandLine;

@MainClass
@CommandLine.Command(
    versionProvider = ClassPathFileVersionProvider.class
)
public abstract class EnterpriseCliMain extends BaseEnterpriseCliCommandGroup {
    @CommandLine.Option(
        names = {"--version", "-v"},
        description = "Print version information and exit.", versionHelp = true, hideParamSyntax = true)
    boolean version;

    public EnterpriseCliMain() {

    }
    public EnterpriseCliMain(@Nullable CommandLine.IExecutionExceptionHandler exceptionHandler) {
        super(exceptionHandler);
    }

    public final void runAndExit(final String... args) {
        final int exitCode = execute(args);
        // System.exit does not return, so no code after this point runs.
        System.exit(exitCode);
    }
}
