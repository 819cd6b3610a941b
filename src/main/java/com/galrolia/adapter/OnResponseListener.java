package com.galrolia.adapter;

/**
 * Receives a parsed response body, tagged with the action that requested it.
 */
public interface OnResponseListener {
    /**
     * 리스폰스 콜백
     * @param action 액션 구분 값
     * @param body 본문
     */
    void onResponseReceived(int action, Object body);
}
