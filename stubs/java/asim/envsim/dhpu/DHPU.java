/*
 * Stand-in for the shared EGSE framework's DHPU (the data handling unit the instrument talks to,
 * a device that is not rebuilt here): it keeps the TCP it is given and its window shows that
 * TCP's count and time.
 */
package asim.envsim.dhpu;

import asim.envsim.common.TCPInterface;
import asim.envsim.common.gui.TcpDisplayPanel;

import java.util.logging.Logger;

import javax.swing.JComponent;

public class DHPU extends ToolWindow {

    private TCPInterface tcp;
    /** Shown by every window opened on this TCP, so the TCP holds one display handler only. */
    private TcpDisplayPanel display;

    public DHPU(Logger parentLogger) {
        super("DHPU", Logger.getLogger(parentLogger.getName() + ".DHPU"));
    }

    public void setTcp(TCPInterface tcp) {
        this.tcp = tcp;
        display = null;
    }

    @Override
    JComponent createContents() {
        if (display == null) {
            display = new TcpDisplayPanel();
            display.setTcpInterface(tcp);
        }
        return display;
    }
}
