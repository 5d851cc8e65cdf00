/*
 * Swing panel that shows one DAU: Start and Stop buttons, a TCP restart mode check box, and a tab
 * for each of eight channels, each tab holding a ChannelPanel. Clicks on the buttons and the check
 * box are passed to the DAU, and any failure there is logged rather than thrown back into Swing.
 * The DAU's refresh-GUI event sets the check box back to the DAU's current value, so the view
 * follows changes made elsewhere. The constructor only builds the widgets. init must be called
 * with a DAU before any control is used, and exit afterwards to unregister the handler and release
 * the channel panels.
 */
package ralbetia.dausim.gui;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import ralbetia.dausim.DAU;

public class DAUPanel extends javax.swing.JPanel
{

    /**
     * DAU this panel controls. It stays null until init runs, so a click before then throws a
     * NullPointerException inside the handler's try block, and that exception is only logged.
     */
    private DAU dau;
    /**
     * Kept in a field so that exit can remove the same handler instance that init registered.
     */
    private Refresher refresher;

    /**
     * Refresh handler that copies the DAU's TCP restart flag into the check box each time the DAU
     * raises its refresh-GUI event. The Event argument is never read, which is why init can call
     * it with null.
     */
    private class Refresher implements EventHandlerInterface
    {

        public void callback(Event source) throws Exception
        {
            // setSelected changes the box without firing its ActionListener, so a refresh never
            // writes the value back to the DAU.
            tcpRestartCheckBox.setSelected(dau.getTcpRestert());
        }
    }

    /** Creates new form DAUPanel */
    public DAUPanel()
    {
        initComponents();
    }

    /**
     * Binds the panel to a DAU and must be paired with a later exit. Channel panel k is given
     * dau.channel[k] for k from 0 to 7, so the channel array needs at least eight entries. With
     * fewer, an ArrayIndexOutOfBoundsException stops init partway, after the refresh handler has
     * already been registered.
     */
    void init(DAU dau) throws Exception
    {
        this.dau = dau;
        refresher = new Refresher();
        this.dau.getRefreshGui().addHandler( refresher );
        channelPanel0.init( dau.channel[0], dau );
        channelPanel1.init( dau.channel[1], dau );
        channelPanel2.init( dau.channel[2], dau );
        channelPanel3.init( dau.channel[3], dau );
        channelPanel4.init( dau.channel[4], dau );
        channelPanel5.init( dau.channel[5], dau );
        channelPanel6.init( dau.channel[6], dau );
        channelPanel7.init( dau.channel[7], dau );
        // Runs the handler once directly so the check box shows the DAU's current mode at once,
        // instead of waiting for the next refresh event.
        refresher.callback(null);
    }

