package kr.ixtevio.lib.zoneplayer.subtitles;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * What a player gives the subtitles tracks: it has them load their files, learns which tracks are
 * ready, and shows the text that is due.
 */
public interface MediaTimeProvider {

    interface OnMediaTimeListener {
        void initialize(String title, String mrl, String path);

        void initialize(String title, String path);

        void initialize(ArrayList<SubtitlesData> subtitlesList);
    }

    void scheduleUpdate(OnMediaTimeListener listener, String title, String mrl, String path);

    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList);

    void cancelNotifications(OnMediaTimeListener listener);

    /** The track at subtitlesIndex is loaded. */
    void onPrepared(int subtitlesIndex);

    /** The track at subtitlesIndex of subtitlesList is loaded. */
    void onPrepared(int subtitlesIndex, ArrayList<SubtitlesData> subtitlesList);

    long getCurrentTimeUs(boolean looping, boolean extrapolate) throws IllegalStateException;

    void notifyAt(long timeUs, OnMediaTimeListener listener);

    /** The text due now. */
    void onData(SmiData smiData);
}
