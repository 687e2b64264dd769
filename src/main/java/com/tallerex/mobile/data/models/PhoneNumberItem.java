package com.tallerex.mobile.data.models;

/**
 * A phone number with a label (a phone type, "SMS", "contact" or a receive time). Two items are
 * equal when their phones are equal, whatever the label.
 */
public class PhoneNumberItem {

    private String mPhone;
    private String mType;

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhoneNumberItem)) return false;
        String other = ((PhoneNumberItem) o).mPhone;
        return mPhone == null ? other == null : mPhone.equals(other);
    }

    @Override
    public int hashCode() {
        return mPhone == null ? 0 : mPhone.hashCode();
    }
}
