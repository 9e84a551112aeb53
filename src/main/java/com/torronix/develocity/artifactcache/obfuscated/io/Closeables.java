/*
 * Closes a group of resources, trying every one even after a failure, and then reports all
 * failures at once. The array and Stream overloads both route to the Iterable form, which collects
 * every exception first and throws only afterwards.
 */
package com.torronix.develocity.artifactcache.obfuscated.io;

import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class Closeables {

    public static void closeAll(AutoCloseable... closeables) {
        closeAll(Arrays.asList(closeables));
    }

    public static <T extends AutoCloseable> void closeAll(Stream<T> closeables) {
        closeAll(closeables::iterator);
    }

    public static void closeAll(Iterable<? extends AutoCloseable> closeables) {
        // Collecting before throwing means one resource's failure does not stop the others from
        // being closed.
        Iterator<Exception> problems = closeAndCollect(closeables);
        if (problems.hasNext()) {
            // The first failure becomes the thrown exception and later ones are attached as
            // suppressed, in close order.
            Exception e = problems.next();
            while (problems.hasNext()) {
                e.addSuppressed(problems.next());
            }
            throw Exceptions.unchecked(e);
        }
    }

    private static Iterator<Exception> closeAndCollect(Iterable<? extends AutoCloseable> closeables) {
        List<Exception> problems = new ArrayList<>();
        // Null elements are skipped, and only Exception is caught, so an Error ends the loop and
        // later resources stay open.
        for (AutoCloseable x : closeables) {
            try {
                if (x != null) {
                    x.close();
                }
            } catch (Exception e) {
                // The interrupt status is set again so that callers can still see the interruption
                // after it has been recorded here.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                problems.add(e);
            }
        }
        return problems.iterator();
    }

    private Closeables() {}
}
