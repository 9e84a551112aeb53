package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Static helpers for converting between checked and unchecked exceptions and for searching cause
 * chains. The class is never instantiated.
 */
public class Exceptions {

    private Exceptions() {
    }

    /**
     * Removes the stack trace of the given {@code throwable} and returns it.
     */
    public static <T extends Throwable> T withoutStackTrace(T throwable) {
        // This changes the given instance itself, which is also the one returned. The empty array
        // clears the trace; it is not a null trace.
        throwable.setStackTrace(new StackTraceElement[0]);
        return throwable;
    }

    public static <T extends Throwable> T translate(Throwable original, BiFunction<String, Throwable, T> creator) {
        return translate(original, creator, UnaryOperator.identity());
    }

    /**
     * Creates a new throwable using {@code creator} from the original's (transformed) message and cause,
     * copying the original's stack trace and suppressed exceptions.
     */
    public static <T extends Throwable> T translate(Throwable original, BiFunction<String, Throwable, T> creator, UnaryOperator<String> messageProvider) {
        // The original's cause, not the original, becomes the cause, so the new throwable takes
        // the original's place in the chain instead of wrapping it. The creator may receive a null
        // message.
        T e = creator.apply(messageProvider.apply(original.getMessage()), original.getCause());
        // The original's trace is copied so that reports point to where the original was thrown,
        // not to this helper.
        e.setStackTrace(original.getStackTrace());
        for (Throwable suppressed : original.getSuppressed()) {
            e.addSuppressed(suppressed);
        }
        return e;
    }

    /**
     * Returns a consumer that rethrows any checked exception thrown by its function as an unchecked exception.
     */
    public static <T> Consumer<T> uncheckedConsumer(ThrowingConsumer<T> function) {
        return it -> runUnchecked(() -> function.consume(it));
    }

    /**
     * If the given throwable is an error it is rethrown. Otherwise, runtime exceptions are
     * returned as-is, I/O exceptions are thrown as {@link UncheckedIOException}, and any other
     * exceptions are wrapped into {@link WrappedCheckedException}.
     */
    public static RuntimeException unchecked(Throwable throwable) {
        // IOExceptions are thrown here rather than returned. Every other non-Error comes back for
        // the caller to throw, so "throw unchecked(e)" works in all cases.
        if (throwable instanceof Error) throw (Error) throwable;
        if (throwable instanceof RuntimeException) return (RuntimeException) throwable;
        if (throwable instanceof IOException) throw new UncheckedIOException(((IOException) throwable));
        return new WrappedCheckedException(throwable);
    }

    /**
     * If the given throwable is a wrapped checked or I/O exception, the unwrapped cause is thrown
     * instead. Other exceptions are thrown unwrapped.
     *
     * @return never returns normally
     */
    public static Exception rethrow(Throwable throwable) throws Exception {
        // This always throws. The Exception return type only lets callers write "throw
        // rethrow(e)".
        if (throwable instanceof WrappedCheckedException || throwable instanceof UncheckedIOException) {
            throw unwrap(throwable.getCause());
        }
        throw unwrap(throwable);
    }

