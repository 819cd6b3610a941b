/*
 * Single-method callback that passes an int id to the implementer's onCheck.
 */
package com.galrolia.zoonplayer;

public interface IDownloadCheckListener {
    void onCheck(int id);
}
