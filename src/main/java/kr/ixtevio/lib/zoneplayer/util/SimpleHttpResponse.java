/*
 * Holds an HTTP response's status code, raw body bytes and charset name, and carries them between
 * components as a Parcelable. writeToParcel and the Parcel constructor must write and read the
 * same three values in the same order. getHttpResponseBodyAsString decodes the bytes only when it
 * is asked for them.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/**
 * The status and body of one HTTP response.
 */
public class SimpleHttpResponse implements Parcelable {

    private final int mStatusCode;
    private final byte[] mHttpResponseBody;
    private final String mCharset;

    public SimpleHttpResponse(int statusCode, byte[] body, String charset) {
        mStatusCode = statusCode;
        mHttpResponseBody = body;
        mCharset = charset;
    }

    protected SimpleHttpResponse(Parcel in) {
        mStatusCode = in.readInt();
        // createByteArray gives back null when a null body was written, so a null body survives
        // the round trip.
        mHttpResponseBody = in.createByteArray();
        mCharset = in.readString();
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public byte[] getHttpResponseBody() {
        // The stored array itself is returned, so a caller's changes show in later reads.
        return mHttpResponseBody;
    }

    /**
     * Returns null for a null body; otherwise decodes with the named charset, falling back to
     * UTF-8 when the name is null or not supported here.
     */
    public String getHttpResponseBodyAsString() {
        if (mHttpResponseBody == null) {
            return null;
        }
        return new String(mHttpResponseBody, mCharset != null && Charset.isSupported(mCharset) ? Charset.forName(mCharset) : Charset.forName("UTF-8"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatusCode);
        dest.writeByteArray(mHttpResponseBody);
        dest.writeString(mCharset);
    }

    public static final Creator<SimpleHttpResponse> CREATOR = new Creator<SimpleHttpResponse>() {
        @Override
        public SimpleHttpResponse createFromParcel(Parcel in) {
            return new SimpleHttpResponse(in);
        }

        @Override
        public SimpleHttpResponse[] newArray(int size) {
            return new SimpleHttpResponse[size];
        }
    };
}
