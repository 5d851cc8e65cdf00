/*
 * Stand-in for the shared EGSE framework (not in this repository): writes the "egse" logger to
 * an XML log file.
 */
package egse.common;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

public class Logging {

    public void setLogFile(File file) throws IOException {
        FileHandler handler = new FileHandler(file.getPath());
        handler.setFormatter(new XMLFormatter());
        Logger.getLogger("egse").addHandler(handler);
    }

    public void setLogFile(String fileName) throws IOException {
        setLogFile(new File(fileName));
    }
}
