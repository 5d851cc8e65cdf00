/*
 * Stand-in for the shared EGSE framework (not in this repository): a telecommand whose data are
 * the bytes of the values set on its parameters, in the order the parameters were first set.
 */
package asim.envsim.dhpu;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tc {

    /** A hexadecimal byte string, e.g. 0x[00010203]. */
    private static final Pattern HEX_BYTES = Pattern.compile("0x\\[((?:\\p{XDigit}{2})*)\\]");

    private final String name;
    private final Map<String, byte[]> parameters = new LinkedHashMap<>();

    Tc(String name) {
        this.name = name;
    }

    synchronized void setParameter(String parameter, String value) {
        Matcher matcher = HEX_BYTES.matcher(value.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a hexadecimal byte string: " + value);
        }
        String hex = matcher.group(1);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        parameters.put(parameter, bytes);
    }

    public synchronized byte[] getData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] bytes : parameters.values()) {
            data.writeBytes(bytes);
        }
        return data.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append(':');
        for (byte b : getData()) {
            text.append(String.format(" %02x", b));
        }
        return text.toString();
    }
}
