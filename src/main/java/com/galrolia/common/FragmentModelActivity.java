package com.galrolia.common;

import android.view.View;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity for the screens that host fragments. Title buttons send clicks to onClick, which
 * is meant to be overridden.
 */
public class FragmentModelActivity extends AppCompatActivity implements View.OnClickListener {

	public CookieManager cookieManager;

	@Override
	public void onClick(View v) {
	}
}
