/*
 * Robolectric tests of the home screen's banner, its analytics and the purchase prompt. Their
 * state lives in the "options" preferences: RunMode counts app starts, and ADFREE_PURCHASE records
 * the bought option. exitApp ends a session with every exit dialog switched off, so back finishes
 * cleanly. The analytics test runs the real SDK in dry-run mode and counts screen views in its
 * verbose log, and the prompt test walks from the ninth start's dialog through BillingActivity and
 * back to the home screen's activity result.
 */
package eu.ixtetro.NativeMedAbbrev;

import static eu.ixtetro.NativeMedAbbrev.BrowsingTest.start;
import static eu.ixtetro.NativeMedAbbrev.BrowsingTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import eu.ixtetro.BillingTools.BillingActivity;
import eu.ixtetro.BillingTools.BillingActivityTest;
import eu.ixtetro.BillingTools.BillingService;
import eu.ixtetro.BillingTools.Consts.PurchaseState;
import eu.ixtetro.NativeMedAbbrevRU.BrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchasePromptTest {
	static SharedPreferences options() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	/** Leaves the app from its home screen, so that the next start counts as a new app start. */
	static void exitApp() {
		// The keys ShowDlg0 to ShowDlg3 are switched off before back, so onBackPressed finishes
		// the screen without offering an exit promotion.
		BrowserActivity home = start(null);
		SharedPreferences.Editor dialogs = home.getPreferences(Context.MODE_PRIVATE).edit();
		for (int id = 0; id < 4; id++)
			dialogs.putBoolean("ShowDlg" + id, false);
		dialogs.commit();
		home.onBackPressed();
	}

	/** Waits for the real analytics SDK, running dry, to log the screen views it would have sent. */
	static int screenViews(String screen, String marker) throws InterruptedException {
		// Up to 200 polls of 50 ms, ten seconds in all, because the log entries appear only some
		// time after send returns.
		for (int wait = 0; wait < 200; wait++) {
			int views = 0;
			boolean markerSent = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				// Only dry-run hit lines count; every other GAv4 log line is ignored.
				if (!item.msg.startsWith("Dry run enabled. Would have sent hit:"))
					continue;
				// A screen view counts only when it names this screen and carries the configured
				// tracking id.
				if (item.msg.contains("t=screenview") && item.msg.contains("cd=" + screen)
						&& item.msg.contains("tid=YOUR_GA_TRACKING_ID"))
					views++;
				markerSent |= item.msg.contains("ea=" + marker);
			}
			// The count is returned only from a pass that saw the marker; without the marker the
			// loop retries and finally fails.
			if (markerSent)
				return views;
			Thread.sleep(50);
		}
		throw new AssertionError("no hit " + marker);
	}

	@Test
	public void homeScreenShowsTheBannerAndIsTrackedOnce() throws InterruptedException {
		Application application = RuntimeEnvironment.getApplication();
		// These permissions and dry-run mode let the analytics SDK run in the test and log each
		// hit instead of sending it.
		shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		GoogleAnalytics.getInstance(application).setDryRun(true);
		ShadowLog.setLoggable("GAv4", Log.VERBOSE);
		BrowserActivity home = start(null);
		FrameLayout frame = (FrameLayout) home.findViewById(R.id.frameAd);
		assertEquals(View.VISIBLE, frame.getVisibility());
		// The banner is present: an AdView with the configured ad unit id is the frame's first
		// child.
		assertEquals("YOUR_ADMOB_PUBLISHER_ID", ((AdView) frame.getChildAt(0)).getAdUnitId());

		// A marker event, sent after the screens, shows that the SDK has logged every hit before it.
		Tracker tracker = Analytics.getTracker(home);
		tracker.send(new HitBuilders.EventBuilder("test", "home").build());
		assertEquals(1, screenViews("Home screen", "home"));

		// Opening a section must not add a second home-screen view, so the count after the
		// section's marker is still 1.
		tapRow(home, 0);
		start(shadowOf(home).getNextStartedActivity());
		tracker.send(new HitBuilders.EventBuilder("test", "section").build());
		assertEquals(1, screenViews("Home screen", "section"));
	}

	@Test
	public void boughtAdFreeOptionHidesTheBannerAndStopsThePrompt() {
		exitApp();
		// RunMode 8 with the option bought: the start must neither raise the count nor prompt, and
		// no banner is created.
		options().edit().putInt("RunMode", 8).putInt(BillingActivity.ADFREE_PURCHASE, BillingActivity.ADFREE_PURCHASED).commit();
		BrowserActivity home = start(null);
		FrameLayout frame = (FrameLayout) home.findViewById(R.id.frameAd);
		assertEquals(View.GONE, frame.getVisibility());
		assertEquals(0, frame.getChildCount());
		assertEquals(8, options().getInt("RunMode", 0));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ninthStartPromptsThePurchaseWhoseResultHidesTheBanner() throws InterruptedException {
		exitApp();
		// With RunMode at 7, the next start raises it to 8 without a prompt; the start after
		// exitApp raises it to 9 and shows one of the two purchase prompts.
		options().edit().putInt("RunMode", 7).commit();
		start(null);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		exitApp();

		BrowserActivity home = start(null);
		assertEquals(9, options().getInt("RunMode", 0));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(prompt).getMessage().toString();
		assertTrue(message.equals(home.getString(R.string.dialog_userexp_billing1))
				|| message.equals(home.getString(R.string.dialog_userexp_billing2)));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult billing = shadowOf(home).getNextStartedActivityForResult();
		// The prompt starts BillingActivity for a result, with request code 128.
		assertEquals(128, billing.requestCode);
		assertEquals(BillingActivity.class.getName(), billing.intent.getComponent().getClassName());

		BillingActivity purchase = BillingActivityTest.open(billing.intent);
		BillingService.notifyPurchaseStateChanged("eu.ixtetro.option.adfree", PurchaseState.PURCHASED);
		shadowOf(Looper.getMainLooper()).idle();
		purchase.findViewById(R.id.btnClose).performClick();
		// Passing the purchase screen's result back to the home screen is what hides the banner
		// there.
		shadowOf(home).receiveResult(billing.intent, Activity.RESULT_OK, shadowOf(purchase).getResultIntent());
		FrameLayout frame = (FrameLayout) home.findViewById(R.id.frameAd);
		assertEquals(View.GONE, frame.getVisibility());
		assertFalse(frame.getChildAt(0) instanceof AdView);
	}
}
