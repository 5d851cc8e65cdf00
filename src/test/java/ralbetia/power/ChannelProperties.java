/*
 * Fills the Power.<id>.* keys of one power supply channel into a configuration and returns the
 * same Properties, so calls can be chained or passed straight to a constructor.
 */
package ralbetia.power;

import java.util.Properties;

/**
 * Power.ID.* settings of one supply channel, as the EGSE configuration holds them.
 */
public final class ChannelProperties {

    private ChannelProperties() {
    }

    public static Properties set(Properties properties, String id, boolean used, int channel,
            String min, String voltage, String max, String overvoltageLevel, boolean on) {
        properties.setProperty("Power." + id + ".used", String.valueOf(used));
        properties.setProperty("Power." + id + ".channel", String.valueOf(channel));
        properties.setProperty("Power." + id + ".voltage.min", min);
        properties.setProperty("Power." + id + ".voltage", voltage);
        properties.setProperty("Power." + id + ".voltage.max", max);
        // The current and power limits are fixed at 2 and 56 for every channel, which is why the
        // tests expect 2.000000 and 56.000000 in the limit commands.
        properties.setProperty("Power." + id + ".current.limit", "2");
        properties.setProperty("Power." + id + ".power.limit", "56");
        properties.setProperty("Power." + id + ".overvoltage.level", overvoltageLevel);
        properties.setProperty("Power." + id + ".on", String.valueOf(on));
        return properties;
    }
}
