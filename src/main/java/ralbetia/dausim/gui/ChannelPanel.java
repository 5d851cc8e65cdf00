/*
 * Shows the settings of one simulated DAU channel as nine check boxes and lets the user change
 * them. Each box's action handler pushes the new state into the channel or, for the external
 * clock, into the DAU. If a handler fails, it logs the failure and the box keeps whatever state
 * the user gave it until the next refresh. The other direction runs through the inner Refresher:
 * init registers it on the channel's refresh event and also calls it once directly, so every box
 * is copied from the model. init must run after construction and before any box is clicked, and
 * exit unregisters the Refresher.
 */
package ralbetia.dausim.gui;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import ralbetia.dausim.DAU;

/**
 * Panel of buttons for controlling the channel
 * 
 */
public class ChannelPanel extends javax.swing.JPanel
{

   /**
    * The channel this panel shows and changes; it is null until init runs, so every handler and
    * exit depend on init having been called first.
    */
   private DAU.Channel channel;
   /**
    * Needed besides the channel because the external clock is held by the DAU as a single channel
    * (or null), not by each channel.
    */
   private DAU dau;
   /**
    * Kept as a field so that exit can remove the same handler instance that init added.
    */
   private Refresher refresher;

   /**
    * Copies the channel's current state into the boxes each time the channel fires its refresh
    * event. The Event argument is never read, which is why init can pass null. setSelected does
    * not fire Swing action events, so a refresh does not loop back into the channel setters below.
    */
   private class Refresher implements EventHandlerInterface
   {

      public void callback(Event source) throws Exception
      {
         enabledCheckBox.setSelected(channel.isEnabled());
         // Compares by identity, so the box is checked only when the DAU's external clock is this
         // very channel; a null clock or another channel leaves it clear.
         externalClkCheckBox.setSelected(dau.getExternalClock() == channel);
         mrcResponseCheckBox.setSelected(channel.isMrcResponseEnabled());
         mwcResponseCheckBox.setSelected(channel.isMwcResponseEnabled());
         mddMsbErrorCheckBox.setSelected(channel.getMddMsbError());
         mddLsbErrorCheckBox.setSelected(channel.getMddLsbError());
         mwaMsbErrorCheckBox.setSelected(channel.getMwaMsbError());
         mwaLsbErrorCheckBox.setSelected(channel.getMwaLsbError());
         logEnabledCheckBox.setSelected(channel.isLogEnabled());
      }

   }

   /**
    * Creates new form ChannelPanel
    */
   public ChannelPanel()
   {
      // Only builds the boxes and wires their listeners; the panel has no model until init is
      // called.
      initComponents();
   }

   /**
    * Binds the panel to a channel and its DAU. The fields are set before the handler is
    * registered, so a refresh fired right after registration finds them in place. The direct
    * callback then fills the boxes without waiting for the first event. Exceptions from
    * registration or from the channel getters propagate to the caller.
    */
   void init(DAU.Channel channel, DAU dau) throws Exception
   {
      this.channel = channel;
      this.dau = dau;
      refresher = new Refresher();
      this.channel.getRefreshGui().addHandler(refresher);
      refresher.callback(null);
   }

   /**
    * Stops the channel from updating this panel once it is discarded; calling it before init
    * throws, since channel and refresher are still null.
    */
   void exit()
   {
      channel.getRefreshGui().removeHandler(refresher);
   }
   
    /**
    * This method is called from within the constructor to initialize the form.
    */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      // The boxes are created here in the constructor, so they already exist when init's first
      // refresh writes to them.
      mrcResponseCheckBox = new javax.swing.JCheckBox();
      mwcResponseCheckBox = new javax.swing.JCheckBox();
      mddMsbErrorCheckBox = new javax.swing.JCheckBox();
      mddLsbErrorCheckBox = new javax.swing.JCheckBox();
      mwaMsbErrorCheckBox = new javax.swing.JCheckBox();
      mwaLsbErrorCheckBox = new javax.swing.JCheckBox();
      enabledCheckBox = new javax.swing.JCheckBox();
      logEnabledCheckBox = new javax.swing.JCheckBox();
      externalClkCheckBox = new javax.swing.JCheckBox();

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

