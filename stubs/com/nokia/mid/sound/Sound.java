package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API. A desktop has no tone player, so a sound is silent; play and
 * stop change its state and tell its listener.
 */
public class Sound {
	
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	
	private int state = SOUND_STOPPED;
	private SoundListener listener;
	
	public Sound(byte[] data, int type) {
	}
	
	public void setGain(int gain) {
	}
	
	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}
	
	public void play(int loops) {
		setState(SOUND_PLAYING);
	}
	
	public void stop() {
		if(state == SOUND_PLAYING) {
			setState(SOUND_STOPPED);
		}
	}
	
	private void setState(int state) {
		this.state = state;
		if(listener != null) {
			listener.soundStateChanged(this, state);
		}
	}
}
