/*
 * Holds the details of one outgoing call as four strings (a line name, a name, a local phone and a
 * second phone), read and written through paired accessors. Being Serializable, it can be passed
 * whole through Java serialization.
 */
package com.tallerex.mobile.data.models;

import java.io.Serializable;

public class OutCallerInfo implements Serializable {

    /**
     * All four fields start as null and stay null until their setter is called.
     */
    private String mLineName;
    private String mName;
    private String mLocalPhone;
    private String mTallerexPhone;

    public String getLineName() {
        return mLineName;
    }

    public void setLineName(String mLineName) {
        this.mLineName = mLineName;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmLocalPhone() {
        return mLocalPhone;
    }

    public void setmLocalPhone(String mLocalPhone) {
        this.mLocalPhone = mLocalPhone;
    }

    public String getmTallerexPhone() {
        return mTallerexPhone;
    }

    public void setmTallerexPhone(String mTallerexPhone) {
        this.mTallerexPhone = mTallerexPhone;
    }
}
