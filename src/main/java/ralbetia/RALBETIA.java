/*
 * Builds a test-equipment controller on top of EGSECommon. The constructor reads Properties to
 * create a UPS monitor, a power supply reached over a TCP socket, and a DAU simulator whose TCP
 * link replaces the inherited one in the DHPU. Each of these three is built in its own try block,
 * so a failure logs a warning and leaves that field null. It then collects GUI-monitored
 * parameters from numbered properties and selects the GTK+ look and feel if it is installed.
 * startGui builds the Swing GUI once on the event thread, main fills default properties, overlays
 * a file and opens the tool windows, and a shutdown hook closes the power supply socket on JVM
 * exit.
 */
package ralbetia;

import asim.envsim.dhpu.Tc;
import asim.envsim.dhpu.gui.ParameterMonitorPanel;

import common.Event;

import egse.common.EGSECommon;
import egse.common.time.Time;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import ralbetia.dausim.DauSim;
import ralbetia.power.PowerSupply;
import ralbetia.ups.Ups;

/**
 * Relies on EGSECommon for the control, tmpFolder, tcp, dhpu, logger, packetTool and logging
 * members used throughout.
 */
public class RALBETIA extends EGSECommon
{
	//********************************************************************************
	//
	// UPS
	//
	//********************************************************************************
	
	public Ups ups;

	//********************************************************************************
	//
	// Power Supply
	//
	//********************************************************************************

	public PowerSupply powerSupply;
	/**
	 * Kept as a field rather than a local so the shutdown hook can close it; it stays null if the
	 * connection attempt failed.
	 */
	private Socket powerSupplySocket;
	
	private ShutdownThread shutdownThread;
	
	/**
	 * Closes the power supply socket when the JVM shuts down
	 */
	private class ShutdownThread extends Thread
	{
		public ShutdownThread()
		{
		}
	
		@Override
		public void run(){
			// The null check covers the case where the Socket constructor threw, so no socket was
			// ever opened.
			if(powerSupplySocket!=null) try {
				powerSupplySocket.close();
			} catch (IOException ex) {
				logger.log(Level.SEVERE,"Could not close PowerSupply scocket",ex);
			}
			// Cleared even when close threw, so the reference never points at a socket this hook
			// has already handled.
			powerSupplySocket=null;
		}
	};

	//********************************************************************************
	//
	// DauSim
	//
	//********************************************************************************

	public DauSim dausim;

	//********************************************************************************
	//
	// Main EGSE GUI
	//
	//********************************************************************************

	private RALBETIAGui gui;
	
	/**
	 * Package-private, so only classes in the ralbetia package can replace the reference; startGui
	 * assigns the field itself.
	 */
	void setGui(RALBETIAGui gui){
		this.gui=gui;
	}
	
	/**
	 * Created once in the constructor and handed out by getGuiExitEvent; nothing in this class
	 * fires it.
	 */
	private final Event guiExitEvent;
	/**
	 * Filled once in the constructor and only read later, on the event thread, by startGui.
	 */
	private final ArrayList<ParameterMonitorPanel.Parameter> guiMonitoredParameters;

	//********************************************************************************
	//
	// Constructor/destructor
	//
	//********************************************************************************
	
