/*
 * Robolectric tests for the purchase screen. open builds BillingActivity and polls the main looper
 * until the information text is filled, because the text is set after setup returns. The tests
 * then feed store answers through BillingService.notifyPurchaseStateChanged or straight through
 * ResponseHandler, idle the main looper so the posted observer callbacks run, and check the text,
 * the buy button, the dialogs and the result that the close button returns. The app-level prompt
 * test reuses open to drive this screen.
 */
package eu.ixtetro.BillingTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.ixtetro.BillingTools.Consts.PurchaseState;
import eu.ixtetro.BillingTools.Consts.ResponseCode;
import eu.ixtetro.NativeMedAbbrev.R;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
	/** Starts the purchase screen and waits until it shows the stored purchase state. */
	public static BillingActivity open(Intent intent) throws InterruptedException {
		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		TextView information = (TextView) activity.findViewById(R.id.txtInformation);
		// At most 100 tries of 20 ms, about two seconds; if the text stays empty the activity is
		// returned anyway, and the caller's assertion fails.
		for (int tries = 0; information.getText().length() == 0 && tries < 100; tries++) {
			Thread.sleep(20);
			// Idling runs the queued main-thread work, such as callbacks posted through
			// PurchaseObserver's handler.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static String information(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txtInformation)).getText().toString();
	}

	static Button buy(Activity activity) {
		return (Button) activity.findViewById(R.id.btnPurchase);
	}

	/**
	 * Asserts that the close button finishes the screen with RESULT_OK, and returns the
	 * ADFREE_PURCHASE extra, or 0 when it is absent.
	 */
	static int closeResult(Activity activity) {
		activity.findViewById(R.id.btnClose).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getIntExtra(BillingActivity.ADFREE_PURCHASE, 0);
	}

	@Test
	public void buyingTheAdFreeOptionSavesAndShowsIt() throws InterruptedException {
		BillingActivity activity = open(null);
		assertEquals(activity.getString(R.string.purchase_msg_ad_purchase_explain), information(activity));
		assertTrue(buy(activity).isEnabled());

		// A click on buy alone stores nothing: the button stays enabled, and the local state for
		// "Module" stays unknown until the store reports.
		buy(activity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(buy(activity).isEnabled());
		assertEquals(BillingActivity.ADFREE_STATE_UNKNOWN, BillingActivity.getLocalPurchaseState(activity, "Module"));

		// A simulated store report; the posted callback takes effect only after the looper is
		// idled on the next line.
		BillingService.notifyPurchaseStateChanged("eu.ixtetro.option.adfree", PurchaseState.PURCHASED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.purchase_msg_ad_purchase_done), information(activity));
		assertFalse(buy(activity).isEnabled());
		assertEquals(BillingActivity.ADFREE_PURCHASED, closeResult(activity));
	}

	@Test
	public void storedStateDecidesWhatTheScreenShowsAndReturns() throws InterruptedException {
		// With nothing stored, closing returns ADFREE_NOT_PURCHASED.
		assertEquals(BillingActivity.ADFREE_NOT_PURCHASED, closeResult(open(null)));

		BillingActivity.savePurchaseLocalState(RuntimeEnvironment.getApplication());
		BillingActivity bought = open(null);
		assertEquals(bought.getString(R.string.purchase_msg_ad_purchase_done), information(bought));
		assertFalse(buy(bought).isEnabled());

		// A refund report that arrives after a stored purchase still leaves the screen returning
		// ADFREE_PURCHASED.
		BillingService.notifyPurchaseStateChanged("eu.ixtetro.option.adfree", PurchaseState.REFUNDED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BillingActivity.ADFREE_PURCHASED, closeResult(bought));
	}

	@Test
	public void storeProblemsShowTheirDialogs() throws InterruptedException {
		BillingActivity activity = open(null);
		// RequestPurchase is an inner class, so it needs an enclosing BillingService instance.
		ResponseHandler.responseCodeReceived(new BillingService().new RequestPurchase("eu.ixtetro.option.adfree"),
				ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.msgbox_purchase_problem_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A billing-not-supported answer shows its own dialog, and that dialog's positive button
		// finishes the screen.
		ResponseHandler.checkBillingSupportedResponse(false);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msgbox_billing_not_supported_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
