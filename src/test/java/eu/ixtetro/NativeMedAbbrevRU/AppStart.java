/*
 * Builds BrowserActivity through create, start, resume and the other setup steps and lets queued
 * main-looper work finish. It then reads the result off the view tree: header and path texts
 * through text(), list rows straight from the ListView's adapter, and any open dialog's texts
 * through the recursive printTexts().
 */
package eu.ixtetro.NativeMedAbbrevRU;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.ixtetro.NativeMedAbbrev.ListItem;
import eu.ixtetro.NativeMedAbbrev.R;

/**
 * The app's start here: launches BrowserActivity under Robolectric, its host, and prints what
 * the screen shows. It asserts nothing and is not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		// Runs work that setup posted to the main looper, so the list and any dialog are in place
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + text(activity, R.id.textView12) + " | " + text(activity, R.id.textView22));
		System.out.println("Path: " + text(activity, R.id.txtPath));
		ListAdapter rows = ((android.widget.ListView) activity.findViewById(R.id.lvItems)).getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			// The cast holds only while the adapter's items are ListItem objects; any other item
			// throws ClassCastException.
			ListItem row = (ListItem) rows.getItem(i);
			System.out.println("  " + row.getItemKey() + "  " + row.getName());
		}
		if (rows == null || rows.getCount() == 0)
			System.out.println("  " + text(activity, R.id.txtNoItems));
		// The latest dialog may already be dismissed, so only one that is still showing gets
		// printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	private static String text(BrowserActivity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// A hidden or gone view yields an empty string, so the header line keeps its " | "
		// separator.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static void printTexts(View view) {
		// isShown() also needs every ancestor to be visible, and empty texts are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		// Walks children depth-first in child order, so texts print in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
