package kr.ixtevio.lib.zoneplayer.subtitles;

/**
 * One SMI sync point: from its start time on, its text (HTML) is shown.
 */
public class SmiData {

    private final long mStartTime;
    private final String mText;

    public SmiData(long startTime, String text) {
        mStartTime = startTime;
        mText = text;
    }

    /** milliseconds */
    public long getStartTime() {
        return mStartTime;
    }

    public String getText() {
        return mText;
    }
}
