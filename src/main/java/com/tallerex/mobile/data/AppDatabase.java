/*
 * Declares the ReactiveAndroid database by name, at schema version 16.
 */
package com.tallerex.mobile.data;

import com.reactiveandroid.annotation.Database;

@Database(name = "TallerexMainAppDB", version = 16)
public class AppDatabase {

}
