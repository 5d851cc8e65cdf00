/*
 * Stand-in for the shared EGSE framework (not in this repository): the EGSE's scheduler, on
 * whose daemon threads the periodic events run.
 */
package egse.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Control {

    private final ScheduledExecutorService scheduler;

    /**
     * The logger is the EGSE's; this stand-in logs nothing of its own.
     */
    public Control(Logger logger) {
        scheduler = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "EGSE control");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Runs the task every period, the first time after the delay.
     */
    public void schedule(Runnable task, double delaySeconds, double periodSeconds) {
        scheduler.scheduleAtFixedRate(task,
                Math.round(delaySeconds * 1000), Math.round(periodSeconds * 1000), TimeUnit.MILLISECONDS);
    }
}
