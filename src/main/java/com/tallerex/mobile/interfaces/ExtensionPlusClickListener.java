package com.tallerex.mobile.interfaces;

public interface ExtensionPlusClickListener {
    //index of clicked item
    void onPlusClicked(Integer index);
}
