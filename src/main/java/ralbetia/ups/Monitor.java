package ralbetia.ups;

import common.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the latest value of one named parameter parsed from upsc output. The value stays null
 * until the name has been matched once.
 */
public class Monitor {
	
	/**
	 * Exception to be thrown if data is unavailable.
	 */
	public static class Error extends Exception {
		/**
		 * Constructor.
		 * @param message Message passed on to Exception.
		 */
		public Error(String message) {
			super(message);
		}
	}
	
	/** Parameter name (as displayed by the UPS). */
	private String parameterName;
	
	/** Parameter value string, whatever was last read out of UPS info. */
	String parameterValue;

	/** Pattern matching the value in the UPS console message.s */
	private Pattern pattern;
			
	/**
	 * Constructor.
	 * Extracts parameter value from UPS console output.
	 * @param name Name of the parameter to extract.
	 */
	public Monitor(String name) {
		parameterName = name;
		parameterValue = null;		
		// Parameter values are printed to stdout by "upsc <upsname>" with
		// the format "<ParameterName>: <Value>\n".
		// This regex searches for the value by looking at whatever follows the
		// parameter name followed by colon-space, up to the end of the line.
		// The name is quoted so its special characters match literally.
		pattern = Pattern.compile("(?<=" + Pattern.quote(name + ": ") + ").*+", Pattern.MULTILINE);
	}
	/**
	 * Updates parameter value.
	 * Input should be UPS status info string (one lines for each param).
	 * @param statusOutput UPS console output.
	 */
	public void update(String statusOutput) {
		Matcher matcher = pattern.matcher(statusOutput);
		// If the name is absent from this output, the previous value is kept. It is not reset to
		// null. Example: "ups.load: 23\n" yields "23", since '.' stops at the line end.
		if (matcher.find()) {
			parameterValue = statusOutput.substring(matcher.start(), matcher.end());
		}
	}
	
	/**
	 * @return Parameter name.
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * Returns parameter value string.
	 * @return Value.
	 * @throws Error if the value is unknown.
	 */
	public String getParameterValue() throws Error {
		// Null only until the first successful match. After that update() never sets it back to
		// null.
		if(parameterValue == null) {
			throw new Error("The value of " + parameterName + " is unknown");
		}
		return parameterValue;
	}
	
	/**
	 * Monitor that evaluates parameter and raises event based on conditions.
	 */
	static public class Notifying extends Monitor {
		/**
		 * Condition, raises the event when the checked value passes.
		 */
		abstract public static class Condition extends Event {
			/**
			 * COnstructor.
			 * @param name
			 * @param logger 
			 */
			public Condition(String name, Logger logger) {
				super(name, logger);
			}

			/**
			 * The event fires only when check passes. Exceptions from the event's handlers
			 * propagate to the caller.
			 */
			public void raise(String value) throws Exception {
				if(check(value)) {
					this.raise();
				}
			}

			/**
			 * Called once per update, possibly with null. Implementations may keep state between
			 * calls.
			 */
			abstract boolean check(String value);
		}
		
		/** Condition list. */
		private List<Condition> conditions;
		
		/** If a parameter value can not be raised, log an error. */
		private final Logger logger;
		
		/**
		 * Constructor.
		 * @param name Parameter name.
		 * @param conditions List of conditions to raise.
		 * @param logger Parent logger for tagging.
		 */
		public Notifying(String name, List<Condition> conditions, Logger logger) {
			super(name);
			this.logger = logger;
			this.conditions = conditions;
		}
		
		/**
		 * Constructor.
		 * Same as without condition list, but takes just one.
		 * @param name Parameter name.
		 * @param condition Condition to raise.
		 * @param logger Parent logger for tagging.
		 */
		public Notifying(String name, Condition condition, Logger logger) {
			// A mutable list, so the add below works.
			this(name, new ArrayList<Condition>(), logger);
			conditions.add(condition);
		}
		
		/**
		 * Updates parameter value and checks conditions.
		 * @param statusOutput Whatever UPS console spits out.
		 */
		@Override
		public void update(String statusOutput) {
			// Parse first so conditions see this round's value. If the name was missing, they see
			// the previous value, or null.
			super.update(statusOutput);
			// Check all conditions.
			for(Condition condition : conditions) {
				// A failing condition is logged and does not stop the remaining ones.
				try {
					condition.raise(this.parameterValue);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "raise " + parameterValue + " failed", ex);
				}
			}
		}
	}
}