	/**
	 *
	 * @param properties
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws Throwable
	 */
	public RALBETIA(Properties properties)
		throws FileNotFoundException, IOException , Throwable
	{
		// Super class initialization
		super(properties);
		
		// Switches to the named "egse" logger before any component is built, so the UPS, power
		// supply and DauSim all receive this same logger.
		logger=Logger.getLogger("egse");

		//********************************************************************************
		//
		// UPS
		//
		//********************************************************************************

		Time upsPeriod=new Time(Double.parseDouble(properties.getProperty("UPS.period")));

		String upsStatusCommand=properties.getProperty("UPS.statuscmd");

		String upsName=properties.getProperty("UPS.name");
		// Catching Throwable means an unreachable UPS leaves ups null instead of aborting
		// construction; main checks for null before starting its GUI.
		try{
			ups=new Ups(upsStatusCommand,upsName,control,upsPeriod,tmpFolder,logger);
		}
		catch(Throwable ex){
			logger.log(Level.WARNING,"Could not connect to UPS",ex);
		}

		//********************************************************************************
		//
		// Power supply
		//
		//********************************************************************************

		String host=properties.getProperty("Power.host.name");
		// Parsed outside any try block, so a missing or malformed port makes Integer.parseInt
		// throw NumberFormatException out of the constructor.
		int      port=Integer.parseInt(properties.getProperty("Power.host.port"));
		
		// The hook is registered before the connect attempt, so it is in place whether or not the
		// socket opens.
		shutdownThread=new ShutdownThread();
		Runtime.getRuntime().addShutdownHook(shutdownThread);

		// Open socket
		try{
			// The Socket constructor connects immediately; an unknown host or refused connection
			// throws an IOException that the catch below handles.
			powerSupplySocket=new Socket(host,port);

			// PowerSupply is given only the socket's streams; the socket itself stays owned by
			// this class and is closed by the shutdown hook.
			powerSupply=new PowerSupply(
				powerSupplySocket.getOutputStream(), // Output stream
				powerSupplySocket.getInputStream(),  // Input stream
				control,properties,tmpFolder,logger

			);
		}
		catch(Throwable ex){
			// If the socket opened but PowerSupply failed, powerSupply is null while the socket
			// stays open until JVM shutdown.
			logger.log(Level.WARNING,"Could not connect to Power Supply",ex);
		}

		//********************************************************************************
		//
		// DauSim setup
		//
		//********************************************************************************

		try {
			// Order matters: the inherited tcp is closed only after DauSim is built, so if
			// construction throws, the original tcp is still open and still used by the DHPU.
			dausim=new DauSim( // Constructor
				properties,      // Properties
				tmpFolder,       // Temporary files folder
				logger
			);

			// Set dausim TCP
			tcp.close();
			// From here on the DauSim connection is the single tcp shared by this class and the
			// DHPU.
			tcp=dausim.tcp;

			// Set TCP in DHPU
			dhpu.setTcp(tcp);
		} catch(Throwable ex){
			// Depending on where the failure happened, dausim may already be set while tcp still
			// refers to the closed original.
			logger.log(Level.WARNING,"Could not connect to DauSim",ex);
		}
		
		//********************************************************************************
		//
		// Main EGSE GUI
		//
		//********************************************************************************

		// Main EGSE GUI
		gui=null;

		// GUI Exit event
		guiExitEvent=new common.Event("GUI Exit",logger);
		
		// Setup monitored parameters in GUI
		ParameterMonitorPanel.Parameter parameter=null;
		// Indices start at 0 and the loop stops at the first index missing any of the name, type
		// or parameter keys. Example: with entries 0, 1 and 3 defined, 0 and 1 are loaded, index 2
		// ends the loop and 3 is never read; with none defined the list stays empty.
		int i=0;
		guiMonitoredParameters=new ArrayList<ParameterMonitorPanel.Parameter>();
		do {
			// Load parameter
			String name=properties.getProperty("GUI.monitored.parameter."+i+".name"),
				tmType=properties.getProperty("GUI.monitored.parameter."+i+".type"),
				par=properties.getProperty("GUI.monitored.parameter."+i+".parameter");

			// Build parameter
			if((name!=null)&&(tmType!=null)&&(par!=null)){
				parameter=new ParameterMonitorPanel.Parameter(name,tmType,par);
				guiMonitoredParameters.add(parameter);
			}
			else parameter=null;

			// Next parameter number
			++i;
		} while(parameter!=null);
		
		//********************************************************************************
		//
		// Look and feel of the GUI
		//
		//********************************************************************************

		try {
			// Prints every installed look-and-feel name to standard output; if GTK+ is not among
			// them, the current look and feel is left in place.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				System.out.println(info.getName());
				if ("GTK+".equals(info.getName())) {
					UIManager.setLookAndFeel( info.getClassName() );
				}
			}
		} catch (ClassNotFoundException ex) {
		    // Each failure is only logged, and construction completes with the previous look and
		    // feel.
		    logger.log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
		    logger.log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
		    logger.log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
		    logger.log(Level.SEVERE, null, ex);
		}

	}

	//********************************************************************************
	//
	// GUI related methods
	//
	//********************************************************************************

	/**
	 * Starts the main EGSE GUI
	 */
	public void startGui()	{
		
		// Setting these toolkit loggers to INFO drops their finer-level messages.
		Logger.getLogger("sun.awt").setLevel(Level.INFO);
		Logger.getLogger("java.awt").setLevel(Level.INFO);
		Logger.getLogger("javax.swing").setLevel(Level.INFO);

		// Captured because inside the anonymous Runnable, this refers to the Runnable rather than
		// the controller.
		final RALBETIA egse=this;

		EventQueue.invokeLater(
			new Runnable(){
				@Override
				public void run(){
					// The check and the later assignment both run on the event thread, so repeated
					// startGui calls are handled one after another: only the first builds a GUI
					// and later ones log a warning.
					if(gui==null){
						logger.log(Level.INFO,"Starting Main EGSE GUI");

						// Create GUI
						RALBETIAGui theGui=null;
						try {
							theGui=new RALBETIAGui(egse,tmpFolder);
						} catch(Error ex){
							logger.log(Level.SEVERE, null, ex);
							return;
						}
						// Parameters are added before setVisible, so the window first appears with
						// all monitored parameters in place.
						for(ParameterMonitorPanel.Parameter p : guiMonitoredParameters) theGui.addParameter(p);
						theGui.setVisible(true);
						// Assigned only after the window is shown, so a failed build never marks
						// the GUI as running.
						gui=theGui;

					} else logger.log(Level.WARNING,"Main EGSE GUI already running");
				}
			}
		);
	}

	/**
	 *
	 * @return The main GUI
	 */
	public RALBETIAGui getGui(){
		// Returns null until the event thread has run startGui's task, and stays null if that
		// build failed.
		return gui;
	}

	/**
	 *
	 * @return The main GUI exit request
	 */
	public Event getGuiExitEvent(){
		return guiExitEvent;
	}

	//********************************************************************************
	//
	// Main method
	//
	//********************************************************************************
	
	/**
	 *
	 * @param args
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws Throwable
	 */
	public static void main(String[] args)
		throws IOException, FileNotFoundException, Throwable
	{
		// Create properties
		Properties  properties=new Properties();

		// Read environment variables
		System.out.println(System.getenv("EGSE"));
		System.out.println(System.getProperty("java.library.path"));

		// Setup some basic EGSE properties
		properties.setProperty("DHPU.UART.TTY.in", "/dev/null");
		// These defaults are set before the configuration file is loaded, so any key the file
		// defines overrides them.
		properties.setProperty("DHPU.UART.TTY.out","/dev/null");
		// Stored with the literal $EGSE text; nothing in this method expands it.
		properties.setProperty("TMTC.dir","$EGSE/TmTc");
		properties.setProperty("TM.structure","$EGSE/TmTc/TM_Structure.xml");
		properties.setProperty("TC.structure","$EGSE/TmTc/TC_Structure.xml");
		properties.setProperty("TC.values","$EGSE/TmTc/MXGS/DefaultTCValues.xml");
		properties.setProperty("UPS.period","1.0");
		properties.setProperty("UPS.statuscmd","cat");
		properties.setProperty("UPS.name","tbd_ups");

		// Power supply
		properties.setProperty("Power.host.name","A-N67xxx-xxxxx");
		properties.setProperty("Power.host.port","5025");
		properties.setProperty("Power.status.period","1.0");

		// Each power channel gets the same set of keys. In these defaults the minimum, nominal and
		// maximum voltages are equal, the overvoltage level is one volt above nominal, and the
		// power limit equals voltage times current limit: 12 V × 5 A = 60, 28 × 6.5 = 182, 28 × 2
		// = 56 and 120 × 1 = 120.
		properties.setProperty("Power.DAU.used","false");
		properties.setProperty("Power.DAU.channel","1");
		properties.setProperty("Power.DAU.voltage.min","12");
		properties.setProperty("Power.DAU.voltage","12");
		properties.setProperty("Power.DAU.voltage.max","12");
		properties.setProperty("Power.DAU.current.limit","5");
		properties.setProperty("Power.DAU.power.limit","60");
		properties.setProperty("Power.DAU.overvoltage.level","13");
		properties.setProperty("Power.DAU.on","false");

		properties.setProperty("Power.PSU.used","false");
		properties.setProperty("Power.PSU.channel","2");
		properties.setProperty("Power.PSU.voltage.min","28");
		properties.setProperty("Power.PSU.voltage","28");
		properties.setProperty("Power.PSU.voltage.max","28");
		properties.setProperty("Power.PSU.current.limit","6.5");
		properties.setProperty("Power.PSU.power.limit","182");
		properties.setProperty("Power.PSU.overvoltage.level","29");
		properties.setProperty("Power.PSU.on","false");

		properties.setProperty("Power.DPU.used","false");
		properties.setProperty("Power.DPU.channel","3");
		properties.setProperty("Power.DPU.voltage.min","28");
		properties.setProperty("Power.DPU.voltage","28");
		properties.setProperty("Power.DPU.voltage.max","28");
		properties.setProperty("Power.DPU.current.limit","2");
		properties.setProperty("Power.DPU.power.limit","56");
		properties.setProperty("Power.DPU.overvoltage.level","29");
		properties.setProperty("Power.DPU.on","false");

		properties.setProperty("Power.heater.used","false");
		properties.setProperty("Power.heater.channel","4");
		properties.setProperty("Power.heater.voltage.min","120");
		properties.setProperty("Power.heater.voltage","120");
		properties.setProperty("Power.heater.voltage.max","120");
		properties.setProperty("Power.heater.current.limit","1");
		properties.setProperty("Power.heater.power.limit","120");
		properties.setProperty("Power.heater.overvoltage.level","121");
		properties.setProperty("Power.heater.on","false");

		// DauSim
		properties.setProperty("DauSim.tcpcmd.baseaddress", "0x40130000");
		properties.setProperty("DauSim.psucmd.baseaddress", "0x40110000");
		properties.setProperty("DauSim.daucmd.baseaddress", "0x80010000");
		properties.setProperty("DauSim.crosstrigcmd.baseaddress", "0x40131000");
		properties.setProperty("DauSim.ftp.command", "ftp");
		properties.setProperty("DauSim.ftp.server", "localhost");
		properties.setProperty("DauSim.ftp.remotedir", ".");
		properties.setProperty("DauSim.tcp.remote.shell", "ssh");
		properties.setProperty("DauSim.tcp.hostname", "localhost");
		properties.setProperty("DauSim.tcp.remoteChannel", "remoteChannel");

		// Load properties
		if(args.length>0){
			// Only the last command-line argument is read; if it cannot be loaded, the error is
			// logged and startup continues with the defaults above.
			try (FileInputStream in=new FileInputStream(new File(args[args.length-1]))) {
				properties.load(in);
			} catch (IOException ex) {
				java.util.logging.Logger.getLogger(RALBETIA.class.getName()).log(Level.SEVERE,"Could not load configuration",ex);
			}
		}

		Logger.getAnonymousLogger().setLevel(Level.WARNING);

		// Create the EGSE
		RALBETIA egse=new RALBETIA(properties);
		// Set after construction, so messages logged while the components were being built used
		// the logger's earlier level.
		egse.logger.setLevel(Level.WARNING);
		egse.dhpu.logger.setLevel(Level.INFO);
		// The UPS and the DAU simulator are null when they could not be built.
		if(egse.dausim!=null) egse.dausim.logger.setLevel(Level.INFO);
		// The path is relative, so the log file is written to the process's working directory.
		egse.logging.setLogFile(new File("MXGSEGSElog.xml"));

		// The DHPU and packet tool GUIs are started unconditionally; only the UPS, which may be
		// null, is guarded.
		egse.dhpu.startGui();
		egse.packetTool.startGui();
		if(egse.ups!=null) egse.ups.startGui();
		// Sets one field of the LoadMemoryTC telecommand, then reads the TC back and prints its
		// data bytes to standard error to show the encoded result of that assignment.
		egse.packetTool.setTcParameter("LoadMemoryTC","Packet Data.Load Data","0x[00010203]");
		Tc tc=egse.packetTool.getTc("LoadMemoryTC");
		System.err.println(Arrays.toString(tc.getData()));

	}

 }
