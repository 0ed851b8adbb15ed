/*
 * Fixed recording dimensions, 1280 by 720 pixels, used by Recorder's prepare.
 */
package com.ixnoro;

public class VideoSize {

    static int getWidth() {
        return 1280;
    }

    static int getHeight() {
        return 720;
    }
}
