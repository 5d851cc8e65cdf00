/*
 * Owns the link to an external DAU simulator and the objects that model its register blocks: TCP,
 * PSU, DAU and cross trigger. Those objects queue register writes with createCommand and flush
 * them with sendPendingCommands. That method types each write as a text line into a terminal
 * process running the command tool and waits for one reply line per write. A second terminal runs
 * the full simulator and only has its output logged, and an FTP client process takes put commands
 * to upload files. A JVM shutdown hook stops the FTP client and closes both terminals, and the
 * optional Swing GUI is built on the event thread.
 */
package ralbetia.dausim;

import common.EnvironmentVariables;
import common.Event;
import common.EventHandlerInterface;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralbetia.dausim.gui.DauSimGui;

public class DauSim {
    public final DauSimTCP tcp;
    public final PSU psu;
    public final DAU dau;
    public final CrossTrigger crossTrigger;
    public final Logger logger;
    private final File tmpFolder;
    /**
     * Filled by createCommand from every subsystem and emptied only once its writes have gone to
     * the command terminal, so writes made while no terminal exists pile up here.
     */
    private final List<Command> pendingCommands;
    private final ProcessBuilder ftpBuilder;
    private Process ftp;
    private PrintStream ftpCmdStream;
    private final String ftpRemoteDir;

    private final Event refreshGui;
    public Event getRefreshGui() {
        return refreshGui;
    }

    private final Event guiExitEvent;
    public Event getGuiExitEvent() {
        return guiExitEvent;
    }

    private final ProcessBuilder dausimInitializer;
    private final ProcessBuilder dausimTerminalBuilder;
    private final String dausimfull;
    private final String dausimcmd;
    private final DauSimTerminal dausimfullTerminal;
    private final DauSimTerminal dausimcmdTerminal;

    private final ShutdownThread shutdownThread;

    private DauSimGui gui;

    public boolean getReadoutMode() {
        return tcp.continuousReadoutMode;
    }
    public boolean hasGui() {
        return gui != null;
    }

    /**
     * Registered as a JVM shutdown hook in the constructor, so shutdown runs when the program
     * exits; any failure is logged, not rethrown.
     */
    private class ShutdownThread extends Thread {
        @Override
        public void run() {
            try {
                shutdown();
            }
            catch (Exception ex) {
                Logger.getLogger(DauSim.class.getName()).log(Level.SEVERE, null, ex);

            }
        }
    }

    private class ExitGuiHandler implements EventHandlerInterface {
        public void callback(Event source) throws Exception {
            gui = null;
        }
    }

    /**
     * One register write: an address and a 32-bit data word.
     */
    private class Command {
        private long address;
        private int data;

        public Command(CommandAddress address, int data) {
            this(address.getAddress(), data);
        }
        public Command(long address, int data) {
            this.address = address;
            this.data = data;
        }

        public long getAddress() {
            return address;
        }
        /**
         * Packs the low 32 bits of the address into bytes 0 to 3 and the data into bytes 4 to 7,
         * most significant byte first: address 0x12345678 with data 1 gives 12 34 56 78 00 00 00
         * 01.
         */
        public byte[] getData() {
            byte[] result = new byte[8];
            long a = address;
            int d = data;
            for(int i = 3; i >= 0; i--) {
                result[i] = (byte)a;
                result[i+4] = (byte)d;
                a = a >> 8;
                d = d >> 8;
            }
            return result;
        }

        @Override
        public String toString() {
            // The text form sent to the command terminal; address 0x1004 with data 11 prints as
            // *WR 0x00001004 0x0000000b#.
            return String.format("*WR 0x%08x 0x%08x#", address, data);
        }
    }

    /**
     * Runs one terminal process and, on its own thread, logs whatever the process prints until it
     * exits.
     */
    private class DauSimTerminal extends Thread {
        private final Process process;
        public final PrintStream stdin;
        private final BufferedReader stdout;
        private final BufferedReader stderr;
        private final String name;

        public DauSimTerminal(String name) throws IOException {
            this.name = name;
            process = dausimTerminalBuilder.start();

            stdin =
                new PrintStream(process.getOutputStream());
            stdout =
                new BufferedReader(
                new InputStreamReader(
                process.getInputStream()));
            stderr =
                new BufferedReader(
                new InputStreamReader(
                process.getErrorStream()));
        }

