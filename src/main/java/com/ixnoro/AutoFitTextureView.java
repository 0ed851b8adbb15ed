package com.ixnoro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

// The camera preview's texture view, inflated from fragment_camera2_video.
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
