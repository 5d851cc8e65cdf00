package ralbetia.dausim;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Builds a DauSim on the board's stand-ins: the init script and ftp from stubs/, a command
 * terminal that records every line it is sent and answers each register write, and a TCP channel
 * (run with sh -c) that prints the given lines once start() is called.
 */
public final class DauSimFixture {

    /** An action on the DauSim whose writes are collected. */
    public interface Action {
        void run() throws Exception;
    }

    public final Path dir;
    public final Path remoteDir;
    public final Properties properties = new Properties();
    private final Path record;

    public DauSimFixture(Path dir, String... tcpLines) throws IOException {
        this.dir = dir;
        record = dir.resolve("record");
        remoteDir = Files.createDirectory(dir.resolve("remote"));
        Path terminal = dir.resolve("terminal");
        Files.writeString(terminal, "#!/bin/sh\n"
                + "while IFS= read -r line; do\n"
                + "  echo \"$line\" >> '" + record + "'\n"
                + "  case \"$line\" in '*WR '*) echo done ;; esac\n"
                + "done\n");
        terminal.toFile().setExecutable(true);
        StringBuilder tcp = new StringBuilder("cd '" + dir + "'; while [ ! -f go ]; do sleep 0.05; done; ");
        for (String line : tcpLines) {
            tcp.append("echo '").append(line).append("'; ");
        }
        tcp.append("exec cat");

        properties.setProperty("DauSim.tcpcmd.baseaddress", "0x40130000");
        properties.setProperty("DauSim.psucmd.baseaddress", "0x40110000");
        properties.setProperty("DauSim.daucmd.baseaddress", "0x80010000");
        properties.setProperty("DauSim.crosstrigcmd.baseaddress", "0x40131000");
        properties.setProperty("DauSim.ftp.command", new File("stubs/bin/ftp").getAbsolutePath());
        properties.setProperty("DauSim.ftp.server", "localhost");
        properties.setProperty("DauSim.ftp.remotedir", remoteDir.toString());
        properties.setProperty("DauSim.tcp.remote.shell", "sh");
        properties.setProperty("DauSim.tcp.hostname", "-c");
        properties.setProperty("DauSim.tcp.remoteChannel", tcp.toString());
        properties.setProperty("DauSim.init.script",
                new File("stubs/test/ralbetia/dausim/init_dausim_dummy").getAbsolutePath());
        properties.setProperty("DauSim.terminal", terminal.toString());
        properties.setProperty("DauSim.dausimfull.cmd", "dausimfull");
        properties.setProperty("DauSim.dausimcmd.cmd", "dausim_cmd");
    }

    public DauSim create() throws Throwable {
        return new DauSim(properties, dir.toFile(), Logger.getLogger("test"));
    }

    /** Lets the TCP channel print its lines. */
    public void startTcp() throws IOException {
        Files.createFile(dir.resolve("go"));
    }

    /** Every register write the command terminal was sent, in order. */
    public List<String> writes() throws IOException {
        List<String> writes = new ArrayList<>();
        if (Files.exists(record)) {
            for (String line : Files.readAllLines(record)) {
                if (line.startsWith("*WR")) {
                    writes.add(line);
                }
            }
        }
        return writes;
    }

    /** The register writes sent while the action ran. */
    public List<String> writesDuring(Action action) throws Exception {
        int before = writes().size();
        action.run();
        List<String> all = writes();
        return all.subList(before, all.size());
    }
}
