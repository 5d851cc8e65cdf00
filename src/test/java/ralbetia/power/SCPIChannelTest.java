/*
 * Checks SCPIChannel against a scripted reply reader and a StringWriter that captures each command
 * line. Configuration limits are validated before anything is sent, and set points are bounded
 * inclusively by min and max. An unused channel stays silent, isOn needs both condition registers
 * at zero, and replies that are not numbers become Channel.Error.
 */
package ralbetia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Event;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SCPIChannelTest {

    private final Logger logger = Logger.getLogger("test");
    /**
     * JUnit makes a new instance for each test by default, so each test starts with an empty
     * command buffer.
     */
    private final StringWriter commands = new StringWriter();

    private SCPIChannel channel(Properties configuration, String replies) throws Channel.Error {
        return new SCPIChannel(new PrintWriter(commands, true), new BufferedReader(new StringReader(replies)),
                new Event("status", logger), "DAU", configuration, logger);
    }

    private SCPIChannel usedChannel(String replies) throws Channel.Error {
        return channel(ChannelProperties.set(new Properties(), "DAU", true, 1, "11", "12", "13", "15", false), replies);
    }

    private List<String> sent() {
        return commands.toString().lines().toList();
    }

    @Test
    void inconsistentLimitsAreRefusedBeforeAnythingIsSent() throws Exception {
        // First a maximum of 10, below the 12 V set point; then an overvoltage level of 12.5,
        // below the maximum of 13.
        assertThrows(Channel.Error.class, () -> channel(
                ChannelProperties.set(new Properties(), "DAU", true, 1, "11", "12", "10", "15", false), ""));
        assertThrows(Channel.Error.class, () -> channel(
                ChannelProperties.set(new Properties(), "DAU", true, 1, "11", "12", "13", "12.5", false), ""));
        assertEquals("", commands.toString());

        // A protection level equal to the maximum is accepted.
        channel(ChannelProperties.set(new Properties(), "DAU", true, 1, "11", "12", "13", "13", false), "");
        // Index 1 is the protection line, which follows the status enable line.
        assertEquals("SOURCE:VOLT:PROT 13.000000,(@1)", sent().get(1));
    }

    @Test
    void setPointsAreCheckedInclusivelyAtBothBounds() throws Exception {
        SCPIChannel channel = usedChannel("");
        // Drops the setup commands so that only the set points are compared.
        commands.getBuffer().setLength(0);

        channel.setVoltage(11);
        channel.setVoltage(13);
        // Rejected values are expected to send nothing, so the sent list holds only the two
        // accepted ones.
        assertThrows(Channel.Error.class, () -> channel.setVoltage(10.99));
        assertThrows(Channel.Error.class, () -> channel.setVoltage(13.01));

        assertEquals(List.of("SOURCE:VOLT 11.000000,(@1)", "SOURCE:VOLT 13.000000,(@1)"), sent());
    }

    @Test
    void anUnusedChannelSendsNothingAndItsQueriesThrow() throws Exception {
        SCPIChannel channel = channel(
                ChannelProperties.set(new Properties(), "DAU", false, 1, "11", "12", "13", "15", true), "+12\n");

        channel.turnOn();
        channel.setVoltage(12);

        assertEquals("", commands.toString());
        // The queries throw even though a reply is waiting in the reader.
        assertThrows(Channel.Error.class, channel::getVoltage);
        assertThrows(Channel.Error.class, channel::isOn);
    }

    @Test
    void isOnNeedsBothConditionRegistersClearWithOrWithoutSign() throws Exception {
        // Three pairs of replies, questionable condition then operation condition: +0 with +0
        // gives on, while 1024 with 0 and +0 with +4 each give off; the unsigned 1024 and 0 must
        // parse like signed replies.
        SCPIChannel channel = usedChannel("+0\n+0\n1024\n0\n+0\n+4\n");
        commands.getBuffer().setLength(0);

        assertTrue(channel.isOn());
        assertFalse(channel.isOn());
        assertFalse(channel.isOn());
        assertEquals("*WAI;STAT:QUES:COND? (@1)", sent().get(0));
        assertEquals("*WAI;STAT:OPER:COND? (@1)", sent().get(1));
    }

    @Test
    void anUnparsableReplyIsAChannelError() throws Exception {
        SCPIChannel channel = usedChannel("ERROR\n+x\nOFF\n");

        assertThrows(Channel.Error.class, channel::getVoltage);
        assertThrows(Channel.Error.class, channel::isOn);
        assertThrows(Channel.Error.class, channel::getCurrent);
    }
}
