package com.sinch.android.rtc.video;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Sinch SDK's video frame (not served): the planes that a local frame listener
 * gets to work on.
 */
public interface VideoFrame {

    class DefaultVideoFrame implements VideoFrame {
        public final ByteBuffer[] planes;
        public final int[] strides;
        public final int width;
        public final int height;
        public final int rotation;
        public final int format;

        public DefaultVideoFrame(ByteBuffer[] planes, int[] strides, int width, int height, int rotation, int format) {
            this.planes = planes;
            this.strides = strides;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.format = format;
        }
    }
}
