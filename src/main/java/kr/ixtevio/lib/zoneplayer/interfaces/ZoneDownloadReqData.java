package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * A download request in the queue or in progress.
 */
public class ZoneDownloadReqData {
    public int downloadSeq;
    public int scheduleSeq;
    public String fileUUId;
    public String siteID;
    public String userID;
    public String courseID;
    public String lectureID;
    public String url;
    public String filePath;
    public long fileSize;
    public long sizeOffset;
    public int status;
    public int errorCode;
    public String errorMsg;
    /** saved beside the file once it has been downloaded */
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();

    @Override
    public String toString() {
        return "ZoneDownloadReqData{downloadSeq=" + downloadSeq + ", siteID=" + siteID + ", userID=" + userID
                + ", courseID=" + courseID + ", lectureID=" + lectureID + ", sizeOffset=" + sizeOffset
                + ", fileSize=" + fileSize + ", status=" + status + ", errorCode=" + errorCode + "}";
    }
}
