/*
 * Main window of the DAU simulator. It stacks a continuous readout check box above the TCP, cross
 * trigger, PSU and DAU panels, and the constructor binds each panel to the matching part of one
 * DauSim. A refresh handler on the simulator's refresh-GUI event keeps the check box in line with
 * the simulator's readout mode and repaints the frame. The window position is read from a
 * properties file when the window is built and written back when the user closes it. Closing also
 * detaches every panel and raises the simulator's GUI-exit event, while main builds a simulator
 * from fixed settings and opens the window on the event dispatch thread.
 */
package ralbetia.dausim.gui;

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

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

import ralbetia.dausim.DauSim;

@SuppressWarnings( "serial" )
public class DauSimGui extends javax.swing.JFrame
{

    /**
     * Refresh handler that copies the simulator's readout mode into the check box and then
     * repaints the whole frame, so the child panels redraw as well. Its Event argument is not
     * read, which lets the constructor call it with null.
     */
    private class Refresher implements EventHandlerInterface
    {

        public void callback( Event source ) throws Exception
        {
            // setSelected does not fire the box's ActionListener, so this never echoes the mode
            // back to the simulator.
            contReadoutCheckBox.setSelected( dauSim.getReadoutMode() );
            DauSimGui.this.repaint();
        }
    }
    /**
     * Properties file that holds the window location, read in the constructor and rewritten in
     * formWindowClosing.
     */
    private final File persistenceFile;
    private final Refresher refresher;
    /**
     * Simulator whose parts feed the panels. formWindowClosing checks it for null before detaching
     * anything.
     */
    DauSim dauSim;

    /** Creates new form DauSimGui
     * @param dau the simulator shown by this window
     * @param tmpFolder folder holding the stored window position
     * @throws Exception if a panel cannot be initialized
     */

