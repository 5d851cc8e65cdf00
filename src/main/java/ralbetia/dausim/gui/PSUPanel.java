/*
 * Shows a PSU object's response and error flags as seven check boxes and keeps the two in step in
 * both directions. Clicking a box calls the matching PSU setter, or the enable/disable method,
 * with the box's new state. A Refresher registered on the PSU's refresh-GUI event copies every
 * flag back into the boxes whenever that event fires. The constructor only builds the widgets.
 * init then binds the PSU, registers the Refresher and runs it once so the boxes start out
 * matching, and exit unregisters that same Refresher instance.
 */
package ralbetia.dausim.gui;

import common.Event;
import common.EventHandlerInterface;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralbetia.dausim.PSU;

public class PSUPanel extends javax.swing.JPanel
{

  /**
   * Pulls all seven flags from psu into the boxes. The Event argument is never read, so init can
   * call this with null. JCheckBox.setSelected fires no ActionEvent, so these updates do not loop
   * back into the action handlers below and send the values to the PSU a second time.
   */
  private class Refresher implements EventHandlerInterface
  {
    @Override
    public void callback(Event source) throws Exception
    {
      mrcResponseCheckBox.setSelected(psu.isMrcResponseEnabled());
      mwcResponseCheckBox.setSelected(psu.isMwcResponseEnabled());
      mddMsbErrorCheckBox.setSelected(psu.getMddMsbError());
      mddLsbErrorCheckBox.setSelected(psu.getMddLsbError());
      mwaMsbErrorCheckBox.setSelected(psu.getMwaMsbError());
      mwaLsbErrorCheckBox.setSelected(psu.getMwaLsbError());
      logEnabledCheckBox.setSelected(psu.isLogEnabled());
    }
  }

  /**
   * Stays null until init sets it. Every action handler and the Refresher dereference it, so init
   * must run before any user click or refresh event.
   */
  private PSU psu;
  /**
   * Kept so that exit can remove exactly the instance that init added to the refresh event.
   */
  private Refresher refresher;
  
  /**
   * Order matters here: psu is stored before the Refresher is registered or run, because the
   * Refresher reads it. The direct callback(null) fills the boxes at once instead of waiting for
   * the next refresh event.
   */
  void init(PSU psu) throws Exception
  {
    this.psu = psu;
    refresher = new Refresher();
    psu.getRefreshGui().addHandler(refresher);
    refresher.callback(null);
  }
  
  /**
   * Detaches the Refresher so later refresh events no longer touch this panel. It depends on init
   * having already set both psu and refresher.
   */
  void exit()
  {
    psu.getRefreshGui().removeHandler(refresher);
  }
  
