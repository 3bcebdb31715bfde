/*
 * Checks that a newly set-up MainActivity shows FragmentSearch in its container, with the text box
 * and search button visible and the result list present.
 */
package com.belnevik.mp3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheSearchScreen() {
		// setup() takes the activity through create, start and resume with no saved state, so
		// onCreate adds FragmentSearch.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSearch);
		assertTrue(activity.findViewById(R.id.editText1).isShown());
		assertTrue(activity.findViewById(R.id.search_button).isShown());
		assertNotNull(activity.findViewById(R.id.list));
	}
}
