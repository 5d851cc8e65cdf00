package ralbetia.dausim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import static ralbetia.GuiTestSupport.close;
import static ralbetia.GuiTestSupport.find;
import static ralbetia.GuiTestSupport.runOnEdt;
import static ralbetia.GuiTestSupport.waitForFrame;
import static ralbetia.GuiTestSupport.waitUntil;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralbetia.dausim.gui.DAUPanel;
import ralbetia.dausim.gui.PSUPanel;

class DauSimTest {

    @TempDir
    static Path dir;
    static DauSimFixture fixture;
    static DauSim dauSim;
    static List<String> constructionWrites;

    @BeforeAll
    static void createDauSim() throws Throwable {
        // Three scripted lines: count 0x1 with 0x10 µs, a line that is not a TCP message, then
        // count 0x7 with 0x2710 (10 000) µs, which jumps past the counts in between.
        fixture = new DauSimFixture(dir,
                "#TCP_INFO: counter = 0x1, us_counter = 0x10",
                "not a TCP message",
                "#TCP_INFO: counter = 0x7, us_counter = 0x2710");
        dauSim = fixture.create();
        constructionWrites = fixture.writes();
    }

    @Test
    void eachKindOfActionSendsItsRegisterWrites() throws Exception {
        assertEquals(List.of("*WR 0x40130024 0x00000001#"),
                fixture.writesDuring(() -> dauSim.tcp.setLogEnable(true)));
        // Both values go out as hex words in argument order: 100 is 0x64 and 500 is 0x1f4.
        assertEquals(List.of("*WR 0x40131004 0x00000064#", "*WR 0x40131008 0x000001f4#"),
                fixture.writesDuring(() -> dauSim.crossTrigger.setTrigger(100, 500)));
        assertEquals(List.of("*WR 0x40110010 0x00000001#"),
                fixture.writesDuring(() -> dauSim.psu.setMddMsbError(true)));
        assertEquals(List.of("*WR 0x80010008 0x00000000#"),
                fixture.writesDuring(() -> dauSim.dau.start()));
        // Channel 5 enable writes 0x0d, which is the channel number 5 with flag bit 0x8 set.
        assertEquals(List.of("*WR 0x80010004 0x0000000d#"),
                fixture.writesDuring(() -> dauSim.dau.channel[5].enable()));
        assertEquals(List.of("*WR 0x40130008 0x00000000#"),
                fixture.writesDuring(() -> dauSim.setReadoutMode(false)));
    }

    @Test
    void tcpCountFollowsTheTcpChannelAndResynchronisesOnAJump() throws Exception {
        AtomicInteger pulses = new AtomicInteger();
        dauSim.tcp.addHandler(source -> pulses.incrementAndGet());
        fixture.startTcp();

        // The count is polled until it reaches 7, then a short pause lets any further handler
        // calls land before the pulses are counted.
        waitUntil("TCP count 7", () -> dauSim.tcp.getCount() == 7);
        Thread.sleep(200);
        // The line that is not a TCP message raises nothing.
        assertEquals(2, pulses.get());
        // 0x2710 is 10 000 µs, which shows as the .010 after 6 whole seconds in the expected time.
        assertEquals("1970-01-01 00:00:06.010", dauSim.tcp.getUtcTime().toString());
    }

    @Test
    void sendFilePutsTheFileIntoTheRemoteDirectory() throws Exception {
        Path file = Files.writeString(dir.resolve("image.s19"), "S9030000fc\n");

        dauSim.sendFile(file.toFile());

        Path sent = fixture.remoteDir.resolve("image.s19");
        waitUntil("the file on the board", () -> Files.exists(sent));
        // Existence alone could see the file half-copied; its 11 bytes are the ten characters plus
        // the newline.
        waitUntil("the whole file", () -> sent.toFile().length() == 11);
    }

    @Test
    void everyPutOfALongSessionLands() throws Exception {
        // Each put gets a reply line from the FTP client, more than its output pipe holds.
        Path file = Files.writeString(dir.resolve("repeated.s19"), "S9030000fc\n");
        // 3500 puts of the same file, then a separately named last file, which is the only one
        // awaited.
        for (int put = 0; put < 3500; put++) {
            dauSim.sendFile(file.toFile());
        }
        Path last = Files.writeString(dir.resolve("last.s19"), "S9030000fc\n");
        dauSim.sendFile(last.toFile());

        // Thousands of copies take the stand-in a while: longer than waitUntil's usual wait.
        Path sent = fixture.remoteDir.resolve("last.s19");
        waitUntil("the last file on the board", 45000, () -> Files.exists(sent));
    }

