/*
 * Static flags shared between call code and sound capture, each false until something sets it.
 */
package com.beldanix.amsip;

/**
 * Flags the engine's sound capture reads: restart re-opens the microphone after a route change,
 * stop halts it, muted sends silence.
 */
public class AudioInput {
	public static boolean restart = false;
	public static boolean stop = false;
	public static boolean muted = false;
}
