/*
 * Plays sounds for GUI commands through one SoundPool. Per-sound state (#soundID, #streamID,
 * #canPlay, #playnow) lives inside the command maps of the host's global command map, which is
 * locked on every access. play and playResource find a command and start or stop it on the UI
 * thread, posting through the host Handler when called from another thread. A sound that is not
 * loaded yet is loaded asynchronously, and onLoadComplete plays it once ready if #playnow was set.
 * A remote source missing from the asset cache is handed to the cache's preload instead. After
 * release, play, playResource and onLoadComplete return early.
 */
package com.braririx.droidviewer.cache;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.UiResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SoundPlayer implements SoundPool.OnLoadCompleteListener
{
	/**
	 * Set to null by release; the null checks on it stop work from reaching the released pool.
	 */
	private GuiEngine host;
	
	private SoundPool soundPool;
	private boolean enabled;
	private final AudioManager audioManager;

	public SoundPlayer(GuiEngine host)
	{
		this.host = host;
		// Pool playing at most 3 streams at once on the music stream.
		soundPool = new SoundPool(0x3, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(this);
		audioManager = (AudioManager)host.getContext().getSystemService(Context.AUDIO_SERVICE);
		// The button click sound is a built-in command that playResource finds by its resource.
		Map<String, PropertyMap> globalCommands = host.getGlobalCommands();
		synchronized (globalCommands)
		{
			globalCommands.put("#click", PropertyMap.of(UiResources.clickSound, "#resourceID"));
		}
	}

	public final void release()
	{
		soundPool.release();
		soundPool = null;
		host = null;
	}

	/**
	 * Sounds play only while enabled; disabling stops every playing stream.
	 */
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// Each #streamID is removed after stopping, so later stop or play calls do not act on a
		// dead stream.
		if (!enabled && soundPool != null)
		{
			Map<String, PropertyMap> globalCommands = host.getGlobalCommands();
			synchronized (globalCommands)
			{
				for (PropertyMap command : globalCommands.values())
				{
					Integer streamId = (Integer)command.get("#streamID");
					if (streamId != null)
					{
						soundPool.stop(streamId);
						command.remove("#streamID");
					}
				}
			}
		}
	}

	public final void play(final String commandName, String value)
	{
		if (!enabled || host == null)
			return;
		final PropertyMap command;

		Map<String, PropertyMap> globalCommands = host.getGlobalCommands();
		synchronized (globalCommands)
		{
			// The first character of commandName is dropped before lookup, so "xbeep" looks up
			// "beep".
			command = globalCommands.get(commandName.substring(1));
		}

		if (command == null)
			return;

		// A value parsing to a nonzero int starts the sound; null or zero only stops it, and only
		// when the command has "releasestop" set.
		final boolean playstart = (value != null && TextUtils.parseInt(value) != 0);

		// Pool and command state are touched only on the UI thread; without a handler the request
		// is dropped.
		if (!host.isUiThread())
		{
			Handler handler = host.getHandler();
			if (handler != null)
			{
            	handler.post(new Runnable()
            	{
    				public void run()
    				{

    					if (playstart)
    						SoundPlayer.this.startPlayback(command);
    					else if (command.getBoolean("releasestop", false))
    						SoundPlayer.this.stopStream(command);
    				}
    			});
			}
		}
		else
		{
			if (playstart)
				startPlayback(command);
			else if (command.getBoolean("releasestop", false))
				stopStream(command);
		}

	}

	/**
	 * Plays the first command whose #resourceID equals rid, such as the #click command registered
	 * in the constructor.
	 */
	public final void playResource(final int rid)
	{
		if (host == null)
			return;
		
		Map<String, PropertyMap> globalCommands = host.getGlobalCommands();
		synchronized (globalCommands)
		{
			for (final PropertyMap cmd : globalCommands.values())
			{
				if (cmd.getInt("#resourceID", 0) == rid)
				{
					if (!host.isUiThread())
					{
						Handler handler = host.getHandler();
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									startPlayback(cmd);
								}
							});
						}
					}
					else
					{
						startPlayback(cmd);
					}
					return;
				}
			}
		}
	}

	/**
	 * Plays at once when already loaded; otherwise loads from the Android resource or from the
	 * cached or local file, and onLoadComplete starts playback. Load errors set #canPlay to false,
	 * which blocks later attempts.
	 */
	private void startPlayback(PropertyMap cmd)
	{
		if (!cmd.getBoolean("#canPlay", true))
			return;
		if (cmd.containsKey("#soundID"))
			playStream(cmd);
		else if (cmd.containsKey("#resourceID"))
		{
			try
			{
				// #playnow is set before loading so that onLoadComplete starts playback when the
				// load finishes.
				cmd.put("#playnow", true);
				int soundId = soundPool.load(host.getContext(), cmd.getInt("#resourceID", 0), 0x1);
				if (soundId != 0)
					cmd.put("#soundID", soundId);
			}
			catch (Exception e)
			{
				cmd.put("#canPlay", false);
			}
		}
		else
		{
			AssetCache cache = host.getResourceLoader();
			String source = cmd.getString("#sourcePath", "");

			if (source.isEmpty())
				cmd.put("#canPlay", false);
			else
			{
				// not cached yet: preload remote sources, load local files directly
				File f = cache.getCachedFile(source);
				if (f == null)
				{
					String url = host.resolveUrl(source);
					if (url.isEmpty())
						return;

					// A non-file URL is only preloaded into the cache; nothing plays now, and a
					// later call finds the cached file.
					if (!url.startsWith("file://"))
					{
						cache.preload(source, url, true, false, null, null, 1, 0, 2, null, null);
						return;
					}
					else if (url.length() == 0x7)
						return;

					try
					{
						f = new File(url.substring(0x7));
						if (!f.exists())
							return;
						if (f.isDirectory())
							return;
					}
					catch (Exception e)
					{
					}
				}

				if (f != null)
				{
					try
					{
						cmd.put("#playnow", true);
						int soundId = soundPool.load(f.getAbsolutePath(), 0x1);
						if (soundId != 0)
							cmd.put("#soundID", soundId);
					}
					catch (Exception e)
					{
						cmd.put("#canPlay", false);
					}
				}
			}
		}
	}

	/**
	 * Stops the command's earlier stream so a restart does not overlap it, then plays once at
	 * normal rate with volume current/max of the music stream, e.g. 5/15 gives 0.333; with a
	 * maximum of 0 nothing plays.
	 */
	private void playStream(PropertyMap cmd)
	{
		int soundId = cmd.getInt("#soundID", 0);
		int streamId = cmd.getInt("#streamID", -1);
		if (streamId != -1)
		{
			soundPool.stop(streamId);
			cmd.remove("#streamID");
		}

		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (maxVolume != 0.0F)
		{
			float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
			streamId = soundPool.play(soundId, volume, volume, 1, 0, 1.0F);
			if (streamId != 0)
				cmd.put("#streamID", streamId);
		}
	}

	private void stopStream(PropertyMap cmd)
	{
		int streamId = cmd.getInt("#streamID", -1);
		if (streamId != -1)
		{
			soundPool.stop(streamId);
			cmd.remove("#streamID");
		}
	}

	/**
	 * Reposts itself to the UI thread when needed. Status 0 marks the matching command playable
	 * and plays it if #playnow was pending; any other status marks it unplayable. Only the first
	 * command with that sound id is updated.
	 */
	@Override
	public final void onLoadComplete(final SoundPool pool, final int soundId, final int status)
	{
		if (host == null)
			return;
		if (!host.isUiThread())
		{
			Handler handler = host.getHandler();
			if (handler != null)
			{
            	handler.post(new Runnable()
            	{
    				public void run()
    				{
                		SoundPlayer.this.onLoadComplete(pool, soundId, status);
    				}
    			});
			}
		}
		else
		{
			Map<String, PropertyMap> globalCommands = host.getGlobalCommands();
			synchronized (globalCommands)
			{
				for (PropertyMap cmd : globalCommands.values())
				{
					if (cmd.getInt("#soundID", 0) == soundId)
					{
						if (status != 0)
							host.isLocked();
						cmd.put("#canPlay", status == 0);
						if (status == 0 && cmd.get("#playnow") != null)
						{
							cmd.remove("#playnow");
							playStream(cmd);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns a new list with one map per command, pairing "name" (#sourcePath, null for resource
	 * sounds) with "ok" (#canPlay, null before any load).
	 */
	public final List<PropertyMap> getSounds()
	{
		final Map<String, PropertyMap> globalCommands = host.getGlobalCommands();
		synchronized (globalCommands)
		{
			List<PropertyMap> sounds = new ArrayList<PropertyMap>(globalCommands.size());
	
			for (PropertyMap cmd : globalCommands.values())
				sounds.add(PropertyMap.of(cmd.get("#sourcePath"), "name", cmd.get("#canPlay"), "ok"));
	
			return sounds;
		}
	}
}
