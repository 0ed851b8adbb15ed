/*
 * Integer codes that tag requests so their results can be told apart.
 */
package com.ixnoro;

public class RequestCodes {
    public static int VIDEO = 1;
    public static int LOCATION = 2;
    public static int PLAY_SERVICES = 3;
}
