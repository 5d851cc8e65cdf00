/*
 * Builds and runs the main window of the RALBETIA EGSE: a TCP status panel, a parameter monitor
 * fed from the DHPU and packet tool, and one button per sub-component that opens that component's
 * own GUI. Buttons start disabled, and one shared UpdateButtons handler, registered on every
 * present component's GUI-exit event and on the TCP interface, re-enables a button whenever its
 * component has no GUI open. The window location is restored from a properties file in the
 * constructor, and location and size are written back on close before the EGSE's own GUI-exit
 * event is raised. main assembles default settings, overlays an optional configuration file, and
 * exits the JVM once that exit event fires.
 */
package ralbetia;

import asim.envsim.common.gui.TcpDisplayPanel;
import asim.envsim.dhpu.gui.ParameterMonitorPanel;

import common.Event;
import common.EventHandlerInterface;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Main Gui class for the RALBETIA
 * @see TcpDisplayPanel
 * @see ParameterMonitorPanel
 */
public class RALBETIAGui extends javax.swing.JFrame {

  /**
   * Set once in the constructor; the close handler still checks it for null before using it.
   */
  private RALBETIA egse;
  /**
   * The file lives in tmpFolder and is named after the class, e.g.
   * ralbetia.RALBETIAGui.properties. It is read in the constructor and rewritten on every close.
   */
  private final File persistenceFile;

  /**
   * A separate class is used to update all the buttons to the correct state.
   * It is used as a listener for the various gui-off events.
   */
  private class UpdateButtons implements EventHandlerInterface {

    /**
     * Ignores source, so the constructor can call it with null to set the first state; a component
     * that is null leaves its button as initComponents made it (disabled), except the DHPU button,
     * which is disabled explicitly.
     */
    public void callback(Event source) throws Exception {
      // A button ends up enabled only when its component exists and hasGui() is false, which is
      // what lets the action handlers below call the component without a null check.
      if (egse.packetTool != null) {
        tmTcButton.setEnabled(!egse.packetTool.hasGui());
      }
      if (egse.dhpu != null) {
        dhpuButton.setEnabled(!egse.dhpu.hasGui());
      } else {
        dhpuButton.setEnabled(false);
      }
      if (egse.dausim != null) {
        dauSimButton.setEnabled(!egse.dausim.hasGui());
      }
      if (egse.powerSupply != null) {
        powerButton.setEnabled(!egse.powerSupply.hasGui());
      }
      if (egse.ups != null) {
        upsButton.setEnabled(!egse.ups.hasGui());
      }
    }
  }

  /** 
   * Creates new form RALBETIAGui
   * @param egse the EGSE whose components are controlled by this GUI
   * @param tmpFolder the folder holding the stored window properties
   */
  public RALBETIAGui(RALBETIA egse, File tmpFolder) {
    this.egse = egse;
    // Registers this window with the EGSE; formWindowClosing undoes it with setGui(null).
    egse.setGui(this);
    // Must run before the updater is used, because the buttons and panels are created here and are
    // null until then.
    initComponents();
    UpdateButtons updater = new UpdateButtons();
    // Both panels receive the components as they are, including a null DHPU or packet tool.
    tcpDisplayPanel.setTcpInterface(egse.tcp);
    parameterMonitorPanel.setDhpu(egse.dhpu, egse.packetTool);
    if (egse.dhpu != null) {
      // The same updater instance serves every component, so any one GUI closing refreshes all
      // buttons.
      egse.dhpu.getGuiExitEvent().addHandler(updater);
    }
    if (egse.packetTool != null) {
      egse.packetTool.getGuiExitEvent().addHandler(updater);
    }
    if (egse.dausim != null) {
      egse.dausim.getGuiExitEvent().addHandler(updater);
    }
    if (egse.powerSupply != null) {
      egse.powerSupply.getGuiExitEvent().addHandler(updater);
    }
    if (egse.ups != null) {
      egse.ups.getGuiExitEvent().addHandler(updater);
    }
    // Unlike the components above, tcp is not null-checked, so a null tcp makes this constructor
    // throw NullPointerException.
    egse.tcp.addHandler(updater);
    try {
      // Sets the initial button states now, since no exit event has fired yet.
      updater.callback(null);
    } catch (Exception ex) {
      Logger.getLogger(RALBETIAGui.class.getName()).log(Level.SEVERE, null, ex);
    }

    // now load the properties of the main window
    persistenceFile = new File(tmpFolder, this.getClass().getName() + ".properties");
    // A missing or unreadable file skips restoring, and the window keeps the position pack() gave
    // it.
    if (persistenceFile.canRead()) {
      Properties properties = new Properties();
      try {
        try (FileInputStream in = new FileInputStream(persistenceFile)) {
          properties.load(in);
        }
        // A missing key makes getProperty return null and parseInt throw NumberFormatException,
        // which the catch below logs as a warning; only location is read back here.
        final int x = Integer.parseInt(properties.getProperty("location.x"));
        final int y = Integer.parseInt(properties.getProperty("location.y"));
        this.setLocation(x, y);
      } catch (Exception ex) {
        egse.logger.log(Level.WARNING, "Could not restore Window properties", ex);
      }
    }
  }

