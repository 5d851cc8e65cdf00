package ralbetia.ups;

import common.Event;
import common.EventHandlerInterface;
import common.gui.WarningPopUp;

import egse.common.Control;
import egse.common.time.Periodic;
import egse.common.time.Time;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralbetia.ups.gui.UpsGui;

/**
 * Represents one UPS device connection.
 */
public class Ups {
	// TODO check if the getValues have to be synchronised.

	/**
	 * Condition checking for OB state warnings.
	 * Raises just once when "OB" is read when wasn't raised on previous turn.
	 */
	private static class OBNotifier extends Monitor.Notifying.Condition {
		/**
		 * Edge-triggered: it fires only on the change into "OB". Example: statuses OB, OB, OL, OB
		 * raise on the first and fourth only. A status counts when "OB" is one of its flags, as in
		 * "OB DISCHRG"; null or any other value re-arms it.
		 */
		boolean isOB = false;
		
		public OBNotifier(Logger logger) {
			super("OB Notifier", logger);
		}
		
		@Override
		boolean check(String value) {
			if(value != null && Arrays.asList(value.trim().split("\\s+")).contains("OB")) {
				if (!isOB) {
					isOB = true;
					return true;
				}
			} else {
				isOB = false;
			}
			return false;
		}
	}
	
	/**
	 * Calls {@link #update()} on events raised by the cycle.
	 */
	private class MonitorHandler implements EventHandlerInterface {
		/**
		 * An IOException from the poll propagates to whoever raised the cycle event.
		 */
		public void callback(Event source) throws IOException {
			update();
		}
	}

	private class GuiExitHandler implements EventHandlerInterface {
		/**
		 * Clearing gui lets startGui open a new window. Detaching the popup stops outage popups
		 * while no GUI is shown; startGui attaches it again.
		 */
		public void callback(Event source) {
			logger.log(Level.INFO, "UPS GUI closed");
			gui = null;
			obEvent.removeHandler(obWarning);
		}
	}

	/** Event queued on UPS GUI close. */
	private final Event guiExitEvent;
	/** Console command to monitor the things. */
	ProcessBuilder processBuilder; 
    
	// Parameter handles (to avoid creating unnecessary objects)
	/** Battery nominal voltage in volts. */
	private final Monitor batteryVoltageNominal;

	/** Input nominal current in amps. */
	private final Monitor inputCurrentNominal;

	/** Input current frequency. */
	private final Monitor inputFrequency;

	/** Input nominal frequency. */
	private final Monitor inputFrequencyNominal;

	/** Input voltage. */
	private final Monitor inputVoltage;

	/** Input nominal voltage. */
	private final Monitor inputVoltageNominal;
	
    /** Output voltage. */
	private final Monitor outputVoltage;

	/** UPS load. */
	private final Monitor upsLoad;
	
	/** Status string. */
	private final Monitor upsStatus;
	/**
	 * The same object acts as the ups.status condition. Handlers added here run on each change
	 * into "OB".
	 */
	private final OBNotifier obEvent;
    
	/** UPS temperature in deg Celsius. */
	private final Monitor upsTemperature;

    /**
     * Order sets the GUI row order. The list is shared with the GUI model, which reads it live.
     */
    private final List<Monitor> monitors;

    /** Periodic update. */
	private final Periodic monitorCycle;

	/** Periodic update handler. */
	private final MonitorHandler monitorHandler;
	
	/** UPS client command, extracts stats from UPS daemon. */
	private final String upscCommand;

	/** Device name as passed to the NUT UPS client app. */
	private final String upsName;

	/** Nullable instance of UPS GUI class. */
	private UpsGui gui;
	
	/** Shows popup window on power outage. */
	private final WarningPopUp obWarning;
	/** Component logger. */
	public Logger logger;
	/** Folder for storing GUI preferences (window position and such). */
	private final File tmpFolder;