        @Override
        public void run() {
            boolean running = true;
            String msg;
            do {
                try {
                    // Polls about once a millisecond instead of blocking on a read, so one thread
                    // can drain both stderr and stdout.
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    Logger.getLogger(DauSim.class.getName()).log(Level.SEVERE, null, ex);
                }

                try {
                    // exitValue throws IllegalThreadStateException while the process still runs,
                    // which keeps the loop going; once it returns, one last drain pass runs before
                    // the loop ends.
                    process.exitValue();
                    running = false;
                } catch (IllegalThreadStateException ex) {
                    running = true;
                }

                try {
                    while (stderr.ready()) {
                        msg = stderr.readLine();
                        logger.log(Level.INFO, "{0} stderr: {1}",
                                new String[]{name, msg});
                    }
                    // sendPendingCommands holds this lock while it waits for the answers to its
                    // writes, so they are not taken here.
                    synchronized (stdout) {
                        while (stdout.ready()) {
                            msg = stdout.readLine();
                            logger.log(Level.FINE, "{0} stdout: {1}",
                                    new String[]{name, msg});
                        }
                    }
                }
                catch(IOException ex) {}
            }
            while(running);
        }

        /**
         * Closing stdin ends the process's input; the run loop stops once the process then exits.
         */
        public void exit() throws IOException {
            stdin.close();
        }
    }

    public DauSim(Properties properties, File tmpFolder, Logger parentLogger)
    throws IOException, Exception, Throwable {
        logger = Logger.getLogger(parentLogger.getName() + ".DauSim");
        this.tmpFolder = tmpFolder;

        ftp = null;
        EnvironmentVariables environment = new EnvironmentVariables();
        dausimInitializer = new ProcessBuilder(
                environment.expand(properties.getProperty("DauSim.init.script")));
        // Nothing reads the script's output, so it is discarded rather than left to fill the pipe.
        dausimInitializer.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Waits for the init script to finish before any subsystem is built.
        initDauSim();

        // Created after initialization but before any subsystem, because their constructors
        // already queue commands; while dausimcmdTerminal is still null, their sendPendingCommands
        // calls only log and keep the queue.
        pendingCommands = new ArrayList<Command>();

        // Integer.decode accepts hex with a 0x prefix, plain decimal, or octal with a leading 0.
        tcp = new DauSimTCP(this,
                Integer.decode(properties.getProperty(
                    "DauSim.tcpcmd.baseaddress")),
                properties,
                logger);
        psu = new PSU(this,
                Integer.decode(properties.getProperty(
                    "DauSim.psucmd.baseaddress")),
                logger);
        dau = new DAU(this,
                Long.decode(properties.getProperty(
                    "DauSim.daucmd.baseaddress")),
                logger);
        crossTrigger = new CrossTrigger(this,
                Integer.decode(properties.getProperty(
                    "DauSim.crosstrigcmd.baseaddress")),
                logger);

        dausimfull = properties.getProperty("DauSim.dausimfull.cmd");
        dausimcmd = properties.getProperty("DauSim.dausimcmd.cmd");
        dausimTerminalBuilder = new ProcessBuilder(
                environment.expand(properties.getProperty("DauSim.terminal")));
        // The terminals start only after all four subsystems exist, so the subsystems'
        // default-state writes stay queued until the flush at the end of this constructor.
        dausimfullTerminal = startDausimFull();
        dausimcmdTerminal = startDausimCmd();

        ftpBuilder = new ProcessBuilder(
                properties.getProperty("DauSim.ftp.command"),
                properties.getProperty("DauSim.ftp.server"));
        ftpBuilder.directory(new File(System.getenv("HOME")));
        // Nothing reads the client's replies, so they are discarded rather than left to fill the
        // pipe, which would block the client.
        ftpBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        ftpRemoteDir = properties.getProperty("DauSim.ftp.remotedir");
        startFtp();

        refreshGui = new Event("Refresh GUI", logger);
        guiExitEvent = new Event("GUI Exit", logger);
        guiExitEvent.addHandler(new ExitGuiHandler());
        shutdownThread = new ShutdownThread();
        Runtime.getRuntime().addShutdownHook(shutdownThread);

        tcp.start();

        // The first flush that reaches the simulator: it sends every write queued by the subsystem
        // constructors and by tcp.start.
        sendPendingCommands();
    }

    /**
     * Sends exit to the FTP client and closes both terminals' stdin; the shutdown hook calls it.
     */
    protected void shutdown() throws InterruptedException, IOException {
        if(hasGui()) {
        }
        ftpCmdStream.println("exit");
        ftpCmdStream.flush();
        dausimcmdTerminal.exit();
        dausimfullTerminal.exit();
    }

