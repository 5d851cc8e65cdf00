/*
 * Tests the power-supply GUI through its Swing components: the window that main opens, a channel
 * panel's set-point field and the channel's failure warning. panelOnChannel builds a SCPIChannel
 * that writes its commands into a StringWriter and reads its replies from three fixed lines. It
 * then binds a ChannelPanel to that channel and keeps the channel in a field for the failure test.
 * Tests read the StringWriter to see what the panel sent, and enter stands in for typing by firing
 * the field's focus-lost handlers.
 */
package ralbetia.power.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static ralbetia.GuiTestSupport.dialogs;
import static ralbetia.GuiTestSupport.find;
import static ralbetia.GuiTestSupport.findAll;
import static ralbetia.GuiTestSupport.onEdt;
import static ralbetia.GuiTestSupport.runOnEdt;
import static ralbetia.GuiTestSupport.waitForFrame;
import static ralbetia.GuiTestSupport.waitUntil;

import common.Event;

import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import ralbetia.power.ChannelProperties;
import ralbetia.power.SCPIChannel;

class PowerSupplyGuiTest {

    private final Logger logger = Logger.getLogger("test");
    /**
     * Gets every command the channel writes; tests clear its buffer so a check sees only what one
     * step sent.
     */
    private final StringWriter commands = new StringWriter();
    /**
     * Set by panelOnChannel; the failure test raises this channel's failure event.
     */
    private SCPIChannel channel;

    /** A DAU channel [11, 13] V in a panel; the replies answer the panel's first update. */
    private ChannelPanel panelOnChannel() throws Exception {
        channel = new SCPIChannel(new PrintWriter(commands, true),
                new BufferedReader(new StringReader("+0\n+4\n+12\n")), new Event("status", logger), "DAU",
                ChannelProperties.set(new Properties(), "DAU", true, 1, "11", "12", "13", "15", false), logger);
        // The panel is created and initialised on the Swing thread, and onEdt hands the built
        // panel back to the test.
        return onEdt(() -> {
            ChannelPanel panel = new ChannelPanel();
            panel.init(channel);
            return panel;
        });
    }

    @Test
    void mainOpensThePanelsOfTheChannelsInUseOverItsOwnSimulator() throws Exception {
        PowerSupplyGui.main(new String[0]);

        Frame frame = waitForFrame("Power Supply");
        Set<String> shown = new HashSet<>();
        // Only visible panels count; each one adds the text of the label that names its channel.
        for (ChannelPanel panel : findAll(frame, ChannelPanel.class, ChannelPanel::isVisible)) {
            shown.add(find(panel, JLabel.class, label -> label.getText().matches("DAU|PSU|DPU|heater")).getText());
        }
        // The label filter also accepts heater, so this also checks that no visible panel carries
        // it.
        assertEquals(Set.of("DAU", "PSU", "DPU"), shown);
    }

    @Test
    void aSetPointOutsideTheRangeShowsTheInputErrorAndSendsNothing() throws Exception {
        ChannelPanel panel = panelOnChannel();
        JTextField voltage = find(panel, JTextField.class, field -> true);
        JLabel error = find(panel, JLabel.class, label -> label.getText().startsWith("Input error!"));
        // The field starts with the value from the first update's replies, shown with three
        // decimals.
        assertEquals("12.000", voltage.getText());
        // Drops the commands from the first update, so the checks below see only what enter
        // causes.
        commands.getBuffer().setLength(0);

        // 13.5 lies above the 13 V upper bound of the channel from panelOnChannel.
        enter(voltage, "13.5");
        assertTrue(error.isVisible());
        assertEquals("", commands.toString());

        enter(voltage, "abc");
        assertTrue(error.isVisible());
        assertEquals("", commands.toString());

        // The lower bound 11 is accepted, and the command carries six decimals and channel 1.
        enter(voltage, "11");
        assertFalse(error.isVisible());
        assertEquals("SOURCE:VOLT 11.000000,(@1)", commands.toString().trim());
    }

    /**
     * Calling the focus-lost listeners directly runs the field's check without needing a real
     * focus change.
     */
    private void enter(JTextField field, String text) throws Exception {
        runOnEdt(() -> {
            field.setText(text);
            for (FocusListener listener : field.getFocusListeners()) {
                listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
            }
        });
    }

    @Test
    void theFailureWarningShowsOnlyWhileThePanelIsAttached() throws Exception {
        panelOnChannel();

        channel.getFailureEvent().raise();
        // The dialog is shown later on the Swing thread, so the test polls until it appears.
        waitUntil("the failure warning", () -> !dialogs("Power Supply Warning").isEmpty());
        JDialog dialog = dialogs("Power Supply Warning").get(0);
        assertEquals("The DAU power supply channel was disabled",
                find(dialog, JOptionPane.class, pane -> true).getMessage());
        runOnEdt(dialog::dispose);

        // Detaches the panel, so the second failure must raise no dialog.
        channel.setGui(null);
        channel.getFailureEvent().raise();
        Thread.sleep(300);
        // The pause and then an empty Swing task let any queued dialog appear before the list is
        // checked.
        runOnEdt(() -> { });
        assertTrue(dialogs("Power Supply Warning").isEmpty());
    }
}
