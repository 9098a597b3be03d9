package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API: told when a sound starts or stops.
 */
public interface SoundListener {
	
	public void soundStateChanged(Sound sound, int event);
}