    /**
     * The constructor starts the process and start launches the logging thread; the caller then
     * types its command line into the terminal's stdin.
     */
    private DauSimTerminal startDausimTerminal(String name) throws IOException {
        DauSimTerminal terminal = new DauSimTerminal(name);
        terminal.start();
        return terminal;
    }

    private DauSimTerminal startDausimFull() throws IOException {
        DauSimTerminal terminal = startDausimTerminal("DauSim Full");
        terminal.stdin.println(dausimfull);
        terminal.stdin.flush();
        return terminal;
    }

    private DauSimTerminal startDausimCmd() throws IOException {
        DauSimTerminal terminal = startDausimTerminal("DauSim cmd");
        terminal.stdin.println(dausimcmd);
        terminal.stdin.flush();
        return terminal;
    }

    protected void createCommand(CommandAddress address, int data) {
        Command command = new Command(address, data);
        pendingCommands.add(command);
    }

    private void startFtp() throws IOException {
        logger.log(Level.INFO, "Starting FTP: {0}", ftpBuilder.command());
        ftp = ftpBuilder.start();
        // Waits one second after launching the client before opening its command stream and
        // sending the cd.
        try {Thread.sleep(1000);} catch (InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);}
        ftpCmdStream = new PrintStream(ftp.getOutputStream());
        sendFtpCmd("cd " + ftpRemoteDir);

    }

    private void initDauSim() throws IOException {
        logger.log(Level.INFO, "Initializing DauSim: {0}",
                dausimInitializer.command());
        Process initializer = dausimInitializer.start();
        try {
            initializer.waitFor();
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * If exitValue returns, the client has stopped, so it is restarted, which also repeats the cd
     * to the remote directory; while it runs, exitValue throws and the command goes straight out.
     */
    private void sendFtpCmd(String cmd) throws IOException {
        logger.log(Level.FINE, "Send FTP cmd: {0}", cmd);
        try {
            int status = ftp.exitValue();
            logger.log(Level.WARNING, "FTP stopped with status {0}", status);
            ftpCmdStream.close();
            startFtp();
        } catch (IllegalThreadStateException ex) {}
        ftpCmdStream.println(cmd);
        ftpCmdStream.flush();
    }

    protected final void sendPendingCommands() throws IOException {
        if(dausimcmdTerminal != null) {
            logger.log(Level.INFO, "Send commands");
            // The whole batch runs under the stdout lock, and each write is paired with exactly
            // one readLine, which blocks until the tool prints a line, so replies stay in step
            // with writes.
            synchronized (dausimcmdTerminal.stdout) {
                for (Command command : pendingCommands) {
                    dausimcmdTerminal.stdin.println(command);
                    dausimcmdTerminal.stdin.flush();
                    String response = dausimcmdTerminal.stdout.readLine();
                    // The response is only logged, not checked
                    logger.log(Level.FINE, response);
                }
            }
            pendingCommands.clear();
        }
        else {
            logger.log(Level.FINE, "No DauSim to command");
        }
    }

    public void sendFile(File file) throws IOException {
        // Uploads under the file's own name into the remote directory chosen by the cd at startup.
        sendFtpCmd("put " + file.getAbsolutePath() + " " + file.getName());
    }

    /**
     * DAU.reset only queues its writes; the single flush here sends whatever the three resets
     * queued, in call order.
     */
    public void reset() throws IOException {
        logger.log(Level.INFO, "Reset");
        tcp.reset();
        dau.reset();
        psu.reset();
        sendPendingCommands();
    }

    public void setReadoutMode(boolean continuous)
    throws IOException, Exception {
        logger.log(Level.INFO, "Set {0} readout mode",
                continuous ? "continous" : "single cycle");
        tcp.setReadoutMode(continuous);
        sendPendingCommands();
        refreshGui.raise();
    }

    protected static interface CommandAddress {
        public long getAddress();
    }

    public void startGui() {
        final DauSim dauSim = this;
        // Builds the GUI on the AWT event thread; gui stays null if construction throws, and
        // ExitGuiHandler sets it back to null when the GUI raises its exit event.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                DauSimGui theGui = null;
                try {
                    theGui = new DauSimGui(dauSim, tmpFolder);
                    theGui.setVisible(true);
                } catch (Exception ex) {
                    Logger.getLogger(DauSim.class.getName()).log(Level.SEVERE, null, ex);
                }
                gui = theGui;
            }
        });
    }
}
