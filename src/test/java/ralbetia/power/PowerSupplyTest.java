package ralbetia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egse.common.Control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import ralbetia.power.gui.PowerSupplyGui;

class PowerSupplyTest {

    @Test
    void setsUpEachUsedChannelAndRaisesTheFailureOfTheChannelWhoseStatusSaysSo() throws Exception {
        Properties configuration = new Properties();
        configuration.setProperty("Power.status.period", "3600");
        ChannelProperties.set(configuration, "DAU", true, 1, "11", "12", "13", "15", false);
        ChannelProperties.set(configuration, "PSU", false, 2, "27", "28", "29", "30", false);
        ChannelProperties.set(configuration, "DPU", true, 3, "27", "28", "29", "30", true);
        ChannelProperties.set(configuration, "heater", false, 4, "0", "120", "121", "122", false);
        ByteArrayOutputStream commands = new ByteArrayOutputStream();
        // Status replies for the DAU and the DPU checks: the DPU reports over-current and protection.
        ByteArrayInputStream replies = new ByteArrayInputStream("+0\n+1026\n".getBytes());
        Logger logger = Logger.getLogger("test");

        // Setup reads none of the replies, so both stay queued for the status check below.
        PowerSupply powerSupply = new PowerSupply(commands, replies, new Control(logger), configuration,
                new File("."), logger);

        // Only the used DAU (channel 1) and DPU (channel 3) are set up, each in the same order:
        // status enable, overvoltage protection, power limit, current limit, voltage, then output
        // as its on flag says.
        assertEquals(List.of(
                "STAT:ENAB 1031,(@1)",
                "SOURCE:VOLT:PROT 15.000000,(@1)",
                "SOURCE:POW:LIM 56.000000,(@1)",
                "SOURCE:CURR:LIM 2.000000,(@1)",
                "SOURCE:VOLT 12.000000,(@1)",
                "OUTP OFF,(@1)",
                "STAT:ENAB 1031,(@3)",
                "SOURCE:VOLT:PROT 30.000000,(@3)",
                "SOURCE:POW:LIM 56.000000,(@3)",
                "SOURCE:CURR:LIM 2.000000,(@3)",
                "SOURCE:VOLT 28.000000,(@3)",
                "OUTP ON,(@3)"), commands.toString().lines().toList());

        AtomicInteger dauFailures = new AtomicInteger();
        AtomicInteger dpuFailures = new AtomicInteger();
        powerSupply.dau.getFailureEvent().addHandler(source -> dauFailures.incrementAndGet());
        powerSupply.dpu.getFailureEvent().addHandler(source -> dpuFailures.incrementAndGet());
        // The setup commands are cleared so that only the status queries are compared.
        commands.reset();

        powerSupply.getStatusAcquisitionEvent().raise();

        // The queries go out in channel order and take the replies in that order, so +0 belongs to
        // the DAU and +1026 to the DPU.
        assertEquals(List.of("*WAI;STAT:QUES? (@1)", "*WAI;STAT:QUES? (@3)"), commands.toString().lines().toList());
        assertEquals(0, dauFailures.get());
        assertEquals(1, dpuFailures.get());
        assertTrue(powerSupply.dpu.getFailureEvent().isOverCurrent());
        assertTrue(powerSupply.dpu.getFailureEvent().isProtect());
    }

    @Test
    void queriesOfChannelsSharingTheLinkGetTheirOwnReplies() throws Exception {
        Properties configuration = new Properties();
        configuration.setProperty("Power.status.period", "3600");
        ChannelProperties.set(configuration, "DAU", true, 1, "11", "12", "13", "15", false);
        ChannelProperties.set(configuration, "PSU", true, 2, "27", "28", "29", "30", false);
        ChannelProperties.set(configuration, "DPU", false, 3, "27", "28", "29", "30", false);
        ChannelProperties.set(configuration, "heater", false, 4, "0", "120", "121", "122", false);
        new PowerSupplyGui.PowerSupplyServer().start();
        Socket socket = new Socket("localhost", 5025);
        Logger logger = Logger.getLogger("test");
        PowerSupply powerSupply = new PowerSupply(socket.getOutputStream(), socket.getInputStream(),
                new Control(logger), configuration, new File("."), logger);

        ExecutorService threads = Executors.newFixedThreadPool(2);
        // The DAU is set to 12 and the PSU to 28, so a reply routed to the wrong channel fails the
        // exact comparison.
        Future<Boolean> dau = threads.submit(readsOnly(powerSupply.dau, 12));
        Future<Boolean> psu = threads.submit(readsOnly(powerSupply.psu, 28));

        // get rethrows any exception from the reading loop as an ExecutionException, which also
        // fails the test.
        assertTrue(dau.get());
        assertTrue(psu.get());
        socket.close();
    }

    /** Reads the channel's set point many times and tells whether it always got this one. */
    private static Callable<Boolean> readsOnly(Channel channel, double voltage) {
        return () -> {
            // Stops at the first mismatch; 300 reads per thread give the two threads room to
            // interleave on the link.
            for (int i = 0; i < 300; i++) {
                if (channel.getCommandedVoltage() != voltage) {
                    return false;
                }
            }
            return true;
        };
    }
}
