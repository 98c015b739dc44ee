/*
 * Robolectric check that a launcher start with no intent extras lists the shipped database's three
 * top-level sections: row 0 keyed КАРД and row 1 named Лабораторная диагностика.
 */
package eu.ixtetro.NativeMedAbbrev;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.ixtetro.NativeMedAbbrevRU.BrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@Test
	public void launcherListsTheSectionsOfTheShippedDatabase() {
		// setup drives the activity through create, start and resume, so the list is filled before
		// the asserts.
		BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.lvItems);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("КАРД", ((ListItem) list.getAdapter().getItem(0)).getItemKey());
		assertEquals("Лабораторная диагностика", ((ListItem) list.getAdapter().getItem(1)).getName());
	}
}
