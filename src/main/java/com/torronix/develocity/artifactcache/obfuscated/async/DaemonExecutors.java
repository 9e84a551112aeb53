/*
 * Builds executors whose threads are daemon threads, so they do not keep the JVM running on their
 * own. Each factory method takes a ThreadFactories naming factory and wraps it with daemonFactory
 * before handing it to the matching Executors method.
 */
package com.torronix.develocity.artifactcache.obfuscated.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class DaemonExecutors {

    public static ExecutorService fixedThreadPool(int number, String namePattern) {
        return Executors.newFixedThreadPool(number, daemonFactory(ThreadFactories.patternFactory(namePattern)));
    }

    public static ExecutorService singleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(daemonFactory(ThreadFactories.namedFactory(name)));
    }

    public static ScheduledExecutorService singleThreadScheduledExecutor(String name) {
        return Executors.newSingleThreadScheduledExecutor(daemonFactory(ThreadFactories.namedFactory(name)));
    }

    /**
     * The wrapped factory returns an unstarted thread, so the daemon flag can still be set here;
     * the executor starts the thread after this returns.
     */
    private static ThreadFactory daemonFactory(ThreadFactory factory) {
        return r -> {
            Thread thread = factory.newThread(r);
            thread.setDaemon(true);
            return thread;
        };
    }

}
