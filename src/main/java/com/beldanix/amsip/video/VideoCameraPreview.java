/*
 * Shows a camera's preview on a child SurfaceView and passes its frames to a callback through two
 * reused buffers. The preview starts only when both a camera and a surface exist. Whichever of
 * setCamera or surfaceCreated comes second attaches the display and starts it, and
 * surfaceDestroyed stops it but keeps the camera. Layout turns the surface for quarter rotations
 * and moves it out of sight when hidden. The static resizeDecision tells the engine whether frames
 * need resizing.
 */
package com.beldanix.amsip.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.beldanix.amsip.AmsipTask;

import java.io.IOException;

/**
 * The local camera preview of a video call: a SurfaceView (child 0) showing the camera, whose
 * frames go, in reused buffers, to the preview callback the screen gives.
 */
public class VideoCameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	/** True once the engine's source size converter has been set for the camera. */
	public static boolean addConverter = false;

	private final SurfaceView mSurfaceView;
	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private boolean mSurfaceReady = false;
	private boolean mHide = false;
	private int mRotateValue = 0;

	public VideoCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);
		mSurfaceView.getHolder().addCallback(this);
	}

	/**
	 * The encoder takes 640x480 frames; a camera previewing at another size goes through the
	 * engine's size converter.
	 */
	public static void resizeDecision(Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Example: a 640x480 preview passes 0 and a 320x240 preview passes 1; the flag is set
		// either way.
		AmsipTask.getAmsipTask().setsourcesizeconverter(size.width == 640 && size.height == 480 ? 0 : 1);
		addConverter = true;
	}

	/** A hidden preview keeps its camera running but is laid out below its own bottom. */
	public void setHide(boolean hide) {
		mHide = hide;
		requestLayout();
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		mPreviewCallback = callback;
	}

	/** Shows camera (null detaches it) and starts its preview once the surface exists. */
	public void setCamera(Camera camera) {
		// When the surface exists, switchCamera has already called setPreviewDisplay, so
		// startPreview comes after it; without a surface, surfaceCreated does both later.
		switchCamera(camera);
		if (mCamera != null && mSurfaceReady)
			mCamera.startPreview();
	}

	/** Attaches another camera; the caller starts its preview. */
	public void switchCamera(Camera camera) {
		// The callback is read here, so setPreviewCallback must be called before this for the
		// camera to receive it.
		mCamera = camera;
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
		// One frame's byte count; for example, 640x480 at 12 bits per pixel is 460800 bytes.
		int length = size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
		// Two buffers let the camera fill one frame while the callback holds the other; with
		// buffered callbacks, frames arrive only in buffers that were queued.
		camera.addCallbackBuffer(new byte[length]);
		camera.addCallbackBuffer(new byte[length]);
		camera.setPreviewCallbackWithBuffer(mPreviewCallback);
		if (mSurfaceReady)
			attach();
	}

	/** 90 and 270 turn the preview a quarter, so its width and height swap. */
	public void setRotateValue(int degrees) {
		mRotateValue = degrees;
		requestLayout();
	}

	private void attach() {
		try {
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t, top = mHide ? height : 0;
		// For 90 or 270, a view 480 wide and 640 high lays out a surface 640 wide and 480 high.
		if (mRotateValue == 90 || mRotateValue == 270)
			mSurfaceView.layout(0, top, height, top + width);
		else
			mSurfaceView.layout(0, top, width, top + height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mCamera != null) {
			attach();
			mCamera.startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
