/*
 * Stand-in for Google Play services' client library, which only talks to the Play services app
 * that these machines lack. Location work is handed on to Android's LocationManager.
 */
package com.google.android.gms.common.api;

public final class Api {
}
