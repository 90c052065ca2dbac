package unnamed;

import android.os.Build;
import android.text.TextUtils;

/** Detailed information about the device running this app. */
public final class DeviceInfo {

	/**
	 * A human-readable string describing the device running this app (i.e. "Samsung SPH-M920").
	 *
	 * @return A human-readable string describing this device
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// The maker is not repeated when the model already starts with it, case-sensitively. E.g.
		// maker Samsung, model SPH-M920 gives Samsung SPH-M920.
		if(model.startsWith(manufacturer)) {
			return capitalize(model);
		} else if(manufacturer.equalsIgnoreCase("HTC")) {
			return "HTC " + model;
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases the first letter after each whitespace, e.g. "lg g4" becomes "Lg G4". Other
	 * characters stay unchanged; null and empty are returned as given.
	 */
	private static String capitalize(String s) {
		if(TextUtils.isEmpty(s)) {
			return s;
		}

		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;

		String phrase = "";

		for(char c : arr) {
			if(capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;

				continue;
			} else if(Character.isWhitespace(c)) {
				capitalizeNext = true;
			}

			phrase += c;
		}

		return phrase;
	}

	// Network operator name, set during initialization.
	public static String carrierName;

}
