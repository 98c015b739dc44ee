/*
 * Shared suggestion provider bound to this package's authority, which the browser activity
 * returns.
 */
package eu.ixtetro.NativeMedAbbrevRU;

import eu.ixtetro.NativeMedAbbrev.MySuggestionProvider;

public class MySuggestionProviderRU extends MySuggestionProvider {
    public final static String AUTHORITY = "eu.ixtetro.NativeMedAbbrevRU.MySuggestionProviderRU";
}
