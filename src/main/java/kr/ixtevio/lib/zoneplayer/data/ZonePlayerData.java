/*
 * Holds what one play session needs, filled as public fields by whoever starts the player. When a
 * lecture is played locally, ContentsDatabase2.addLatestInfo stores playCurTime and durationTime
 * for the file_info rows matching siteID, courseID and lectureID.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * What the player plays: the media, the user and content ids, the progress-report (LMS) and DRM
 * settings, subtitles, bookmarks and index. Times are seconds, as strings, as the server sends them.
 */
public class ZonePlayerData {
    /**
     * Together with courseID and lectureID, this must be set or addLatestInfo stores nothing and
     * returns 0.
     */
    public String siteID;
    public String userID;
    public String courseID;
    public String lectureID;
    public String fileID;
    public String cookie;
    public String mrl;
    public String playTitle;
    /**
     * Written as text into file_info.play_cur_time, so any string stored here comes back unchanged
     * on the next local play.
     */
    public String playCurTime;
    public String studyTime;
    public String progressTime;
    public String durationTime;
    public String extInfo;
    public String tcd;
    public String lmsURL;
    public String lmsTime;
    public String drmURL;
    public String drmTime;
    public String reqVersion;
    public String requestNextURL;
    public String requestPrevURL;
    /** seconds after the start before the next button shows */
    public int nextVisibleTime;
    public int videoWidth;
    public int videoHeight;
    public int subtitlesIndex;
    public boolean offRatePlay;
    public boolean captureOn;
    /** seconds played at normal rate since the last report */
    public float mNormalTime;
    /** seconds played at another rate since the last report */
    public float mRateTime;
    /**
     * Created empty, so these lists are never null unless a caller assigns null.
     */
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();
    public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();
    public ArrayList<IndexData> arrayListIndex = new ArrayList<>();
}
