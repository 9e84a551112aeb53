/*
 * Runs one check-in on a background thread and lets callers wait for its outcome for a bounded
 * time. startCheckIn stores the action in an atomic reference, and only the caller whose
 * compare-and-set succeeds starts the background initializer. The initializer's worker calls the
 * action, passes the result to the optional consumer and returns it. getCheckInResult must come
 * after startCheckIn: it waits up to timeoutSeconds on the initializer's future and turns a
 * failure, interruption or timeout into a CheckInException naming the action's server.
 */
package com.torronix.develocity.artifactcache.obfuscated.checkin;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.logging.Log;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

import org.apache.commons.lang3.concurrent.BackgroundInitializer;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.ConcurrentUtils;

/**
 * Asynchronously checks in to the server once started, waiting for the result with a configurable timeout.
 */
public class AsyncCheckIn implements CheckIn {

    /**
     * Null until startCheckIn runs. Once set, it serves as the started flag and supplies the
     * server address for exception messages.
     */
    private final AtomicReference<CheckInAction> checkInAction = new AtomicReference<>();
    private final int timeoutSeconds;
    private final AccessKeyRegistry accessKeyRegistry;

    @Nullable
    private final Consumer<CheckInResult> resultConsumer;
    private final Log feedbackReporter;

    /**
     * Overrides get() so that waiting is bounded by timeoutSeconds instead of lasting until the
     * task ends.
     */
    private final BackgroundInitializer<CheckInResult> initializer = new BackgroundInitializer<CheckInResult>() {
        @Override
        protected CheckInResult initialize() throws Exception {
            return checkIn();
        }

        @Override
        public CheckInResult get() throws ConcurrentException {
            return awaitResult();
        }

        private CheckInResult checkIn() {
            CheckInResult checkInResult = checkInAction.get().checkIn(accessKeyRegistry);
            // A consumer that throws is only logged, so waiters still receive the check-in result.
            try {
                if (resultConsumer != null) {
                    resultConsumer.accept(checkInResult);
                }
            } catch (Exception ex) {
                feedbackReporter.info("Failed to consume build agent check-in result", ex);
            }
            return checkInResult;
        }

        public CheckInResult awaitResult() throws ConcurrentException {
            try {
                // Each call starts its own wait, so after a timeout a later call can still receive
                // the result of the running task.
                return getFuture().get(timeoutSeconds, TimeUnit.SECONDS);
            } catch (ExecutionException ex) {
                // Rethrows a runtime exception or error from the task unchanged and wraps a
                // checked cause in a ConcurrentException. The next line is reached only when there
                // is no cause.
                ConcurrentUtils.handleCause(ex);
                throw new ConcurrentException(ex);
            } catch (final InterruptedException ex) {
                // Restores the interrupt flag before the interruption is reported as a failure.
                Thread.currentThread().interrupt();
                throw new ConcurrentException(ex);
            } catch (TimeoutException ex) {
                throw new ConcurrentException(ex);
            }

        }
    };

    /**
     * The public constructor uses this 90-second wait, and the package-private constructor accepts
     * another value.
     */
    private static final int defaultTimeoutSeconds = 90;

    public AsyncCheckIn(AccessKeyRegistry accessKeyRegistry, @Nullable Consumer<CheckInResult> checkInResultConsumer, Log feedbackReporter) {
        this(defaultTimeoutSeconds, accessKeyRegistry, checkInResultConsumer, feedbackReporter);
    }

    AsyncCheckIn(int resolveCheckInResultTimeoutSeconds, AccessKeyRegistry accessKeyRegistry, @Nullable Consumer<CheckInResult> checkInResultConsumer, Log feedbackReporter) {
        this.timeoutSeconds = resolveCheckInResultTimeoutSeconds;
        this.accessKeyRegistry = accessKeyRegistry;
        this.resultConsumer = checkInResultConsumer;
        this.feedbackReporter = feedbackReporter;
    }

    @Override
    public boolean isCheckedIn() {
        return checkInAction.get() != null;
    }

    @Override
    public boolean startCheckIn(CheckInAction checkInAction) {
        // Only the first call stores its action and starts the task. Later calls return false, and
        // their actions are ignored.
        if (this.checkInAction.compareAndSet(null, checkInAction)) {
            return initializer.start();
        }
        return false;
    }

    @Override
    public CheckInResult getCheckInResult() throws CheckInException {
        // Fails fast when startCheckIn has not been called, because waiting needs the initializer
        // to have been started.
        Preconditions.requireNonNull(checkInAction.get(), () -> "Must first initiate check-in before attempting to get the check-in result.");
        try {
            return initializer.get();
        } catch (ConcurrentException ex) {
            // The cause is the underlying exception, e.g. a TimeoutException after 90 seconds when
            // the default constructor was used.
            ServerAddress serverAddress = checkInAction.get().getServerAddress();
            throw new CheckInException(serverAddress, ex.getCause());
        }
    }

}
