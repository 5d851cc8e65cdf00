/*
 * Stand-in for the shared EGSE framework (not in this repository): a time span in seconds.
 */
package egse.common.time;

public class Time {

    private final double seconds;

    public Time(double seconds) {
        this.seconds = seconds;
    }

    public double getSeconds() {
        return seconds;
    }
}
