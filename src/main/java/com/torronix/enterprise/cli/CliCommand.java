/*
 * Base class for picocli commands. execute builds a CommandLine around this instance, wires the
 * output writers, colours, help layout, a Duration converter and both exception handlers, then
 * lets picocli parse the arguments and invoke call, which delegates to run. run prints usage when
 * the help flag is set; otherwise it calls the subclass's executeCommand and turns an
 * ExitException into a message on stderr plus its exit code. Console and file helpers come from
 * CliContext.current() when the object is built, so the context must exist before any command is
 * created.
 */
package com.torronix.enterprise.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.obfuscation.ReflectivelyInstantiated;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine;

@CommandLine.Command(
    synopsisHeading = "%n@|bold Usage:|@ ",
    optionListHeading = "%n@|bold Options:|@%n",
    commandListHeading = "%n@|bold Commands:|@%n",
    parameterListHeading = "%n@|bold Parameters:|@%n",
    descriptionHeading = "%n",
    synopsisSubcommandLabel = "COMMAND",
    usageHelpAutoWidth = true,
    usageHelpWidth = 120,
    sortOptions = false
)
@ReflectivelyInstantiated
public abstract class CliCommand implements Callable<Object> {

    /**
     * Injected by picocli once a CommandLine wraps this object, so printUsage only works after
     * that point.
     */
    @CommandLine.Spec
    protected CommandLine.Model.CommandSpec spec;

    @CommandLine.Option(names = {"--help", "-h"}, hidden = true, usageHelp = true)
    private boolean help;

    protected final CliConsole console;
    /**
     * Field initialisers run before the constructor body, which is why the constructor can already
     * read context.console.
     */
    protected final CliContext context = CliContext.current();
    protected final CliFiles files;

    @Nullable
    private final CommandLine.IExecutionExceptionHandler exceptionHandler;

    protected CliCommand() {
        this(null);
    }

    protected CliCommand(@Nullable final CommandLine.IExecutionExceptionHandler exceptionHandler) {
        this.console = context.console;
        this.files = new CliFiles(context);
        this.exceptionHandler = exceptionHandler;
    }

    protected abstract void executeCommand() throws Exception;

    public final Integer run() throws Exception {
        // Prints usage instead of running the command if the help flag was parsed.
        if (help) {
            printUsage();
        } else {
            try {
                executeCommand();
            } catch (ExitException exception) {
                final String message = exception.getMessage();
                if (message != null) {
                    console.printErrorLine(message);
                }
                // An ExitException made with withExitCode has no message, so only its exit code is
                // returned and nothing is printed.
                return exception.exitCode;
            }
        }
        return CommandLine.ExitCode.OK;
    }

    public final int execute(final String... args) {
        CommandLine commandLine = new CommandLine(this);
        // Fetches the context again; its out and err streams back picocli's writers, while console
        // supplies the colours.
        final CliContext context = CliContext.current();

        // The writers autoflush, so usage and error text appear right away.
        commandLine.setOut(new PrintWriter(context.out, true, Charset.defaultCharset()));
        commandLine.setErr(new PrintWriter(context.err,true, Charset.defaultCharset()));
        commandLine.setColorScheme(console.colorScheme());
        commandLine.setHelpFactory(CliCommandUsageMessageSpec::new);
        // Duration options use ISO-8601 text, for example PT30S for thirty seconds.
        commandLine.registerConverter(Duration.class, Duration::parse);
        // picocli's own handler is used when no custom one was given
        final CommandLine.IExecutionExceptionHandler defaultExecutionHandler = commandLine.getExecutionExceptionHandler();
        // The handler is chosen each time an exception occurs: the one passed to the constructor
        // if present, otherwise the handler picocli had before this one replaced it.
        commandLine.setExecutionExceptionHandler((ex, cmd, result) -> {
            final CommandLine.IExecutionExceptionHandler handler = exceptionHandler != null
                ? exceptionHandler
                : defaultExecutionHandler;
            return handler.handleExecutionException(ex, cmd, result);
        });
        // Captured before replacement so that other parse errors still go to picocli's original
        // handler.
        final CommandLine.IParameterExceptionHandler handler =
            commandLine.getParameterExceptionHandler();
        // Unmatched arguments print as a quoted list, for example "foo" "bar", followed by the
        // usage of the command that failed to parse, and return the invalid-input exit code.
        // Other parse errors keep picocli's handling.
        commandLine.setParameterExceptionHandler((ex, parsedArgs) -> {
            if (ex instanceof CommandLine.UnmatchedArgumentException uae) {
                final String unmatched = uae.getUnmatched().stream()
                    .map(arg -> "\"" + arg + "\"")
                    .collect(Collectors.joining(" "));
                commandLine.getErr().println("Unrecognised argument(s): " + unmatched);
                uae.getCommandLine().usage(uae.getCommandLine().getOut());
                return commandLine.getCommandSpec().exitCodeOnInvalidInput();
            }

            return handler.handleParseException(ex, parsedArgs);
        });
        return commandLine.execute(args);
    }

    public final void executeOrThrow(final String... args) {
        final int result = execute(args);
        // Any code other than OK (zero) is rethrown, so a calling command can stop with the same
        // exit code.
        if (result != CommandLine.ExitCode.OK) {
            throw ExitException.withExitCode(result);
        }
    }

    protected void printUsage() {
        // Writes to the out writer that execute configured for this command line.
        spec.commandLine().usage(spec.commandLine().getOut());
    }

    @Override
    public Object call() throws Exception {
        return run();
    }
}
