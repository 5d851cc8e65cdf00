/*
 * Swing panel that controls and displays one power channel. init binds the channel, fills the
 * labels from its limits and registers the panel with the channel. update then copies the on state
 * and the commanded voltage into the widgets and repaints the readback table. User edits go the
 * other way: the checkbox switches the channel on or off, and the voltage field commits its text
 * on focus loss. Enter moves focus away, so Enter also commits. Every listener reads the channel
 * field, so init has to run before any user action or update call.
 */
package ralbetia.power.gui;

import java.awt.event.ItemEvent;
import java.util.logging.Level;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import ralbetia.power.Channel;

public class ChannelPanel extends javax.swing.JPanel {
  private Channel channel;
  /**
   * Created as a field initializer, so it already exists when the constructor's initComponents
   * hands it to jTable1. init later gives it the same channel as the panel.
   */
  private ChannelModel model = new ChannelModel();
  
  /** Creates new form ChannelPanel */
  public ChannelPanel() {
    initComponents();
  }
  
  /**
   * Fills the tooltip and the error text from the channel's voltage limits. For example, a minimum
   * of 11 and a maximum of 13 give the tooltip "Voltage set point [11.000..13.000] V".
   * Channel.Error from any getter leaves init unfinished and is passed to the caller.
   */
  void init(Channel channel) throws Channel.Error {
    this.channel = channel;
    model.setChannel(channel);
    channelName.setText(channel.getChannelId());
    inputVoltage.setToolTipText(
            String.format("Voltage set point [%.3f..%.3f] V",
            channel.getMinimumVoltage(),
            channel.getMaximumVoltage()));
    invalidInputLabel.setText(String.format("Input error! Voltage must be between %.3f and %.3f V",
            channel.getMinimumVoltage(),
            channel.getMaximumVoltage()));
    // Stays hidden until a typed voltage is rejected.
    invalidInputLabel.setVisible(false);
    // request updates from channel
    channel.setGui(this);
    // Fills the checkbox and the text field at once, without waiting for the first refresh.
    update();
  }
  
