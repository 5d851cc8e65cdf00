/*
 * Stand-in for the shared EGSE framework (not in this repository): an event raised every period
 * on the EGSE's scheduler once it is activated.
 */
package egse.common.time;

import common.Event;

import egse.common.Control;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Periodic extends Event {

    private final Control control;
    private final Time delay;
    private final Time period;
    private final Logger logger;

    public Periodic(Control control, Time delay, Time period, String name, Logger logger) {
        super(name, logger);
        this.control = control;
        this.delay = delay;
        this.period = period;
        this.logger = logger;
    }

    /**
     * A failure in one cycle is logged and the next cycle still runs.
     */
    public void activate() {
        control.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    raise();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        }, delay.getSeconds(), period.getSeconds());
    }
}
