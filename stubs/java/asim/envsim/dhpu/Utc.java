/*
 * Stand-in for the shared EGSE framework (not in this repository): a UTC time in milliseconds.
 */
package asim.envsim.dhpu;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class Utc {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    private final long milliseconds;

    public Utc(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    @Override
    public String toString() {
        return FORMAT.format(Instant.ofEpochMilli(milliseconds));
    }
}