  public void update() {
    // Nothing is touched for a channel that is not in use.
    if (channel.isInUse()) {
      try {
        // If the state changes, setSelected fires an item event into channelOnItemStateChanged.
        // The isOn checks there stop this sync from sending a command the channel has already
        // carried out.
        channelOn.setSelected(channel.isOn());
        // The field is skipped while it has focus, so a refresh never overwrites text the user is
        // still typing. The error label is hidden only at that point too.
        if (!inputVoltage.hasFocus()) {
          inputVoltage.setText(String.format("%.3f", channel.getCommandedVoltage()));
          invalidInputLabel.setVisible(false);
        }
      } catch (Channel.Error ex) {
        channel.logger.log(Level.WARNING, "Could not get power status", ex);
      }
      // The model fires no change events, so the repaint is what makes the table call getValueAt
      // again and show fresh readings.
      repaint();
    }
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    jLabel2 = new javax.swing.JLabel();
    jLabel3 = new javax.swing.JLabel();
    channelOn = new javax.swing.JCheckBox();
    jScrollPane1 = new javax.swing.JScrollPane();
    jTable1 = new javax.swing.JTable();
    inputVoltageLabel = new javax.swing.JLabel();
    inputVoltage = new javax.swing.JTextField();
    VLabel = new javax.swing.JLabel();
    invalidInputLabel = new javax.swing.JLabel();
    channelName = new javax.swing.JLabel();

    jLabel2.setText("jLabel2");

    jLabel3.setText("jLabel3");

    setName("Channel"); // NOI18N
    setPreferredSize(new java.awt.Dimension(300, 100));

    channelOn.setText("Channel on");
    channelOn.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        channelOnItemStateChanged(evt);
      }
    });

    jScrollPane1.setFocusable(false);
    jScrollPane1.setPreferredSize(new java.awt.Dimension(45, 402));

    // The header is removed so that only the label and value rows appear.
    jTable1.setModel(model);
    jTable1.setFocusable(false);
    jTable1.setTableHeader(null);
    jScrollPane1.setViewportView(jTable1);

    inputVoltageLabel.setText("Voltage");
    inputVoltageLabel.setFocusable(false);

    // Placeholder text; update replaces it with the commanded voltage.
    inputVoltage.setText("jTextField1");
    inputVoltage.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusLost(java.awt.event.FocusEvent evt) {
        inputVoltageFocusLost(evt);
      }
    });
    inputVoltage.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyTyped(java.awt.event.KeyEvent evt) {
        inputVoltageKeyTyped(evt);
      }
    });

    VLabel.setText("V");

    // The small red text is set and hidden by init.
    invalidInputLabel.setFont(new java.awt.Font("DejaVu Sans", 0, 8));
    invalidInputLabel.setForeground(java.awt.Color.red);
    invalidInputLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    invalidInputLabel.setText("jLabel2");
    invalidInputLabel.setFocusable(false);
    invalidInputLabel.setRequestFocusEnabled(false);

    // Placeholder text; init replaces it with the channel id.
    channelName.setText("jLabel4");
    channelName.setFocusable(false);

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 298, Short.MAX_VALUE)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addComponent(channelOn)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(inputVoltageLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(inputVoltage, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(VLabel, GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18))
          .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addComponent(invalidInputLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap())))
      .addGroup(layout.createSequentialGroup()
        .addComponent(channelName)
        .addGap(0, 257, Short.MAX_VALUE))
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addComponent(channelName)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(inputVoltageLabel)
          .addComponent(inputVoltage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(channelOn)
          .addComponent(VLabel))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(invalidInputLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 31, Short.MAX_VALUE))
    );
  }

  private void channelOnItemStateChanged(java.awt.event.ItemEvent evt) {
    // Holds the channel's monitor, so the isOn check and the command that follows run as one step
    // against other code that locks the same channel.
    synchronized (channel) {
      try {
        // A command is sent only when the checkbox and the channel disagree. For example, a
        // SELECTED event while isOn() is already true sends nothing. Each direction has its own
        // try block, so a failure is logged and nothing else happens.
        if ((evt.getStateChange() == ItemEvent.SELECTED) && (! channel.isOn())) {
          channel.turnOn();
        }
      } catch (Channel.Error ex) {
        channel.logger.log(Level.WARNING, "Could not turn channel on", ex);
      }
      try {
        if ((evt.getStateChange() == ItemEvent.DESELECTED) && (channel.isOn())) {
          channel.turnOff();
        }
      } catch (Channel.Error ex) {
        channel.logger.log(Level.WARNING, "Could not turn channel off", ex);
      }
    }
  }

  private void inputVoltageKeyTyped(java.awt.event.KeyEvent evt) {
    // Moving focus fires focusLost, which commits the value, so Enter and Tab behave the same way.
    if (evt.getKeyChar() == '\n') {
      transferFocus();
    }
  }

  /**
   * Any focus loss commits the typed value. On text that is not a number or a Channel.Error the
   * error label is shown and focus is pulled back, so the field keeps focus until the channel
   * accepts a value.
   */
  private void inputVoltageFocusLost(java.awt.event.FocusEvent evt) {
    try {
      // For example, the text "12.5" is passed as 12.5. Text such as "abc" throws
      // NumberFormatException before setVoltage is reached.
      channel.setVoltage(Double.parseDouble(inputVoltage.getText()));
      invalidInputLabel.setVisible(false);
    } catch (Channel.Error | NumberFormatException ex) {
      channel.logger.log(Level.WARNING, "Illegal input");
      invalidInputLabel.setVisible(true);
      inputVoltage.requestFocus();
    }
  }


  /**
   * Widgets built by initComponents; they are null until the constructor has run it.
   */
  private javax.swing.JLabel VLabel;
  private javax.swing.JLabel channelName;
  private javax.swing.JCheckBox channelOn;
  private javax.swing.JTextField inputVoltage;
  private javax.swing.JLabel inputVoltageLabel;
  private javax.swing.JLabel invalidInputLabel;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTable jTable1;

}
