/*
 * Stand-in for the shared EGSE framework (not in this repository): a source of time code pulses
 * (TCP), raised once for each pulse it counts.
 */
package asim.envsim.common;

import asim.envsim.dhpu.Utc;

import common.Event;

import java.util.logging.Logger;

public abstract class TCPInterface extends Event {

    protected Logger logger;
    /** Number of pulses counted. */
    protected long count;
    /** Time of the last pulse, set by setTime. */
    protected Utc utcTime;

    public TCPInterface(Logger logger) {
        super("TCP", logger);
        this.logger = logger;
    }

    public long getCount() {
        return count;
    }

    public Utc getUtcTime() {
        return utcTime;
    }

    public void close() {
    }

    /**
     * Sets utcTime for the pulse being counted.
     */
    public abstract void setTime();

    /**
     * Counts the pulse and sets its time before the handlers are called.
     */
    @Override
    public void raise() throws Exception {
        count++;
        setTime();
        super.raise();
    }
}
