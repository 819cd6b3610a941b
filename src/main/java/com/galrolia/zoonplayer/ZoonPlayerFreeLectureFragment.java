/*
 * Reuses the paid lecture screen unchanged and differs only in where Back leads. getInstance must
 * be used so that the "intent" argument reaches the inherited onCreateView.
 */
package com.galrolia.zoonplayer;

import android.os.Bundle;

/**
 * The downloaded lectures of one course of the free box.
 */
public class ZoonPlayerFreeLectureFragment extends ZoonPlayerLectureFragment {

    public static ZoonPlayerFreeLectureFragment getInstance(Bundle args) {
        ZoonPlayerFreeLectureFragment fragment = new ZoonPlayerFreeLectureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host to the free box, so this screen must only be shown inside it.
     */
    @Override
    public void onBackPressed() {
        ((ZoonPlayerFreeMainActivity) getActivity()).switchFragment(ZoonPlayerFreeMainActivity.ID_BOX_COURSE_B, null);
    }
}
