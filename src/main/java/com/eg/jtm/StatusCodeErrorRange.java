package com.eg.jtm;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Keys are the status codes treated as errors; each value is the upper end of the range that code
 * was added under. Only key membership is used by checkRange.
 */
public class StatusCodeErrorRange {

	private final static HashMap<Integer, Integer> errorStatusCodeMap = new HashMap<Integer, Integer>();

	private final static int DEFAULT_MINIMUM = 400;
	private final static int DEFAULT_MAXIMUM = 505;

	/*
	 * Adding default range to the Map.
	 */
	static {
		for (int i = DEFAULT_MINIMUM; i <= DEFAULT_MAXIMUM; i++) {
			errorStatusCodeMap.put(i, DEFAULT_MAXIMUM);
		}
	}
	
	private  StatusCodeErrorRange() {

	}

	private static void assignRange(int minimum, int maximum) {

		if (minimum > maximum)
			return;

		// Only ranges within 100..599 are accepted; anything else is silently ignored.
		if (minimum < 100 || maximum >= 600) // invalid error codes range.
			return;

		// Only the entry for the minimum is consulted. With the defaults, "450-520" finds 450
		// mapped to 505, and 505 <= 520, so 450..520 are mapped to 520.
		Integer maxRange = errorStatusCodeMap.get(minimum);
		int end;
		if (maxRange != null) {
			end = maxRange.intValue();
			if (end <= maximum) { // Extending the Range up to the maximum.
				end = maximum;
			}

			for (int i = minimum; i <= end; i++) // assigning same maximum
				// range
				errorStatusCodeMap.put(i, end);

			BTMLog.logger.trace("Updated error HTTP status code range {} -{} ", minimum, end);
		} else { // adding to map.
			// A range with a new minimum adds every code from minimum to maximum. For example,
			// "520-530" adds 11 codes.
			for (int i = minimum; i <= maximum; i++) {
				errorStatusCodeMap.put(i, maximum);
			}
			BTMLog.logger.trace("Updated error HTTP status code range {} -{} ", minimum, maximum);
		}

	}

	static boolean checkRange(int status) {

		return errorStatusCodeMap.containsKey(status);
	}

	private static void reset() {
		errorStatusCodeMap.clear();
		for (int i = DEFAULT_MINIMUM; i <= DEFAULT_MAXIMUM; i++) {
			errorStatusCodeMap.put(i, DEFAULT_MAXIMUM);
		}
	}

	// Ex:
	// 800-802,850-852,700-704,902-903,
	public static void initializeErrorRange(String range) {

		// First resetting the Map
		reset();

		try {
			/*
			 * Assuming 'range' will be always in the format as shown in the
			 * above example Hence no null checks are done.
			 */
			StringTokenizer tokens = new StringTokenizer(range, ",");

			// A null range makes StringTokenizer throw; the outer catch logs it, and the map keeps
			// the defaults restored by reset.
			while (tokens.hasMoreElements()) {

				String str = (String) tokens.nextElement();
				StringTokenizer t = new StringTokenizer(str, "-");

				while (t.hasMoreElements())
				{
					// A non-numeric part, or a token with no max, is dropped without logging. The
					// other tokens are still applied.
					try {
						Integer min = Integer.parseInt((String) t.nextElement());
						Integer max = Integer.parseInt((String) t.nextElement());
						assignRange(min, max);
					} catch (Exception e) {
						// eating exception.
					}
				}

			}
		} catch (Exception e) {
			BTMLog.logger.warn("Exception occured while updating error HTTP status code range {} ", e);
		}

	}
	
}
