/*
 * Plain holder for one selectable entry in a caller or number list, with a title, a phone number
 * and its formatted form, location and ISO text, a pack id and a selection flag; it carries no
 * persistence or JSON mapping.
 */
package com.tallerex.mobile.data.models;

public class CallerItem {

    private  String mTitle;
    private long packId;
    public long getPackId() {
        return packId;
    }

    public void setPackId(long packId) {
        this.packId = packId;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }

    private String formattedNumber;

    public String getDidIso() {
        return didIso;
    }

    public void setDidIso(String didIso) {
        this.didIso = didIso;
    }

    private String didIso;
    private String didlocation;

    public String getDidlocation() {
        return didlocation;
    }

    public void setDidlocation(String didlocation) {
        this.didlocation = didlocation;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Starts as false, so a new item is unselected until setSelected is called.
     */
    private  boolean isSelected;



    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    private  String mPhone;

}
