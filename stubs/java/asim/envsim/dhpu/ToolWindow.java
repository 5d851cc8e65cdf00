/*
 * Stand-in for the shared EGSE framework (not in this repository): the window handling shared by
 * the DHPU and TM/TC packet tool stand-ins. Closing the window clears it and then raises the GUI
 * exit event.
 */
package asim.envsim.dhpu;

import common.Event;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

abstract class ToolWindow {

    public Logger logger;
    private final String title;
    private final Event guiExitEvent;
    private volatile JFrame gui;

    ToolWindow(String title, Logger logger) {
        this.title = title;
        this.logger = logger;
        guiExitEvent = new Event(title + " GUI Exit", logger);
    }

    /** The contents of a new window. */
    abstract JComponent createContents();

    public void startGui() {
        if (EventQueue.isDispatchThread()) {
            openGui();
        } else {
            EventQueue.invokeLater(this::openGui);
        }
    }

    private void openGui() {
        if (gui != null) {
            logger.log(Level.WARNING, "{0} GUI already running", title);
            return;
        }
        final JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.add(createContents());
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                gui = null;
                try {
                    guiExitEvent.raise();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        });
        frame.pack();
        gui = frame;
        frame.setVisible(true);
    }

    public boolean hasGui() {
        return gui != null;
    }

    public Event getGuiExitEvent() {
        return guiExitEvent;
    }
}