    /**
     * Undoes init by removing the refresh handler and letting each channel panel release its own
     * hooks. Called before init, it throws a NullPointerException because dau is still null.
     */
    void exit()
    {
        dau.getRefreshGui().removeHandler( refresher );
        channelPanel0.exit();
        channelPanel1.exit();
        channelPanel2.exit();
        channelPanel3.exit();
        channelPanel4.exit();
        channelPanel5.exit();
        channelPanel6.exit();
        channelPanel7.exit();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings( "unchecked" )
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        startButton = new javax.swing.JButton();
        stopButton = new javax.swing.JButton();
        tcpRestartCheckBox = new javax.swing.JCheckBox();
        channelTabbedPane = new javax.swing.JTabbedPane();
        channelPanel0 = new ChannelPanel();
        channelPanel1 = new ChannelPanel();
        channelPanel2 = new ChannelPanel();
        channelPanel3 = new ChannelPanel();
        channelPanel4 = new ChannelPanel();
        channelPanel5 = new ChannelPanel();
        channelPanel6 = new ChannelPanel();
        channelPanel7 = new ChannelPanel();

        startButton.setText( "Start" );
        startButton.addActionListener( new java.awt.event.ActionListener()
        {

            public void actionPerformed( java.awt.event.ActionEvent evt )
            {
                startButtonActionPerformed( evt );
            }
        } );

        stopButton.setText( "Stop" );
        stopButton.addActionListener( new java.awt.event.ActionListener()
        {

            public void actionPerformed( java.awt.event.ActionEvent evt )
            {
                stopButtonActionPerformed( evt );
            }
        } );

        tcpRestartCheckBox.setText( "TCP Restart Mode" );
        tcpRestartCheckBox.addActionListener( new java.awt.event.ActionListener()
        {

            public void actionPerformed( java.awt.event.ActionEvent evt )
            {
                tcpRestartCheckBoxActionPerformed( evt );
            }
        } );

        // Each tab's index matches its channel number: tab "Channel 3" sits at index 3, holds
        // channelPanel3, and init binds that panel to dau.channel[3].
        channelTabbedPane.addTab( "Channel 0", channelPanel0 );

        channelTabbedPane.addTab( "Channel 1", channelPanel1 );

        channelTabbedPane.addTab( "Channel 2", channelPanel2 );

        channelTabbedPane.addTab( "Channel 3", channelPanel3 );

        channelTabbedPane.addTab( "Channel 4", channelPanel4 );

        channelTabbedPane.addTab( "Channel 5", channelPanel5 );

        channelTabbedPane.addTab( "Channel 6", channelPanel6 );

        channelTabbedPane.addTab( "Channel 7", channelPanel7 );

        GroupLayout layout = new GroupLayout( this );
        this.setLayout( layout );
        // Horizontal layout: Start sits at the left and Stop is pushed to the right edge by a gap
        // that can stretch. The check box has its own row, and the tabbed pane spans the full
        // width, preferring 348 pixels and free to grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addComponent( startButton ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).addComponent(
                    stopButton ) ).addGroup( layout.createSequentialGroup().addComponent(
                    tcpRestartCheckBox ).addGap( 0, 0, Short.MAX_VALUE ) ).addComponent(
                    channelTabbedPane,
                    GroupLayout.DEFAULT_SIZE,
                    348,
                    Short.MAX_VALUE ) ).addContainerGap() ) );
        // Vertical layout: the two buttons share a baseline row, followed by the check box and
        // then the tabbed pane at its preferred height. The trailing gap can grow, so any extra
        // height collects below the tabs.
        layout.setVerticalGroup(
            layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addGroup(
                layout.createParallelGroup( GroupLayout.Alignment.BASELINE ).addComponent( startButton ).addComponent( stopButton ) ).addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED ).addComponent(
                tcpRestartCheckBox ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addComponent(
                channelTabbedPane,
                GroupLayout.PREFERRED_SIZE,
                GroupLayout.DEFAULT_SIZE,
                GroupLayout.PREFERRED_SIZE ).addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) ) );
    }
    // </editor-fold>//GEN-END:initComponents

    private void startButtonActionPerformed( java.awt.event.ActionEvent evt )
    {//GEN-FIRST:event_startButtonActionPerformed
        // Catching and logging at SEVERE keeps a failed start from propagating out of the Swing
        // listener; the user sees nothing beyond the log entry.
        try {
            dau.start();
        } catch ( Exception ex ) {
            Logger.getLogger( DAUPanel.class.getName() ).log( Level.SEVERE, "Could not start DAU", ex );
        }
    }//GEN-LAST:event_startButtonActionPerformed

    private void stopButtonActionPerformed( java.awt.event.ActionEvent evt )
    {//GEN-FIRST:event_stopButtonActionPerformed
        try {
            dau.stop();
        } catch ( Exception ex ) {
            Logger.getLogger( DAUPanel.class.getName() ).log( Level.SEVERE, "Could not stop DAU", ex );
        }
    }//GEN-LAST:event_stopButtonActionPerformed

    private void tcpRestartCheckBoxActionPerformed( java.awt.event.ActionEvent evt )
    {//GEN-FIRST:event_tcpRestartCheckBoxActionPerformed
        try {
            // Sends the box's new state to the DAU. If this throws, the box keeps showing the new
            // state until the next refresh event resets it from the DAU.
            dau.setTcpRestartMode( tcpRestartCheckBox.isSelected() );
        } catch ( Exception ex ) {
            Logger.getLogger( DAUPanel.class.getName() ).log( Level.SEVERE, "Could not set DAUSIM TCP Restart mode", ex );
        }
    }//GEN-LAST:event_tcpRestartCheckBoxActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ralbetia.dausim.gui.ChannelPanel channelPanel0;
    private ralbetia.dausim.gui.ChannelPanel channelPanel1;
    private ralbetia.dausim.gui.ChannelPanel channelPanel2;
    private ralbetia.dausim.gui.ChannelPanel channelPanel3;
    private ralbetia.dausim.gui.ChannelPanel channelPanel4;
    private ralbetia.dausim.gui.ChannelPanel channelPanel5;
    private ralbetia.dausim.gui.ChannelPanel channelPanel6;
    private ralbetia.dausim.gui.ChannelPanel channelPanel7;
    private javax.swing.JTabbedPane channelTabbedPane;
    private javax.swing.JButton startButton;
    private javax.swing.JButton stopButton;
    private javax.swing.JCheckBox tcpRestartCheckBox;
    // End of variables declaration//GEN-END:variables
}
