/*
 * Frame that stacks one ChannelPanel for each of four channels of a PowerSupply, hiding the ones
 * that are not in use. The constructor sizes the frame from the visible panels, restores the
 * window location from a properties file in the given folder, and finally subscribes an Updater to
 * the supply's status acquisition event so each acquisition refreshes the panels. Closing the
 * window saves the location, unsubscribes the Updater and raises the supply's GUI exit event. A
 * nested thread simulates an instrument over a socket with short text commands. main starts that
 * simulator, connects a PowerSupply to it with built-in properties, and opens the frame on the
 * event dispatch thread.
 */
package ralbetia.power.gui;

import common.Event;
import common.EventHandlerInterface;

import egse.common.Control;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;

import ralbetia.power.Channel;
import ralbetia.power.PowerSupply;

public class PowerSupplyGui extends JFrame {

    /**
     * Must be set before initComponents, which reads the channels' isInUse.
     */
    private PowerSupply powerSupply;
    /**
     * Kept in a field so that closing can remove the same handler instance that was added.
     */
    private Updater updater;

    /**
     * Refreshes only the panels of channels in use; each ChannelPanel.update also checks this
     * itself.
     */
    private class Updater implements EventHandlerInterface {

        @Override
        public void callback(Event source) throws Exception {
            if (powerSupply.dau.isInUse()) {
                dauPanel.update();
            }
            if (powerSupply.psu.isInUse()) {
                psuPanel.update();
            }
            if (powerSupply.dpu.isInUse()) {
                dpuPanel.update();
            }
            if (powerSupply.heater.isInUse()) {
                heaterPanel.update();
            }
        }
    };

