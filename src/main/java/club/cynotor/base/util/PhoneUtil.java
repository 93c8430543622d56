/*
 * Checks and hashes phone numbers: isValidPhone accepts only eleven digits starting with 1, and
 * formatPhone returns Md5Utils.md5 of the input.
 */
package club.cynotor.base.util;

public class PhoneUtil {
	private static String phonePattern = "^[1]([0-9]{2})[0-9]{8}$";

	public static String formatPhone(String phone) {
		return Md5Utils.md5(phone);
	}

	public static boolean isValidPhone(String phone) {
		if (phone == null) {
			return false;
		}
		return phone.matches(phonePattern);
	}
}
