package com.braririx.droidviewer.cache;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.view.ButtonElementView;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;
import com.pelravel.smartcontrols.Peer;
import com.pelravel.smartcontrols.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Sounds: the button press click (with the buttonPressSound preference) and a GUI sound played by a value on its join. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest extends AppTestBase {
	@Test
	public void buttonPressPlaysTheClick() throws Exception {
		AppHost.prefs().edit().putBoolean("buttonPressSound", true).commit();
		host = AppHost.start(null);
		host.tap(host.find(ButtonElementView.class));
		ShadowSoundPool pool = pool();
		pool.notifyResourceLoaded(R.raw.click, true);
		assertTrue(host.waitFor(() -> pool.wasResourcePlayed(R.raw.click), 5000));
	}

	/** "d12=1" from a system plays the sound j="12": the first value fetches it, the next plays it. */
	@Test
	public void valueOnTheJoinPlaysTheSound() throws Exception {
		Peer system = closeAfter(Peer.tcp(0));
		media = new LocalMedia();
		media.put("/beep.wav", "audio/wav", new byte[44]);
		host = AppHost.start(media.gui("<systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + system.port
				+ "\" protocol=\"tcp\" datatype=\"iviewer\"/></systems><sounds><sound j=\"12\">beep.wav</sound></sounds>", ""));
		assertTrue("connected", host.waitFor(system.connected(), 10000));

		system.send("d12=1\u0003");
		final AssetCache cache = host.gui().getResourceLoader();
		assertTrue("fetched", host.waitFor(() -> cache.getCachedFile("beep.wav") != null, 10000));
		system.send("d12=0\u0003d12=1\u0003");
		final String path = cache.getCachedFile("beep.wav").getAbsolutePath();
		final ShadowSoundPool pool = pool();
		// The engine reports the load once SoundPool has the file
		assertTrue("played", host.waitFor(() -> {
			try {
				pool.notifyPathLoaded(path, true);
			} catch (IllegalArgumentException notLoadedYet) {
				return false;
			}
			return pool.wasPathPlayed(path);
		}, 5000));
	}

	private ShadowSoundPool pool() {
		return shadowOf((SoundPool) ReflectionHelpers.getField(host.gui().getSoundPlayer(), "soundPool"));
	}
}
