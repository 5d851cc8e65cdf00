/*
 * Checks that Monitor takes its value only from the line whose key is exactly its name, keeps that
 * value across outputs that lack the line, and throws Monitor.Error until a value has been read.
 */
package ralbetia.ups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MonitorTest {

    @Test
    void theValueComesFromItsOwnLineAndIsKeptWhenALaterOutputLacksIt() throws Exception {
        Monitor monitor = new Monitor("input.voltage");

        // input.voltage.nominal shares the prefix but is a different key.
        monitor.update("input.voltage.nominal: 230\ninput.voltage: 228.5\nups.load: 23\n");
        assertEquals("228.5", monitor.getParameterValue());

        monitor.update("ups.load: 24\n");
        assertEquals("228.5", monitor.getParameterValue());
    }

    @Test
    void aValueNeverReadIsUnknown() {
        Monitor monitor = new Monitor("ups.status");
        monitor.update("ups.load: 24\n");

        assertThrows(Monitor.Error.class, monitor::getParameterValue);
    }
}
