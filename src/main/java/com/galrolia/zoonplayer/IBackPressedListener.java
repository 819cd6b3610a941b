/*
 * Callback a screen implements to handle the back button itself.
 */
package com.galrolia.zoonplayer;

public interface IBackPressedListener {

    /**
     * 백 버튼을 눌렀을 경우, 해당 메서드로 이벤트 전달
     */
    void onBackPressed();
}
