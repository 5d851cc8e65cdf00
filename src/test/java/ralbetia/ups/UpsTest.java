/*
 * Tests Ups against a status file in a temporary folder; Ups is given cat and the file's path,
 * along with a Time of 0.1. status writes a complete status to a sibling file and moves it over
 * the polled file in one atomic step. This way a poll reads either the old text or the new text,
 * never half of it. statusRead waits until Ups reports the new status and then pauses, so that one
 * more poll sees the same status. This lets tests show that a repeated status raises no new
 * outage. startUps runs before each test and starts every test with status OL.
 */
package ralbetia.ups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static ralbetia.GuiTestSupport.close;
import static ralbetia.GuiTestSupport.dialogs;
import static ralbetia.GuiTestSupport.find;
import static ralbetia.GuiTestSupport.onEdt;
import static ralbetia.GuiTestSupport.runOnEdt;
import static ralbetia.GuiTestSupport.waitForFrame;
import static ralbetia.GuiTestSupport.waitUntil;

import egse.common.Control;
import egse.common.time.Time;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpsTest {

    @TempDir
    Path dir;
    Path statusFile;
    Ups ups;

    /** Writes the UPS status in upsc's format, whole, as the next poll reads it. */
    private void status(String upsStatus) throws Exception {
        // The file is written in the same folder so that the move can be atomic.
        Path next = dir.resolve("next");
        Files.writeString(next, "battery.voltage.nominal: 24.0\n"
                + "input.current.nominal: 10.0\n"
                + "input.frequency: 49.9\n"
                + "input.frequency.nominal: 50\n"
                + "input.voltage: 228.5\n"
                + "input.voltage.nominal: 230\n"
                + "output.voltage: 229.0\n"
                + "ups.load: 23\n"
                + "ups.status: " + upsStatus + "\n"
                + "ups.temperature: 31.5\n");
        Files.move(next, statusFile, StandardCopyOption.ATOMIC_MOVE);
    }

    private void statusRead(String upsStatus) throws Exception {
        status(upsStatus);
        // Monitor.Error means no value has been read yet, so it counts as not there.
        waitUntil("status " + upsStatus, () -> {
            try {
                return ups.getUpsStatus().equals(upsStatus);
            } catch (Monitor.Error ex) {
                return false;
            }
        });
        // One more poll with the same status.
        Thread.sleep(250);
    }

    @BeforeEach
    void startUps() throws Exception {
        statusFile = dir.resolve("ups");
        status("OL");
        Logger logger = Logger.getLogger("test");
        ups = new Ups("cat", statusFile.toString(), new Control(logger), new Time(0.1), dir.toFile(), logger);
    }

    @Test
    void readsTheStatusValuesAndRaisesTheOutageOncePerChangeIntoOB() throws Exception {
        // Every value but the status is read as a number; 50 in the file comes back as 50.0.
        assertEquals(24.0, ups.getBatteryVoltageNominal());
        assertEquals(10.0, ups.getInputCurrentNominal());
        assertEquals(49.9, ups.getInputFrequency());
        assertEquals(50.0, ups.getInputFrequencyNominal());
        assertEquals(228.5, ups.getInputVoltage());
        assertEquals(230.0, ups.getInputVoltageNominal());
        assertEquals(229.0, ups.getOutputVoltage());
        assertEquals(23.0, ups.getUpsLoad());
        assertEquals("OL", ups.getUpsStatus());
        assertEquals(31.5, ups.getUpsTemperature());

        // The handler runs on the polling thread, so the count uses an AtomicInteger.
        AtomicInteger outages = new AtomicInteger();
        ups.getOBEvent().addHandler(source -> outages.incrementAndGet());
        statusRead("OB");
        assertEquals(1, outages.get());
        statusRead("OL");
        // A second change from OL into OB is a new outage, which brings the count to 2.
        statusRead("OB");
        assertEquals(2, outages.get());
        // On battery with other flags: the outage goes on, and a new one is raised once.
        statusRead("OB DISCHRG");
        assertEquals(2, outages.get());
        // OL CHRG ends the outage, so the next OB DISCHRG is the third one.
        statusRead("OL CHRG");
        statusRead("OB DISCHRG");
        assertEquals(3, outages.get());
    }

    @Test
    void theWindowListsTheValuesAndWarnsOfAnOutageWhileItIsOpen() throws Exception {
        ups.startGui();
        Frame frame = waitForFrame("UPS");
        JTable table = find(frame, JTable.class, t -> true);
        // There is one row for each of the ten status lines, and row 4 holding input.voltage shows
        // that the rows follow the file's order.
        assertEquals(10, table.getRowCount());
        assertEquals("input.voltage", onEdt(() -> table.getValueAt(4, 0)));
        assertEquals("228.5", onEdt(() -> table.getValueAt(4, 1)));

        statusRead("OB");
        waitUntil("the outage warning", () -> !dialogs("UPS Warning").isEmpty());
        // Every warning is closed, so the check at the end starts with none.
        for (JDialog dialog : dialogs("UPS Warning")) {
            runOnEdt(dialog::dispose);
        }

        close(frame);
        // Closing the window detaches the GUI, so the next outage must show no warning.
        assertFalse(ups.hasGui());
        statusRead("OL");
        statusRead("OB");
        // The empty Swing task lets a warning that was already queued appear before the list is
        // checked.
        runOnEdt(() -> { });
        assertTrue(dialogs("UPS Warning").isEmpty());
    }
}
