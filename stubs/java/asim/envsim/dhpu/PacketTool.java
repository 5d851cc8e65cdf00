/*
 * Stand-in for the shared EGSE framework's TM/TC packet tool: it holds the telecommands whose
 * parameters are set, and its window lists them with their data.
 */
package asim.envsim.dhpu;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class PacketTool extends ToolWindow {

    private final Map<String, Tc> tcs = new ConcurrentSkipListMap<>();

    public PacketTool(Logger parentLogger) {
        super("TM/TC", Logger.getLogger(parentLogger.getName() + ".PacketTool"));
    }

    public void setTcParameter(String tc, String parameter, String value) {
        getTc(tc).setParameter(parameter, value);
    }

    public Tc getTc(String tc) {
        return tcs.computeIfAbsent(tc, Tc::new);
    }

    @Override
    JComponent createContents() {
        return new JScrollPane(new JList<>(tcs.values().toArray(new Tc[0])));
    }
}
