/*
 * Feeds 2x2 WebRTC frames to SinchCaptureObserver and records what reaches the observer behind it,
 * on which thread, and how often a frame's buffer is released. Without a local frame listener, a
 * frame must go through at once, unchanged and unreleased. With a listener, the listener gets the
 * frame's planes, strides and rotation, and the frame goes on only after the listener reports it
 * processed and the main looper runs; the buffer is then released once.
 */
package com.sinch.android.rtc.video;

import com.sinch.android.rtc.internal.client.video.VideoEffectProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoCapturer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SinchCaptureObserverTest {
    private final List<org.webrtc.VideoFrame> delivered = new ArrayList<>();
    private final List<Thread> deliveredOn = new ArrayList<>();
    /**
     * Counts runs of the buffer's release callback, which WebRTC runs when the buffer's reference
     * count reaches zero.
     */
    private int releases;
    /**
     * A 2x2 I420 frame has a 4-byte Y plane with stride 2, and 1x1 U and V planes; rewind puts the
     * position back to 0 after the put.
     */
    private final ByteBuffer y = (ByteBuffer) ByteBuffer.allocateDirect(4).put(new byte[]{1, 2, 3, 4}).rewind();

    private final VideoCapturer.CapturerObserver webrtc = new VideoCapturer.CapturerObserver() {
        public void onCapturerStarted(boolean success) {
        }

        public void onCapturerStopped() {
        }

        public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timestamp) {
        }

        public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
        }

        public void onFrameCaptured(org.webrtc.VideoFrame frame) {
            delivered.add(frame);
            deliveredOn.add(Thread.currentThread());
        }
    };

    private org.webrtc.VideoFrame frame() {
        return new org.webrtc.VideoFrame(JavaI420Buffer.wrap(2, 2, y, 2, ByteBuffer.allocateDirect(1), 1,
                ByteBuffer.allocateDirect(1), 1, new Runnable() {
                    @Override
                    public void run() {
                        releases++;
                    }
                }), 90, 1);
    }

    @Test
    public void framesPassStraightThroughWithoutAListener() {
        SinchCaptureObserver observer = new SinchCaptureObserver();
        observer.setWebrtcObserver(webrtc);
        observer.setVideoEffectProcessor(new VideoEffectProcessor());
        org.webrtc.VideoFrame frame = frame();
        observer.onFrameCaptured(frame);
        assertSame(frame, delivered.get(0));
        // The test still holds the only reference, so a pass-through must not release it.
        assertEquals(0, releases);
    }

    @Test
    public void listenerGetsThePlanesAndTheFrameGoesOnOnceProcessed() throws Exception {
        final VideoFrame.DefaultVideoFrame[] seen = new VideoFrame.DefaultVideoFrame[1];
        final ProcessedVideoFrameListener[] done = new ProcessedVideoFrameListener[1];
        SinchCaptureObserver observer = new SinchCaptureObserver();
        observer.setWebrtcObserver(webrtc);
        observer.setVideoEffectProcessor(new VideoEffectProcessor());
        observer.setLocalVideoFrameListener(new LocalVideoFrameListener() {
            @Override
            public void onFrame(VideoFrame videoFrame, ProcessedVideoFrameListener processed) {
                seen[0] = (VideoFrame.DefaultVideoFrame) videoFrame;
                done[0] = processed;
            }
        });
        org.webrtc.VideoFrame frame = frame();
        observer.onFrameCaptured(frame);
        // The capturer lets go of its own reference once the observer returns
        frame.release();

        // ByteBuffer.equals compares the remaining bytes, so this checks the plane's contents from
        // its position, not that it is the same buffer.
        assertEquals(y, seen[0].planes[0]);
        assertEquals(2, seen[0].strides[0]);
        assertEquals(90, seen[0].rotation);
        assertTrue(delivered.isEmpty());

        Thread listenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                done[0].onFrameProcessed();
            }
        });
        listenerThread.start();
        listenerThread.join();
        // The count was 1 on creation and the test released it above, yet the callback has not
        // run, so the observer is expected to hold a reference. The done call from another thread
        // only queues delivery on the main looper.
        assertTrue(delivered.isEmpty());
        assertEquals(0, releases);
        shadowOf(getMainLooper()).idle();

        assertSame(frame, delivered.get(0));
        assertSame(Thread.currentThread(), deliveredOn.get(0));
        // After forwarding, the observer lets go of its reference, the count reaches 0 and the
        // callback runs once.
        assertEquals(1, releases);
    }
}
