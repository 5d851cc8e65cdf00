/*
 * Schedules a cross trigger at a TCP number plus a microsecond offset, and toggles the cross
 * trigger's logging. Both text fields are checked by validateInput on Enter, on focus loss and on
 * every event from the DauSimTCP source. When the running count reaches the entered TCP number,
 * that field turns red and Set is disabled without any user action. Set checks again, passes the
 * parsed tcp and usec to CrossTrigger.setTrigger, and then disables itself until the next check
 * passes. init must run before use to wire the handlers, and exit removes them.
 */
package ralbetia.dausim.gui;

import common.Event;
import common.EventHandlerInterface;

import java.awt.Color;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralbetia.dausim.CrossTrigger;
import ralbetia.dausim.DauSimTCP;

public class CrossTriggerPanel extends javax.swing.JPanel
{

   /**
    * Target of both the log flag and the scheduled trigger.
    */
   private CrossTrigger crossTrigger;
   private Refresher refresher;
   /**
    * Supplies the current TCP count for the past-value test and fires the events that make the
    * panel revalidate.
    */
   private DauSimTCP dauSimTcp;
   /**
    * Kept so exit can remove the same handler instance that init registered.
    */
   private TCPHandler tcpHandler;
   /**
    * These hold the last parsed numbers; after a failed check, usec can hold an out-of-range
    * value, which is why Set acts only when validateInput returns true.
    */
   private int usec;
   private int tcp;
   /**
    * These hold the field text last parsed and accepted. They start null, and are null again after
    * text that does not parse or, for the microseconds, is out of range, so the next validation
    * parses the field again.
    */
   private String tcpText;
   private String usecText;
   /**
    * Set once the TCP count has reached tcp, so the "TCP in the past" failure is logged once per
    * entered value. It is cleared only when the TCP text changes.
    */
   private boolean expired;

   /**
    * Revalidates on every event from the TCP source, so an accepted TCP number becomes invalid as
    * soon as the count reaches it. The boolean result is dropped; the visible effect is the field
    * colour and the Set button state.
    */
   private class TCPHandler implements EventHandlerInterface
   {

      public void callback(Event source) throws Exception
      {
         validateInput();
      }

   }

   /**
    * Copies only the log flag; setSelected fires no action event, so a refresh does not write back
    * to the cross trigger.
    */
   private class Refresher implements EventHandlerInterface
   {

      public void callback(Event source) throws Exception
      {
         logEnableCheckBox.setSelected(crossTrigger.isLogEnabled());
      }

   }

   /**
    * Creates new form CrossTriggerPanel
    */
   public CrossTriggerPanel()
   {
      initComponents();
   }

   /**
    * Fields are set before either handler is registered, so an early event finds them in place.
    * validateInput is not called here, so Set keeps its default enabled state until the first
    * check, and a click on it checks first anyway.
    */
   void init(CrossTrigger crossTrigger, DauSimTCP tcp) throws Exception
   {
      this.crossTrigger = crossTrigger;
      this.dauSimTcp = tcp;
      refresher = new Refresher();
      this.crossTrigger.getRefreshGui().addHandler(refresher);
      tcpHandler = new TCPHandler();
      this.dauSimTcp.addHandler(tcpHandler);
      refresher.callback(null);
   }

   /**
    * Detaches both handlers; calling it before init throws because the fields are still null.
    */
   void exit()
   {
      crossTrigger.getRefreshGui().removeHandler(refresher);
      dauSimTcp.removeHandler(tcpHandler);
   }

