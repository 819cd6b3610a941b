/*
 * Plain holder of the four string fields of the permission reply, filled and read directly.
 */
package com.galrolia.container;

/**
 * Play or download permission for a lecture (zoneplay_play_stream.php, zoneplay_play_download.php).
 */
public class PlayResultInfo {
	public String result;
	public String message;
	public String url;
	public String etc;
}
