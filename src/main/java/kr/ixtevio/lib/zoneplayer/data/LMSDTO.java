/*
 * One unsent progress report, as a row of the lms table in LMSDBHelper. LMSDBHelper.insert copies
 * every field except lmsID into its own column, and the table assigns the id. LMSDBHelper.getAll
 * rebuilds each row into a new LMSDTO with the id filled in, and LMSDBHelper.delete uses that id
 * to remove the row once a later send succeeds. A report therefore only gets a usable id after it
 * has been read back from the table, not when it is inserted.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * A progress report that could not be sent, kept until it is sent again.
 */
public class LMSDTO {
    /**
     * -1 until the object is filled from a stored row; LMSDBHelper.insert never writes it, so a
     * report built in memory keeps -1 and deleting it by this id removes nothing.
     */
    private int lmsID = -1;
    private String userID;
    private String courseID;
    private String lectureID;
    private String lmsURL;
    private String lmsTime;
    private String extInfo;
    /**
     * Stored as INTEGER in duration_time; the int holds whole seconds, so any fraction is lost
     * before it gets here.
     */
    private int durationTime;
    /**
     * Persisted under the play_cur_time column, not a column named after this field.
     */
    private int currentTime;
    private int progressTime;
    private int normalTime;
    private int rateTime;
    private String bookmarkList;
    private String deviceInfo;
    private String mode;
    /**
     * Kept as a long in send_time; nothing here sets it, so a report stored without a call to
     * setSendTime gets 0.
     */
    private long sendTime;

    public int getLmsID() {
        return lmsID;
    }

    public void setLmsID(int lmsID) {
        this.lmsID = lmsID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCourseID() {
        return courseID;
    }

    public void setCourseID(String courseID) {
        this.courseID = courseID;
    }

    public String getLectureID() {
        return lectureID;
    }

    public void setLectureID(String lectureID) {
        this.lectureID = lectureID;
    }

    public String getLmsURL() {
        return lmsURL;
    }

    public void setLmsURL(String lmsURL) {
        this.lmsURL = lmsURL;
    }

    public String getLmsTime() {
        return lmsTime;
    }

    public void setLmsTime(String lmsTime) {
        this.lmsTime = lmsTime;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public int getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getProgressTime() {
        return progressTime;
    }

    public void setProgressTime(int progressTime) {
        this.progressTime = progressTime;
    }

    public int getNormalTime() {
        return normalTime;
    }

    public void setNormalTime(int normalTime) {
        this.normalTime = normalTime;
    }

    public int getRateTime() {
        return rateTime;
    }

    public void setRateTime(int rateTime) {
        this.rateTime = rateTime;
    }

    public String getBookmarkList() {
        return bookmarkList;
    }

    public void setBookmarkList(String bookmarkList) {
        this.bookmarkList = bookmarkList;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    @Override
    public String toString() {
        // Leaves out the URL, extra info, bookmark list and device info, so logging a report shows
        // which lecture and position it is about without those longer values.
        return "LMSDTO{lmsID=" + lmsID + ", userID=" + userID + ", courseID=" + courseID + ", lectureID=" + lectureID
                + ", currentTime=" + currentTime + ", progressTime=" + progressTime + ", mode=" + mode + "}";
    }
}
