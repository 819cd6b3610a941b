/*
 * Hosts the main tabs in a bottom navigation bar. Each tab selection calls switchTab, which puts a
 * new fragment for that position into the container. Fragments can ask for the next tab through
 * onSwitchToNextFragment, which wraps from the last tab to the first. A non-empty "url" extra
 * opens a WebViewActivity on top.
 */
package com.galrolia;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.galrolia.common.FirstPageFragmentListener;
import com.galrolia.common.Util;
import com.galrolia.common.WebViewActivity;

/**
 * The main screen after login: a bottom bar with five tabs (my classes, free lectures, time
 * lectures, dictionary, settings), opening on my classes. A "url" extra is opened in a web page
 * on top.
 */
public class MainActivity extends FragmentActivity implements BottomNavigationBar.OnTabSelectedListener, FirstPageFragmentListener {
	/**
	 * These positions must follow the order of the addItem calls below, since the bar reports
	 * positions by that order.
	 */
	public static final int TAB_MYCLASS = 0;
	public static final int TAB_FREECLASS = 1;
	public static final int TAB_TIME = 2;
	public static final int TAB_DIC = 3;
	public static final int TAB_SETTING = 4;

	BottomNavigationBar navigation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// the tabs share the login cookies with the web pages
		CookieSyncManager.createInstance(this);

		navigation = (BottomNavigationBar) findViewById(R.id.navigation);
		navigation.setMode(BottomNavigationBar.MODE_FIXED);
		navigation
				.addItem(new BottomNavigationItem(R.drawable.ic_tab_myclass, "내 강의실"))
				.addItem(new BottomNavigationItem(R.drawable.ic_tab_free, "무료강의"))
				.addItem(new BottomNavigationItem(R.drawable.ic_tab_time, "타임강의"))
				.addItem(new BottomNavigationItem(R.drawable.ic_tab_dic, "용어사전"))
				.addItem(new BottomNavigationItem(R.drawable.ic_tab_setting, "설정"))
				.setFirstSelectedPosition(TAB_MYCLASS)
				.initialise();
		navigation.setTabSelectedListener(this);

		// Only on first creation; after a recreation the fragment manager restores the fragment
		// that was shown.
		if (savedInstanceState == null) {
			switchTab(TAB_MYCLASS);
		}

		String url = getIntent().getStringExtra("url");
		// Both null and an empty string are ignored.
		if (url != null && url.length() > 0) {
			Util.debug("main url:" + url);
			startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
		}
	}

	/**
	 * Every call creates a new fragment and replaces the container's content, so a tab starts
	 * fresh each time it is chosen. Any position not listed falls to my classes.
	 */
	private void switchTab(int position) {
		Fragment fragment;
		switch (position) {
			case TAB_FREECLASS:
				fragment = FreeClassFragment.newInstance(this);
				break;
			case TAB_TIME:
				fragment = new TimeFragment();
				break;
			case TAB_DIC:
				fragment = DicFragment.newInstance();
				break;
			case TAB_SETTING:
				fragment = new SettingFragment();
				break;
			default:
				fragment = MyClassFragment.newInstance(this);
				break;
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	@Override
	public void onTabSelected(int position) {
		switchTab(position);
	}

	@Override
	public void onTabUnselected(int position) {
	}

	@Override
	public void onTabReselected(int position) {
	}

	@Override
	public void onSwitchToNextFragment() {
		// Moves one tab forward and wraps, e.g. (4 + 1) % 5 = 0 goes from settings back to my
		// classes. The true argument makes the bar call onTabSelected, which switches the
		// fragment.
		navigation.selectTab((navigation.getCurrentSelectedPosition() + 1) % (TAB_SETTING + 1), true);
	}
}
