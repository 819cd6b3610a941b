/*
 * Stand-in for the DRM library's CertificateInfo (kr.co.ixtevio.lib.zonedrm): the period of a
 * downloaded file's certificate, in seconds since the epoch.
 */
package kr.co.ixtevio.lib.zonedrm;

public class CertificateInfo {
    public long startDate;
    public long endDate;
}
