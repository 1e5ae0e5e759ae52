/*
 * A shared instance whose methods are all synchronized. createSound stores a Sound under the next
 * counter value and loads it into the pool. The other sound methods look the Sound up by that
 * reference and act on the streamId of its latest play. All pool access goes through pool(), which
 * builds the pool again and reloads every stored sound once Pool has been released. The music is a
 * separate MediaPlayer, replaced by setBGM and released by unloadBGM.
 */
package com.pelrevex.CcUtils;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.TreeMap;

/**
 * Sound effects from the app's assets in a SoundPool, by reference, and one background music
 * track in a MediaPlayer. CcUtils.onPause may release Pool; it is rebuilt, with every sound
 * loaded again, on the next use.
 */
public final class SoundManager
{
	static final class Sound
	{
		String fileName;
		int soundId;
		int streamId;
		float volume = 1.0f;
		boolean repeat = false;
	}

	public static final SoundManager Instance = new SoundManager();

	/** Set while the app pauses: SoundFadeUpdateTask fades the music out and unloads it. */
	public boolean terminating = false;

	public SoundPool Pool = null;

	public float BGMVolume = 1.0f;

	private final TreeMap<Integer, Sound> sounds = new TreeMap<Integer, Sound>();
	private int counter = 0;
	private MediaPlayer bgm = null;

	private SoundPool pool()
	{
		if (Pool == null)
		{
			// Up to 16 streams play at once on the music stream type; the last argument is the
			// sample-rate quality.
			Pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);

			for (Sound sound : sounds.values())
			{
				// Reloading gives each sound a new id in place of its id from the released pool.
				sound.soundId = load(sound.fileName);
			}
		}

		return Pool;
	}

	private int load(String fileName)
	{
		try
		{
			AssetFileDescriptor fd = CcUtils.context.getAssets().openFd(fileName);
			// Loaded at priority 1; any failure returns 0, which is then kept as the sound's id.
			return Pool.load(fd, 1);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public synchronized int createSound(String fileName)
	{
		Sound sound = new Sound();
		sound.fileName = fileName;
		// pool() must run first, because load uses Pool directly.
		pool();
		sound.soundId = load(fileName);
		// References start at 1 and are never reused, even after disposeSound.
		sounds.put(++counter, sound);
		return counter;
	}

	public synchronized void disposeSound(int ref)
	{
		// ref must come from createSound and not have been disposed yet.
		Sound sound = sounds.remove(ref);
		pool().unload(sound.soundId);
	}

	public synchronized void playSound(int ref)
	{
		Sound sound = sounds.get(ref);
		// Both channels get the sound's volume, at priority 1 and normal rate. Loop -1 repeats
		// forever and 0 plays once. The returned streamId is what pause, stop and the setters act
		// on.
		sound.streamId = pool().play(sound.soundId, sound.volume, sound.volume, 1, sound.repeat ? -1 : 0, 1.0f);
	}

	public synchronized void pauseSound(int ref)
	{
		// Acts on the most recent play only; a sound never played still has streamId 0.
		pool().pause(sounds.get(ref).streamId);
	}

	public synchronized void stopSound(int ref)
	{
		pool().stop(sounds.get(ref).streamId);
	}

	public synchronized float getSoundVolume(int ref)
	{
		return sounds.get(ref).volume;
	}

	public synchronized void setSoundVolume(int ref, float volume)
	{
		Sound sound = sounds.get(ref);
		sound.volume = volume;
		// The volume is stored for later plays and also applied to the stream already playing.
		pool().setVolume(sound.streamId, volume, volume);
	}

	public synchronized boolean getRepeat(int ref)
	{
		return sounds.get(ref).repeat;
	}

	public synchronized void setRepeat(int ref, boolean repeat)
	{
		Sound sound = sounds.get(ref);
		sound.repeat = repeat;
		// Like setSoundVolume: stored for later plays and applied to the current stream.
		pool().setLoop(sound.streamId, repeat ? -1 : 0);
	}

	/**
	 * Loads the music from an asset, in place of any earlier one; it loops once started.
	 */
	public synchronized void setBGM(String fileName)
	{
		// The old track is released first, so a failed load leaves no music at all.
		unloadBGM();

		try
		{
			AssetFileDescriptor fd = CcUtils.context.getAssets().openFd(fileName);
			bgm = new MediaPlayer();
			bgm.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// The descriptor is closed once the player has its data source, before prepare.
			fd.close();
			bgm.setLooping(true);
			// prepare is synchronous, so startBGM can play the track right away.
			bgm.prepare();
		}
		catch (Exception e)
		{
			// Any failure releases the half-built player, so bgm is either prepared or null.
			unloadBGM();
		}
	}

	public synchronized void startBGM()
	{
		if (bgm != null)
		{
			bgm.start();
		}
	}

	public synchronized void stopBGM()
	{
		if (bgm != null)
		{
			bgm.pause();
			// Rewinding after the pause makes the next startBGM begin at the start.
			bgm.seekTo(0);
		}
	}

	public synchronized void pauseBGM()
	{
		if (bgm != null)
		{
			bgm.pause();
		}
	}

	public synchronized void unloadBGM()
	{
		if (bgm != null)
		{
			bgm.release();
			bgm = null;
		}
	}

	public synchronized boolean isBGMPlaying()
	{
		return bgm != null && bgm.isPlaying();
	}

	public synchronized void setBGMVolume(float volume)
	{
		// Kept even when no track is loaded.
		BGMVolume = volume;

		if (bgm != null)
		{
			bgm.setVolume(volume, volume);
		}
	}
}