  /**
   * Only builds the widgets; the panel is not tied to any PSU until init is called.
   */
  public PSUPanel()
  {
    initComponents();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // All seven boxes are created first, because the listener setup and the layout below refer to
    // each of them.
    mrcResponseCheckBox = new javax.swing.JCheckBox();
    mwcResponseCheckBox = new javax.swing.JCheckBox();
    mddMsbErrorCheckBox = new javax.swing.JCheckBox();
    mddLsbErrorCheckBox = new javax.swing.JCheckBox();
    mwaMsbErrorCheckBox = new javax.swing.JCheckBox();
    mwaLsbErrorCheckBox = new javax.swing.JCheckBox();
    logEnabledCheckBox = new javax.swing.JCheckBox();

    // Each box forwards its ActionEvent to a private handler method below. User clicks raise this
    // event, but setSelected calls do not.
    mrcResponseCheckBox.setText("MRC Response Enabled");
    mrcResponseCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mrcResponseCheckBoxActionPerformed(evt);
      }
    });

    mwcResponseCheckBox.setText("MWC Response Enabled");
    mwcResponseCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mwcResponseCheckBoxActionPerformed(evt);
      }
    });

    mddMsbErrorCheckBox.setText("MDD MSB Error");
    mddMsbErrorCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mddMsbErrorCheckBoxActionPerformed(evt);
      }
    });

    mddLsbErrorCheckBox.setText("MDD LSB Error");
    mddLsbErrorCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mddLsbErrorCheckBoxActionPerformed(evt);
      }
    });

    mwaMsbErrorCheckBox.setText("MWA MSB Error");
    mwaMsbErrorCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mwaMsbErrorCheckBoxActionPerformed(evt);
      }
    });

    mwaLsbErrorCheckBox.setText("MWA LSB Error");
    mwaLsbErrorCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        mwaLsbErrorCheckBoxActionPerformed(evt);
      }
    });

    logEnabledCheckBox.setText("Log Enabled");
    logEnabledCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        logEnabledCheckBoxActionPerformed(evt);
      }
    });

    // Horizontally there is a 14-pixel left inset, then one column holding the log box, the two
    // response boxes and a nested pair of columns, with the MSB boxes on the left and the LSB
    // boxes on the right. The 78-pixel trailing gap can grow without limit to absorb extra width.
    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(14, 14, 14)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(logEnabledCheckBox)
          .addComponent(mwcResponseCheckBox)
          .addComponent(mrcResponseCheckBox)
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(mddMsbErrorCheckBox)
              .addComponent(mwaMsbErrorCheckBox))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(mwaLsbErrorCheckBox)
              .addComponent(mddLsbErrorCheckBox))))
        .addContainerGap(78, Short.MAX_VALUE))
    );
    // Vertically, MRC, MWC, the MDD MSB/LSB row, the MWA MSB/LSB row and the log box stack top to
    // bottom, with each pair baseline-aligned. The bottom gap takes up any spare height.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(mrcResponseCheckBox)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(mwcResponseCheckBox)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(mddMsbErrorCheckBox)
          .addComponent(mddLsbErrorCheckBox))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(mwaMsbErrorCheckBox)
          .addComponent(mwaLsbErrorCheckBox))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(logEnabledCheckBox)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Sends the box's new state straight to the PSU. An IOException is only logged, so the box keeps
   * the clicked state until the next refresh rewrites it from the PSU.
   */
  private void mddLsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mddLsbErrorCheckBoxActionPerformed
  {//GEN-HEADEREND:event_mddLsbErrorCheckBoxActionPerformed
    try
    {
      psu.setMddLsbError(mddLsbErrorCheckBox.isSelected());
    }
    catch (IOException ex)
    {
      Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
          "Could not set MDD LSB error", ex);
    }
  }//GEN-LAST:event_mddLsbErrorCheckBoxActionPerformed

  /**
   * Unlike the error flags, the response flags use separate enable and disable calls. Ticking the
   * box (isSelected true) calls enableMrcResponse, and clearing it calls disableMrcResponse, each
   * with its own log message on IOException.
   */
  private void mrcResponseCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mrcResponseCheckBoxActionPerformed
  {//GEN-HEADEREND:event_mrcResponseCheckBoxActionPerformed
    if (mrcResponseCheckBox.isSelected())
    {
        try
        {
          psu.enableMrcResponse();
        }
        catch (IOException ex)
        {
          Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
              "Could not enable MRC response", ex);
        }
    }
    else
    {
        try
        {
          psu.disableMrcResponse();
        }
        catch (IOException ex)
        {
          Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
              "Could not disable MRC response", ex);
        }
    }
  }//GEN-LAST:event_mrcResponseCheckBoxActionPerformed

  /**
   * Makes the same two-way choice as the MRC handler, applied to the MWC response flag.
   */
  private void mwcResponseCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mwcResponseCheckBoxActionPerformed
  {//GEN-HEADEREND:event_mwcResponseCheckBoxActionPerformed
    if (mwcResponseCheckBox.isSelected())
    {
      try
      {
        psu.enableMwcResponse();
      }
      catch (IOException ex)
      {
        Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
            "Could not enable MWC response", ex);
      }
    }
    else
    {
      try
      {
        psu.disableMwcResponse();
      }
      catch (IOException ex)
      {
        Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
            "Could not disable MWC response", ex);
      }
    }
  }//GEN-LAST:event_mwcResponseCheckBoxActionPerformed

  /**
   * Passes the box state to setMddMsbError; an IOException is logged and nothing else changes.
   */
  private void mddMsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mddMsbErrorCheckBoxActionPerformed
  {//GEN-HEADEREND:event_mddMsbErrorCheckBoxActionPerformed
    try
    {
      psu.setMddMsbError(mddMsbErrorCheckBox.isSelected());
    }
    catch (IOException ex)
    {
      Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
          "Could not set MDD MSB error", ex);
    }
  }//GEN-LAST:event_mddMsbErrorCheckBoxActionPerformed

  /**
   * Passes the box state to setMwaMsbError, logging any IOException.
   */
  private void mwaMsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mwaMsbErrorCheckBoxActionPerformed
  {//GEN-HEADEREND:event_mwaMsbErrorCheckBoxActionPerformed
    try
    {
      psu.setMwaMsbError(mwaMsbErrorCheckBox.isSelected());
    }
    catch (IOException ex)
    {
      Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
          "Could not set MWA MSB error", ex);
    }
  }//GEN-LAST:event_mwaMsbErrorCheckBoxActionPerformed

  /**
   * Passes the box state to setMwaLsbError, logging any IOException.
   */
  private void mwaLsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_mwaLsbErrorCheckBoxActionPerformed
  {//GEN-HEADEREND:event_mwaLsbErrorCheckBoxActionPerformed
    try
    {
      psu.setMwaLsbError(mwaLsbErrorCheckBox.isSelected());
    }
    catch (IOException ex)
    {
      Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
          "Could not set MWA LSB error", ex);
    }
  }//GEN-LAST:event_mwaLsbErrorCheckBoxActionPerformed

  /**
   * Writes through setLogEnable, while the Refresher reads the value back with isLogEnabled.
   * Failures are logged in the same way as the other handlers.
   */
  private void logEnabledCheckBoxActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_logEnabledCheckBoxActionPerformed
  {//GEN-HEADEREND:event_logEnabledCheckBoxActionPerformed
    try
    {
      psu.setLogEnable(logEnabledCheckBox.isSelected());
    }
    catch (IOException ex)
    {
      Logger.getLogger(PSUPanel.class.getName()).log(Level.SEVERE,
          "Could not set log status", ex);
    }
  }//GEN-LAST:event_logEnabledCheckBoxActionPerformed


  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JCheckBox logEnabledCheckBox;
  /**
   * Each box is created in initComponents, read by its own action handler and written by the
   * Refresher.
   */
  private javax.swing.JCheckBox mddLsbErrorCheckBox;
  private javax.swing.JCheckBox mddMsbErrorCheckBox;
  private javax.swing.JCheckBox mrcResponseCheckBox;
  private javax.swing.JCheckBox mwaLsbErrorCheckBox;
  private javax.swing.JCheckBox mwaMsbErrorCheckBox;
  private javax.swing.JCheckBox mwcResponseCheckBox;
  // End of variables declaration//GEN-END:variables

}
