/*
 * Static helpers around CompletableFuture for building already failed or cancelled futures,
 * stripping CompletionException and ExecutionException wrappers, and blocking until a value is
 * ready. The other helpers combine many futures: all, first match, and n runs in sequence folded
 * into one value. They also bound waiting with a timeout driven by a caller-supplied
 * ScheduledExecutorService. No state is shared between calls; the counters and helper futures are
 * created per call.
 */
package com.torronix.develocity.artifactcache.obfuscated.async;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.functional.Either;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class Futures {
    private Futures() {
    }

    /**
     * The Runnable::run executor calls the supplier on the calling thread, and thenCompose
     * flattens the stage it returns. A supplier that throws yields a failed stage instead of an
     * exception thrown to the caller.
     */
    public static <T> CompletionStage<T> supplyAsyncStage(Supplier<? extends CompletionStage<T>> supplier) {
        return CompletableFuture.supplyAsync(supplier, Runnable::run).thenCompose(Function.identity());
    }

    /**
     * join blocks until the future is done; a value goes left, and a failure goes right as the
     * cause taken from the CompletionException.
     */
    public static <T> Either<T, Throwable> toResult(CompletableFuture<T> future) {
        try {
            return Either.left(future.join());
        } catch (CompletionException e) {
            return Either.right(e.getCause());
        }
    }

    /**
     * The Callable may throw checked exceptions, so it is run on the executor through
     * Exceptions.callUnchecked.
     */
    public static <U> CompletableFuture<U> supplyAsync(Executor executor, Callable<U> callable) {
        return CompletableFuture.supplyAsync(() -> Exceptions.callUnchecked(callable), executor);
    }

    /**
     * Keeps completion and failure of the source stage but drops its value.
     */
    public static CompletionStage<Void> toVoid(CompletionStage<?> completionStage) {
        return completionStage.thenApply(ignored -> null);
    }

    public static <T> CompletableFuture<T> failedFuture(Throwable throwable) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // A freshly created future is never already complete, so completeExceptionally returns
        // true here.
        if (result.completeExceptionally(throwable)) {
            return result;
        } else {
            throw new RuntimeException("Could not create exceptionally completed future");
        }
    }

    public static <T> CompletableFuture<T> cancelledFuture() {
        CompletableFuture<T> result = new CompletableFuture<>();
        if (result.cancel(false)) {
            return result;
        } else {
            throw new RuntimeException("Could not create cancelled future");
        }
    }

    /**
     * Only one wrapper layer is removed: a CompletionException whose cause is a
     * CancellationException counts, and null gives false.
     */
    public static boolean isCancellation(@Nullable Throwable throwable) {
        return throwable != null && unwrap(throwable) instanceof CancellationException;
    }

    /**
     * get blocks until the future is done; an ExecutionException is replaced by whatever
     * Exceptions.unwrap returns for its cause.
     */
    public static <T> T await(Future<T> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw Exceptions.unwrap(e.getCause());
        }
    }

    public static <T> T getUnchecked(Future<T> future) {
        return Exceptions.callUnchecked(() -> await(future));
    }

    /**
     * Strips exactly one CompletionException or ExecutionException layer; a wrapper whose cause is
     * null is returned as is.
     */
    public static Throwable unwrap(Throwable throwable) {
        return isWrapper(throwable) && throwable.getCause() != null ? throwable.getCause() : throwable;
    }

    public static Exception unwrapException(Exception exception) {
        // The wrapper is kept when its cause is an Error or another non-Exception Throwable.
        return isWrapper(exception) && exception.getCause() instanceof Exception
            ? (Exception) exception.getCause()
            : exception;
    }

    private static boolean isWrapper(Throwable throwable) {
        return throwable instanceof CompletionException || throwable instanceof ExecutionException;
    }

    /**
     * The returned callback suits whenComplete: it ignores the value and any failure that is not a
     * cancellation.
     */
    public static <T> BiConsumer<T, Throwable> handleCancellation(Consumer<? super Throwable> cancellationHandler) {
        return (ignored, throwable) -> {
            if (isCancellation(throwable)) {
                cancellationHandler.accept(throwable);
            }
        };
    }

    public static CompletableFuture<Void> allCompleted(Collection<Supplier<? extends CompletionStage<?>>> futures) {
        CompletableFuture<?>[] allFutures = new CompletableFuture[futures.size()];
        int index = 0;
        for (Supplier<? extends CompletionStage<?>> future : futures) {
            // Each supplier is called right away during the loop, and going through
            // supplyAsyncStage turns a throwing supplier into a failed entry instead of aborting
            // the loop. The result fails if any entry fails, and an empty collection gives an
            // already completed future.
            allFutures[index++] = supplyAsyncStage(() -> toVoid(future.get())).toCompletableFuture();
        }
        return CompletableFuture.allOf(allFutures);
    }

    public static void joinAll(Collection<? extends CompletableFuture<?>> futures) {
        try {
            // allOf waits for every future, even after one has failed, so this returns only once
            // all are done.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } catch (Exception e) {
            // exceptions are ignored
        }
    }

    /**
     * Runs the action n times strictly one after another, calling action.get() only once the
     * previous combine has finished, and folds each outcome into the running value. With n 2, seed
     * 0 and a combiner that adds 1 per success, two successes give 2. When n is 0 or less, the
     * result is the seed, already completed. If the combiner throws, the chain fails and later
     * runs are skipped.
     */
    public static <T, R> CompletableFuture<R> repeatAndReduce(
        Supplier<CompletableFuture<T>> action,
        int n,
        R seed,
        BiFunction<Either<T, Throwable>, R, R> combiner,
        Executor executor
    ) {
        CompletableFuture<R> initial = CompletableFuture.completedFuture(seed);
        for (int i = 0; i < n; i++) {
            // thenComposeAsync and handleAsync both take the executor, so the action call and the
            // combiner run there instead of on the thread that completed the previous step.
            initial = initial.thenComposeAsync(
                previousResult -> action.get().handleAsync(
                    (actionResult, throwable) ->
                        combiner.apply(Either.fromNullable(actionResult, throwable), previousResult),
                    executor
                ),
                executor
            );
        }
        return initial;
    }

    /**
     * Completes with the first result that satisfies the criterion, or fails once all futures
     * have completed without a matching result.
     */
    public static <T> CompletableFuture<T> firstMatching(
        List<CompletableFuture<T>> futures,
        Predicate<T> criterion
    ) {
        // With no futures no callback would ever complete result, so the call fails at once.
        if (futures.isEmpty()) {
            return failedFuture(new IllegalArgumentException("No futures provided"));
        }

        CompletableFuture<T> result = new CompletableFuture<>();
        AtomicInteger failures = new AtomicInteger(0);
        int size = futures.size();

        for (CompletableFuture<T> future : futures) {
            // Non-matching values and failures share one counter, and result fails only when it
            // reaches size. With three futures, if one throws and two give values the criterion
            // rejects, the third increment reaches 3 and result fails.
            future.whenComplete((r, e) -> {
                if (result.isDone()) {
                    return;
                }

                if (e == null) {
                    if (criterion.test(r)) {
                        result.complete(r);
                    } else {
                        final int failureCount = failures.incrementAndGet();
                        if (failureCount == size) {
                            result.completeExceptionally(
                                new IllegalStateException(
                                    "No future's result satisfied the criterion"
                                )
                            );
                        }
                    }
                } else {
                    final int failureCount = failures.incrementAndGet();
                    // Only the error of the future that brought the count to size is attached as
                    // cause; earlier errors are dropped.
                    if (failureCount == size) {
                        result.completeExceptionally(
                            new IllegalStateException(
                                "No future's result satisfied the criterion",
                                e
                            )
                        );
                    }
                }
            });
        }

        return result;
    }

    /**
     * Never completes normally; the scheduled task fails it with a TimeoutException once the
     * duration has passed.
     */
    private static <T> CompletableFuture<T> timeoutAfter(Duration timeout, ScheduledExecutorService executor) {
        CompletableFuture<T> timeoutFuture = new CompletableFuture<>();
        executor.schedule(
            () -> timeoutFuture.completeExceptionally(
                new TimeoutException("Timeout after " + timeout)
            ),
            timeout.toMillis(),
            TimeUnit.MILLISECONDS
        );
        return timeoutFuture;
    }

    public static <T> CompletableFuture<T> withTimeout(
        CompletableFuture<T> future,
        Duration timeout,
        ScheduledExecutorService executor
    ) {
        // Whichever future completes first decides the result, including when the original fails
        // before the timeout.
        return future.applyToEither(timeoutAfter(timeout, executor), Function.identity());
    }

    public static <T> CompletableFuture<List<T>> allWithTimeout(
        List<CompletableFuture<T>> futures,
        Duration timeout,
        ScheduledExecutorService executor
    ) {
        // A zero or negative timeout is rejected before anything is scheduled.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("Timeout must be positive");
        }

        // An empty list completes at once without scheduling a timeout task.
        if (futures.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        // handle maps every outcome to null, so a failure cannot complete allOf early; it waits
        // until all futures are done.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(
            futures.stream()
                .map(f -> f.handle((result, error) -> null))
                .toArray(CompletableFuture[]::new)
        );

        CompletableFuture<Void> timeoutFuture = new CompletableFuture<>();
        ScheduledFuture<?> timeoutTask = executor.schedule(
            () -> timeoutFuture.complete(null),
            timeout.toMillis(),
            TimeUnit.MILLISECONDS
        );

        CompletableFuture<Void> combined = allFutures.applyToEither(timeoutFuture, v -> null);

        // Cancels the scheduled task when all futures finish first, so no timeout task is left
        // pending on the executor.
        combined.whenComplete((__, ___) -> timeoutTask.cancel(false));

        // Collects only futures that completed normally at that moment, in list order; failed,
        // cancelled and unfinished ones are skipped. With three futures where one failed and one
        // was still running at the timeout, the list holds one value.
        return combined.thenApply(v -> futures.stream()
            .filter(f -> f.isDone() && !f.isCompletedExceptionally() && !f.isCancelled())
            .map(CompletableFuture::join)
            .collect(Collectors.toList()));
    }

    public static <T> CompletableFuture<List<T>> allResults(List<CompletableFuture<T>> futuresList) {
        // Fails if any future fails; otherwise join no longer blocks, and values keep the list
        // order.
        return CompletableFuture.allOf(futuresList.toArray(new CompletableFuture[0]))
            .thenApply(__ -> futuresList.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList()));
    }
}