    @Test
    void resetSendsTheTcpDauChannelAndPsuResetsInOneBatch() throws Exception {
        List<String> expected = new ArrayList<>(List.of("*WR 0x40130004 0x00000000#", "*WR 0x40130020 0x00000000#"));
        for (int channel = 0; channel < 8; channel++) {
            // %d gives one digit for channels 0 to 7, which fills the eight-digit word only while
            // channel numbers stay below 10.
            expected.add(String.format("*WR 0x8001001c 0x0000000%d#", channel));
        }
        expected.add("*WR 0x40110004 0x00000000#");

        assertEquals(expected, fixture.writesDuring(() -> dauSim.reset()));
    }

    @Test
    void writesQueuedBeforeTheTerminalExistsAreAllSentInOrder() {
        // The record is read right after construction, so every queued write is expected to have
        // reached the terminal by then; only the first eight and the last are pinned by value.
        assertEquals(86, constructionWrites.size());
        assertEquals(List.of(
                "*WR 0x40130010 0x00000000#",
                "*WR 0x40130008 0x00000001#",
                "*WR 0x40130018 0x00000000#",
                "*WR 0x4013001c 0x00000000#",
                "*WR 0x40130024 0x00000000#",
                "*WR 0x40130004 0x00000000#",
                "*WR 0x40130020 0x00000000#",
                "*WR 0x40110020 0x00000000#"), constructionWrites.subList(0, 8));
        assertEquals("*WR 0x4013000c 0x00000000#", constructionWrites.get(85));
    }

    @Test
    void dauChannelWordsCarryTheChannelAndTheFlagInvertedForResponses() throws Exception {
        DAU.Channel channel = dauSim.dau.channel[3];
        // Channel 3's word is 3 with flag bit 0x8 set (0x0b) or clear (0x03). For the responses,
        // disabling sets the flag, while for the error and log settings, true sets it.
        assertEquals(List.of("*WR 0x80010040 0x0000000b#"), fixture.writesDuring(channel::disableMrcResponse));
        assertEquals(List.of("*WR 0x80010044 0x00000003#"), fixture.writesDuring(channel::enableMwcResponse));
        assertEquals(List.of("*WR 0x80010054 0x0000000b#"), fixture.writesDuring(() -> channel.setMwaLsbError(true)));
        assertEquals(List.of("*WR 0x80010010 0x00000003#"), fixture.writesDuring(() -> channel.setLogEnable(false)));
        // The clock source and the channel select go out together.
        assertEquals(List.of("*WR 0x80010014 0x00000008#", "*WR 0x80010020 0x00000003#"),
                fixture.writesDuring(() -> dauSim.dau.setExternalClock(channel)));
        // A null channel sends only the clock source word, cleared, and no channel select.
        assertEquals(List.of("*WR 0x80010014 0x00000000#"),
                fixture.writesDuring(() -> dauSim.dau.setExternalClock(null)));
    }

    @Test
    void windowButtonsAndBoxesSendTheirWrites() throws Exception {
        dauSim.startGui();
        Frame frame = waitForFrame("DAU Simulator");

        DAUPanel dauPanel = find(frame, DAUPanel.class, panel -> true);
        JButton start = find(dauPanel, JButton.class, button -> button.getText().equals("Start"));
        // The click runs on the EDT inside writesDuring, so its write is expected to be recorded
        // before the count is taken again.
        assertEquals(List.of("*WR 0x80010008 0x00000000#"), fixture.writesDuring(() -> runOnEdt(start::doClick)));

        PSUPanel psuPanel = find(frame, PSUPanel.class, panel -> true);
        JCheckBox mrc = find(psuPanel, JCheckBox.class, box -> box.getText().equals("MRC Response Enabled"));
        assertEquals(List.of("*WR 0x40110008 0x00000001#"), fixture.writesDuring(() -> runOnEdt(mrc::doClick)));

        close(frame);
        // Closing the frame is expected to drop the simulator's GUI at once, with no wait.
        assertFalse(dauSim.hasGui());
    }
}
