/*
 * Robolectric tests of search in the Russian edition. search starts the home screen first, then a
 * second BrowserActivity with an ACTION_SEARCH intent carrying the query. keys joins the listed
 * rows' keys with spaces so a whole list compares as one string. The tests cover matches by name,
 * the abbreviation-only toggle and its stored setting, exact lookup through ACTION_VIEW, the
 * web-search dialog chosen by the shape of an unmatched keyword, the favourites mode and the
 * recent-query suggestions.
 */
package eu.ixtetro.NativeMedAbbrev;

import static eu.ixtetro.NativeMedAbbrev.BrowsingTest.start;
import static eu.ixtetro.NativeMedAbbrev.BrowsingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.ixtetro.NativeMedAbbrevRU.BrowserActivity;
import eu.ixtetro.NativeMedAbbrevRU.MySuggestionProviderRU;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** The home screen, then the search a user submits there. */
	static BrowserActivity search(String query) {
		start(null);
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		return start(intent);
	}

	static String keys(BrowserActivity activity) {
		ListAdapter rows = ((ListView) activity.findViewById(R.id.lvItems)).getAdapter();
		String keys = "";
		// A missing adapter or an empty list gives the empty string.
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			keys += (i > 0 ? " " : "") + ((ListItem) rows.getItem(i)).getItemKey();
		return keys;
	}

	@Test
	public void searchListsMatchesUnderTheResultsTitleAndBackLeavesSearchMode() {
		// кров matches by name: ОАК is listed although its key does not contain the query.
		BrowserActivity results = search("кров");
		assertEquals("ОАК", keys(results));
		assertEquals(results.getString(R.string.title_search_results), text(results.findViewById(R.id.textView12)));
		assertEquals("кров", text(results.findViewById(R.id.textView22)));

		results.onBackPressed();
		assertTrue(results.isFinishing());
		// Back from the results resets the shared mode to bmNormal.
		assertEquals(BrowserMode.bmNormal, AppState.GlobalMode);
	}

	@Test
	public void searchModeTogglesAbbreviationOnlySearchAndReRunsTheList() {
		BrowserActivity results = search("анализ");
		assertEquals("ОАК", keys(results));

		// The menu is rebuilt and the looper idled so that the action button exists in the decor
		// view.
		results.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		View modeButton = results.getWindow().getDecorView().findViewById(R.id.action_search_mode);
		MenuItem mode = ((android.support.v7.view.menu.MenuView.ItemView) modeButton).getItemData();

		// The first click turns on abbreviation-only search, stores ad_state 1 and reruns the
		// query, which then finds nothing; the second click stores 2 and brings ОАК back.
		modeButton.performClick();
		assertEquals(results.getString(R.string.search_only_abbrev), ShadowToast.getTextOfLatestToast());
		assertTrue(mode.isChecked());
		assertEquals(R.drawable.search_mode_on, shadowOf(mode.getIcon()).getCreatedFromResId());
		assertEquals(1, Settings.LoadValue(results, "ad_state", 0));
		assertEquals("", keys(results));

		modeButton.performClick();
		assertEquals(results.getString(R.string.search_abbrev_and_name), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.search_mode_off, shadowOf(mode.getIcon()).getCreatedFromResId());
		assertEquals(2, Settings.LoadValue(results, "ad_state", 0));
		assertEquals("ОАК", keys(results));
	}

	@Test
	public void viewIntentListsOnlyTheExactAbbreviation() {
		start(null);
		// ACTION_VIEW with the data АД lists only the row whose key is exactly АД.
		BrowserActivity results = start(new Intent(Intent.ACTION_VIEW, Uri.parse("АД")));
		assertEquals("АД", keys(results));
	}

	@Test
	public void noResultsOfferTheWebSearchThatFitsTheKeyword() {
		// Each keyword shape gets its own message: A10BA02 the ATC search, J45.0 the ICD-10 search
		// and ХЫЗ the acronym search.
		String[] keywords = { "A10BA02", "J45.0", "ХЫЗ" };
		int[] messages = { R.string.dialog_search_atc, R.string.dialog_icd10_search, R.string.dialog_search_acronym };
		for (int i = 0; i < keywords.length; i++) {
			BrowserActivity results = search(keywords[i]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(results.getString(messages[i]), shadowOf(dialog).getMessage().toString());
			// Refreshing the content must not open a second dialog, so the latest dialog stays the
			// same object.
			results.refreshContent();
			assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
		}

		BrowserActivity results = search("A10BA02");
		// Yes on the ATC dialog opens AdWebViewer at the ATC index page with the code appended to
		// the URL.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent page = shadowOf(results).getNextStartedActivity();
		assertEquals(AdWebViewer.class.getName(), page.getComponent().getClassName());
		assertEquals("https://atcddd.fhi.no/atc_ddd_index/?code=A10BA02", page.getStringExtra("URL"));
	}

	@Test
	public void favouritesListTheRowsMarkedFavourite() {
		Intent intent = new Intent();
		// Mode 1 lists the favourites: АД, ОАК and ЭКГ.
		intent.putExtra(AppState.varMode, 1);
		assertEquals("АД ОАК ЭКГ", keys(start(intent)));
	}

	@Test
	public void submittedQueriesComeBackAsSuggestions() throws InterruptedException {
		BrowserActivity results = search("кров");
		Uri suggestions = Uri.parse("content://" + MySuggestionProviderRU.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		String found = null;
		// Queries are saved asynchronously, so the provider is polled up to 100 times, 50 ms
		// apart.
		for (int tries = 0; found == null && tries < 100; tries++) {
			// The provider matches on the first selection argument, кр, which is a prefix of the
			// saved query.
			Cursor cursor = results.getContentResolver().query(suggestions, null, " ?", new String[] { "кр" }, null);
			if (cursor.moveToFirst())
				found = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			cursor.close();
			Thread.sleep(50);
		}
		assertEquals("кров", found);
	}
}
