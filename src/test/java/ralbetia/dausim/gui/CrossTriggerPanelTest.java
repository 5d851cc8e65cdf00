/*
 * Checks the cross-trigger panel's entry check against a DAU simulator whose TCP count is 100.
 * Pressing Enter in the TCP field with a count strictly above 100 and microseconds from 0 to
 * 999999 enables Set; anything else leaves Set disabled and turns the offending field red. The
 * simulator is shared by the class, and each test gets a fresh panel built on the EDT. enter()
 * sets both fields and fires the action in one EDT task.
 */
package ralbetia.dausim.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static ralbetia.GuiTestSupport.find;
import static ralbetia.GuiTestSupport.onEdt;
import static ralbetia.GuiTestSupport.runOnEdt;
import static ralbetia.GuiTestSupport.waitUntil;

import java.awt.Color;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralbetia.dausim.DauSim;
import ralbetia.dausim.DauSimFixture;

class CrossTriggerPanelTest {

    @TempDir
    static Path dir;
    static DauSim dauSim;

    CrossTriggerPanel panel;
    JTextField tcpField;
    JTextField usecField;
    JButton setButton;

    @BeforeAll
    static void createDauSimAtTcp100() throws Throwable {
        // 0x64 is count 100; no further lines are scripted, so the count waited for here is the
        // one every test checks against.
        DauSimFixture fixture = new DauSimFixture(dir, "#TCP_INFO: counter = 0x64, us_counter = 0x0");
        dauSim = fixture.create();
        fixture.startTcp();
        waitUntil("TCP count 100", () -> dauSim.tcp.getCount() == 100);
    }

    @BeforeEach
    void createPanel() throws Exception {
        panel = onEdt(() -> {
            CrossTriggerPanel created = new CrossTriggerPanel();
            created.init(dauSim.crossTrigger, dauSim.tcp);
            return created;
        });
        // The microseconds field is told apart by its initial text, and the TCP field is the first
        // other text field found.
        usecField = find(panel, JTextField.class, field -> field.getText().equals("00000"));
        tcpField = find(panel, JTextField.class, field -> field != usecField);
        setButton = find(panel, JButton.class, button -> button.getText().equals("Set"));
    }

    /** Types the two values and presses Enter in the TCP field. */
    private void enter(String tcp, String usec) throws Exception {
        runOnEdt(() -> {
            tcpField.setText(tcp);
            usecField.setText(usec);
            tcpField.postActionEvent();
        });
    }

    @Test
    void aFutureTcpAndMicrosecondsInRangeEnableSet() throws Exception {
        enter("101", "999999");
        assertTrue(setButton.isEnabled());
        assertNotEquals(Color.red, tcpField.getForeground());
        assertNotEquals(Color.red, usecField.getForeground());
    }

    @Test
    void aTcpAtOrBelowTheCountOrNotANumberIsRefused() throws Exception {
        enter("100", "0");
        assertFalse(setButton.isEnabled());
        assertEquals(Color.red, tcpField.getForeground());
        // Checked again with the same text, it is still refused.
        enter("100", "0");
        assertFalse(setButton.isEnabled());

        enter("next", "0");
        assertFalse(setButton.isEnabled());
        assertEquals(Color.red, tcpField.getForeground());
        enter("next", "0");
        assertFalse(setButton.isEnabled());

        // Typed again after a refusal, a valid entry is accepted.
        enter("200", "0");
        // A refusal comes in between before the valid value is entered again, so the acceptance
        // cannot rest on the text being unchanged.
        enter("next", "0");
        enter("200", "0");
        assertTrue(setButton.isEnabled());
        assertNotEquals(Color.red, tcpField.getForeground());
    }

    @Test
    void microsecondsOutsideTheSecondAreRefused() throws Exception {
        // 1000000 is one past the largest accepted value, 999999.
        enter("200", "1000000");
        assertFalse(setButton.isEnabled());
        assertEquals(Color.red, usecField.getForeground());

        // -1 is one below zero; the second entry checks that the refusal holds when the same text
        // is entered again.
        enter("200", "-1");
        assertFalse(setButton.isEnabled());
        assertEquals(Color.red, usecField.getForeground());
        enter("200", "-1");
        assertFalse(setButton.isEnabled());
    }
}