    /**
     * Errors and RuntimeExceptions pass through unchanged. An IOException becomes an
     * UncheckedIOException, and any other checked exception becomes a WrappedCheckedException.
     */
    public static <T> T callUnchecked(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    public static void runUnchecked(ThrowingRunnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    /**
     * This is the inverse of runUnchecked. Wrappers around the thrown exception are stripped, so
     * the original checked type reaches the caller; Errors are rethrown as they are.
     */
    public static void runChecked(ThrowingRunnable runnable) throws Exception {
        try {
            runnable.run();
        } catch (Throwable e) {
            throw unwrap(e);
        }
    }

    /**
     * If the given throwable is an error, it is rethrown. Wrapped checked or I/O exceptions
     * are unwrapped recursively and any other exceptions are returned as-is.
     *
     * @return the unwrapped throwable
     */
    public static Exception unwrap(Throwable e) {
        if (e instanceof Error) throw (Error) e;
        if (e instanceof WrappedCheckedException) return unwrap(e.getCause());
        if (e instanceof UncheckedIOException) return unwrap(e.getCause());
        if (e instanceof Exception) return (Exception) e;
        // This is reached only for a Throwable that is neither an Error nor an Exception. It comes
        // back wrapped in a WrappedCheckedException.
        return unchecked(e);
    }

    /// ------------------------ ///
    /// Throwable manipulation   ///
    /// ------------------------ ///

    /**
     * Adds all following throwables as suppressed exceptions to the first one and returns it. The returned optional
     * is empty if the list of throwables itself is empty.
     */
    public static <T extends Throwable> Optional<? extends T> mergeSuppressed(Collection<? extends T> throwables) {
        // The first element stays the accumulator, so nesting is flat: [a, b, c] gives a, with b
        // and c suppressed. A single element is returned unchanged, and an empty collection gives
        // an empty Optional.
        return throwables.stream()
                .reduce((e1, e2) -> {
                    e1.addSuppressed(e2);
                    return e1;
                });
    }

    /**
     * If {@code throwable} is instance of {@code exceptionClass} it is returned as is.
     * Otherwise the returned throwable's causal chain will contain the type checked exception created by {@code creator}.
     */
    public static <T extends Throwable> T castOrCreate(Throwable throwable, Class<T> exceptionClass,
                                                       BiFunction<String, Throwable, T> creator) {
        if (exceptionClass.isInstance(throwable)) {
            return exceptionClass.cast(throwable);
        } else if (throwable.getClass() == RuntimeException.class) {
            return translate(throwable, creator);
        } else {
            // The creator receives a null message here, with the throwable as its cause.
            return creator.apply(null, throwable);
        }
    }

    /**
     * Check if a throwable exists in a causal chain with an expected cause type.
     */
    public static <T extends Throwable> boolean hasCause(Throwable t, Class<T> expectClass) {
        // The identity set makes a cyclic cause chain end, and equals overrides on throwables
        // cannot make two distinct throwables look alike.
        Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<>());

        while (t != null && dejaVu.add(t)) {
            if (expectClass.isInstance(t)) {
                return true;
            }
            t = t.getCause();
        }

        return false;
    }

    /**
     * Check if a throwable of the expected type exists in the causal chain of exceptions and suppressed
     * exceptions for the given throwable.
     */
    public static <T extends Throwable> boolean hasCauseOrSuppressed(Throwable t, Class<T> expectClass) {
        // A matcher that is always true reduces this to a pure type check.
        return hasCauseMatching(t, expectClass, e -> true);
    }

    /**
     * Check if there is a {@code throwable} in the recursive causal chain, of suppressed exceptions
     * and causes, that {@code matcher} returns {@code true} for.
     *
     * @see #hasCauseOrSuppressed(Throwable, Class)
     */
    public static <T extends Throwable> boolean hasCauseMatching(Throwable t, Class<T> expectClass, Predicate<T> matcher) {
        return searchCauses(t, expectClass, matcher, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static <T extends Throwable> boolean searchCauses(Throwable t, Class<T> expectClass, Predicate<T> matcher,
                                                              Set<Throwable> dejaVu) {

        // The visited set is shared across causes and suppressed exceptions. Each throwable is
        // tested once even when several paths reach it, and cycles end.
        if (!dejaVu.add(t)) return false;

        if (expectClass.isInstance(t)
                && matcher.test(expectClass.cast(t))) {
            return true;
        }
        // The cause chain is searched depth-first before any suppressed exceptions.
        if (t.getCause() != null && searchCauses(t.getCause(), expectClass, matcher, dejaVu)) {
            return true;
        }

        return Arrays.stream(t.getSuppressed()).anyMatch(e -> searchCauses(e, expectClass, matcher, dejaVu));
    }

    /**
     * Finds the first throwable of the given class in the given throwable's cause chain.
     */
    @Nullable
    public static <T extends Throwable> T findCause(Throwable t, Class<T> exceptionClass) {
        // This returns the outermost match in the chain. A null t, or no match, yields null.
        while (t != null) {
            if (exceptionClass.isInstance(t)) {
                return exceptionClass.cast(t);
            }
            t = t.getCause();
        }
        return null;
    }

    /**
     * This lets a catch(Throwable) block release Errors before it handles everything else.
     */
    public static void rethrowIfError(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
    }
}
