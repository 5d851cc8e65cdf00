/*
 * Stand-in for the shared EGSE framework (not in this repository): an event handler that shows a
 * warning dialog each time its event is raised.
 */
package common.gui;

import common.Event;
import common.EventHandlerInterface;

import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class WarningPopUp implements EventHandlerInterface {

    private final String message;
    private final String title;
    private final boolean modal;

    public WarningPopUp(String message, String title, boolean modal) {
        this.message = message;
        this.title = title;
        this.modal = modal;
    }

    /**
     * The dialog is shown on the Swing thread, so the caller is not blocked.
     */
    @Override
    public void callback(Event source) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JDialog dialog = new JOptionPane(message, JOptionPane.WARNING_MESSAGE).createDialog(title);
                dialog.setModal(modal);
                dialog.setVisible(true);
            }
        });
    }
}
