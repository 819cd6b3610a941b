package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * A downloaded file and the content data kept with it.
 */
public class ZoneDownloadData {
    public long fileID;
    public String siteID;
    public String siteName;
    public String userID;
    public String courseID;
    public String courseName;
    public String lectureID;
    public String lectureName;
    public String fileName;
    public String filePath;
    /** greater than 0: protected, served by the local HTTP server */
    public int isCert;
    /** seconds */
    public long certStartTime;
    /** seconds */
    public long certEndTime;
    public String extInfo;
    public String tcd;
    public String drmURL;
    public String drmTime;
    public String lmsURL;
    public String lmsTime;
    public String playCurTime;
    public String progressTime;
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();
    public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();
    public ArrayList<IndexData> arrayListIndex = new ArrayList<>();

    @Override
    public String toString() {
        return "ZoneDownloadData{fileID=" + fileID + ", siteID=" + siteID + ", userID=" + userID
                + ", courseID=" + courseID + ", lectureID=" + lectureID + ", lectureName=" + lectureName
                + ", filePath=" + filePath + ", isCert=" + isCert + ", certEndTime=" + certEndTime + "}";
    }
}
