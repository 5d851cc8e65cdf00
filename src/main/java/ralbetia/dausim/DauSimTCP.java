/*
 * Controls the simulator's TCP generation and tracks the time it reports. Settings go out as
 * commands through DauSim.createCommand at a register address of base plus offset, and are flushed
 * with sendPendingCommands. Time reports arrive as text lines from an external process started
 * from three properties. An InputStreamEvent wakes the inner Handler when that output has data;
 * the handler parses each report, resynchronises the inherited count, stores a time value and
 * raises this interface, and setTime later wraps that value in a Utc. Mode changes raise
 * refreshGui so a panel can re-read the getters.
 */
package ralbetia.dausim;

import asim.envsim.common.TCPInterface;
import asim.envsim.dhpu.Utc;

import common.Event;
import common.EventHandlerInterface;
import common.InputStreamEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DauSimTCP extends TCPInterface {

    /**
     * Local copies of the last values written by the setters; the getters return these, not
     * anything read back from the simulator.
     */
    protected boolean continuousReadoutMode;
    protected boolean internalGenerationMode;
    protected boolean logEnabled;

    public boolean getGenerationMode() {
        return internalGenerationMode;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public final Event getRefreshGui() {
        return refreshGui;
    }
    /**
     * Written by Handler.callback for each matching report and read by setTime, so setTime always
     * uses the latest report, or zero before the first one.
     */
    private long thisTime;
    private final Handler handler;
    private Event tcpEvent;
    private final DauSim dauSim;
    private Process tcpMonitor;
    private Event refreshGui;

    private enum Command implements DauSim.CommandAddress {

        RESET_SEQ(0x04),
        SET_RB_MODE(0x08),
        START_TCP_GENERATION(0x0c),
        STOP_TCP_GENERATION(0x10),
        HALT_TCP_GENERATION(0x14),
        ENABLE_EXT_TCP_GEN(0x018),
        SET_INT_EXT_GENERATION(0x01c),
        RESET_COUNTERS(0x020),
        LOG_ENABLE(0x24),
        CLEAR_DISABLE_TCP_INTERRUPT(0x028),;
        private final int offset;
        /**
         * Static, so it is shared by every Command value and replaced on each construction.
         * Example: base 0x1000 puts LOG_ENABLE at 0x1024.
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

    private class Handler implements EventHandlerInterface {

        private BufferedReader reader;
        private Pattern tcpMessagePattern;

        public Handler() {
            // Wraps the same output stream the InputStreamEvent watches, so tcpMonitor must
            // already be started when the Handler is built.
            reader = new BufferedReader(new InputStreamReader(tcpMonitor.getInputStream()));
            tcpMessagePattern = Pattern.compile("^.*#TCP_INFO: counter = (0x\\p{XDigit}+), us_counter = (0x\\p{XDigit}+)$");
        }

        @Override
        public void callback(Event source) throws Exception {
            // Drains every line already buffered rather than one per event, so a burst of reports
            // causes one raise per matching line.
            while (reader.ready()) {
                // Strip non-ASCII characters from the received line
                String message = reader.readLine().replaceAll("[^\\p{ASCII}]", "");
                logger.log(Level.INFO, "Message on TCP channel: {0}", message);
                Matcher m = tcpMessagePattern.matcher(message);
                if (m.matches()) {
                    // Example: "counter = 0x0a, us_counter = 0x7d0" gives receivedCount 10. If
                    // count is not 9 it becomes 9, then thisTime = 1000*9 + 2000/1000 = 9002, with
                    // the division truncating. A counter above 0x7fffffff makes Integer.decode
                    // throw out of callback.
                    int receivedCount = Integer.decode(m.group(1));
                    // Count is expected to trail the report by one. A gap in either direction is
                    // absorbed by overwriting count, not rejected.
                    if (receivedCount - 1 != count) {
                        logger.log(Level.WARNING, "TCP count out of sync with DAUSIM. Adjusting");
                        count = receivedCount - 1;
                    }
                    thisTime = 1000 * count + Long.decode(m.group(2)) / 1000;
                    raise();
                } else {
                    logger.log(Level.WARNING, "Not at TCP message: {0}", message);
                }
            }
        }
    }

    protected DauSimTCP(DauSim dauSim, int baseAddress, Properties properties, Logger parentLogger) throws IOException, Exception {
        super(parentLogger);

        this.dauSim = dauSim;
        refreshGui = new Event("Refresh TCP Panel", parentLogger);
        Command.baseAddress = baseAddress;
        // The remote shell, host name and channel form the command line in that order. A missing
        // property leaves a null argument, which makes start throw.
        ProcessBuilder tcpMonitorBuilder = new ProcessBuilder(
                properties.getProperty("DauSim.tcp.remote.shell"),
                properties.getProperty("DauSim.tcp.hostname"),
                properties.getProperty("DauSim.tcp.remoteChannel"));
        tcpMonitor = tcpMonitorBuilder.start();
        handler = new Handler();
        tcpEvent = new InputStreamEvent(tcpMonitor.getInputStream(), "TCP virtual channel", logger);
        tcpEvent.addHandler(handler);
        // Puts the hardware in a known state: stopped, continuous readout, internal generation,
        // logging off. setReadoutMode and reset only queue their commands. The readout mode goes
        // out with setGenerationMode's flush, and the two reset commands wait for the next
        // sendPendingCommands.
        stop();
        setReadoutMode(true);
        setGenerationMode(true);
        setLogEnable(false);
        reset();
    }

    @Override
    public void close() {
        // The null check, together with clearing the field in finally, lets close run again, for
        // example from finalize, without touching a finished process.
        if (tcpMonitor != null) {
            try {
                tcpMonitor.getOutputStream().close();
                tcpMonitor.getInputStream().close();
            } catch (IOException ex) {
                Logger.getLogger(DauSimTCP.class.getName()).log(Level.SEVERE, null, ex);
            }
            // destroy asks the process to stop and waitFor blocks until it exits. If that wait is
            // interrupted, the interrupt is logged and the field is still cleared.
            tcpMonitor.destroy();

            try {
                tcpMonitor.waitFor();
            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, null, ex);
            } finally {
                tcpMonitor = null;
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public void start() throws IOException {
        logger.log(Level.INFO, "Start TCP generation");
        dauSim.createCommand(Command.START_TCP_GENERATION, 0);
        dauSim.sendPendingCommands();
    }

    public void stop() throws IOException {
        logger.log(Level.INFO, "Stop TCP generation");
        dauSim.createCommand(Command.STOP_TCP_GENERATION, 0);
        dauSim.sendPendingCommands();
    }

    /**
     * Queues only; both commands stay pending until some later sendPendingCommands call.
     */
    protected void reset() {
        logger.log(Level.FINE, "TCP reset");
        dauSim.createCommand(Command.RESET_SEQ, 0);
        dauSim.createCommand(Command.RESET_COUNTERS, 0);
    }

    public final void setGenerationMode(boolean internal) throws IOException, Exception {
        logger.log(Level.INFO, "Select {0} TCP generation", internal ? "internal" : "external");

        // Both registers get the same flag, 0 for internal and 1 for external. The field changes
        // only after the flush returns, so a failed send leaves getGenerationMode unchanged.
        dauSim.createCommand(Command.ENABLE_EXT_TCP_GEN, internal ? 0 : 1);
        dauSim.createCommand(Command.SET_INT_EXT_GENERATION, internal ? 0 : 1);
        dauSim.sendPendingCommands();
        internalGenerationMode = internal;
        refreshGui.raise();
    }

    /**
     * Unlike the other setters, this one neither flushes nor raises refreshGui; the value reaches
     * the hardware with the next sendPendingCommands.
     */
    protected final void setReadoutMode(boolean continuous) {
        logger.log(Level.INFO, "Set {0} TCP readout mode", continuous ? "continous" : "single cycle");
        dauSim.createCommand(Command.SET_RB_MODE, continuous ? 1 : 0);
        continuousReadoutMode = continuous;
    }

    public final void setLogEnable(boolean enabled) throws IOException, Exception {
        logger.log(Level.INFO, "{0} TCP logging", enabled ? "Enable" : "Disable");
        dauSim.createCommand(Command.LOG_ENABLE, enabled ? 1 : 0);
        // The flag is stored before the flush, so if sending throws, isLogEnabled reports a value
        // the hardware may not have received.
        logEnabled = enabled;
        dauSim.sendPendingCommands();
        refreshGui.raise();
    }

    @Override
    public void setTime() {
        utcTime = new Utc(thisTime);
    }
}
