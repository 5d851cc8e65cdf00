/*
 * Checks the main EGSE window against one RALBETIA built for the whole class. The first test
 * checks that a component's button is enabled while that component exists and its window is
 * closed. The second checks that the window's position survives a close: it is written to a
 * properties file in the temp folder and read back by the next window built there. Windows are
 * built on the EDT, and button state is read after the click has been processed.
 */
package ralbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static ralbetia.GuiTestSupport.close;
import static ralbetia.GuiTestSupport.find;
import static ralbetia.GuiTestSupport.onEdt;
import static ralbetia.GuiTestSupport.runOnEdt;
import static ralbetia.GuiTestSupport.waitForFrame;
import static ralbetia.GuiTestSupport.waitUntil;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RALBETIAGuiTest {

    @TempDir
    static Path dir;
    /** An EGSE with its UPS, DHPU and packet tool, but no power supply and no DAU simulator. */
    static RALBETIA egse;

    @BeforeAll
    static void createEgse() throws Throwable {
        int closedPort;
        // Binding port 0 picks a free local port; closing the socket at once leaves nothing of
        // this test listening there, so the power supply connection has no peer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("UPS.period", "1.0");
        properties.setProperty("UPS.statuscmd", "cat");
        properties.setProperty("UPS.name", "stubs/tbd_ups");
        properties.setProperty("Power.host.name", "localhost");
        properties.setProperty("Power.host.port", String.valueOf(closedPort));
        egse = new RALBETIA(properties);
        egse.tmpFolder = dir.toFile();
    }

    private static JButton button(RALBETIAGui gui, String text) {
        return find(gui, JButton.class, button -> button.getText().equals(text));
    }

    @Test
    void eachButtonIsEnabledWhileItsComponentExistsAndHasNoWindowOpen() throws Exception {
        RALBETIAGui gui = onEdt(() -> new RALBETIAGui(egse, dir.toFile()));
        assertTrue(button(gui, "Tm/TC").isEnabled());
        assertTrue(button(gui, "DHPU").isEnabled());
        assertTrue(button(gui, "UPS").isEnabled());
        assertFalse(button(gui, "DauSim").isEnabled());
        assertFalse(button(gui, "Power").isEnabled());

        // doClick runs on the EDT, and runOnEdt returns only after the click's handler has run, so
        // the button can be checked straight after.
        runOnEdt(button(gui, "DHPU")::doClick);
        assertFalse(button(gui, "DHPU").isEnabled());
        close(waitForFrame("DHPU"));
        // Re-enabling is awaited rather than asserted, since it may follow the dispatched closing
        // event later.
        waitUntil("DHPU enabled", () -> button(gui, "DHPU").isEnabled());

        runOnEdt(button(gui, "UPS")::doClick);
        assertFalse(button(gui, "UPS").isEnabled());
        close(waitForFrame("UPS"));
        waitUntil("UPS enabled", () -> button(gui, "UPS").isEnabled());
    }

    @Test
    void theWindowPositionIsWrittenOnCloseAndRestoredByTheNextWindow() throws Exception {
        RALBETIAGui first = onEdt(() -> new RALBETIAGui(egse, dir.toFile()));
        settle();
        // Moved and closed in one go, and the next window read as it is built, so that no late
        // answer of the window system moves either window in between.
        runOnEdt(() -> {
            first.setLocation(123, 45);
            first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING));
        });
        assertTrue(new File(dir.toFile(), "ralbetia.RALBETIAGui.properties").exists());

        // Construction and getLocation run in one EDT task, so the location read is the one
        // restored from the file, before any window-system event can move the window.
        assertEquals(new Point(123, 45), onEdt(() -> new RALBETIAGui(egse, dir.toFile()).getLocation()));
    }

    /** Lets the window system answer what the window asked of it. */
    private static void settle() throws Exception {
        // sync flushes the toolkit and the sleep gives the window system time to answer; the empty
        // EDT task then returns only after the events queued before it have been handled.
        Toolkit.getDefaultToolkit().sync();
        Thread.sleep(300);
        runOnEdt(() -> { });
    }
}