    public DauSimGui( DauSim dau, File tmpFolder ) throws Exception
    {
        dauSim = dau;
        initComponents();
        // Each panel is bound to its part of the simulator, and the cross trigger panel also
        // receives the TCP part. If any init throws, the exception leaves the constructor, so main
        // logs it and no window appears.
        tcpPanel.init( dauSim.tcp );
        dauPanel.init( dauSim.dau );
        crossTriggerPanel.init( dauSim.crossTrigger, dauSim.tcp );
        psuPanel.init( dauSim.psu );

        refresher = new Refresher();
        dauSim.getRefreshGui().addHandler( refresher );

        // A direct first call makes the check box show the current readout mode before any refresh
        // event arrives.
        refresher.callback( null );

        // The name is built from the class name. For example, tmpFolder "/tmp" gives
        // /tmp/ralbetia.dausim.gui.DauSimGui.properties.
        persistenceFile = new File( tmpFolder, getClass().getName() + ".properties" );
        // A missing or unreadable file is skipped, leaving the frame wherever pack and the
        // platform placed it.
        if ( persistenceFile.canRead() ) {
            Properties p = new Properties();
            try {
                try ( FileInputStream in = new FileInputStream( persistenceFile ) ) {
                    p.load( in );
                }
                // Both keys must be present and hold integers, because a missing key hands null to
                // parseInt, which throws NumberFormatException. The catch turns that, or a failed
                // load, into a WARNING and keeps the default position. For example, location.x=120
                // and location.y=80 move the frame's top-left corner to (120, 80).
                int x = Integer.parseInt( p.getProperty( "location.x" ) );
                int y = Integer.parseInt( p.getProperty( "location.y" ) );
                setLocation( x, y );
            } catch ( Exception ex ) {
                Logger.getLogger( DauSimGui.class.getName() ).log( Level.WARNING, "Could not restore Window properties", ex);
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings( "unchecked" )
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        contReadoutCheckBox = new javax.swing.JCheckBox();
        tcpPanel = new ralbetia.dausim.gui.TCPPanel();
        psuPanel = new ralbetia.dausim.gui.PSUPanel();
        dauPanel = new ralbetia.dausim.gui.DAUPanel();
        crossTriggerPanel = new ralbetia.dausim.gui.CrossTriggerPanel();

        // DISPOSE_ON_CLOSE frees the frame without ending the JVM. The cleanup work runs in
        // formWindowClosing, which this listener calls.
        setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
        setTitle( "DAU Simulator" );
        setMinimumSize( getPreferredSize() );
        setResizable( false );
        addWindowListener( new java.awt.event.WindowAdapter()
        {

            public void windowClosing( java.awt.event.WindowEvent evt )
            {
                formWindowClosing( evt );
            }

            public void windowClosed( java.awt.event.WindowEvent evt )
            {
                formWindowClosed( evt );
            }
        } );

        contReadoutCheckBox.setText( "Continuous Readout" );
        contReadoutCheckBox.addActionListener( new java.awt.event.ActionListener()
        {

            public void actionPerformed( java.awt.event.ActionEvent evt )
            {
                contReadoutCheckBoxActionPerformed( evt );
            }
        } );

        tcpPanel.setBorder( javax.swing.BorderFactory.createTitledBorder( javax.swing.BorderFactory.createTitledBorder( "TCP" ) ) );

        psuPanel.setBorder( javax.swing.BorderFactory.createTitledBorder( "PSU" ) );

        dauPanel.setBorder( javax.swing.BorderFactory.createTitledBorder( "DAU" ) );

        crossTriggerPanel.setBorder( javax.swing.BorderFactory.createTitledBorder( "Cross Trigger" ) );

        GroupLayout layout = new GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        // The column group is created non-resizable, so its width is that of its widest member.
        // The panels, whose maximum is Short.MAX_VALUE, stretch to fill that width, while the
        // check box keeps its own width.
        layout.setHorizontalGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING, false ).addComponent( contReadoutCheckBox ).addComponent( crossTriggerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).addComponent( tcpPanel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE ).addComponent( psuPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).addComponent( dauPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) ).addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) ) );
        // Vertical order, top to bottom: check box, TCP, cross trigger, PSU and DAU, each at its
        // preferred height. The only stretchable gap sits just above the DAU panel.
        layout.setVerticalGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addComponent( contReadoutCheckBox ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addComponent( tcpPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addComponent( crossTriggerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addComponent( psuPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).addComponent( dauPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) ) );

        pack();
    }
    // </editor-fold>//GEN-END:initComponents

    private void contReadoutCheckBoxActionPerformed( java.awt.event.ActionEvent evt )
    {//GEN-FIRST:event_contReadoutCheckBoxActionPerformed
        try {
            // Sends the new state to the simulator. On failure the box keeps its new state until
            // the next refresh event resets it from getReadoutMode.
            dauSim.setReadoutMode( contReadoutCheckBox.isSelected() );
        } catch ( Exception ex ) {
            Logger.getLogger( DauSimGui.class.getName() ).log( Level.SEVERE, "Could not set DAUSIM readout mode", ex );
        }
    }//GEN-LAST:event_contReadoutCheckBoxActionPerformed

    /**
     * Handles the user's close request by first saving the location, then detaching. An error
     * while saving is logged and does not stop the detach steps that follow.
     */
    private void formWindowClosing( java.awt.event.WindowEvent evt )
    {//GEN-FIRST:event_formWindowClosing
        try {
            Point location = getLocation();
            Dimension size = getSize();

            Properties p = new Properties();
            p.setProperty( "location.x", String.valueOf( location.x ) );
            p.setProperty( "location.y", String.valueOf( location.y ) );

            try ( FileOutputStream fos = new FileOutputStream( persistenceFile ) ) {
                // store replaces the whole file, so afterwards it holds only the two location keys
                // and the comment header.
                p.store( fos, "DAU Sim GUI" );
            }
        } catch ( Exception ex ) {
            Logger.getLogger( DauSimGui.class.getName() ).log( Level.SEVERE, null, ex);
        }

        // The refresh handler is removed first so no further refresh reaches this window. Each
        // panel then drops its own hooks, and the GUI-exit event is raised last, once everything
        // is detached; a failure while raising it is only logged.
        if ( dauSim != null ) {
            dauSim.getRefreshGui().removeHandler( refresher );
            tcpPanel.exit();
            dauPanel.exit();
            crossTriggerPanel.exit();
            psuPanel.exit();
            try {
                dauSim.getGuiExitEvent().raise();
            } catch ( Exception ex ) {
                Logger.getLogger( DauSimGui.class.getName() ).log( Level.SEVERE, null, ex );
            }
        }
    }//GEN-LAST:event_formWindowClosing

    private void formWindowClosed( java.awt.event.WindowEvent evt )
    {//GEN-FIRST:event_formWindowClosed
    }//GEN-LAST:event_formWindowClosed

    /**
     * @param args the command line arguments
     */
    public static void main( String args[] ) throws IOException, Exception, Throwable
    {
        // Create dau sim object
        Properties p = new Properties();
        // Fixed settings for running the window on its own: the FTP server and the TCP host are
        // localhost, and the init script and terminal point at test scripts.
        p.setProperty( "DauSim.tcpcmd.baseaddress", "0x40130000" );
        p.setProperty( "DauSim.psucmd.baseaddress", "0x40110000" );
        p.setProperty( "DauSim.daucmd.baseaddress", "0x80010000" );
        p.setProperty( "DauSim.crosstrigcmd.baseaddress", "0x40131000" );
        p.setProperty( "DauSim.ftp.command", "ftp" );
        p.setProperty( "DauSim.ftp.server", "localhost" );
        p.setProperty( "DauSim.ftp.remotedir", "." );
        p.setProperty( "DauSim.tcp.remote.shell", "ssh" );
        p.setProperty( "DauSim.tcp.hostname", "localhost" );
        p.setProperty( "DauSim.tcp.remoteChannel", "remoteChannel" );
        p.setProperty( "DauSim.init.script", "test/ralbetia/dausim/init_dausim_dummy" );
        p.setProperty( "DauSim.terminal", "test/ralbetia/dausim/dausim_term_sim" );
        p.setProperty( "DauSim.dausimfull.cmd", "dausimfull -l /dev/shm/Dausim/logs/ -r /dev/remserial1 -s /mnt/SD/Dausim/Settings/" );
        p.setProperty( "DauSim.dausimcmd.cmd", "dausim_cmd -l /tmp" );
        // The simulator is created on the main thread, before any Swing work, with the current
        // directory as its folder.
        final DauSim dauSim = new DauSim( p, new File( "." ), Logger.getAnonymousLogger() );
        /*
         * Set the Nimbus look and feel
         */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /*
         * If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Switches to Nimbus if it is installed; otherwise the loop ends and the default look
            // and feel stays. Any of the four caught exceptions is logged, and startup continues
            // with the default.
            for ( javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels() ) {
                if ( "Nimbus".equals( info.getName() ) ) {
                    javax.swing.UIManager.setLookAndFeel( info.getClassName() );
                    break;
                }
            }
        } catch ( ClassNotFoundException ex ) {
            java.util.logging.Logger.getLogger( DauSimGui.class.getName() ).log( java.util.logging.Level.SEVERE, null, ex );
        } catch ( InstantiationException ex ) {
            java.util.logging.Logger.getLogger( DauSimGui.class.getName() ).log( java.util.logging.Level.SEVERE, null, ex );
        } catch ( IllegalAccessException ex ) {
            java.util.logging.Logger.getLogger( DauSimGui.class.getName() ).log( java.util.logging.Level.SEVERE, null, ex );
        } catch ( javax.swing.UnsupportedLookAndFeelException ex ) {
            java.util.logging.Logger.getLogger( DauSimGui.class.getName() ).log( java.util.logging.Level.SEVERE, null, ex );
        }
        //</editor-fold>

        /*
         * Create and display the form
         */
        java.awt.EventQueue.invokeLater( new Runnable()
        {

            public void run()
            {
                try {
                    // The frame is built on the event dispatch thread, with the current directory
                    // as the folder that holds its saved position.
                    new DauSimGui( dauSim, new File( "." ) ).setVisible( true );
                } catch ( Exception ex ) {
                    Logger.getLogger( DauSimGui.class.getName() ).log( Level.SEVERE, null, ex );
                }
            }
        } );
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox contReadoutCheckBox;
    private ralbetia.dausim.gui.CrossTriggerPanel crossTriggerPanel;
    private ralbetia.dausim.gui.DAUPanel dauPanel;
    private ralbetia.dausim.gui.PSUPanel psuPanel;
    private ralbetia.dausim.gui.TCPPanel tcpPanel;
    // End of variables declaration//GEN-END:variables
}
