package kr.ixtevio.lib.zoneplayer.data;

/**
 * A bookmark filled by IntentDataParser.readLists; startTime comes from the JSON key time.
 */
public class BookmarkData {
    public String title;
    public String startTime;
    public String flag;
}
