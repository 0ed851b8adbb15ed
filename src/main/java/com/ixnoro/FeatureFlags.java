package com.ixnoro;

// Manually configured feature flags.
public class FeatureFlags {

    // Whether recorded video also includes audio.
    public static boolean SHOULD_RECORD_AUDIO = true;
}
