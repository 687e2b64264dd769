/*
 * Maps one phone contact to a row of the PhoneContactItems table through ReactiveAndroid. A name,
 * a divider flag, a photo flag and the contact and photo ids are each set separately, while the
 * primary key can only be read here, never set.
 */
package com.tallerex.mobile.data.models;

import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.tallerex.mobile.data.AppDatabase;

@Table(database = AppDatabase.class, name = "PhoneContactItems")
public class PhoneContactItem extends Model {

    @PrimaryKey(name = "id")
    private Long id;
    /**
     * The name starts as "", so getName and getItemForIndex return "" rather than null for an item
     * whose name was never set.
     */
    @Column(name = "name")
    private String name = "";
    /**
     * Stored as an int rather than a boolean, so setHas_divider takes a number.
     */
    @Column(name = "has_divider")
    private int has_divider;
    @Column(name = "has_photo")
    private boolean hasPhoto;


    public Long getId() {
        return id;
    }

    public int getHas_divider() {
        return has_divider;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public void setHas_divider(int has_divider) {
        this.has_divider = has_divider;
    }

    /**
     * This is a primitive long, as is contact_id below, so an item whose id was never set holds 0
     * rather than null.
     */
    @Column(name = "contact_photo_id")
    private long contact_photo_id;

    public long getContact_photo_id() {
        return contact_photo_id;
    }

    public void setContact_photo_id(long contact_photo_id) {
        this.contact_photo_id = contact_photo_id;
    }

    /**
     * Returns the same name field that getName returns.
     */
    public String getItemForIndex() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "contact_id")
    private long contact_id;

    public long getContact_id() {
        return contact_id;
    }

    public void setContact_id(long contact_id) {
        this.contact_id = contact_id;
    }
}
