package com.sinch.android.rtc.video;

/**
 * Stand-in for the Sinch SDK's hook (not served) through which the app sees, and may change,
 * each captured frame before it is sent.
 */
public interface LocalVideoFrameListener {
    void onFrame(VideoFrame videoFrame, ProcessedVideoFrameListener processedVideoFrameListener);
}
