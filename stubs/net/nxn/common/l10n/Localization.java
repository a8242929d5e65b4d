// Stand-in for the host program's localization library, which can't be had: texts of one resource.
package net.nxn.common.l10n;

import java.util.ResourceBundle;

public class Localization {
	private final ResourceBundle bundle;

	Localization(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