	/**
	 * Constructor.
	 * @param command
	 * @param upsName
	 * @param controller
	 * @param period
	 * @param tmpFolder
	 * @param parentLogger
	 * @throws IOException client process start failed
	 */
	public Ups(String command, String upsName, Control controller, Time period, File tmpFolder, Logger parentLogger) throws IOException {
		logger = Logger.getLogger(parentLogger.getName() + ".ups");
		this.tmpFolder = tmpFolder;
		upscCommand = command;
		this.upsName = upsName;
		
		// Parameter initialisation.
		batteryVoltageNominal = new Monitor("battery.voltage.nominal");
		inputCurrentNominal = new Monitor("input.current.nominal");
		inputFrequency = new Monitor("input.frequency");
		inputFrequencyNominal = new Monitor("input.frequency.nominal");
		inputVoltage = new Monitor("input.voltage");
		inputVoltageNominal = new Monitor("input.voltage.nominal");
		outputVoltage = new Monitor("output.voltage");
		upsLoad = new Monitor("ups.load");
		// Must exist before upsStatus, which takes it as its condition.
		obEvent = new OBNotifier(logger);
		upsStatus = new Monitor.Notifying("ups.status", obEvent, logger);
		upsTemperature = new Monitor("ups.temperature");
		
		// update() below iterates this list, so it must be complete before the first poll.
		monitors = new ArrayList<>();
		monitors.add(batteryVoltageNominal);
		monitors.add(inputCurrentNominal);
		monitors.add(inputFrequency);
		monitors.add(inputFrequencyNominal);
		monitors.add(inputVoltage);
		monitors.add(inputVoltageNominal);
		monitors.add(outputVoltage);
		monitors.add(upsLoad);
		monitors.add(upsStatus);
		monitors.add(upsTemperature);
		
		// (periodic initialization.
		monitorHandler = new MonitorHandler();
        monitorCycle = new Periodic(controller, period, period, "UPS Monitor", logger);
		// Construction then polls once synchronously before activating the cycle, so values are
		// filled before the first tick. A failing upsc start aborts the constructor.
		monitorCycle.addHandler(monitorHandler);

        // Initialise external upsc command.
		processBuilder = new ProcessBuilder(upscCommand, upsName);
        
        // Initialise values.
        update();
        
        // Start periodic processing.
        monitorCycle.activate();
		
		guiExitEvent = new Event("UPS GUI Exit", logger);
		guiExitEvent.addHandler(new GuiExitHandler());

		obWarning = new WarningPopUp("The EGSE is experiencing a power outage.\n"
				+ "Please close your work, shut down and safely power off "
				+ "all systems as soon as possible",
				"UPS Warning", false);
	}

	/**
	 * @return Whether GUI is displayed
	 */
	public boolean hasGui() {
		return gui != null;
	}
	
	/**
	 * Updates values from UPS.
	 * Runs periodically from {@link #monitorCycle}.
	 * Should be called once every so often to update the output data.
	 * @throws IOException process ping failed and couldn't exec.
	 */
	private void update() throws IOException {
		logger.log(Level.INFO, "Get UPS status {0}", gui);
		// Each call runs a new upsc process and waits for it to exit before stdout is read.
		Process process = processBuilder.start();
		InputStream stdout = new BufferedInputStream(process.getInputStream());
		// Wait for client to terminate.
		try {
			process.waitFor();
		} catch (InterruptedException ex) {
			logger.log(Level.SEVERE, null, ex);
			// The client has not finished, so there is nothing to read; the interrupt is kept.
			Thread.currentThread().interrupt();
			return;
		}
		logger.log(Level.FINER, "UPS status command {0} {1} returned {2}", 
				new String[] {upscCommand, upsName, String.valueOf(process.exitValue())});

		// Read all available stdout.
		byte[] data = new byte[stdout.available()];
		stdout.read(data);
		// Parse. 
		// HACK: Actually, parsing could be done on the fly, straight from the 
		// InputStream.
		String upsData = new String(data);
		logger.log(Level.FINE, "UPS status data: \n{0}", upsData);
		// Every monitor parses the same full text. Monitors whose name is missing keep their old
		// value.
		for(Monitor monitor : monitors) {
			monitor.update(upsData);
		}
		
		// Repaint only while a window is open; gui is cleared by GuiExitHandler.
		if(gui != null) {
			logger.log(Level.INFO, "update UPS GUI");
			gui.repaint();
		}
	}
	
