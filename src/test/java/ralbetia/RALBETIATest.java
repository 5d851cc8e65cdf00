/*
 * Builds a full RALBETIA in two ways. The first test uses the stub run configuration plus the
 * DauSimFixture settings; it checks that the UPS, power supply and DAU simulator exist and that
 * the EGSE, simulator and DHPU share one TCP object, then shows the GUI and counts the monitored
 * parameters. The second goes through main with a configuration whose UPS command, power supply
 * and simulator scripts are absent, and expects the TM/TC window to open anyway.
 */
package ralbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import static ralbetia.GuiTestSupport.find;
import static ralbetia.GuiTestSupport.onEdt;
import static ralbetia.GuiTestSupport.waitForFrame;
import static ralbetia.GuiTestSupport.waitUntil;

import asim.envsim.dhpu.DHPU;
import asim.envsim.dhpu.gui.ParameterMonitorPanel;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralbetia.dausim.DauSimFixture;
import ralbetia.power.gui.PowerSupplyGui;

class RALBETIATest {

    @TempDir
    Path dir;

    @Test
    void buildsTheEgseOnTheStandInsWithTheDauSimulatorsTcp() throws Throwable {
        // The run configuration, with the UPS status file and the DAU simulator of the tests.
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/ralbetia.properties")) {
            properties.load(in);
        }
        properties.setProperty("UPS.name", "stubs/tbd_ups");
        // putAll overrides any DauSim keys of the loaded file; the fixture gets no TCP lines, so
        // its channel waits for a go file this test never creates.
        properties.putAll(new DauSimFixture(dir).properties);
        // Index 3 is missing, so index 4 is not read.
        properties.setProperty("GUI.monitored.parameter.4.name", "Late");
        properties.setProperty("GUI.monitored.parameter.4.type", "HK");
        properties.setProperty("GUI.monitored.parameter.4.parameter", "Late.Value");
        // Started before the EGSE is built, after which the power supply is expected to be
        // present.
        new PowerSupplyGui.PowerSupplyServer().start();

        RALBETIA egse = new RALBETIA(properties);

        assertNotNull(egse.ups);
        assertNotNull(egse.powerSupply);
        assertNotNull(egse.dausim);
        assertSame(egse.dausim.tcp, egse.tcp);
        // The DHPU keeps its TCP in a private field, which is read by reflection to check it is
        // the same object as the EGSE's.
        Field dhpuTcp = DHPU.class.getDeclaredField("tcp");
        dhpuTcp.setAccessible(true);
        assertSame(egse.tcp, dhpuTcp.get(egse.dhpu));

        egse.tmpFolder = dir.toFile();
        egse.startGui();
        waitUntil("the main window", () -> egse.getGui() != null && egse.getGui().isShowing());
        JTable parameters = find(find(egse.getGui(), ParameterMonitorPanel.class, panel -> true), JTable.class, t -> true);
        // The row count is read on the EDT; three rows are expected, so the index 4 entry set
        // after the gap must not appear.
        assertEquals(3, (int) onEdt(parameters::getRowCount));
    }

    @Test
    void mainGoesOnWithoutTheUpsAndTheDauSimulator() throws Throwable {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A UPS status command that is not installed, no power supply and no DAU simulator scripts.
        Path configuration = Files.writeString(dir.resolve("egse.properties"), "UPS.statuscmd=no-such-upsc\n"
                + "Power.host.name=localhost\nPower.host.port=" + closedPort + "\n");

        // Returns, with the TM/TC window open, instead of failing on the missing parts.
        RALBETIA.main(new String[] {configuration.toString()});
        // Fails after waitUntil's 10 s default if no showing frame is titled TM/TC.
        waitForFrame("TM/TC");
    }
}
