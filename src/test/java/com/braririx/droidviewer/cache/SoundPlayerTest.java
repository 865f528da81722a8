package com.braririx.droidviewer.cache;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.view.ButtonElementView;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/** Sounds: the button press click (with the buttonPressSound preference) and a GUI sound played by a value on its join. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
	private AppHost host;
	private LocalMedia media;
	private ServerSocket system;

	@After
	public void stop() throws Exception {
		if (host != null) host.stop();
		if (media != null) media.stop();
		if (system != null) system.close();
	}

	@Test
	public void buttonPressPlaysTheClick() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.braririx.droidviewer.prefs", Context.MODE_PRIVATE)
				.edit().putBoolean("buttonPressSound", true).commit();
		host = AppHost.start(null);
		press(LocalMedia.find(host, ButtonElementView.class));
		ShadowSoundPool pool = pool();
		pool.notifyResourceLoaded(R.raw.click, true);
		host.settle(50);
		assertTrue(pool.wasResourcePlayed(R.raw.click));
	}

	/** "d12=1" from a system plays the sound j="12": the first value fetches it, the next plays it. */
	@Test
	public void valueOnTheJoinPlaysTheSound() throws Exception {
		system = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final AtomicReference<Socket> client = new AtomicReference<Socket>();
		new Thread(() -> { try { client.set(system.accept()); } catch (Exception e) { } }).start();
		media = new LocalMedia();
		media.put("/beep.wav", "audio/wav", new byte[44]);
		host = AppHost.start(media.gui("<systems><system name=\"S\" ip=\"127.0.0.1\" port=\"" + system.getLocalPort()
				+ "\" protocol=\"tcp\" datatype=\"iviewer\"/></systems><sounds><sound j=\"12\">beep.wav</sound></sounds>", ""));
		assertTrue("connected", host.waitFor(() -> client.get() != null, 10000));

		OutputStream out = client.get().getOutputStream();
		out.write("d12=1\u0003".getBytes("US-ASCII"));
		out.flush();
		final AssetCache cache = host.gui().getResourceLoader();
		assertTrue("fetched", host.waitFor(() -> cache.getCachedFile("beep.wav") != null, 10000));
		out.write("d12=0\u0003d12=1\u0003".getBytes("US-ASCII"));
		out.flush();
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
		return shadowOf((SoundPool) ReflectionHelpers.getField(host.gui().getPushManager(), "soundPool"));
	}

	/** Presses and releases the view as a finger would, through the activity. */
	private void press(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		host.activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		host.activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
