package ralbetia.power;

import common.Event;
import common.EventHandlerInterface;

import egse.common.Control;
import egse.common.time.Periodic;
import egse.common.time.Time;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralbetia.power.gui.PowerSupplyGui;

/**
 * Owns the single command/response link to the supply and the four channels that share it, all
 * polled by one status event.
 */
public class PowerSupply {

    /**
     * Inner class to handle GUI exit.
     */
    private class GuiExitHandler implements EventHandlerInterface {

        /**
         * Callback method to call when the GUI is closed.
         */
        @Override
        public void callback(Event source) throws Exception {

            // Runs when guiExitEvent is raised. Clearing each channel panel also unregisters its
            // failure popup, so no warnings appear after the window is gone. gui is cleared last,
            // so hasGui() turns false and startGui() can build a new window.
            logger.log(Level.INFO, "Power Supply GUI closed");

            //Remove the channel GUIs
            dau.setGui(null);
            psu.setGui(null);
            dpu.setGui(null);
            heater.setGui(null);

            //Remove the GUI
            gui = null;
        }
    }

    /**
     * Registered as a JVM shutdown hook; it closes the shared streams when the process exits. A
     * failure to close the reader is only logged, because a hook has no caller to report to.
     */
    private class ShutdownThread extends Thread {

        @Override
        public void run() {

            //Close the command writer.
            commandWriter.close();

            //Try to close the response reader.
            try {
                responseReader.close();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Could not close reader", ex);
            }
        }
    }

    //Power supply logger
    public Logger logger;

    //Shutdown thread
    private final ShutdownThread shutdownThread;

    //The event to release gui exit.
    private final Event guiExitEvent;

    //DAU channel
    public Channel dau;

    //PSU channel
    public Channel psu;

    //DPU channel
    public Channel dpu;

    //Heater channel
    public Channel heater;

    //Command writer
    private final PrintWriter commandWriter;

    //Response reader
    private final BufferedReader responseReader;

    //Periodic status acquisition event.
    private final Periodic statusAcquisitionEvent;

    //Temporary folder
    private final File tmpFolder;

    //Power Supply GUI
    private PowerSupplyGui gui;

    /**
     * Builds everything that talks to the hardware. A missing "Power.status.period" makes
     * parseDouble throw a NullPointerException. A channel with inconsistent limits throws
     * Channel.Error, and any channels created before it have already sent their commands.
     */
    public PowerSupply(
        OutputStream commandWriter,
        InputStream responseReader,
        Control control,
        Properties configuration,
        File tmpFolder,
        Logger logger
    )throws Channel.Error {

        //Create the logger.
        this.logger = Logger.getLogger(logger.getName()+".PowerSupply");

        //Save the temporary folder.
        this.tmpFolder = tmpFolder;

        //Create the command writer
        this.commandWriter = new PrintWriter(commandWriter, true);

        //Create the response reader
        this.responseReader = new BufferedReader(
                new InputStreamReader(responseReader)
            );

        //Create and register the shutdown thread.
        this.shutdownThread = new ShutdownThread();
        // Registered before any channel is created, so the streams are closed on exit even if
        // construction fails later.
        Runtime.getRuntime().addShutdownHook(shutdownThread);

        //Create the periodic family for the status monitoring.
        final Time period = new Time(
                Double.parseDouble(
                    configuration.getProperty("Power.status.period")
                )
            );
        // The configured period is passed for both timing arguments. All four channels register
        // their status checks on this one event, and it is activated only after all of them exist.
        statusAcquisitionEvent = new Periodic(
                control,
                period,
                period,
                "Power status",
                this.logger
            );

        //Create DAU channel.
        dau = new SCPIChannel(
                this.commandWriter,
                this.responseReader,
                statusAcquisitionEvent,
                "DAU",
                configuration,
                this.logger
            );

        //Create PSU channel.
        psu = new SCPIChannel(
                this.commandWriter,
                this.responseReader,
                statusAcquisitionEvent,
                "PSU",
                configuration,
                this.logger
            );

        //Create DPU channel
        dpu = new SCPIChannel(
                this.commandWriter,
                this.responseReader,
                statusAcquisitionEvent,
                "DPU",
                configuration,
                this.logger
            );

        //Create heater channel
        heater = new SCPIChannel(
                this.commandWriter,
                this.responseReader,
                statusAcquisitionEvent,
                "heater",
                configuration,
                this.logger
            );

        //Enable the power supply status monitoring.
        statusAcquisitionEvent.activate();

        //Initialize the GUI data.
        gui = null;

        //Create the gui exit event.
        guiExitEvent = new Event("Power Supply GUI Exit", this.logger);
        // Raising this event from anywhere triggers the teardown in GuiExitHandler.
        guiExitEvent.addHandler(new GuiExitHandler());
    }

    public Event getStatusAcquisitionEvent(){
        return statusAcquisitionEvent;
    }

    /**
     * Returns whether the GUI is running or not.
     *
     * @return True if the GUI is running.
     */
    public boolean hasGui(){
        // Becomes true only once the deferred runnable from startGui has built the window, so it
        // can still be false right after startGui returns.
        return gui != null;
    }

    /**
     * Starts the GUI.
     */
    public void startGui(){

        //Adjust the logging levels of some packages
        Logger.getLogger("sun.awt").setLevel(Level.INFO);
        // Setting these loggers to INFO discards their finer messages even when a parent logger is
        // set lower.
        Logger.getLogger("java.awt").setLevel(Level.INFO);
        Logger.getLogger("javax.swing").setLevel(Level.INFO);

        // Inside the anonymous Runnable, this would refer to the Runnable, so the outer instance
        // is captured here.
        final PowerSupply powerSupply = this;
        //Start the gui.
        EventQueue.invokeLater(new Runnable(){

            // Runs later on the Swing event thread. The null check is made there, so repeated
            // startGui calls create at most one window.
            @Override
            public void run() {

                //If there is no gui already running create a new one and make it visible
                if(gui == null){

                    //Create it.
                    logger.log(Level.INFO, "Starting Power Supply GUI");

                    try {
                        // If construction throws Channel.Error, gui stays null and nothing is
                        // shown, so a later startGui call can try again.
                        gui = new PowerSupplyGui(powerSupply, tmpFolder);
                    } catch (Channel.Error ex) {
                        logger.log(Level.SEVERE, null, ex);
                    }

                    //Open it, if it could be created
                    if(gui != null){
                        gui.setVisible(true);
                    }
                }else{

                    logger.log(Level.WARNING, "Power Supply GUI already running");
                }
            }
        });
    }

    /**
     * Returns the GUI exit event.
     *
     * @return The GUI exit event.
     */
    public Event getGuiExitEvent(){
        return guiExitEvent;
    }
}
