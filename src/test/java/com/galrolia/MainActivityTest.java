/*
 * Checks MainActivity's navigation: the start fragment, the five bottom tabs and their fragments,
 * and the FirstPageFragmentListener hand-off from one tab's fragment to the next. It also checks
 * that a url extra opens WebViewActivity at startup. Fragment changes are asserted only after the
 * main looper is idled, because the transactions run from posted work.
 */
package com.galrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.galrolia.common.FirstPageFragmentListener;
import com.galrolia.common.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(GalroliaTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensOnMyClassAndEachTabShowsItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyClassFragment);

		// The tab views come from the bottom navigation library's item container, so a child's
		// index is its tab position.
		ViewGroup tabs = main.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
		assertEquals(5, tabs.getChildCount());
		Class<?>[] screens = {MyClassFragment.class, FreeClassFragment.class, TimeFragment.class, DicFragment.class, SettingFragment.class};
		// Walks the tabs from last to first. The first click really leaves the start tab, and the
		// last click has to bring MyClassFragment back instead of re-clicking the current tab.
		for (int tab = screens.length - 1; tab >= 0; tab--) {
			tabs.getChildAt(tab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[tab], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
		}
	}

	@Test
	public void myClassAndFreeLecturesSwitchToTheNextTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each pass casts the current fragment to FirstPageFragmentListener and asks it to switch.
		// MyClassFragment must lead to FreeClassFragment, and FreeClassFragment to TimeFragment.
		for (Class<?> next : new Class<?>[] {FreeClassFragment.class, TimeFragment.class}) {
			shadowOf(Looper.getMainLooper()).idle();
			((FirstPageFragmentListener) main.getSupportFragmentManager().findFragmentById(R.id.container)).onSwitchToNextFragment();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(next, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
		}
	}

	@Test
	public void urlFromTheStartOpensThatPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "http://api.service.example/event.html");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The WebViewActivity start is expected from setup alone, with no click, and it carries
		// the same url.
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://api.service.example/event.html", page.getStringExtra("url"));
	}
}
