package com.sinch.android.rtc.video;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.internal.client.video.VideoEffectProcessor;

import java.nio.ByteBuffer;

import org.webrtc.VideoCapturer;

/**
 * This capture observer is used internally and contains all the logic for implementing video effects.
 */
public class SinchCaptureObserver implements VideoCapturer.CapturerObserver {

  private VideoCapturer.CapturerObserver webrtcCaptureObserver;
  private LocalVideoFrameListener localVideoFrameListener;
  VideoEffectProcessor videoEffectProcessor;
  Handler captureThreadHandler = null;
  Thread currentCaptureThread = null;

  public void setVideoEffectProcessor(VideoEffectProcessor videoEffectProcessor) {
    this.videoEffectProcessor = videoEffectProcessor;
  }

  public void setWebrtcObserver(VideoCapturer.CapturerObserver webrtcCaptureObserver) {
    this.webrtcCaptureObserver = webrtcCaptureObserver;
  }

  public void setLocalVideoFrameListener(LocalVideoFrameListener localVideoFrameListener) {
    this.localVideoFrameListener = localVideoFrameListener;
  }

  /**
   * Needs a Looper on the calling thread, since new Handler() binds to it; a new handler is made
   * whenever the capture thread changes.
   */
  private void updateCaptureThreadHandler() {
    assert Looper.myLooper() != null;
    //Recreate handler if thread has changed
    if (captureThreadHandler == null || Thread.currentThread() != currentCaptureThread) {
      currentCaptureThread = Thread.currentThread();
      captureThreadHandler = new Handler();
    }
  }


  @Override
  public void onCapturerStarted(boolean success) {
    //Preconditions
    assert webrtcCaptureObserver != null;
    //Proxy webrtc call
    webrtcCaptureObserver.onCapturerStarted(success);
  }

  @Override
  public void onCapturerStopped() {
    //Preconditions
    assert webrtcCaptureObserver != null;
    //Proxy webrtc call
    webrtcCaptureObserver.onCapturerStopped();
  }

  @Override
  public void onFrameCaptured(final org.webrtc.VideoFrame frame) {
    assert webrtcCaptureObserver != null;
    // Without both a listener and an effect processor, frames pass straight through untouched.
    if (localVideoFrameListener == null || videoEffectProcessor == null) {
      webrtcCaptureObserver.onFrameCaptured(frame);
      return;
    }

    //Get/set handler of capture thread
    updateCaptureThreadHandler();
    //Convert texture to buffer if it is a texture
    org.webrtc.VideoFrame videoFrame;
    if (frame.getBuffer() instanceof org.webrtc.VideoFrame.TextureBuffer) {
      videoFrame = videoEffectProcessor.convertTextureToBuffer(frame);
    } else {
      assert frame.getBuffer() instanceof org.webrtc.VideoFrame.I420Buffer;
      videoFrame = frame;
      // Matches the new reference the texture conversion returns, so the single release after
      // delivery is balanced; the incoming frame's own reference stays the capturer's, which
      // releases it when this call returns.
      videoFrame.retain();
    }
    //Create a VideoFrame wrapping the webrtc frame
    final org.webrtc.VideoFrame.I420Buffer i420Buffer = videoFrame.getBuffer().toI420();
    final VideoFrame.DefaultVideoFrame convertedFrame = new VideoFrame.DefaultVideoFrame(
        new ByteBuffer[]{i420Buffer.getDataY().duplicate(), i420Buffer.getDataU().duplicate(), i420Buffer.getDataV().duplicate()},
        new int[]{i420Buffer.getStrideY(), i420Buffer.getStrideU(), i420Buffer.getStrideV()},
        i420Buffer.getWidth(),
        i420Buffer.getHeight(),
        videoFrame.getRotation(),
        ImageFormat.YUV_420_888
    );
    // The converted frame only duplicates the plane buffers, which share memory with the I420
    // buffer; releasing it here means the listener must not expect those planes to stay valid
    // after webrtc releases the processed frame.
    i420Buffer.release();
    //Send video frame buffer to app dev
    final Handler finalHandler = captureThreadHandler;
    // This frame holds one reference that is released only after webrtc receives it; if the
    // listener never calls onFrameProcessed, the frame is never released.
    final org.webrtc.VideoFrame processedFrame = videoFrame;
    localVideoFrameListener.onFrame(convertedFrame, new ProcessedVideoFrameListener() {
      @Override
      public void onFrameProcessed() {
        // The listener may call back from any thread, so delivery to webrtc is posted back to the
        // capture thread's handler captured when the frame arrived.
        finalHandler.post(new Runnable() {
          @Override
          public void run() {
            //call webrtc
            webrtcCaptureObserver.onFrameCaptured(processedFrame);
            //We are finished with the internal processed frame
            processedFrame.release();
          }
        });
      }
    });
  }

  @Deprecated
  @Override
  public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timestamp) {
    throw new UnsupportedOperationException("Deprecated and not implemented.");
  }

  @Deprecated
  @Override
  public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {
    throw new UnsupportedOperationException("Deprecated and not implemented.");
  }
}
