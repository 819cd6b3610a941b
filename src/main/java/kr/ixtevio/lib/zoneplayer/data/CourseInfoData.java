/*
 * Plain public fields for one course row. SuppCourseAdapter shows endTime and intRemainTime only
 * when isCert is true, and a courseImageResID of zero means no image.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * A downloaded course as the download box lists it.
 */
public class CourseInfoData {
    public String siteID;
    public String userID;
    public String courseID;
    public String courseName;
    public String teacherName;
    public String courseImagePath;
    public String endTime;
    public String remainTime;
    public int courseSeq;
    public int intRemainTime;
    public int courseImageResID;
    public boolean isCert;
}
