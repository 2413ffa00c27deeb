/*
 * Coordinates an orderly JVM shutdown between a shutdown-hook thread and application code. install
 * registers this object as a shutdown hook; when the JVM starts it, run raises the abort-request
 * flag and polls in timed sleeps until abortHandled sets the handled flag or the wait budget runs
 * out, then pauses once more and returns so the JVM can finish exiting. The two AtomicBoolean
 * flags are read without locking, while the hook thread reference is touched only under this
 * object's monitor. uninstall reverses install, interrupting and joining the hook if it is already
 * running.
 */
package com.ixrato.clupdate.tools;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExitRequestHandler implements Runnable {

    //*****************************************************
    //* CONSTANTS/VARIABLES
    //*****************************************************
    private static final Logger logger = LogManager.getLogger(ExitRequestHandler.class);
    /**
     * Set true only by run, once the JVM has started the hook; cleared only by install.
     */
    private AtomicBoolean abortRequest;
    /**
     * Set true only by abortHandled while a hook is installed; cleared only by install, so it
     * stays true after uninstall.
     */
    private AtomicBoolean abortHandled;
    /**
     * Non-null exactly while a hook is registered, so it also serves as the installed flag; read
     * and written only under synchronized (this).
     */
    private Thread shutdownHookThread;
    /**
     * Length of each polling sleep in run; with 0 the loop re-checks its flags without pausing.
     */
    private final long sleepTimeWhileWaitingMS;
    /**
     * Pause after run's wait loop, and also taken by uninstall before removing the hook, whether
     * or not the hook ran.
     */
    private final long sleepTimeBeforeExitMS;
    /**
     * Budget for run's loop, compared with strict greater-than: with 2000 and 500 ms steps the
     * loop ends after the fourth sleep only if overhead pushed elapsed past 2000, otherwise after
     * the fifth.
     */
    private final long totalTimeBeforeExitMS;

    //*****************************************************
    //* CONSTRUCTORS
    //*****************************************************
    public ExitRequestHandler(long sleepTimeWhileWaitingMS, long sleepTimeBeforeExitMS, long totalTimeBeforeExitMS) {

        // validate arguments
        assert logger != null;

        assert sleepTimeWhileWaitingMS >= 0;
        assert sleepTimeBeforeExitMS >= 0;
        assert totalTimeBeforeExitMS >= 0;

        // set internal state
        this.sleepTimeWhileWaitingMS = sleepTimeWhileWaitingMS;
        this.sleepTimeBeforeExitMS = sleepTimeBeforeExitMS;
        this.totalTimeBeforeExitMS = totalTimeBeforeExitMS;

        // initialize variables
        this.shutdownHookThread = null;
        this.abortRequest = new AtomicBoolean(false);
        this.abortHandled = new AtomicBoolean(false);
    }

    /**
     * A second call while installed changes nothing and only logs a warning, so at most one hook
     * thread is registered at a time.
     */
    public  void install() {
        final String METHOD_NAME = "install";

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        final String action = "shutDownHook";
        boolean installed = false;

        synchronized (this) {
            if (shutdownHookThread == null) {
                this.abortRequest.set(false);
                this.abortHandled.set(false);

                // The thread runs this object's run method; the setName call replaces the
                // constructor's name, so it ends up named "exit".
                shutdownHookThread = new Thread(this, "ExitRequestHandlerThread");
                shutdownHookThread.setName("exit");

                // add the shutdown hook
                Runtime.getRuntime().addShutdownHook(shutdownHookThread);

                installed = true;
            }
        }

        if (installed) {
            if (logger.isDebugEnabled()) {
                logger.debug(FormatUtil.action(METHOD_NAME, action, "installed"));
            }
        }
        else {
            if (logger.isWarnEnabled()) {
                logger.warn(FormatUtil.action(METHOD_NAME, action, "already installed"));
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
    }

    /**
     * The join and fixed sleep below run while holding the monitor, so install, abortHandled and
     * isHandlerInstalled block until teardown ends.
     */
    public void uninstall() {
        final String METHOD_NAME = "uninstall";

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        boolean uninstalled = false;
        final String action = "shutDownHook";

        synchronized (this) {
            if (shutdownHookThread != null) {
                // A registered hook thread is alive only after the JVM has begun shutting down;
                // the interrupt cuts short whichever sleep run is in.
                if (shutdownHookThread.isAlive()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(FormatUtil.action(METHOD_NAME, action, "interrupting shutdownHookThread"));
                    }
                    shutdownHookThread.interrupt();

                    try {
                        // wait for shutDownHook to complete
                        if (logger.isDebugEnabled()) {
                            logger.debug(FormatUtil.action(METHOD_NAME, action, "waiting for shutdownHookThread to exit (part 1)"));
                        }

                        // Returns once run finishes, that is after the handled flag or the budget
                        // ends its loop and the final sleep is over.
                        shutdownHookThread.join();

                        if (logger.isDebugEnabled()) {
                            logger.debug(FormatUtil.action(METHOD_NAME, action, "waiting for shutdownHookThread has exited (part 1)"));
                        }

                    } catch (InterruptedException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(FormatUtil.action(METHOD_NAME, action, "waiting for shutdownHookThread has aborded (part 1)"));
                        }
                    }
                }

                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug(FormatUtil.action(METHOD_NAME, action, "waiting for shutdownHookThread to exit (part 2)"));
                    }

                    Thread.sleep(sleepTimeBeforeExitMS);

                    if (logger.isDebugEnabled()) {
                        logger.debug(FormatUtil.action(METHOD_NAME, action, "waiting for shutdownHookThread has exited (part 2)"));
                    }
                }
                catch (InterruptedException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(FormatUtil.action(METHOD_NAME, action, "waiting for shutdownHookThread has aborded (part 2)"));
                    }
                }

                try {
                    Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
                }
                catch (IllegalStateException e) {
                    // JVM shutdown is in progress: the hook has run and can no longer be removed.
                    if (logger.isDebugEnabled()) {
                        logger.debug(FormatUtil.action(METHOD_NAME, action, "shutdown in progress"));
                    }
                }

                // Cleared even when removal failed, so the handler counts as uninstalled and a
                // later install may register a new thread.
                shutdownHookThread = null;

                uninstalled = true;
            }
        }

        if (uninstalled) {
            if (logger.isDebugEnabled()) {
                logger.debug(FormatUtil.action(METHOD_NAME, action, "uninstalled"));
            }
        }
        else {
            if (logger.isWarnEnabled()) {
                logger.warn(FormatUtil.action(METHOD_NAME, action, "already uninstalled"));
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
    }

    //******************************************************
    //* Runnable METHODS
    //******************************************************
    @Override
    public void run() {
        final String METHOD_NAME = "run";

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        if (logger.isInfoEnabled()) {
            logger.info(FormatUtil.message(METHOD_NAME, "abort requested, waiting for resources to be released."));
        }

        System.out.print(FormatUtil.header("Applicat.", "abort requested, waiting for resources to be released."));

        boolean timeExpired = false;
        long startTimeMS = System.currentTimeMillis();
        long elapseTimeMS = 0;

        // Raised before the first sleep so application code polling isAbortRequested can release
        // resources while this thread waits.
        this.abortRequest.set(true);

        // loop until either the abort has been handled or the total
        //   time has been exceeded
        while (!this.abortHandled.get() && !timeExpired) {
            // Sleep while waiting for the application to close resources
            try {
                if (logger.isInfoEnabled()) {
                    logger.info(FormatUtil.message(METHOD_NAME, String.format("[sleepTimeWhileWaitingMS: %d]", this.sleepTimeWhileWaitingMS)));
                }

                // An interrupt from abortHandled lands here; catching it clears the interrupt
                // status and the loop condition then sees the handled flag.
                Thread.sleep(this.sleepTimeWhileWaitingMS);
            }
            catch (InterruptedException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(FormatUtil.action(METHOD_NAME, "sleepWhileWaiting", "aborted"));
                }
            }

            // update elapsed time and determine if we should stop waiting for
            //   the abort to be handled
            elapseTimeMS = System.currentTimeMillis() - startTimeMS;

            // Elapsed time counts from the single start time, so sleeps cut short by interrupts
            // still add up toward the same budget.
            if (elapseTimeMS > this.totalTimeBeforeExitMS) {
                timeExpired = true;
            }
        }

        try {
            if (logger.isInfoEnabled()) {
                logger.info(FormatUtil.message(METHOD_NAME, String.format("[sleepTimeBeforeExitMS: %d]", this.sleepTimeBeforeExitMS)));
            }

            // Runs on both exits from the loop; an interrupt from abortHandled arriving here ends
            // it early.
            Thread.sleep(this.sleepTimeBeforeExitMS);
        }
        catch (InterruptedException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(FormatUtil.action(METHOD_NAME, "sleepBeforeExit", "aborted"));
            }
        }

        // Only the budget decides the message: a handled flag set during the final sleep still
        // leaves the expired message when time ran out.
        if (!timeExpired) {
            System.out.println(FormatUtil.header("Applicat.", "resources released."));

            if (logger.isInfoEnabled()) {
                logger.info(FormatUtil.message(METHOD_NAME, "resources released."));
            }
        }
        else {
            System.out.println(FormatUtil.header("Applicat.", "abort wait time expired, resources may have not been released."));

            if (logger.isWarnEnabled()) {
                logger.warn(FormatUtil.message(METHOD_NAME, "abort wait time expired, resources may have not been released."));
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
    }

    //*****************************************************
    //* PUBLIC ACCESSOR METHODS
    //*****************************************************
    public boolean isHandlerInstalled() {
        boolean result;

        synchronized (this) {
            result = shutdownHookThread != null;
        }

        return result;
    }

    public boolean isAbortRequested() {
        return this.abortRequest.get();
    }

    public boolean isAbortHandled() {
        return this.abortHandled.get();
    }

    //******************************************************
    //* PUBLIC METHODS
    //******************************************************
    public void abortHandled() {
        final String METHOD_NAME = "abortHandled";

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        // Without an installed hook this does nothing; otherwise the interrupt ends the hook's
        // current sleep instead of waiting out the full step.
        synchronized (this) {
            if (this.shutdownHookThread != null) {
                this.abortHandled.set(true);

                if (this.shutdownHookThread.isAlive()) {
                    this.shutdownHookThread.interrupt();
                }
            }
        }

        // Re-read outside the lock, so the debug line also appears when the flag was already set
        // earlier, even with no hook installed now.
        if (this.abortHandled.get() && logger.isDebugEnabled()) {
            logger.debug(FormatUtil.message(METHOD_NAME, "abort handled"));
        }

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
    }
}
