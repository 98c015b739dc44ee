/*
 * Robolectric tests of browsing the shipped Russian database. start builds a BrowserActivity and
 * idles the main looper so that posted work finishes, and tapRow clicks a visible list row, which
 * reaches DrillDown through the adapter. The tests follow a section drill-down to an abbreviation
 * page, the info panel and the licence links, and the exit promotion dialogs that back offers on
 * the home screen. The random choice of dialog is pinned by replacing rnd, and each dialog's
 * on/off state is kept under ShowDlg<id> in the activity's preferences.
 */
package eu.ixtetro.NativeMedAbbrev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import eu.ixtetro.NativeMedAbbrevRU.BrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
	static BrowserActivity start(Intent intent) {
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void tapRow(BrowserActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lvItems);
		// Child views exist only for visible rows, so the position is made relative to the first
		// visible one; an off-screen position gives a null child.
		list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
	}

	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void sectionTapListsItsAbbreviationsAndLeafTapOpensItsPage() {
		BrowserActivity home = start(null);
		tapRow(home, 0);
		Intent drill = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), drill.getComponent().getClassName());
		// Tapping row 0 drills into section 1.
		assertEquals(1, drill.getIntExtra(AppState.varSection, 0));

		BrowserActivity section = start(drill);
		assertEquals(" КАРД Кардиология", text(section.findViewById(R.id.txtPath)));
		// With all four flags false, the path is just the code КАРД, and its bold StyleSpan ends
		// at 4, the code's full length.
		SpannableString codeOnly = ((BaseBrowserActivity) section).appState.toSpannableString(false, false, false, false);
		assertEquals("КАРД", codeOnly.toString());
		assertEquals(4, codeOnly.getSpanEnd(codeOnly.getSpans(0, 4, StyleSpan.class)[0]));
		ListView list = (ListView) section.findViewById(R.id.lvItems);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("АД", ((ListItem) list.getAdapter().getItem(0)).getItemKey());

		// A leaf row opens AdWebViewer with the row's URL instead of another browser level.
		tapRow(section, 0);
		Intent page = shadowOf(section).getNextStartedActivity();
		assertEquals(AdWebViewer.class.getName(), page.getComponent().getClassName());
		String url = "https://ru.wikipedia.org/wiki/Артериальное_давление";
		assertEquals(url, page.getStringExtra("URL"));

		AdWebViewer viewer = Robolectric.buildActivity(AdWebViewer.class, page).setup().get();
		assertEquals(url, shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
		FrameLayout frame = (FrameLayout) viewer.findViewById(R.id.frameAd);
		assertEquals(View.VISIBLE, frame.getVisibility());
		// With no purchase stored, the page viewer shows an AdView banner.
		assertTrue(frame.getChildAt(0) instanceof AdView);
	}

	@Test
	public void handleTogglesTheInfoPanelAndLicenceButtonsOpenTheirPages() {
		BrowserActivity home = start(null);
		View content = home.findViewById(R.id.content);
		ImageView handleImage = (ImageView) home.findViewById(R.id.imgHandle);

		// Each handle click flips the panel: the first shows it with the down arrow, the second
		// hides it with the up arrow.
		home.findViewById(R.id.handle).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals(R.drawable.down, shadowOf(handleImage.getDrawable()).getCreatedFromResId());
		home.findViewById(R.id.handle).performClick();
		assertEquals(View.GONE, content.getVisibility());
		assertEquals(R.drawable.up, shadowOf(handleImage.getDrawable()).getCreatedFromResId());

		// Parallel arrays: button i must open ACTION_VIEW on the URL string at index i.
		int[] buttons = { R.id.btnLicence1, R.id.btnLicence2, R.id.btnLicence3, R.id.btnLicence4 };
		int[] urls = { R.string.url_wiki, R.string.url_authors, R.string.url_licence, R.string.url_ipix };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(home.getString(urls[i]), intent.getDataString());
		}
	}

	static BrowserActivity homeWithExitDialog(final int dialogId) {
		BrowserActivity home = start(null);
		((BaseBrowserActivity) home).rnd = new Random() {
			// nextInt always returns the given id, so the test, not chance, picks which exit
			// dialog appears.
			@Override
			public int nextInt(int bound) {
				return dialogId;
			}
		};
		return home;
	}

	static boolean dialogShown(BrowserActivity activity, int dialogId) {
		// A missing key reads as true, so a dialog counts as on until it is switched off.
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ShowDlg" + dialogId, true);
	}

	@Test
	public void backAtTheTopOffersAPromotionThatYesOpensAndSwitchesOff() {
		BrowserActivity home = homeWithExitDialog(0);
		home.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.dialog_userexp_question1), text(dialog.findViewById(R.id.txtPromoText)));
		assertEquals(R.drawable.banner_fb,
				shadowOf(((ImageView) dialog.findViewById(R.id.imgBanner)).getDrawable()).getCreatedFromResId());

		// Yes opens the promotion link in a new task, switches that dialog off and finishes the
		// home screen.
		dialog.findViewById(R.id.btnYes).performClick();
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(home.getString(R.string.dialog_userexp_link1), link.getDataString());
		assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(dialogShown(home, 0));
		assertTrue(home.isFinishing());

		// Switched off, the same dialog is not offered again.
		BrowserActivity again = homeWithExitDialog(0);
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noWithTheBoxTickedSwitchesThePromotionOff() {
		BrowserActivity home = homeWithExitDialog(1);
		home.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.dialog_userexp_question2) + " " + home.getString(R.string.market_name),
				text(dialog.findViewById(R.id.txtPromoText)));
		((CheckBox) dialog.findViewById(R.id.checkNoMore)).setChecked(true);
		// Ticking the box before No switches off dialog 1 only: dialog 2 still reads as on, and
		// nothing is started.
		dialog.findViewById(R.id.btnNo).performClick();

		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(dialogShown(home, 1));
		assertTrue(dialogShown(home, 2));
		assertTrue(home.isFinishing());
	}

	@Test
	public void backOnASectionFinishesOnlyThatScreen() {
		BrowserActivity home = start(null);
		// Below the top level, back only finishes the screen, and no promotion dialog appears.
		tapRow(home, 1);
		BrowserActivity section = start(shadowOf(home).getNextStartedActivity());
		section.onBackPressed();
		assertTrue(section.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
