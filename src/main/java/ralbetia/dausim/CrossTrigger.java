/*
 * Drives the simulator's cross-trigger registers through DauSim's command queue. Each setter
 * queues a register write at the base address plus a fixed offset, stores the value in a field for
 * the GUI, and then flushes the queue. The constructor puts the block into a known state, with
 * logging off and both trigger values set to -1.
 */
package ralbetia.dausim;

import common.Event;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CrossTrigger {
    private final Logger logger;
    private final DauSim dauSim;
    protected boolean logEnabled;
    protected int tcp;
    protected int usCount;

    private enum Command implements DauSim.CommandAddress {
        TCP_TRIG_VALUE(0x04),
        US_TRIG_VALUE(0x08),
        LOG_ENABLE(0x0c);

        private final int offset;
        /**
         * Static, so all three constants share it; the constructor sets it before any command is
         * built, because getAddress adds it on each call.
         */
        static long baseAddress;
        private Command(int offset) {
            this.offset = offset;
        }
        public long getAddress() {
            return baseAddress + offset;
        }
    }

    private final Event refreshGui;
    public boolean isLogEnabled() {
        return logEnabled;
    }
    public Event getRefreshGui() {
        return refreshGui;
    }

    protected CrossTrigger(DauSim dauSim, int baseAddress, Logger parentLogger)
    throws Exception {
        logger = Logger.getLogger(parentLogger.getName() + ".CrossTrigger");
        this.dauSim = dauSim;
        refreshGui = new Event("Refresh Cross Trigger Panel", parentLogger);
        Command.baseAddress = baseAddress;
        setLogEnable(false);
        // -1 goes out as data 0xffffffff, since Command.toString formats the int with %08x.
        setTrigger(-1, -1);
    }

    public void setTrigger(int tcp, int usCount) throws IOException {
        logger.log(Level.INFO, "Set Cross Trigger at TCP # {0}; us count # {1}",
                new String[]{String.valueOf(tcp), String.valueOf(usCount)});
        // Both writes are queued first, then sent in this order by the single sendPendingCommands
        // call below.
        dauSim.createCommand(Command.TCP_TRIG_VALUE, tcp);
        dauSim.createCommand(Command.US_TRIG_VALUE, usCount);
        this.tcp = tcp;
        this.usCount = usCount;
        dauSim.sendPendingCommands();
    }

    public void setLogEnable(boolean enabled) throws Exception {
        logger.log(Level.INFO, "{0} Cross Trigger logging",
                enabled ? "Enable" : "Disable");
        dauSim.createCommand(Command.LOG_ENABLE, enabled ? 1 : 0);
        logEnabled = enabled;
        dauSim.sendPendingCommands();
        refreshGui.raise();
    }
}
