package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API. A desktop has neither a backlight nor a vibra motor, so
 * both calls do nothing.
 */
public class DeviceControl {
	
	public static void setLights(int num, int level) {
	}
	
	public static void startVibra(int frequency, long duration) {
	}
}