	/**
	 *  @param parameter Parameter whose value to return.
	 *  @return Value of {@code parameter} as double.
	 */
	private double getDoubleValue(Monitor parameter) throws Monitor.Error {
    	// Throws the unchecked NumberFormatException if the text is not numeric, and Monitor.Error
    	// if it was never read.
    	return Double.parseDouble(parameter.getParameterValue());
    }
	
	/**
	 * @return Battery nominal voltage in volts.
	 */
	public double getBatteryVoltageNominal() throws Monitor.Error {
		return getDoubleValue(batteryVoltageNominal);
	}
	
	/**
	 * @return Input nominal current in amps.
	 */
	public double getInputCurrentNominal() throws Monitor.Error {
		return getDoubleValue(inputCurrentNominal);
	}

	/**
	 * @return Input current frequency.
	 */
	public double getInputFrequency() throws Monitor.Error {
		return getDoubleValue(inputFrequency);
	}

	/**
	 * @return Input nominal frequency.
	 */
	public double getInputFrequencyNominal() throws Monitor.Error {
		return getDoubleValue(inputFrequencyNominal);
	}

	/**
	 * @return Input voltage.
	 */
	public double getInputVoltage() throws Monitor.Error {
		return getDoubleValue(inputVoltage);
	}
	
	/**
	 * @return Input nominal voltage.
	 */
	public double getInputVoltageNominal() throws Monitor.Error {
		return getDoubleValue(inputVoltageNominal);
	}

	/**
	 * @return Output voltage.
	 */
	public double getOutputVoltage() throws Monitor.Error {
    	return getDoubleValue(outputVoltage);
	}

	/**
	 * @return UPS load.
	 */
	public double getUpsLoad() throws Monitor.Error {
		return getDoubleValue(upsLoad);
	}

	/**
	 * @return Status string.
	 */
	public String getUpsStatus() throws Monitor.Error {
		// Returned as the raw status string, unlike the numeric getters.
		return upsStatus.getParameterValue();
	}
	
	/**
	 * @return Event raised on power outage.
	 */
	public Event getOBEvent() {
		return obEvent;
	}

	/**
	 * @return UPS temperature in deg Celsius.
	 */
	public double getUpsTemperature() throws Monitor.Error {
    	return getDoubleValue(upsTemperature);
	}
	
	/**
	 * The popup handler is attached before the window is queued. The window itself is built on the
	 * AWT event thread. A call while a window exists only logs a warning.
	 */
	public void startGui() {
		// Limit AWT and Swing log output.
		Logger.getLogger("sun.awt").setLevel(Level.INFO);
		Logger.getLogger("java.awt").setLevel(Level.INFO);
		Logger.getLogger("javax.swing").setLevel(Level.INFO);
		// Inside the Runnable, "this" would be the Runnable, so the Ups is captured here.
		final Ups ups = this;
		obEvent.addHandler(this.obWarning);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if(gui == null) {
					logger.log(Level.INFO, "Starting UPS GUI");
					gui = new UpsGui(monitors, ups, tmpFolder, logger);
					gui.setVisible(true);
				} else {
					logger.log(Level.WARNING, "UPS GUI already running");
				}
			}
		});
	}

	/**
	 * Raised by UpsGui when its window closes; GuiExitHandler is attached to it.
	 */
	public Event getGuiExitEvent() {
		return guiExitEvent;
	}
}
