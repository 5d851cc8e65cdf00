/*
 * Holds the PSU block's switches (MRC and MWC responses, error injection on the MSB and LSB halves
 * of MDD and MWA, and logging) and writes each one to the simulator as a command at base address
 * plus offset. Each public setter queues one command through DauSim.createCommand, records the new
 * state in a field and flushes at once with sendPendingCommands. The boolean getters return those
 * fields. The constructor sends a fixed default state, then queues a RAM reset that waits for the
 * next flush.
 */
package ralbetia.dausim;

import common.Event;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PSU {

    private final Logger logger;
    private final DauSim dauSim;
    /**
     * Cached copies of the last value written for each switch. Each setter assigns its field
     * before sending, so the field changes even if the flush then throws.
     */
    protected boolean mrcResponseEnabled;
    protected boolean mwcResponseEnabled;
    protected boolean mddMsbError;
    protected boolean mddLsbError;
    protected boolean mwaMsbError;
    protected boolean mwaLsbError;
    protected boolean logEnabled;
    private Event refreshGuiEvent;

    private enum Command implements DauSim.CommandAddress {

        RAM_RESET(0x04),
        MRC_RESPONSE(0x08),
        MWC_RESPONSE(0x0C),
        MDD_MSB(0x10),
        MDD_LSB(0x14),
        MWA_MSB(0x18),
        MWA_LSB(0x1C),
        LOG_ENABLE(0x20),
        TESTLOG_ENABLE(0x24),
        INT_LOOPBACK_ENABLE(0x28),
        EXT_LOOPBACK_ENABLE(0x28),;
        private final int offset;
        /**
         * Static and separate from the field in DauSimTCP's enum; each PSU construction overwrites
         * it for every value. Example: base 0x2000 puts MDD_MSB at 0x2010.
         */
        static long baseAddress;

        @Override
        public long getAddress() {
            return baseAddress + offset;
        }

        Command(int offset) {
            this.offset = offset;
        }
    }

    protected PSU(DauSim dauSim, int baseAddress, Logger parentLogger) throws IOException {
        // Named as a child of the parent logger, so under java.util.logging it inherits that
        // logger's level and handlers unless it is configured on its own.
        logger = Logger.getLogger(parentLogger.getName() + ".PSU");
        this.dauSim = dauSim;
        refreshGuiEvent = new Event("Refresh PSU Panel", logger);
        Command.baseAddress = baseAddress;
        // Defaults are logging off, both responses enabled and all four error injections off. Each
        // of these seven calls runs sendPendingCommands on its own.
        setLogEnable(false);
        enableMrcResponse();
        enableMwcResponse();
        setMddLsbError(false);
        setMddMsbError(false);
        setMwaLsbError(false);
        setMwaMsbError(false);
        reset();
    }

    public Event getRefreshGui() {
        return refreshGuiEvent;
    }

    /**
     * Queues RAM_RESET without flushing, so it is sent along with whichever setter runs next.
     */
    protected void reset() {
        logger.log(Level.FINE, "Reset");
        dauSim.createCommand(Command.RAM_RESET, 0);
    }

    public void disableMrcResponse() throws IOException {
        logger.log(Level.INFO, "Disable MRC response");
        // The register is inverted relative to the method name: 1 disables the MRC response and 0
        // enables it, and MWC_RESPONSE below follows the same rule.
        dauSim.createCommand(Command.MRC_RESPONSE, 1);
        mrcResponseEnabled = false;
        dauSim.sendPendingCommands();
    }

    public void enableMrcResponse() throws IOException {
        logger.log(Level.INFO, "Enable MRC response");
        dauSim.createCommand(Command.MRC_RESPONSE, 0);
        mrcResponseEnabled = true;
        dauSim.sendPendingCommands();
    }

    public void disableMwcResponse() throws IOException {
        logger.log(Level.INFO, "Disable MWC response");
        dauSim.createCommand(Command.MWC_RESPONSE, 1);
        mwcResponseEnabled = false;
        dauSim.sendPendingCommands();
    }

    public void enableMwcResponse() throws IOException {
        logger.log(Level.INFO, "Enable MWC response");
        dauSim.createCommand(Command.MWC_RESPONSE, 0);
        mwcResponseEnabled = true;
        dauSim.sendPendingCommands();
    }

    public void setMddMsbError(boolean error) throws IOException {
        logger.log(Level.INFO, "{0} MDD MSB error injecton", error ? "Enable" : "Disable");
        // Writes 1 to inject the error and 0 to clear it; the other three error setters follow the
        // same pattern, each on its own register.
        dauSim.createCommand(Command.MDD_MSB, error ? 1 : 0);
        mddMsbError = error;
        dauSim.sendPendingCommands();
    }

    public void setMddLsbError(boolean error) throws IOException {
        logger.log(Level.INFO, "{0} MDD LSB error injecton", error ? "Enable" : "Disable");
        dauSim.createCommand(Command.MDD_LSB, error ? 1 : 0);
        mddLsbError = error;
        dauSim.sendPendingCommands();
    }

    public void setMwaMsbError(boolean error) throws IOException {
        logger.log(Level.INFO, "{0} MWA MSB error injecton", error ? "Enable" : "Disable");
        dauSim.createCommand(Command.MWA_MSB, error ? 1 : 0);
        mwaMsbError = error;
        dauSim.sendPendingCommands();
    }

    public void setMwaLsbError(boolean error) throws IOException {
        logger.log(Level.INFO, "{0} MWA LSB error injecton", error ? "Enable" : "Disable");
        dauSim.createCommand(Command.MWA_LSB, error ? 1 : 0);
        mwaLsbError = error;
        dauSim.sendPendingCommands();
    }

    public void setLogEnable(boolean enabled) throws IOException {
        logger.log(Level.INFO, "{0} PSU logging", enabled ? "Enable" : "Disable");
        dauSim.createCommand(Command.LOG_ENABLE, enabled ? 1 : 0);
        logEnabled = enabled;
        dauSim.sendPendingCommands();
    }

    /**
     * Plain reads of the cached flags, which reflect what was last written rather than a value
     * read back from the simulator.
     */
    public boolean isMrcResponseEnabled() {
        return mrcResponseEnabled;
    }

    public boolean isMwcResponseEnabled() {
        return mwcResponseEnabled;
    }

    public boolean getMddMsbError() {
        return mddMsbError;
    }

    public boolean getMddLsbError() {
        return mddLsbError;
    }

    public boolean getMwaMsbError() {
        return mwaMsbError;
    }

    public boolean getMwaLsbError() {
        return mwaLsbError;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }
}
