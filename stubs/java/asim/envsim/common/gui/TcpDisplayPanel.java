/*
 * Stand-in for the shared EGSE framework (not in this repository): shows the count and time of a
 * TCP each time that TCP raises.
 */
package asim.envsim.common.gui;

import asim.envsim.common.TCPInterface;

import common.Event;
import common.EventHandlerInterface;

import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TcpDisplayPanel extends JPanel {

    private final JLabel tcpLabel = new JLabel("TCP# ---");

    public TcpDisplayPanel() {
        add(tcpLabel);
    }

    public void setTcpInterface(final TCPInterface tcp) {
        tcp.addHandler(new EventHandlerInterface() {
            @Override
            public void callback(Event source) {
                final String text = "TCP# " + tcp.getCount() + "   UTC " + tcp.getUtcTime();
                EventQueue.invokeLater(() -> tcpLabel.setText(text));
            }
        });
    }
}