      enabledCheckBox.setText("Enabled");
      enabledCheckBox.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            enabledCheckBoxActionPerformed(evt);
         }
      });

      logEnabledCheckBox.setText("Log Enabled");
      logEnabledCheckBox.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            logEnabledCheckBoxActionPerformed(evt);
         }
      });

      externalClkCheckBox.setText("External Clk");
      externalClkCheckBox.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            externalClkCheckBoxActionPerformed(evt);
         }
      });

      // Horizontally, Enabled and External Clk share one row, and the MSB and LSB error boxes form
      // two columns; the rest stack at the left edge, with a trailing gap that can grow to fill
      // the panel.
      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addComponent(mwcResponseCheckBox)
               .addComponent(mrcResponseCheckBox)
               .addGroup(layout.createSequentialGroup()
                  .addComponent(enabledCheckBox)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                  .addComponent(externalClkCheckBox))
               .addComponent(logEnabledCheckBox)
               .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(mddMsbErrorCheckBox)
                     .addComponent(mwaMsbErrorCheckBox))
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                     .addComponent(mwaLsbErrorCheckBox)
                     .addComponent(mddLsbErrorCheckBox))))
            .addContainerGap(58, Short.MAX_VALUE))
      );
      // Rows from top to bottom: Enabled with External Clk, MRC, MWC, the MDD pair, the MWA pair,
      // then Log Enabled; baseline groups keep the paired labels aligned.
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addGap(10, 10, 10)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(enabledCheckBox)
               .addComponent(externalClkCheckBox))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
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
    * Passes the box's new selection straight to the channel flag; a failure gives only a SEVERE
    * log record and the box is not reverted.
    */
   private void mddLsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mddLsbErrorCheckBoxActionPerformed
      try
      {
         channel.setMddLsbError(mddLsbErrorCheckBox.isSelected());
      }
      catch (Exception ex)
      {
         Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not set MDD LSB error", ex);
      }
   }//GEN-LAST:event_mddLsbErrorCheckBoxActionPerformed

   /**
    * The channel has separate enable and disable calls, so the box's new state picks which one
    * runs; each is wrapped on its own so its failure gets its own message.
    */
   private void enabledCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_enabledCheckBoxActionPerformed
      if (enabledCheckBox.isSelected())
      {
         try
         {
            channel.enable();
         }
         catch (Exception ex)
         {
            Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not enable channel", ex);
         }
      }
      else
      {
         try
         {
            channel.disable();
         }
         catch (Exception ex)
         {
            Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not disable channel", ex);
         }
      }
   }//GEN-LAST:event_enabledCheckBoxActionPerformed

   /**
    * Checking the box makes this channel the DAU's external clock, replacing whatever channel held
    * it.
    */
   private void externalClkCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_externalClkCheckBoxActionPerformed
      try
      {
         if (externalClkCheckBox.isSelected())
         {
            dau.setExternalClock(channel);
         }
         else
         {
            // Clearing the box passes null rather than another channel, so the DAU is left with no
            // external clock.
            dau.setExternalClock(null);
         }
      }
      catch(Exception ex)
      {
         Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not set external Clock", ex);
      }
   }//GEN-LAST:event_externalClkCheckBoxActionPerformed

   /**
    * Same two-call pattern as the Enabled box: selecting calls enableMrcResponse and clearing
    * calls disableMrcResponse.
    */
   private void mrcResponseCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mrcResponseCheckBoxActionPerformed
      if (mrcResponseCheckBox.isSelected())
      {
         try
         {
            channel.enableMrcResponse();
         }
         catch (Exception ex)
         {
            Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Cold not enable MRC response", ex);
         }
      }
      else
      {
         try
         {
            channel.disableMrcResponse();
         }
         catch (Exception ex)
         {
            Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Cold not disable MRC response", ex);
         }
      }
   }//GEN-LAST:event_mrcResponseCheckBoxActionPerformed

   /**
    * Same two-call pattern as the Enabled box, for the MWC response.
    */
   private void mwcResponseCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mwcResponseCheckBoxActionPerformed
      if (mwcResponseCheckBox.isSelected())
      {
         try
         {
            channel.enableMwcResponse();
         }
         catch (Exception ex)
         {
            Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not enable MWC response", ex);
         }
      }
      else
      {
         try
         {
            channel.disableMwcResponse();
         }
         catch (Exception ex)
         {
            Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could no disable MWC response", ex);
         }
      }
   }//GEN-LAST:event_mwcResponseCheckBoxActionPerformed

   /**
    * A single boolean setter is used here, unlike the enable and disable pairs above.
    */
   private void mddMsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mddMsbErrorCheckBoxActionPerformed
      try
      {
         channel.setMddMsbError(mddMsbErrorCheckBox.isSelected());
      }
      catch (Exception ex)
      {
         Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not set MDD MSB error", ex);
      }
   }//GEN-LAST:event_mddMsbErrorCheckBoxActionPerformed

   /**
    * Passes the box state to the MWA MSB error flag, logging on failure without reverting the box.
    */
   private void mwaMsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mwaMsbErrorCheckBoxActionPerformed
      try
      {
         channel.setMwaMsbError(mwaMsbErrorCheckBox.isSelected());
      }
      catch (Exception ex)
      {
         Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not set MWA MSB error", ex);
      }
   }//GEN-LAST:event_mwaMsbErrorCheckBoxActionPerformed

   /**
    * Passes the box state to the MWA LSB error flag, logging on failure without reverting the box.
    */
   private void mwaLsbErrorCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mwaLsbErrorCheckBoxActionPerformed
      try
      {
         channel.setMwaLsbError(mwaLsbErrorCheckBox.isSelected());
      }
      catch (Exception ex)
      {
         Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not set MWA LSB error", ex);
      }
   }//GEN-LAST:event_mwaLsbErrorCheckBoxActionPerformed

   /**
    * Turns the channel's logging on or off to match the box; Refresher reads it back through
    * isLogEnabled.
    */
   private void logEnabledCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_logEnabledCheckBoxActionPerformed
      try
      {
         channel.setLogEnable(logEnabledCheckBox.isSelected());
      }
      catch(Exception ex)
      {
         Logger.getLogger(ChannelPanel.class.getName()).log(Level.SEVERE, "Could not enable log", ex);
      }
   }//GEN-LAST:event_logEnabledCheckBoxActionPerformed


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JCheckBox enabledCheckBox;
   /**
    * Each box is written by Refresher.callback and read by its own action handler.
    */
   private javax.swing.JCheckBox externalClkCheckBox;
   private javax.swing.JCheckBox logEnabledCheckBox;
   private javax.swing.JCheckBox mddLsbErrorCheckBox;
   private javax.swing.JCheckBox mddMsbErrorCheckBox;
   private javax.swing.JCheckBox mrcResponseCheckBox;
   private javax.swing.JCheckBox mwaLsbErrorCheckBox;
   private javax.swing.JCheckBox mwaMsbErrorCheckBox;
   private javax.swing.JCheckBox mwcResponseCheckBox;
   // End of variables declaration//GEN-END:variables
}
