// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

public class StringUtil {

	/**
	 * Leading zeros are fine ("07" gives 7); a text that is no number throws.
	 */
	public static int stringToInt(String text) {
		return Integer.parseInt(text.trim());
	}

	/**
	 * Eight characters '0' or '1', the high bit first.
	 */
	public static String byteToBitString(byte value) {
		return Integer.toBinaryString((value & 0xFF) | 0x100).substring(1);
	}
}
