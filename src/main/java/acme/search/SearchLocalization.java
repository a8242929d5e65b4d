/*
 * Gives the package one shared Localization loaded from acme/search/acme-search, created on the
 * first getInstance call.
 */
package acme.search;

import net.nxn.common.l10n.Localization;
import net.nxn.common.l10n.Localizations;

public class SearchLocalization {
	private SearchLocalization() {
	}

	private static class LocalizationHolder {
		private static final Localization instance = Localizations.fromResource("acme/search/acme-search");
	}
	
	public static Localization getInstance() {
		return LocalizationHolder.instance;
	}
}
