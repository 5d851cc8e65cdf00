/*
 * Stand-in for the shared EGSE framework (not in this repository): a table of the telemetry
 * parameters that the main EGSE window monitors.
 */
package asim.envsim.dhpu.gui;

import asim.envsim.dhpu.DHPU;
import asim.envsim.dhpu.PacketTool;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ParameterMonitorPanel extends JPanel {

    /**
     * One monitored parameter: its name, the type of telemetry packet holding it and its
     * definition in that packet.
     */
    public static class Parameter {

        public final String name;
        public final String tmType;
        public final String parameter;

        public Parameter(String name, String tmType, String parameter) {
            this.name = name;
            this.tmType = tmType;
            this.parameter = parameter;
        }
    }

    private final DefaultTableModel model =
            new DefaultTableModel(new Object[] {"Name", "TM type", "Parameter"}, 0);

    public ParameterMonitorPanel() {
        add(new JScrollPane(new JTable(model)));
    }

    /**
     * The DHPU and packet tool whose telemetry holds the parameters. This stand-in receives no
     * telemetry, so it lists the parameters without values and keeps neither.
     */
    public void setDhpu(DHPU dhpu, PacketTool packetTool) {
    }

    public void addParameter(String name, String tmType, String parameter) {
        addParameter(new Parameter(name, tmType, parameter));
    }

    public void addParameter(Parameter parameter) {
        model.addRow(new Object[] {parameter.name, parameter.tmType, parameter.parameter});
    }
}
