/*
 * Stand-in for the shared EGSE framework (not in this repository): an event raised whenever its
 * input stream has bytes to read. It reads none itself; its handlers do.
 */
package common;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputStreamEvent extends Event {

    public InputStreamEvent(final InputStream in, String name, final Logger logger) {
        super(name, logger);
        Thread watcher = new Thread(name) {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (in.available() > 0) {
                            raise();
                        }
                        Thread.sleep(10);
                    }
                } catch (IOException ex) {
                    // The stream was closed: the event ends.
                    logger.log(Level.FINE, "Input stream closed", ex);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }
}
