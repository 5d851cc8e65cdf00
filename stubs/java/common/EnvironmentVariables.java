/*
 * Stand-in for the shared EGSE framework (not in this repository): expands environment
 * variables in configuration values.
 */
package common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvironmentVariables {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

    /**
     * Replaces $NAME and ${NAME} with the value of the environment variable NAME. A variable that
     * is not set is left as it is written.
     */
    public String expand(String text) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            String value = System.getenv(name);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
