/*
 * Plays MIDI tracks held in 20 player slots, which playNotes loads from resources named after note
 * numbers. playTone stops the current slot's player and starts the requested one, remembering the
 * slot and loop count so resume can restart it, and pause stops playback through release.
 * playTone, pause and resume do nothing while enabled is false, and every exception is printed and
 * swallowed.
 */
package kongo;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class MusicPlayer extends Sound {
	private Player[] players;
	private int currentSlot;
	private int currentLoop;

	protected MusicPlayer() {
		players = new Player[20];
		currentSlot = 0;
		currentLoop = 1;
		for (int i = 0; i < 20; ++i) {
			players[i] = null;
		}
	}

	/**
	 * Entry i loads "/mid/<notes[i]>.mid" into slot i, and a negative entry empties that slot;
	 * length must not exceed 20. One failure stops loading of the remaining entries.
	 */
	public void playNotes(int notes[], int length) {
		try {
			for (int noteIndex = 0; noteIndex < length; ++noteIndex) {
				if (notes[noteIndex] >= 0)
				{
					InputStream in = getClass().getResourceAsStream("/mid/" + notes[noteIndex] + ".mid");
					players[noteIndex] = Manager.createPlayer(in, "audio/midi");
				} else {
					players[noteIndex] = null;
				}
			}
		} catch ( Exception e ) {
			System.out.println(e.toString());
		}
	}

	public void stop() {
		try {
			for (int trackIndex = 0; trackIndex < 20; ++trackIndex) {
				if (players[trackIndex] != null)
				{
					players[trackIndex].stop();
				}
			}
		} catch ( Exception e ) {
			System.out.println(e.toString());
		}
	}

	public void pause() {
		if (!enabled) {
			return;
		}
		release();
	}

	public void playTone(int slot, int loops) {
		if (!enabled) {
			return;
		}
		try {
			// An empty slot returns before release, so whatever is playing keeps going.
			if (players[slot] == null) {
				return;
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		release();
		// A loop count of 0 becomes -1, which setLoopCount treats as looping forever.
		if (loops == 0) {
			loops = -1;
		}
		try {
			players[slot].setLoopCount(loops);
			players[slot].prefetch();
			players[slot].start();
		} catch ( Exception e ) {
			System.out.println(e.toString());
		}
		currentSlot = slot;
		currentLoop = loops;
	}

	public void resume() {
		if (!enabled) {
			return;
		}
		playTone(currentSlot, currentLoop);
	}

	public void setVolume(int volume) {
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 100) {
			volume = 100;
		}
	}

	/**
	 * Stops only the player in currentSlot, the last slot started by playTone, or slot 0 before
	 * any start.
	 */
	public void release() {
		try {
			if (players[currentSlot] == null) {
				return;
			}
			players[currentSlot].stop();
		} catch ( Exception e ) {
			System.out.println(e.toString());
		}
	}

}
