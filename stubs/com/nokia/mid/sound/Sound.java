/*
 * Stand-in for the phone's Nokia UI sound API (com.nokia.mid.sound.Sound), which no package
 * registry serves. The phone's sound device is not rebuilt: a Sound holds its clip and keeps the
 * state that play and stop give it, as getState() reports it (0 while playing, 1 when stopped).
 */
package com.nokia.mid.sound;

public class Sound {

	private final byte[] data;
	private final int type;
	private int state = 1;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
