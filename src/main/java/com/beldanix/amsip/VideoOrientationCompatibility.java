/*
 * Stores video rotations in SharedPreferences as one int per key, and key() builds each key from
 * the requested orientation and the camera. The getters return 0 when nothing was saved. The
 * setters write with commit(), which finishes the write before it returns.
 */
package com.beldanix.amsip;

import android.content.SharedPreferences;

/**
 * Keeps, per requested screen orientation and camera (front or back), the rotation of the
 * self view on screen (degrees) and of the image sent (quarter turns). Both start at 0.
 */
public class VideoOrientationCompatibility {
	private final SharedPreferences mPreferences;

	public VideoOrientationCompatibility(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	private static String key(String kind, int requestedOrientation, boolean frontCamera) {
		// Example: kind video_image_rotation, orientation 1 and the back camera give
		// video_image_rotation_1_back, so front and back values never share a key.
		return kind + "_" + requestedOrientation + (frontCamera ? "_front" : "_back");
	}

	public int getDisplayRotation(int requestedOrientation, boolean frontCamera) {
		return mPreferences.getInt(key("video_display_rotation", requestedOrientation, frontCamera), 0);
	}

	public void setDisplayRotation(int requestedOrientation, boolean frontCamera, int degrees) {
		mPreferences.edit().putInt(key("video_display_rotation", requestedOrientation, frontCamera), degrees).commit();
	}

	public int getImageRotation(int requestedOrientation, boolean frontCamera) {
		return mPreferences.getInt(key("video_image_rotation", requestedOrientation, frontCamera), 0);
	}

	public void setImageRotation(int requestedOrientation, boolean frontCamera, int quarterTurns) {
		mPreferences.edit().putInt(key("video_image_rotation", requestedOrientation, frontCamera), quarterTurns).commit();
	}
}
