/*
 * Plain holder, not persisted, for a phone number split into a code part and a phone part, kept
 * next to the original unsplit text.
 */
package com.tallerex.mobile.data.models;

public class PhoneStruct {

    /**
     * Each field starts as "", so a getter returns "" until a setter stores some other value,
     * which may be null.
     */
    private String mCode = "";
    private String mPhone = "";
    private String mOriginalPhone = "";

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getOriginalPhone() {
        return mOriginalPhone;
    }

    public void setOriginalPhone(String mOriginalPhone) {
        this.mOriginalPhone = mOriginalPhone;
    }
}
