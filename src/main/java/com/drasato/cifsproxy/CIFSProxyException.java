/*
 * Error record that travels over the binder: the client passes an empty instance into each remote
 * call, and the service writes a message and a code into it. readFromParcel must read the fields
 * in the order writeToParcel writes them, message then code.
 */
package com.drasato.cifsproxy;

import android.os.Parcel;
import android.os.Parcelable;

public class CIFSProxyException implements Parcelable {
    public static final Parcelable.Creator<CIFSProxyException> CREATOR = new Parcelable.Creator<CIFSProxyException>() {
        @Override
        public CIFSProxyException createFromParcel(Parcel source) {
            return new CIFSProxyException(source);
        }

        @Override
        public CIFSProxyException[] newArray(int size) {
            return new CIFSProxyException[size];
        }
    };
    private int m_code;
    private String m_message;

    public CIFSProxyException(Parcel source) {
        readFromParcel(source);
    }

    public CIFSProxyException() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
        this.m_message = in.readString();
        this.m_code = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.m_message);
        dest.writeInt(this.m_code);
    }

    /**
     * Appends the code only when it is non-zero: message "denied" with code 5 gives "denied code =
     * 5", and with code 0 just "denied".
     */
    public String getMessage() {
        if (this.m_code != 0) {
            return this.m_message + " code = " + this.m_code;
        }
        return this.m_message;
    }

    public int getCode() {
        return this.m_code;
    }

    // A message set by the service marks an error
    public boolean isError() {
        return this.m_message != null;
    }
}
