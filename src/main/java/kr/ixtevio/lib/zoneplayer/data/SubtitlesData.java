/*
 * Subtitles entry kept in JSON inside a downloaded file's row; deleting that row also deletes the
 * file at subtitlesPath.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * One subtitles file of a content: its language title, where it is served and where it is kept.
 */
public class SubtitlesData {
    public int subtitlesID;
    public String subtitlesTitle;
    public String subtitlesURL;
    public String subtitlesPath;
    public String subtitlesCharSet;
}
