/*
 * Keeps each value as a public static field with no accessors or locking, so every reader sees
 * whatever the last writer stored until something overwrites it; the tests set and read these
 * fields directly.
 */
package com.beldabex.bigbellytelefon;

import android.graphics.Bitmap;
import android.location.Location;

import com.android.volley.RequestQueue;

import okhttp3.OkHttpClient;

/**
 * Static state shared by the screens, dialogs and the GPS service for one login.
 */
public class Comun {
    public static RequestQueue smartQueue;
    public static OkHttpClient client;
    /**
     * Null until a position is known; MapFragment2 then centres on it and marks the driver, and
     * the tests assign it to place the phone.
     */
    public static Location currentLocation;

    public static int idSofer;
    public static int idMasina;
    public static int idSoferMasina;
    public static int nrComenziNeconfirmate;

    public static String numeSofer;
    public static String telefonSofer;
    public static String tokenSofer;
    public static String nrInmatriculare;
    public static String device_id;
    public static String cod_pin;
    public static String currentOrderUniqueid;

    public static boolean isListaMesajeShowing;

    public static Bitmap bitmapAvatarSofer;
}
