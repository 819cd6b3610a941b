/*
 * Gives fragment-hosting screens one type the fragments can call into, with empty defaults so a
 * subclass overrides only what it needs.
 */
package com.galrolia.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity for the screens that host fragments. Title buttons send clicks to onClick; the
 * download boxes' fragments close the box and switch fragments through the last two. All are meant
 * to be overridden.
 */
public class FragmentModelActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Not assigned here, so it stays null unless a subclass sets it.
	 */
	public CookieManager cookieManager;

	@Override
	public void onClick(View v) {
	}

	public void finishApplicationProcess() {
	}

	public void switchFragmentDelay(int id, Bundle bundle) {
	}
}
