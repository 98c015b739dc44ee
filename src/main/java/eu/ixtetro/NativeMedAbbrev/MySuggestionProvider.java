/*
 * Recent-search provider keyed on the runtime class name, so each subclass gets its own authority.
 * DATABASE_MODE_QUERIES stores the query line only.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries offered as suggestions. Each edition subclasses it; the authority is the
 * concrete class's fully qualified name.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static int MODE = DATABASE_MODE_QUERIES;

	public MySuggestionProvider() {
		setupSuggestions(getClass().getName(), MODE);
	}
}
