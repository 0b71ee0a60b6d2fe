/*
 * Holds, in one static field, the audio stream that calls use.
 */
package com.beldanix.amsip;

import android.media.AudioManager;

/**
 * The audio stream calls play on; the volume keys control it during a call.
 */
public class AudioCompatibility {
	public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
}