  /**
   * dynamically add another paramter to the parameter list to be monitored
   * in the GUI
   * @param name A unique identification of this parameter
   * @param tmType The type of telemetry packet containing the parameter.
   * @param parameter The Parameter definition
   * 
   */
  public void addParameter(String name, String tmType, String parameter) {
    // Delegates to the monitor panel; the panel decides how a repeated name is handled.
    parameterMonitorPanel.addParameter(name, tmType, parameter);
  }

  /**
   * An optional method used for custom parameter lists
   * @param parameter
   */
  void addParameter(ParameterMonitorPanel.Parameter parameter) {
    // Package-private overload for a ready-made Parameter, passed straight to the panel.
    parameterMonitorPanel.addParameter(parameter);
  }

  /** This method is called from within the constructor to
   * initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is
   * always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    guiCtrlPanel = new javax.swing.JPanel();
    tmTcButton = new javax.swing.JButton();
    dhpuButton = new javax.swing.JButton();
    dauSimButton = new javax.swing.JButton();
    powerButton = new javax.swing.JButton();
    upsButton = new javax.swing.JButton();
    parameterMonitorPanel = new asim.envsim.dhpu.gui.ParameterMonitorPanel();
    tcpDisplayPanel = new asim.envsim.common.gui.TcpDisplayPanel();

    // Closing disposes only this frame; ending the program is left to handlers on the EGSE's
    // GUI-exit event, such as the ExitHandler that main installs.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("MXGS EGSE");
    // pack() below uses this 500 x 337 preferred size for the initial window size.
    setPreferredSize(new java.awt.Dimension(500, 337));
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        formWindowClosing(evt);
      }
    });

    guiCtrlPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("GUI Control"));

    tmTcButton.setText("Tm/TC");
    // Every control button starts disabled; only UpdateButtons.callback enables them.
    tmTcButton.setEnabled(false);
    tmTcButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        tmTcButtonActionPerformed(evt);
      }
    });

    dhpuButton.setText("DHPU");
    dhpuButton.setEnabled(false);
    dhpuButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        dhpuButtonActionPerformed(evt);
      }
    });

    dauSimButton.setText("DauSim");
    dauSimButton.setEnabled(false);
    dauSimButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        dauSimButtonActionPerformed(evt);
      }
    });

    powerButton.setText("Power");
    powerButton.setEnabled(false);
    powerButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        powerButtonActionPerformed(evt);
      }
    });

    upsButton.setText("UPS");
    upsButton.setEnabled(false);
    upsButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        upsButtonActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout guiCtrlPanelLayout = new javax.swing.GroupLayout(guiCtrlPanel);
    guiCtrlPanel.setLayout(guiCtrlPanelLayout);
    guiCtrlPanelLayout.setHorizontalGroup(
      guiCtrlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(guiCtrlPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(tmTcButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(dhpuButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(dauSimButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(powerButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(upsButton)
        .addContainerGap(136, Short.MAX_VALUE))
    );
    guiCtrlPanelLayout.setVerticalGroup(
      guiCtrlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(guiCtrlPanelLayout.createSequentialGroup()
        .addGroup(guiCtrlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(tmTcButton)
          .addComponent(dhpuButton)
          .addComponent(dauSimButton)
          .addComponent(powerButton)
          .addComponent(upsButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(guiCtrlPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(parameterMonitorPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(tcpDisplayPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addComponent(tcpDisplayPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(parameterMonitorPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(guiCtrlPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(6, 6, 6))
    );

    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void tmTcButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tmTcButtonActionPerformed
    // hasGui() is checked again because the component's GUI may have been opened elsewhere since
    // the button was enabled.
    if (!egse.packetTool.hasGui()) {
      egse.packetTool.startGui();
    }
    // Disabled whether or not a GUI was started; UpdateButtons re-enables it when the packet
    // tool's GUI-exit event fires.
    tmTcButton.setEnabled(false);
  }//GEN-LAST:event_tmTcButtonActionPerformed

  private void dhpuButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_dhpuButtonActionPerformed
    // Same pattern as the Tm/TC button: start the GUI if none is open, then disable until the
    // DHPU's exit event.
    if (!egse.dhpu.hasGui()) {
      egse.dhpu.startGui();
    }
    dhpuButton.setEnabled(false);
  }//GEN-LAST:event_dhpuButtonActionPerformed

  private void dauSimButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_dauSimButtonActionPerformed
    // Same pattern for the DAU simulator.
    if (!egse.dausim.hasGui()) {
      egse.dausim.startGui();
    }
    dauSimButton.setEnabled(false);
  }//GEN-LAST:event_dauSimButtonActionPerformed

  private void powerButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_powerButtonActionPerformed
    // Same pattern for the power supply.
    if (!egse.powerSupply.hasGui()) {
      egse.powerSupply.startGui();
    }
    powerButton.setEnabled(false);
  }//GEN-LAST:event_powerButtonActionPerformed

  private void upsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_upsButtonActionPerformed
    // Same pattern for the UPS.
    if (!egse.ups.hasGui()) {
      egse.ups.startGui();
    }
    upsButton.setEnabled(false);
  }//GEN-LAST:event_upsButtonActionPerformed

  private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
    // Does nothing if no EGSE was set, so neither the file nor the exit event is touched.
    if (egse != null) {
      egse.logger.log(Level.INFO, "Closing Main RALBETIA GUI");
      egse.setGui(null);
      // store the properties of the window
      try {
        // Location and size are saved as four string properties; for a window at (100, 50) sized
        // 500 x 337 the file holds location.x=100, location.y=50, width=500, height=337.
        Point location = this.getLocation();
        Dimension size = this.getSize();
        Properties persistence = new Properties();
        persistence.setProperty("location.x", String.valueOf(location.x));
        persistence.setProperty("location.y", String.valueOf(location.y));
        persistence.setProperty("width", String.valueOf(size.width));
        persistence.setProperty("height", String.valueOf(size.height));
        // Overwrites any earlier file; a write failure is logged as severe and does not stop the
        // exit event below.
        try (FileOutputStream stream = new FileOutputStream(persistenceFile)) {
          persistence.store(stream, "Main RALBETIA GUI");
        }
      } catch (Exception ex) {
        egse.logger.log(Level.SEVERE, null, ex);
      }
      try {
        // Raised after the file is written, because when main's ExitHandler is registered this
        // call ends the JVM via System.exit.
        egse.getGuiExitEvent().raise();
      } catch (Exception ex) {
        egse.logger.log(Level.SEVERE, null, ex);
      }
    }
  }//GEN-LAST:event_formWindowClosing
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton dauSimButton;
  private javax.swing.JButton dhpuButton;
  private javax.swing.JPanel guiCtrlPanel;
  private asim.envsim.dhpu.gui.ParameterMonitorPanel parameterMonitorPanel;
  private javax.swing.JButton powerButton;
  private asim.envsim.common.gui.TcpDisplayPanel tcpDisplayPanel;
  private javax.swing.JButton tmTcButton;
  private javax.swing.JButton upsButton;
  // End of variables declaration//GEN-END:variables

  private static class ExitHandler implements EventHandlerInterface {

    public void callback(Event source) throws Exception {
      // Exits with status 0 whenever the event it is attached to is raised, which ends every other
      // window as well.
      System.exit(0);
    }
  }

  /**
   * @param args
   * Optional arguments; the last one, if given, names the configuration file
   * to be used
   */
  public static void main(String[] args) throws Throwable {
    // Defaults for every setting; a configuration file loaded later overrides only the keys it
    // contains and keeps the rest, so a file holding just UPS.period=2.0 changes that one value.
    final Properties properties = new Properties();

    // Both UART streams default to /dev/null.
    properties.setProperty("DHPU.UART.TTY.in", "/dev/null");
    properties.setProperty("DHPU.UART.TTY.out", "/dev/null");

    // Paths keep the literal $EGSE prefix; nothing in this method expands it.
    properties.setProperty("TMTC.dir", "$EGSE/TmTc");
    properties.setProperty("TM.structure", "$EGSE/TmTc/TM_Structure.xml");
    properties.setProperty("TC.structure", "$EGSE/TmTc/TC_Structure.xml");
    properties.setProperty("TC.values", "$EGSE/TmTc/MXGS/DefaultTCValues.xml");

    properties.setProperty("UPS.period", "1.0");
    properties.setProperty("UPS.name", "tbd_ups");

    properties.setProperty("Power.host.name", "A-N67xxx-xxxxx");
    properties.setProperty("Power.host.port", "5025");
    properties.setProperty("Power.status.period", "1.0");

    // Each of the four outputs (DAU, PSU, DPU, heater) uses the same key set, starts unused and
    // off, and has min, nominal and max voltage equal; the power limit is voltage times current
    // limit, e.g. 28 V x 6.5 A = 182 W, and the overvoltage level is one volt above nominal.
    properties.setProperty("Power.DAU.used", "false");
    properties.setProperty("Power.DAU.channel", "1");
    properties.setProperty("Power.DAU.voltage.min", "12");
    properties.setProperty("Power.DAU.voltage", "12");
    properties.setProperty("Power.DAU.voltage.max", "12");
    properties.setProperty("Power.DAU.current.limit", "5");
    properties.setProperty("Power.DAU.power.limit", "60");
    properties.setProperty("Power.DAU.overvoltage.level", "13");
    properties.setProperty("Power.DAU.on", "false");
    properties.setProperty("Power.PSU.used", "false");
    properties.setProperty("Power.PSU.channel", "2");
    properties.setProperty("Power.PSU.voltage.min", "28");
    properties.setProperty("Power.PSU.voltage", "28");
    properties.setProperty("Power.PSU.voltage.max", "28");
    properties.setProperty("Power.PSU.current.limit", "6.5");
    properties.setProperty("Power.PSU.power.limit", "182");
    properties.setProperty("Power.PSU.overvoltage.level", "29");
    properties.setProperty("Power.PSU.on", "false");
    properties.setProperty("Power.DPU.used", "false");
    properties.setProperty("Power.DPU.channel", "3");
    properties.setProperty("Power.DPU.voltage.min", "28");
    properties.setProperty("Power.DPU.voltage", "28");
    properties.setProperty("Power.DPU.voltage.max", "28");
    properties.setProperty("Power.DPU.current.limit", "2");
    properties.setProperty("Power.DPU.power.limit", "56");
    properties.setProperty("Power.DPU.overvoltage.level", "29");
    properties.setProperty("Power.DPU.on", "false");
    properties.setProperty("Power.heater.used", "false");
    properties.setProperty("Power.heater.channel", "4");
    properties.setProperty("Power.heater.voltage.min", "120");
    properties.setProperty("Power.heater.voltage", "120");
    properties.setProperty("Power.heater.voltage.max", "120");
    properties.setProperty("Power.heater.current.limit", "1");
    properties.setProperty("Power.heater.power.limit", "120");
    properties.setProperty("Power.heater.overvoltage.level", "121");
    properties.setProperty("Power.heater.on", "false");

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

    // Only the last argument is used as the configuration file; any earlier arguments are ignored.
    if (args.length > 0) {
      try (FileInputStream in = new FileInputStream(new File(args[args.length - 1]))) {
        properties.load(in);
      } catch (IOException ex) {
        Logger.getLogger(RALBETIA.class.getName()).log(Level.SEVERE, "Could not load configuration", ex);
      }
    }

    // Keeps the anonymous logger and the EGSE logger at WARNING, so INFO messages such as the
    // close notice are not logged.
    Logger.getAnonymousLogger().setLevel(Level.WARNING);
    RALBETIA mainEgse = new RALBETIA(properties);
    mainEgse.logger.setLevel(Level.WARNING);
    // Log output goes to this file name, resolved against the working directory.
    mainEgse.logging.setLogFile("MXGSEGSElog.xml");
    // Must be registered before startGui so that closing the main window, which raises this event,
    // ends the program.
    mainEgse.getGuiExitEvent().addHandler(new ExitHandler());
    mainEgse.startGui();
  }
}
