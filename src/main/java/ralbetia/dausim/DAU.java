/*
 * Models the simulator's DAU block: eight Channel objects, plus DAU-wide start/stop, clock
 * selection and TCP restart mode, all set by register writes at a configurable base address
 * through DauSim's pending-command queue. Public setters queue their writes, update the mirrored
 * field the GUI reads, flush the queue and raise a refresh Event. The reset and selectClk methods
 * only queue and leave the flush to their caller. All channels share each per-channel register,
 * and the value written carries the channel number, with 8 added to flag the on/off state.
 */
package ralbetia.dausim;

import common.Event;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DAU {
    private final Logger logger;
    private final DauSim dauSim;

    /**
     * The channel whose external 1 MHz clock is selected, or null when the internal clock is in
     * use; only setExternalClock changes it.
     */
    protected Channel externalClockChannel;
    public Channel getExternalClock() {
        return externalClockChannel;
    }
    protected boolean tcpRestartMode;
    public boolean getTcpRestert() {
        return tcpRestartMode;
    }
    protected boolean started;

    private enum Command implements DauSim.CommandAddress {
        EVENT_ENABLE(0x04),
        START_EVENT_GENERATION(0x08),
        STOP_EVENT_GENERATION(0x0c),
        LOG_ENABLE(0x10),
        SELECT_INT_EXT_DATA_CLK(0x14),
        SELECT_RESTART_MODE(0x18),
        RESET_MEM_POINTER(0x1c),
        SELECT_DPU_1MHZ_CLK(0x20),
        MRC_RESPONSE(0x40),
        MWC_RESPONSE(0x44),
        MDD_MSB(0x48),
        MDD_LSB(0x4c),
        MWA_MSB(0x50),
        MWA_LSB(0x54),
        EVENT_TESTLOG_ENABLE(0x68),
        HK_INTERNAL_TEST_REG(0x6c),
        TEST_LOG_ENABLE_REG(0x70);

        private final int offset;
        /**
         * Static and shared by all constants; the DAU constructor assigns it before the first
         * command, so getAddress yields base plus offset.
         */
        static long baseAddress;
        private Command(int offset) {this.offset = offset;}
        public long getAddress() {return baseAddress + offset;}
    }

    /**
     * An inner class, so each channel uses the enclosing DAU's logger and dauSim; its boolean
     * fields mirror what was last written to the simulator and are never read back from it.
     */
    public final class Channel {
        private int nr;
        protected boolean enabled;
        protected boolean logEnabled;
        protected boolean mrcResponseEnabled;
        protected boolean mwcResponseEnabled;
        protected boolean mddMsbError;
        protected boolean mddLsbError;
        protected boolean mwaMsbError;
        protected boolean mwaLsbError;
        private Event refreshGuiEvent;

        /**
         * Writes every per-channel register once, so a new channel starts disabled, unlogged,
         * answering both MRC and MWC, and with no error injection; each call flushes and raises
         * this channel's refresh event.
         */
        protected Channel(int number) throws IOException, Exception {
            nr = number;
            refreshGuiEvent =
                    new Event("Refresh Channel " + nr + " Panel", logger);
            disable();
            setLogEnable(false);
            enableMrcResponse();
            enableMwcResponse();
            setMddMsbError(false);
            setMddLsbError(false);
            setMwaMsbError(false);
            setMwaLsbError(false);
        }

        public void enable() throws IOException, Exception {
            logger.log(Level.INFO, "Enable DAU channel {0}",
                    String.valueOf(nr));
            // Channel number plus 8 means enable: for channel 3 the write is 11, while disable
            // writes 3.
            dauSim.createCommand(Command.EVENT_ENABLE, nr + 8);
            enabled = true;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public void disable() throws IOException, Exception {
            logger.log(Level.INFO, "Disable DAU channel {0}",
                    String.valueOf(nr));
            dauSim.createCommand(Command.EVENT_ENABLE, nr);
            enabled = false;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public void setLogEnable(boolean enabled) throws IOException, Exception{
            logger.log(Level.INFO, "{0} DAU chanel {1} logging ",
                    new String[] {enabled ? "Enable" : "Disable",
                                  String.valueOf(nr)});
            dauSim.createCommand(Command.LOG_ENABLE, nr + (enabled ? 8 : 0));
            logEnabled = enabled;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        /**
         * Only queues the write; DauSim.reset sends it in the same flush as the other resets.
         */
        protected void reset() {
            logger.log(Level.FINER, "DAU channel {0} reset",
                    String.valueOf(nr));
            dauSim.createCommand(Command.RESET_MEM_POINTER, nr);
        }

        /**
         * Queues without sending; setExternalClock flushes after also queueing the
         * internal/external switch, which therefore reaches the simulator first.
         */
        protected void selectClk() throws IOException, Exception {
            logger.log(Level.INFO,
                    "Select DAU channel {0} as external clk",
                    String.valueOf(nr));
            dauSim.createCommand(Command.SELECT_DPU_1MHZ_CLK, nr);
        }

        public void disableMrcResponse() throws IOException, Exception {
            logger.log(Level.INFO,
                    "Disable DAU channel {0} MRC response",
                    nr);
            // Here the sense is the reverse of EVENT_ENABLE: nr + 8 disables the response and
            // plain nr enables it, so channel 2 writes 10 to disable and 2 to enable; the MWC pair
            // below works the same way.
            dauSim.createCommand(Command.MRC_RESPONSE, nr + 8);
            mrcResponseEnabled = false;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public void enableMrcResponse() throws IOException, Exception {
            logger.log(Level.INFO,
                    "Enable DAU channel {0} MRC response",
                    nr);
            dauSim.createCommand(Command.MRC_RESPONSE, nr);
            mrcResponseEnabled = true;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public void disableMwcResponse() throws IOException, Exception {
            logger.log(Level.INFO,
                    "Disable DAU channel {0} MWC response",
                    nr);
            dauSim.createCommand(Command.MWC_RESPONSE, nr + 8);
            mwcResponseEnabled = false;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public void enableMwcResponse() throws IOException, Exception {
            logger.log(Level.INFO,
                    "Enable DAU channel {0} MWC response",
                    nr);
            dauSim.createCommand(Command.MWC_RESPONSE, nr);
            mwcResponseEnabled = true;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public void setMddMsbError(boolean error) throws IOException, Exception {
            logger.log(Level.INFO,
                    "{0} DAU channel {1} MDD MSB error injecton",
                    new String[] {error ? "Enable" : "Disable",
                                  String.valueOf(nr)});
            // Error injection follows the EVENT_ENABLE convention, where nr + 8 turns it on and
            // plain nr turns it off; the three setters below repeat this on their own registers.
            dauSim.createCommand(Command.MDD_MSB, nr + (error ? 8 : 0));
            mddMsbError = error;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }
        public void setMddLsbError(boolean error) throws IOException, Exception {
            logger.log(Level.INFO,
                    "{0} DAU channel {1} MDD LSB error injecton",
                    new String[] {error ? "Enable" : "Disable",
                                  String.valueOf(nr)});
            dauSim.createCommand(Command.MDD_LSB, nr + (error ? 8 : 0));
            mddLsbError = error;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public void setMwaMsbError(boolean error) throws IOException, Exception {
            logger.log(Level.INFO,
                    "{0} DAU channel {1} MWA MSB error injecton",
                    new String[] {error ? "Enable" : "Disable",
                                  String.valueOf(nr)});
            dauSim.createCommand(Command.MWA_MSB, nr + (error ? 8 : 0));
            mwaMsbError = error;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }
        public void setMwaLsbError(boolean error) throws IOException, Exception {
            logger.log(Level.INFO,
                    "{0} DAU channel {1} MWA LSB error injecton",
                    new String[] {error ? "Enable" : "Disable",
                                  String.valueOf(nr)});
            dauSim.createCommand(Command.MWA_LSB, nr + (error ? 8 : 0));
            mwaLsbError = error;
            dauSim.sendPendingCommands();
            refreshGuiEvent.raise();
        }

        public boolean isEnabled() {
            return enabled;
        }
        public Event getRefreshGui() {
            return refreshGuiEvent;
        }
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

    /**
     * The index equals the channel number, 0 to 7, so the flagged values nr + 8 fall in 8 to 15.
     */
    public Channel[] channel;

    private Event refreshGuiEvent;
    public Event getRefreshGui() {
        return refreshGuiEvent;
    }

    protected DAU(DauSim dauSim, long baseAddress, Logger parentLogger)
    throws IOException, Exception {
        logger = Logger.getLogger(parentLogger.getName() + ".DAU");
        this.dauSim = dauSim;
        refreshGuiEvent = new Event("Refresh DAU Panel", logger);
        Command.baseAddress = baseAddress;
        // Runs from DauSim's constructor before its command terminal exists, so these writes stay
        // queued until DauSim sends them at the end of its constructor; setExternalClock(null)
        // needs no channel, so it can run before the array is built.
        stop();
        setExternalClock(null);
        setTcpRestartMode(false);
        channel = new Channel[] {
            new Channel(0),
            new Channel(1),
            new Channel(2),
            new Channel(3),
            new Channel(4),
            new Channel(5),
            new Channel(6),
            new Channel(7)};
    }

    /**
     * Queues one RESET_MEM_POINTER write per channel, in channel order, without sending them.
     */
    protected void reset() {
        logger.log(Level.FINE, "DAU reset");
        for(Channel chan : channel) {
            chan.reset();
        }
    }

    public void start() throws Exception {
        logger.log(Level.INFO, "Start DAU event generation at next TCP");
        dauSim.createCommand(Command.START_EVENT_GENERATION, 0);
        started = true;
        dauSim.sendPendingCommands();
    }

    public void stop() throws Exception {
        logger.log(Level.INFO, "Stop DAU event generation at next TCP");
        dauSim.createCommand(Command.STOP_EVENT_GENERATION, 0);
        started = false;
        dauSim.sendPendingCommands();
    }

    /**
     * Null selects the internal clock (data 0); a channel selects the external clock (data 8) and
     * then queues that channel's number into SELECT_DPU_1MHZ_CLK. Both the previous and the new
     * clock channel get a refresh so their panels show the change, and the writes go out only at
     * the end.
     */
    public void setExternalClock(Channel channel) throws IOException, Exception {
        logger.log(Level.INFO, "Select {0} 1MHz clock",
                channel != null ? "external" : "internal");
        dauSim.createCommand(Command.SELECT_INT_EXT_DATA_CLK,
                channel != null ? 8 : 0);
        if(channel != null) {
            channel.selectClk();
        }
        Channel oldChannel = externalClockChannel;
        externalClockChannel = channel;
        if(oldChannel != null) {
            oldChannel.refreshGuiEvent.raise();
        }
        if(channel != null) {
            channel.refreshGuiEvent.raise();
        }
        dauSim.sendPendingCommands();
    }

    public void setTcpRestartMode(boolean tcp) throws IOException, Exception {
        logger.log(Level.INFO, "{0} TCP reset mode",
                tcp ? "Select" : "Unselect");
        // Data 1 selects the restart mode and 0 clears it.
        dauSim.createCommand(Command.SELECT_RESTART_MODE, tcp ? 1 : 0);
        tcpRestartMode = tcp;
        dauSim.sendPendingCommands();
        refreshGuiEvent.raise();
    }
}
