/*
 * Creates standard executors whose threads are named through ThreadFactories. Single-thread
 * variants use one fixed name; pooled variants number their threads from 0 through a pattern
 * containing %d or %s. Unlike DaemonExecutors, the threads keep the daemon status inherited from
 * the thread that creates them.
 */
package com.torronix.develocity.artifactcache.obfuscated.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ThreadPools {

    private ThreadPools() { }


    public static ExecutorService singleThreadExecutor(String threadName) {
        return Executors.newSingleThreadExecutor(ThreadFactories.namedFactory(threadName));
    }


    public static ScheduledExecutorService singleThreadScheduledExecutor(String threadName) {
        return Executors.newSingleThreadScheduledExecutor(ThreadFactories.namedFactory(threadName));
    }


    public static ExecutorService fixedThreadPool(int numberOfThreads, String threadNamePattern) {
        return Executors.newFixedThreadPool(numberOfThreads, ThreadFactories.patternFactory(threadNamePattern));
    }


    public static ExecutorService cachedThreadPool(String threadNamePattern) {
        // New threads keep drawing from one counter, so after idle threads expire, their
        // replacements get higher numbers instead of reused names.
        return Executors.newCachedThreadPool(ThreadFactories.patternFactory(threadNamePattern));
    }


    public static ScheduledExecutorService scheduledThreadPool(int corePoolSize, String threadNamePattern) {
        return Executors.newScheduledThreadPool(corePoolSize, ThreadFactories.patternFactory(threadNamePattern));
    }

}
