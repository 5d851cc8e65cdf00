/*
 * Controls a DauSimTCP object from a panel with Start and Stop buttons, two check boxes for
 * generation mode and logging, and a label showing its count. Two listeners feed the display.
 * TCPHandler, registered on the DauSimTCP itself, rewrites the count label each time that object
 * fires. Refresher, registered on its refresh-GUI event, copies the generation-mode and log flags
 * into the boxes. init must follow the constructor: it binds the object, registers both listeners
 * and runs each once, and exit removes both.
 */
package ralbetia.dausim.gui;

import common.Event;
import common.EventHandlerInterface;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralbetia.dausim.DauSimTCP;

public class TCPPanel extends javax.swing.JPanel
{

  /**
   * Formats getCount as plain decimal text, so a count of 42 shows as "42". The Event argument is
   * ignored, which is why init can pass null.
   */
  private class TCPHandler implements EventHandlerInterface
  {
    @Override
    public void callback(Event source) throws Exception
    {
      tcpNumber.setText(String.format("%d", dauSimTcp.getCount()));
    }
  }
  /**
   * Mirrors the two flags into the boxes. setSelected raises no ActionEvent, so this does not call
   * back into setGenerationMode or setLogEnable.
   */
  private class Refresher implements EventHandlerInterface
  {
    @Override
    public void callback(Event source) throws Exception
    {
      genModeCheckBox.setSelected(dauSimTcp.getGenerationMode());
      logEnableCheckBox.setSelected(dauSimTcp.isLogEnabled());
    }
  }
  /**
   * These three fields are set together by init and read by exit, which must remove the same
   * handler instances that init added.
   */
  private Refresher refresher;
  private DauSimTCP dauSimTcp;
  private TCPHandler tcpHandler;

  public TCPPanel()
  {
    initComponents();
  }
  
  /**
   * dauSimTcp is stored before anything is registered or run, because both handlers read it. The
   * two direct callback(null) calls replace the initial "---" label and unchecked boxes with
   * current values, without waiting for an event.
   */
  public void init(DauSimTCP tcp) throws Exception
  {
    dauSimTcp = tcp;
    refresher = new Refresher();
    tcpHandler = new TCPHandler();
    dauSimTcp.getRefreshGui().addHandler(refresher);
    dauSimTcp.addHandler(tcpHandler);
    refresher.callback(null);
    tcpHandler.callback(null);
  }
  
  /**
   * Removes each handler from the source it was added to: the Refresher from the refresh event,
   * and the TCPHandler from the DauSimTCP.
   */
  public void exit()
  {
    dauSimTcp.getRefreshGui().removeHandler(refresher);
    dauSimTcp.removeHandler(tcpHandler);
  }
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    startButton = new javax.swing.JButton();
    stopButton = new javax.swing.JButton();
    genModeCheckBox = new javax.swing.JCheckBox();
    logEnableCheckBox = new javax.swing.JCheckBox();
    jLabel1 = new javax.swing.JLabel();
    tcpNumber = new javax.swing.JLabel();

    startButton.setText("Start");
    startButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        startButtonActionPerformed(evt);
      }
    });

    stopButton.setText("Stop");
    stopButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        stopButtonActionPerformed(evt);
      }
    });

    genModeCheckBox.setText("Internal Generatrion");
    genModeCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        genModeCheckBoxActionPerformed(evt);
      }
    });

    logEnableCheckBox.setText("Log Enabled");
    logEnableCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        logEnableCheckBoxActionPerformed(evt);
      }
    });

    // This label is a fixed caption. tcpNumber beside it holds the count and shows "---" until
    // init runs the TCPHandler.
    jLabel1.setText("TCP#");

    tcpNumber.setText("---");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // Three rows share one column. Start and Stop are pushed to opposite edges by a gap that
    // stretches to Short.MAX_VALUE, the two check boxes are held apart by a gap of at least 113
    // pixels, and the caption and count sit at the left with trailing slack.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addComponent(startButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(stopButton))
          .addGroup(layout.createSequentialGroup()
            .addComponent(genModeCheckBox)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 113, Short.MAX_VALUE)
            .addComponent(logEnableCheckBox))
          .addGroup(layout.createSequentialGroup()
            .addComponent(jLabel1)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(tcpNumber)
            .addGap(0, 0, Short.MAX_VALUE)))
        .addContainerGap())
    );
    // Vertically, the count row sits above Start, Stop is aligned to the bottom of that block, and
    // the two check boxes form a baseline-aligned row below. The top gap takes any extra height,
    // which pushes the content toward the bottom.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
              .addComponent(jLabel1)
              .addComponent(tcpNumber))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(startButton))
          .addComponent(stopButton, javax.swing.GroupLayout.Alignment.TRAILING))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(genModeCheckBox)
          .addComponent(logEnableCheckBox)))
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Any IOException from start is logged and swallowed, and the panel is left unchanged.
   */
  private void startButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_startButtonActionPerformed
  {//GEN-HEADEREND:event_startButtonActionPerformed
    try
    {
      dauSimTcp.start();
    }
    catch (IOException ex)
    {
      Logger.getLogger(TCPPanel.class.getName()).log(Level.SEVERE,
          "Could not start DAUSIM TCP", ex);
    }
  }//GEN-LAST:event_startButtonActionPerformed

  /**
   * Mirrors the Start handler: an IOException from stop is only logged.
   */
  private void stopButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_stopButtonActionPerformed
  {//GEN-HEADEREND:event_stopButtonActionPerformed
    try
    {
      dauSimTcp.stop();
    }
    catch (IOException ex)
    {
      Logger.getLogger(TCPPanel.class.getName()).log(Level.SEVERE,
          "Could not stop DAUSIM TCP", ex);
    }
}//GEN-LAST:event_stopButtonActionPerformed

  /**
   * Unlike the buttons, this handler and the log handler catch every Exception, so any failure of
   * the setter is logged instead of propagating to the caller.
   */
  private void genModeCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_genModeCheckBoxActionPerformed
  {//GEN-HEADEREND:event_genModeCheckBoxActionPerformed
    try
    {
      dauSimTcp.setGenerationMode(genModeCheckBox.isSelected());
    }
    catch (Exception ex)
    {
      Logger.getLogger(TCPPanel.class.getName()).log(Level.SEVERE,
          "Could not set DAUSIM TCP generation mode", ex);
    }
  }//GEN-LAST:event_genModeCheckBoxActionPerformed

  /**
   * Passes the box's new state to setLogEnable, and any failure is logged the same way.
   */
  private void logEnableCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_logEnableCheckBoxActionPerformed
  {//GEN-HEADEREND:event_logEnableCheckBoxActionPerformed
    try
    {
      dauSimTcp.setLogEnable(logEnableCheckBox.isSelected());
    }
    catch (Exception ex)
    {
      Logger.getLogger(TCPPanel.class.getName()).log(Level.SEVERE,
          "Could not set DAUSIM TCP log enable mode", ex);
    }
  }//GEN-LAST:event_logEnableCheckBoxActionPerformed


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JCheckBox genModeCheckBox;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JCheckBox logEnableCheckBox;
  private javax.swing.JButton startButton;
  private javax.swing.JButton stopButton;
  private javax.swing.JLabel tcpNumber;
  // End of variables declaration//GEN-END:variables

}
