package com.torronix.develocity.artifactcache.obfuscated.async;

import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Factory to facilitate the creation of custom thread factories handy for some occasions.
 * <p>
 * It would allow to easily name threads with a given static pattern or with a name computed
 * from certain parametrization.
 *
 */
@SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION",
    justification = "Thread factories should not be called with user controlled input in any case")
public final class ThreadFactories {

    private ThreadFactories() {
    }

    /**
     * Allows to create a thread factory that creates threads with a given name.
     *
     * @param threadName to be used
     *
     * @return the named factory
     */
    public static ThreadFactory namedFactory(String threadName) {
        // Every thread from this factory gets the same name.
        return runnable -> new Thread(runnable, threadName);
    }

    /**
     * Generates a {@code ThreadFactory} that names the generated threads using a number placeholder.
     * <p>
     * The format string is expected to contain one '%d' or '%s' specification and it will be substituted with the
     * generated thread number.
     *
     * @param pattern format string pattern used to name the threads
     *
     * @return the thread factory
     */
    public static ThreadFactory patternFactory(String pattern) {
        return numberedPatternFactory(pattern, 0);
    }

    /**
     * Generates a {@code ThreadFactory} that names the generated threads using a number placeholder.
     * <p>
     * The format string is expected to contain one '%d' or '%s' specification and it will be substituted with the
     * generated thread number starting at the given first thread number.
     *
     * @param pattern           format string pattern used to name the threads
     * @param firstThreadNumber first value of thread number (good for making all threads unique)
     *
     * @return the thread factory
     */
    public static ThreadFactory numberedPatternFactory(String pattern, int firstThreadNumber) {
        // The pattern is checked once, here. The counter is shared by all threads from this
        // factory.
        Supplier<String> nameProvider = threadNumberSupplier(pattern, firstThreadNumber);
        return runnable -> new Thread(runnable, nameProvider.get());
    }

    /**
     * Allows to generate thread names based on a numbered pattern format.
     *
     * @param pattern           format string pattern used to name the threads
     * @param firstThreadNumber first value of thread number (good for making all threads unique)
     *
     * @return the thread name provider
     */
    public static Supplier<String> threadNumberSupplier(String pattern, int firstThreadNumber) {
        checkNamePattern(pattern);

        AtomicInteger counter = new AtomicInteger(firstThreadNumber);
        // The first name uses firstThreadNumber itself: "worker-%d" with 1 gives worker-1, then
        // worker-2.
        return () -> String.format(pattern, counter.getAndIncrement());
    }

    private static void checkNamePattern(String pattern) {
        // Only checks that at least one placeholder is present. A pattern such as "%d-%d" passes
        // here but throws a format exception when the first name is built.
        Preconditions.checkArgument(
            pattern.contains("%d") || pattern.contains("%s"),
            () -> "Name pattern must contain a single placeholder (%s or %d) for the thread number."
        );
    }
}
