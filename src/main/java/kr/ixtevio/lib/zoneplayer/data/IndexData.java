package kr.ixtevio.lib.zoneplayer.data;

/**
 * An index entry filled by IntentDataParser.readLists from start-time and end-time.
 */
public class IndexData {
    public String title;
    public String startTime;
    public String endTime;
}
