package com.sinch.android.rtc.internal.client.video;

import org.webrtc.VideoFrame;

/**
 * Stand-in for the Sinch SDK's internal effect processor (not served): gives a texture frame's
 * pixels as a new frame in memory, which holds its own reference.
 */
public class VideoEffectProcessor {
    public VideoFrame convertTextureToBuffer(VideoFrame frame) {
        return new VideoFrame(frame.getBuffer().toI420(), frame.getRotation(), frame.getTimestampNs());
    }
}