    /** Creates new form PowerSupplyGui */
    public PowerSupplyGui(PowerSupply powerSupply, File tmpFolder) throws Channel.Error {
        // initComponents has to run before the panel init calls, because it creates the panels,
        // and pack there gives them the bounds read below.
        this.powerSupply = powerSupply;
        initComponents();
        // The starting value comes from the minimum size set in initComponents, so height starts
        // at 50 and width at 0. For example, with three panels in use, each 132 high, the height
        // becomes 50 + 3 × 132 = 446.
        double height = this.getMinimumSize().height;
        double width = this.getMinimumSize().width;
        if (powerSupply.dau.isInUse()) {
            dauPanel.init(powerSupply.dau);
            height += dauPanel.getBounds().getHeight();
            // Width is overwritten, not summed, so the last panel in use sets the frame width.
            width = dauPanel.getBounds().getWidth();
        } else {
            // A hidden panel adds nothing to the computed height.
            dauPanel.setVisible(false);
        }
        if (powerSupply.psu.isInUse()) {
            psuPanel.init(powerSupply.psu);
            height += psuPanel.getBounds().getHeight();
            width = psuPanel.getBounds().getWidth();
        } else {
            psuPanel.setVisible(false);
        }
        if (powerSupply.dpu.isInUse()) {
            dpuPanel.init(powerSupply.dpu);
            height += dpuPanel.getBounds().getHeight();
            width = dpuPanel.getBounds().getWidth();
        } else {
            dpuPanel.setVisible(false);
        }
        if (powerSupply.heater.isInUse()) {
            heaterPanel.init(powerSupply.heater);
            height += heaterPanel.getBounds().getHeight();
            width = heaterPanel.getBounds().getWidth();
        } else {
            heaterPanel.setVisible(false);
        }
        // The file name is the class name plus ".properties", for example
        // "ralbetia.power.gui.PowerSupplyGui.properties" in tmpFolder.
        persistenceFile = new File(tmpFolder, this.getClass().getName() + ".properties");
        if (persistenceFile.canRead()) {
            Properties properties = new Properties();
            try {
                try (FileInputStream in = new FileInputStream(persistenceFile)) {
                    properties.load(in);
                }
                // A missing key gives parseInt a null and throws NumberFormatException. That is
                // caught below, logged, and the default location is kept.
                int x = Integer.parseInt(properties.getProperty("location.x"));
                int y = Integer.parseInt(properties.getProperty("location.y"));
                setLocation(x, y);
            } catch (Exception ex) {
                Logger.getLogger(PowerSupplyGui.class.getName()).log(Level.WARNING, "Could not restore Window properties", ex);
            }
        }
        // Applied after the location so that only the size comes from the computed panel sum.
        setSize((int) width, (int) height);
        updater = new Updater();
        // Registered last, so every callback finds the panels in use already initialised.
        this.powerSupply.getStatusAcquisitionEvent().addHandler(updater);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        dauPanel = new ChannelPanel();
        heaterPanel = new ChannelPanel();
        dpuPanel = new ChannelPanel();
        psuPanel = new ChannelPanel();

        // Closing disposes the frame only; formWindowClosing does the cleanup.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Power Supply");
        // This minimum height is the base the constructor adds panel heights to.
        setMinimumSize(new java.awt.Dimension(0, 50));
        setPreferredSize(new java.awt.Dimension(320, 100));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        dauPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Reads powerSupply, which the constructor has already stored.
        dauPanel.setEnabled(powerSupply.dau.isInUse());
        dauPanel.setFocusable(false);

        heaterPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        heaterPanel.setFocusable(false);

        dpuPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        dpuPanel.setFocusable(false);

        psuPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        psuPanel.setEnabled(powerSupply.psu.isInUse());
        psuPanel.setFocusable(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
          layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(dauPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(dpuPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
          .addComponent(heaterPanel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
          .addComponent(psuPanel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        // Each panel is fixed at 132 pixels high, stacked with related gaps and a 24 pixel bottom
        // gap.
        layout.setVerticalGroup(
          layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addComponent(dauPanel, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(dpuPanel, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(heaterPanel, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(psuPanel, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
            .addGap(24, 24, 24))
        );

        // pack lays out the panels, giving them the bounds the constructor reads.
        pack();
    }

  private void formWindowClosing(java.awt.event.WindowEvent evt) {
    // Without a supply there is nothing to save or unsubscribe.
    if (powerSupply != null) {
      try {
        Point location = getLocation();
        Dimension size = getSize();
        Properties persistence = new Properties();
        // Written under the same keys the constructor reads back.
        persistence.setProperty("location.x", String.valueOf(location.x));
        persistence.setProperty("location.y", String.valueOf(location.y));
        try (FileOutputStream stream = new FileOutputStream(persistenceFile)) {
          persistence.store(stream, "Power Supply GUI");
        }
      } catch(Exception ex) {
        powerSupply.logger.log(Level.SEVERE, null, ex);
      }
      // Each step has its own try block, so a failure in saving or unsubscribing does not stop the
      // exit event from being raised.
      try {
        powerSupply.getStatusAcquisitionEvent().removeHandler(updater);
      } catch(Exception ex) {
        powerSupply.logger.log(Level.SEVERE, null, ex);
      }
      try {
          // Lets other code subscribed to the supply react to the GUI closing.
          powerSupply.getGuiExitEvent().raise();
      } catch (Exception ex) {
          Logger.getLogger(PowerSupplyGui.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  private void formWindowClosed(java.awt.event.WindowEvent evt) {
  }


    public static class PowerSupplyServer extends Thread {

        private ServerSocket serverSocket;
        private Socket clientSocket;
        public PrintWriter response;
        public BufferedReader command;
        public BufferedReader input;

        public PowerSupplyServer() throws IOException {
            // Binding here, before the thread starts, means a client can connect as soon as the
            // constructor returns, even before run reaches accept.
            serverSocket = new ServerSocket(5025);

        }
        /**
         * Counts condition queries across all channels together, so which channel sees a change
         * depends on query order.
         */
        int resp = 0;

        @Override
        public void run() {
            try {
                // Accepts a single connection, so the port is released once it is made. The loop
                // ends when that client closes its stream.
                clientSocket = serverSocket.accept();
                // After the close, no second client can connect.
                serverSocket.close();
                response = new PrintWriter(clientSocket.getOutputStream(), true);
                input = new BufferedReader(new InputStreamReader(System.in));
                command = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                // Index 0..3 stands for channels 1..4. All channels start at 0 V, off, with no
                // status bits.
                double voltage[] = {0.0, 0.0, 0.0, 0.0};
                double current[] = {0.0, 0.0, 0.0, 0.0};
                boolean isOn[] = {false, false, false, false};
                int questEvent[] = {0, 0, 0, 0};
                int questCond[] = {0, 0, 0, 0};
                String inputLine;
                String[] tokens;
                int channel;
                while ((inputLine = command.readLine()) != null) {
                    // The split is on runs of whitespace or on a comma with optional spaces. For
                    // example, "SOURCE:VOLT 12.0,(@1)" gives ["SOURCE:VOLT", "12.0", "(@1)"].
                    // Lines whose last token has no "@" are ignored and get no reply.
                    tokens = inputLine.split("(\\s+)|(,\\s*)");
                    if ((tokens[(tokens.length) - 1]).contains("@")) {
                        // Removes "(", "@" and ")" and subtracts one, so "(@1)" selects index 0.
                        channel = Integer.parseInt((tokens[(tokens.length) - 1]).replaceAll("\\(|@|\\)", "")) - 1;
                        // equals is used so that the query "SOURCE:VOLT?" does not also try to set
                        // the voltage.
                        if (tokens[0].equals("SOURCE:VOLT")) {
                            voltage[channel] = Double.parseDouble(tokens[1]);
                        }
                        if (tokens[0].contains("SOURCE:VOLT?")) {
                            response.println("+" + voltage[channel]);
                        }
                        // Any argument other than "ON" turns the channel off.
                        if (tokens[0].equals("OUTP")) {
                            isOn[channel] = tokens[1].equals("ON");
                        }
                        // When the shared counter is a multiple of 41, the condition is set to the
                        // counter and the channel is switched off. At a remainder of 10 the
                        // condition is cleared. For example, resp = 41 answers "+41" and turns
                        // that channel off, and the query at resp = 51 clears whichever channel it
                        // names. At resp = 0 the condition is set to 0, but the channel is still
                        // switched off.
                        if (tokens[0].contains("STAT:QUES:COND?")) {
                            if (resp % 41 == 0) {
                                questCond[channel] = resp;
                                isOn[channel] = false;
                            } else if (resp % 41 == 10) {
                                questCond[channel] = 0;
                            }
                            response.println("+" + questCond[channel]);
                            resp++;
                        }
                        // Reports a condition change once, then "+0". For example, condition 41
                        // with event 0 answers "+41" and records 41. The next query answers "+0".
                        // When the condition clears, the mismatch answers "+0" again and resets
                        // the event to 0.
                        if (tokens[0].contains("STAT:QUES?")) {
                            if (questEvent[channel] != questCond[channel]) {
                                questEvent[channel] = questCond[channel];
                                response.println("+" + questCond[channel]);
                            } else {
                                response.println("+0");
                            }
                        }
                        // Answers "+0" when on and "+4" when off.
                        if (tokens[0].contains("STAT:OPER:COND?")) {
                            if (isOn[channel]) {
                                response.println("+0");
                            } else
                                response.println("+4");
                        }
                        // A reading exists only when the channel is on and has no condition. It is
                        // the set voltage plus noise within ±0.05, for example about "+12.0" for
                        // 12 V.
                        if (tokens[0].contains("MEAS:VOLT?")) {
                            if (isOn[channel] && (questCond[channel] == 0)) {
                                response.println("+" + (voltage[channel] + 0.1 * (Math.random() - 0.5)));
                            } else
                                response.println("+0");
                        }
                        // The current is the reciprocal of a noisy voltage, for example about
                        // 0.083 A at 12 V.
                        if (tokens[0].contains("MEAS:CURR?")) {
                            if (isOn[channel] && (questCond[channel] == 0)) {
                                response.println("+" + (1 / (voltage[channel] + 0.1 * (Math.random() - 0.5))));
                            } else
                                response.println("+0");
                        }
                    }
                }
                // Reached when the client closes its stream; the thread then ends.
                clientSocket.close();
            } catch (IOException ex) {
                    Logger.getLogger(PowerSupplyServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws UnknownHostException, IOException, Channel.Error {
        /* Set the Nimbus look and feel */
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Nimbus is used if installed, and the default look and feel stays otherwise.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(PowerSupplyGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(PowerSupplyGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(PowerSupplyGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(PowerSupplyGui.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        // set up the properties
        Properties properties = new Properties();
        // The host and port match the simulator started below, so the PowerSupply talks to it
        // rather than to real hardware.
        properties.setProperty("Power.host.name", "localhost");
        properties.setProperty("Power.host.port", "5025");
        properties.setProperty("Power.status.period", "1.0");
        // DAU
        properties.setProperty("Power.DAU.used", "true");
        // The four channel numbers 1 to 4 fit the simulator's four per-channel slots.
        properties.setProperty("Power.DAU.channel", "1");
        properties.setProperty("Power.DAU.voltage.min", "11");
        properties.setProperty("Power.DAU.voltage.max", "13");
        properties.setProperty("Power.DAU.voltage", "12");
        properties.setProperty("Power.DAU.current.limit", "5");
        properties.setProperty("Power.DAU.power.limit", "60");
        properties.setProperty("Power.DAU.overvoltage.level", "15");
        properties.setProperty("Power.DAU.on", "false");
        // PSU
        properties.setProperty("Power.PSU.used", "true");
        properties.setProperty("Power.PSU.channel", "2");
        properties.setProperty("Power.PSU.voltage.min", "27");
        properties.setProperty("Power.PSU.voltage.max", "29");
        properties.setProperty("Power.PSU.voltage", "28");
        properties.setProperty("Power.PSU.current.limit", "6.5");
        properties.setProperty("Power.PSU.power.limit", "182");
        properties.setProperty("Power.PSU.overvoltage.level", "30");
        properties.setProperty("Power.PSU.on", "false");
        // DPU
        properties.setProperty("Power.DPU.used", "true");
        properties.setProperty("Power.DPU.channel", "3");
        properties.setProperty("Power.DPU.voltage.min", "27");
        properties.setProperty("Power.DPU.voltage.max", "29");
        properties.setProperty("Power.DPU.voltage", "28");
        properties.setProperty("Power.DPU.current.limit", "2");
        properties.setProperty("Power.DPU.power.limit", "56");
        properties.setProperty("Power.DPU.overvoltage.level", "30");
        properties.setProperty("Power.DPU.on", "false");
        //heater
        properties.setProperty("Power.heater.used", "false");
        properties.setProperty("Power.heater.channel", "4");
        properties.setProperty("Power.heater.voltage.min", "0");
        properties.setProperty("Power.heater.voltage.max", "121");
        properties.setProperty("Power.heater.voltage", "120");
        properties.setProperty("Power.heater.current.limit", "1");
        properties.setProperty("Power.heater.power.limit", "120");
        properties.setProperty("Power.heater.overvoltage.level", "122");
        properties.setProperty("Power.heater.on", "false");
        String host = properties.getProperty("Power.host.name");
        int port = Integer.parseInt(properties.getProperty("Power.host.port"));
        Control control = new Control(Logger.getAnonymousLogger());
        // The server socket is bound in the constructor, so the connect below succeeds regardless
        // of when the thread reaches accept.
        PowerSupplyServer powerSupplyServer = new PowerSupplyServer();
        powerSupplyServer.start();
        Socket powerSupplySocket = new Socket(host, port);
        final PowerSupply powerSupply = new PowerSupply(powerSupplySocket.getOutputStream(), powerSupplySocket.getInputStream(), control, properties, new File("."), Logger.getAnonymousLogger());
        // Handlers are lowered too, since a logger level alone does not let FINE records past
        // handlers set to a higher level.
        for (Handler h: powerSupply.logger.getHandlers()) {
            h.setLevel(Level.FINE);
        }
        powerSupply.logger.setLevel(Level.FINE);
        powerSupply.dau.logger.setLevel(Level.FINE);
        powerSupply.dpu.logger.setLevel(Level.FINE);
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A Channel.Error from the constructor is logged, and no window is shown.
                try {
                    (new PowerSupplyGui(powerSupply, new File("."))).setVisible(true);
                } catch (Channel.Error ex) {
                    Logger.getLogger(PowerSupplyGui.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
    /**
     * Created in initComponents; only the panels of channels in use are initialised and shown.
     */
    private ChannelPanel dauPanel;
    private ChannelPanel dpuPanel;
    private ChannelPanel heaterPanel;
    private ChannelPanel psuPanel;
    /**
     * Set in the constructor and written again when the window closes.
     */
    private File persistenceFile;
}
