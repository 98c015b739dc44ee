/*
 * Gives the shared browser activity an ad network identifier for each network type, and the
 * authority of this package's suggestion provider.
 */
package eu.ixtetro.NativeMedAbbrevRU;

import eu.ixtetro.NativeMedAbbrev.BaseBrowserActivity;

public class BrowserActivity extends BaseBrowserActivity {
	@Override
	public String getAdNetworkAppId(AdNetworkType netType){
		String adNetworkId = null;
		switch (netType) {
		case antAdmob:
			adNetworkId = "YOUR_ADMOB_PUBLISHER_ID";
			break;
		case antTapForTap:
			adNetworkId = "YOUR_TAPFORTAP_APP_ID"; 
			break;
		case antAdWhirl:
			adNetworkId = "YOUR_ADWHIRL_SDK_KEY";
			break;
		default:
			break;
		}
		// Any network type not listed falls to default and returns null.
		return adNetworkId;
	}

	@Override
	public String getSuggestionAuthority() {
		return MySuggestionProviderRU.AUTHORITY;
	}
}
