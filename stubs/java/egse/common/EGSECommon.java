/*
 * Stand-in for the shared EGSE framework (not in this repository): the common part of an EGSE,
 * holding its logger, scheduler, TCP, DHPU and TM/TC packet tool.
 */
package egse.common;

import asim.envsim.common.TCPInterface;
import asim.envsim.dhpu.DHPU;
import asim.envsim.dhpu.PacketTool;
import asim.envsim.dhpu.Utc;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public class EGSECommon {

    public Logger logger;
    public Control control;
    /** Folder where the windows keep their positions. */
    public File tmpFolder;
    /** The EGSE's own TCP, idle until a subclass replaces it with a TCP source. */
    public TCPInterface tcp;
    public DHPU dhpu;
    public PacketTool packetTool;
    public Logging logging;

    public EGSECommon(Properties properties) {
        logger = Logger.getLogger("egse");
        control = new Control(logger);
        tmpFolder = new File(System.getProperty("java.io.tmpdir"));
        tcp = new TCPInterface(logger) {
            @Override
            public void setTime() {
                utcTime = new Utc(System.currentTimeMillis());
            }
        };
        dhpu = new DHPU(logger);
        dhpu.setTcp(tcp);
        packetTool = new PacketTool(logger);
        logging = new Logging();
    }
}
