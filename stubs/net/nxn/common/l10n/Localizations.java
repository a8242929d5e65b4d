// Stand-in for the host program's localization library, which can't be had: loads a properties resource from the class path.
package net.nxn.common.l10n;

import java.util.ResourceBundle;

public class Localizations {
	private Localizations() {
	}

	public static Localization fromResource(String name) {
		return new Localization(ResourceBundle.getBundle(name));
	}
}