   /**
    * Checks the two fields independently, so each failure marks only its own field red, and the
    * result is true only if both pass. Example with a count of 100: TCP "250" and microseconds
    * "500000" pass, TCP "100" fails as past, microseconds "1000000" fails range, and empty or
    * non-numeric text fails to parse.
    */
   private boolean validateInput()
   {
      boolean ok = true;
      try
      {
         String newTcpText = tcpNumber.getText();
         // The field is parsed only when its text differs from the last text that parsed, so a
         // number is not parsed again on every TCP event, while text that failed to parse is.
         if (!newTcpText.equals(tcpText))
         {
            // Clearing the cache before parsing means a parse failure leaves it null; tcp then
            // keeps its previous value, and the past test below is skipped.
            tcpText = null;
            tcp = Integer.parseInt(newTcpText);
            tcpText = newTcpText;
            // A null foreground lets the field take its default colour again.
            tcpNumber.setForeground(null);
            // A newly entered value gets its own single past-value log message.
            expired = false;
         }
         // This test runs on every call, even when the text is unchanged, which is how a TCP event
         // can expire an accepted value. With <=, the trigger must lie strictly ahead: at a count
         // of 100, 100 is rejected and 101 is accepted.
         if (tcp <= dauSimTcp.getCount())
         {
            ok = false;
            tcpNumber.setForeground(Color.red);
            // The failure is logged once; later checks of the same value fail without a message.
            if (!expired)
            {
               expired = true;
               throw new Exception("TCP in the past");
            }
         }
      }
      catch (Exception ex)
      {
         // Only the message is logged, not the stack trace; for a parse failure this is the
         // NumberFormatException text.
         Logger.getLogger(CrossTriggerPanel.class.getName()).log(Level.WARNING, ex.getMessage());
         tcpNumber.setForeground(Color.red);
         ok = false;
      }
      try
      {
         String newUsecText = usecField.getText();
         if (!newUsecText.equals(usecText))
         {
            // The range throw also leaves the cache null, so an out-of-range number is parsed and
            // logged again on every check, with no once-only flag as the TCP field has. For
            // example, 999999 is accepted and 1000000 is not.
            usecText = null;
            usec = Integer.parseInt(newUsecText);
            if ((usec < 0) || (usec >= 1000000))
            {
               throw new Exception("Microseconds out of range");
            }
            usecText = newUsecText;
            usecField.setForeground(null);
         }
      }
      catch (Exception ex)
      {
         Logger.getLogger(CrossTriggerPanel.class.getName()).log(Level.WARNING, ex.getMessage());
         usecField.setForeground(Color.red);
         ok = false;
      }
      // Set follows the combined result, so either field being invalid disables it.
      setButton.setEnabled(ok);
      return ok;
   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      logEnableCheckBox = new javax.swing.JCheckBox();
      tcpNumber = new javax.swing.JTextField();
      jLabel1 = new javax.swing.JLabel();
      jLabel2 = new javax.swing.JLabel();
      usecField = new javax.swing.JTextField();
      setButton = new javax.swing.JButton();

      logEnableCheckBox.setText("Log Enabled");
      logEnableCheckBox.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            logEnableCheckBoxActionPerformed(evt);
         }
      });

      tcpNumber.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            tcpNumberActionPerformed(evt);
         }
      });
      tcpNumber.addFocusListener(new java.awt.event.FocusAdapter() {
         public void focusLost(java.awt.event.FocusEvent evt) {
            tcpNumberFocusLost(evt);
         }
      });

      jLabel1.setText("TCP#");

      jLabel2.setText("Micro Seconds ");

      // "00000" parses to 0, which is in range, so only the empty TCP field needs filling before
      // Set can pass.
      usecField.setText("00000");
      usecField.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            usecFieldActionPerformed(evt);
         }
      });
      usecField.addFocusListener(new java.awt.event.FocusAdapter() {
         public void focusLost(java.awt.event.FocusEvent evt) {
            usecFieldFocusLost(evt);
         }
      });

      setButton.setText("Set");
      setButton.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            setButtonActionPerformed(evt);
         }
      });

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      // One row holds the TCP label and its 68-pixel field, the microsecond label and field, then
      // Set after an 18-pixel gap; the log box sits on its own row below.
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addComponent(logEnableCheckBox)
               .addGroup(layout.createSequentialGroup()
                  .addComponent(jLabel1)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(tcpNumber, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(jLabel2)
                  .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(usecField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                  .addGap(18, 18, 18)
                  .addComponent(setButton)))
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
               .addComponent(jLabel1)
               .addComponent(tcpNumber, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(jLabel2)
               .addComponent(usecField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
               .addComponent(setButton))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(logEnableCheckBox)
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
   }// </editor-fold>//GEN-END:initComponents

   /**
    * A failure is logged, and the box keeps the user's state until the next refresh.
    */
   private void logEnableCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_logEnableCheckBoxActionPerformed
      try
      {
         crossTrigger.setLogEnable(logEnableCheckBox.isSelected());
      }
      catch(Exception ex)
      {
         Logger.getLogger(CrossTriggerPanel.class.getName()).log(Level.SEVERE, "Could not set Cross Trigger log enable mode", ex);
      }
   }//GEN-LAST:event_logEnableCheckBoxActionPerformed

   /**
    * Enter in either field checks both fields, not just the one edited.
    */
   private void tcpNumberActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tcpNumberActionPerformed
      validateInput();
   }//GEN-LAST:event_tcpNumberActionPerformed

   /**
    * Checks again before sending, so a click after the count has overtaken the TCP value is
    * refused. Only IOException from setTrigger is caught.
    */
   private void setButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_setButtonActionPerformed
      boolean ok = validateInput();
      if (ok)
      {
         try
         {
            crossTrigger.setTrigger(tcp, usec);
         }
         catch (IOException ex)
         {
            Logger.getLogger(CrossTriggerPanel.class.getName()).log(Level.SEVERE, "Could not set Cross Trigger", ex);
         }
      }
      // Set is disabled after every click, whether or not it succeeded; the next Enter, focus loss
      // or TCP event re-enables it if both fields still pass.
      setButton.setEnabled(false);
   }//GEN-LAST:event_setButtonActionPerformed

   private void usecFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_usecFieldActionPerformed
      validateInput();
   }//GEN-LAST:event_usecFieldActionPerformed

   /**
    * Focus loss also validates, so tabbing away updates the colours and Set without pressing
    * Enter.
    */
   private void tcpNumberFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_tcpNumberFocusLost
      validateInput();
   }//GEN-LAST:event_tcpNumberFocusLost

   private void usecFieldFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_usecFieldFocusLost
      validateInput();
   }//GEN-LAST:event_usecFieldFocusLost


   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JLabel jLabel1;
   private javax.swing.JLabel jLabel2;
   private javax.swing.JCheckBox logEnableCheckBox;
   private javax.swing.JButton setButton;
   private javax.swing.JTextField tcpNumber;
   private javax.swing.JTextField usecField;
   // End of variables declaration//GEN-END:variables
}
