/*
 * A static flag, false until set, that restarts sound playback.
 */
package com.beldanix.amsip;

/**
 * Flag the engine's sound playback reads: restart re-opens the output after a route change.
 */
public class AudioOutput {
	public static boolean restart = false;
}
