package com.galrolia.adapter;

/**
 * 경고 팝업 리스너
 */

public interface OnApiAlertListener {
    /**
     * Called to show an alert for a failed API request, with its request params.
     */
    void onApiAlert(int id, Params params, ApiException error);
}
