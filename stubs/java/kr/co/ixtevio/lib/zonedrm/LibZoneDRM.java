/*
 * Stand-in for the DRM library (kr.co.ixtevio.lib.zonedrm.LibZoneDRM). It reads the certificate
 * that the download stored with the file: the certificate period recorded for that file path in
 * the download database. A file without a stored certificate has none (null).
 */
package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

public class LibZoneDRM {

    private final Context mContext;

    public LibZoneDRM(Context context) {
        mContext = context;
    }

    public CertificateInfo getLocalCertificate(String filePath) {
        if (filePath == null)
            return null;
        ZoneDownloadData fileInfo = ContentsDatabase2.getInstance(mContext).getFileInfoByFilePath(filePath);
        if (fileInfo == null || fileInfo.isCert <= 0)
            return null;
        CertificateInfo info = new CertificateInfo();
        info.startDate = fileInfo.certStartTime;
        info.endDate = fileInfo.certEndTime;
        return info;
    }
}
