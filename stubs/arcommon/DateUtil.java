// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Formats as "yyyy-MM-dd HH:mm:ss" in the local time zone; the hour is at characters 11-12.
	 */
	public static String dateToDateAndTimeString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * A short text of a time difference in the largest fitting unit, e.g. "12.3 ms" or "1.25 s"
	 * with decimals (three significant digits), "12 ms" or "1 s" without.
	 */
	public static String nanoTimeDiffToString(long nanoseconds, boolean decimals) {
		String[] units = { "ns", "\u00b5s", "ms", "s" };
		double value = nanoseconds;
		int unit = 0;
		while (unit < units.length - 1 && Math.abs(value) >= 1000) {
			value /= 1000;
			unit++;
		}
		if (!decimals || unit == 0) {
			return Math.round(value) + " " + units[unit];
		}
		String format = Math.abs(value) < 10 ? "%.2f %s" : Math.abs(value) < 100 ? "%.1f %s" : "%.0f %s";
		return String.format(Locale.ROOT, format, value, units[unit]);
	}
}
