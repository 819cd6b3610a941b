/*
 * Builds the settings tab from two check boxes. Each box is set from ConfigurationManager when the
 * view is made, and every change is written straight back, so no setting is held in the fragment
 * itself. A new view always reads the stored values again.
 */
package com.galrolia.zoonplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrolia.R;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

/**
 * The settings tab of the box: the player options kept by ConfigurationManager. Turning on the
 * window player asks for the overlay permission.
 */
public class SettingsFragment extends Fragment implements IBackPressedListener {

    /**
     * Returns a new fragment on each call; nothing is carried over between instances.
     */
    public static SettingsFragment getInstance() {
        return new SettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zoonplayer_fragment_settings, container, false);

        CheckBox subtitles = view.findViewById(R.id.chk_use_subtitles);
        // The stored value is set before the listener is attached, so this initial setChecked
        // neither writes the value back nor requests the overlay.
        subtitles.setChecked(ConfigurationManager.getUseSubtitles(getContext()));
        subtitles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written on every toggle, with no separate save step.
                ConfigurationManager.setUseSubtitles(getContext(), isChecked);
            }
        });

        CheckBox windowPlayer = view.findViewById(R.id.chk_window_player);
        windowPlayer.setChecked(ConfigurationManager.getWindowPlayer(getContext()));
        windowPlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored before showOverlayWindowService is called.
                ConfigurationManager.setWindowPlayer(getContext(), isChecked);
                // Switching the window player off only stores the value and asks for nothing.
                if (!isChecked) return;
                // The free box is checked first; a host of neither type gets no overlay request.
                if (getActivity() instanceof ZoonPlayerFreeMainActivity)
                    ((ZoonPlayerFreeMainActivity) getActivity()).showOverlayWindowService(getContext());
                else if (getActivity() instanceof ZoonPlayerMainActivity)
                    ((ZoonPlayerMainActivity) getActivity()).showOverlayWindowService(getContext());
            }
        });
        return view;
    }

    @Override
    public void onBackPressed() {
        // Back here ends the whole player through the host. Any host other than the free box is
        // cast to the paid one.
        if (getActivity() instanceof ZoonPlayerFreeMainActivity)
            ((ZoonPlayerFreeMainActivity) getActivity()).finishApplicationProcess();
        else
            ((ZoonPlayerMainActivity) getActivity()).finishApplicationProcess();
    }
}
