/*
 * Implemented by whatever hosts a tab's pages; it has one call, with no arguments or result.
 */
package com.galrolia.common;

/**
 * Lets a tab's first page ask its host to move on to the next page.
 */
public interface FirstPageFragmentListener {
	void onSwitchToNextFragment();
}
