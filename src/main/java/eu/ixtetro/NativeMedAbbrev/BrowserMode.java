/*
 * Listing modes; leaving the search results resets the global mode to bmNormal.
 */
package eu.ixtetro.NativeMedAbbrev;

/**
 * What a browser screen lists: a level of the key hierarchy, the favourites or search results.
 */
public enum BrowserMode {
	bmNormal,
	bmFavourite,
	bmSearch,
	;
}
