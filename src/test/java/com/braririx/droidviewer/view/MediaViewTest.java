/*
 * Tests video elements with Robolectric's shadow media player and, where scripts take part, a
 * ScriptPage connection to the /rpc channel. Each GUI is served by LocalMedia. scripted() adds a
 * script so that the script server runs, and opened() compares the shown VideoPlayerView's private
 * mUri with a LocalMedia URL. Playback is driven by setting joins through host.gui().setValue. The
 * surface creation is reported to the player by hand before it opens its video.
 */
package com.braririx.droidviewer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.ScriptPage;
import com.pelravel.smartcontrols.AppHost;
import com.pelravel.smartcontrols.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The video element: its player gets the video's URI, its play trigger toggles play and pause, and scripts hear of it. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest extends AppTestBase {
	@Test
	public void videoGetsItsUriAndReportsPlayAndPause() throws Exception {
		// Collects the shadow of every MediaPlayer created; the last entry is the one the element
		// set up most recently.
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		// Every source gets media info with a 1000 ms duration and no preparation delay, whatever
		// URI the element hands it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		media = new LocalMedia();
		media.put("/x.js", "application/javascript", "CF.userMain = function () {};".getBytes("UTF-8"));
		host = AppHost.start(media.gui("<script name=\"x.js\"/>",
				"<video j=\"5\" x=\"50\" y=\"50\" w=\"320\" h=\"240\" url=\"clip.mp4\" play=\"21\" showcontrols=\"1\"/>"));
		// Waits for the script server before the channel is opened.
		assertTrue(ScriptPage.awaitServer(host));
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
		// Registers callback c1 for MoviePlaybackStateChanged on s5; its reply must come back with
		// a null result and error before anything else is read.
		page.send("{\"cmd\":\"listen\",\"args\":[\"MoviePlaybackStateChanged\",\"s5\"],\"callback\":\"c1\"}");
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));

		// The player opens the video once its surface exists
		assertTrue(host.waitFor(() -> host.find(VideoPlayerView.class) != null, 5000));
		VideoPlayerView video = host.find(VideoPlayerView.class);
		SurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		// Each registered callback is told the surface exists, and only then is the player's
		// source URI read.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
		assertEquals(media.url("/clip.mp4"), players.get(players.size() - 1).getSourceUri().toString());

		// The play trigger toggles: 1 then 0 leaves the video playing, and the next 1 pauses it.
		host.gui().setValue("d21", "1");
		host.gui().setValue("d21", "0");
		assertTrue("playing", host.waitFor(() -> video.isPlaying(), 5000));
		host.gui().setValue("d21", "1");
		assertTrue("paused", host.waitFor(() -> video.isPaused() && !video.isPlaying(), 5000));

		// pull answers the script calls queued for the page as an escaped JSON string, hence the
		// backslashed quotes in the searches.
		page.send("{\"cmd\":\"pull\",\"args\":[],\"callback\":\"c2\"}");
		String scripts = page.receive(host);
		int play = scripts.indexOf("\\\"playing\\\":true");
		// The search for paused starts where playing was found, so the two states must arrive in
		// that order; -1 for either fails the assert.
		int pause = scripts.indexOf("\\\"paused\\\":true", play);
		assertTrue(scripts, scripts.contains("CF.fire(\\\"MoviePlaybackStateChanged\\\",\\\"s5\\\"") && play != -1 && pause != -1);
	}

	/** A video that the GUI caches plays from the cached file once the cache holds it. */
	@Test
	public void cachedVideoPlaysFromTheCache() throws Exception {
		media = new LocalMedia();
		// A short body is enough, since only the caching and the choice of a local file are
		// checked.
		media.put("/clip.mp4", "video/mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		host = AppHost.start(media.gui("", "<video j=\"5\" x=\"50\" y=\"50\" w=\"320\" h=\"240\" url=\"clip.mp4\" cache=\"1\"/>"));
		// Waits until the resource loader has a cached file for the element's relative URL.
		assertTrue("cached", host.waitFor(() -> host.gui().getResourceLoader().getCachedFile("clip.mp4") != null, 10000));
		// Clearing s5 and setting it back makes the element open clip.mp4 again, now that the
		// cache holds it.
		host.gui().setValue("s5", "");
		host.gui().setValue("s5", "clip.mp4");
		assertTrue(host.waitFor(() -> host.find(VideoPlayerView.class) != null, 5000));
		assertTrue(host.find(VideoPlayerView.class).isLocalFile());
	}

	/** A video's credentials go with the URLs it opens while it has a user name, not with a later one. */
	@Test
	public void credentialsGoOnlyWithTheirUserName() throws Exception {
		host = scripted("", "<video j=\"5\" x=\"50\" y=\"50\" w=\"320\" h=\"240\" url=\"a.mp4\" auth_user=\"u\" auth_password=\"p\" auth_method=\"basic\"/>");
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
		assertTrue(host.waitFor(() -> opened("/a.mp4"), 5000));
		// The headers the player was handed for a.mp4, read from its private mHeaders field.
		Map<String, String> headers = ReflectionHelpers.getField(host.find(VideoPlayerView.class), "mHeaders");
		assertEquals("Basic dTpw", headers.get("Authorization"));
		// setToken empties auth_username on s5. Its reply is awaited before the URL changes, so
		// the emptied name is in place when b.mp4 opens.
		page.send("{\"cmd\":\"setToken\",\"args\":[\"s5\",\"auth_username\",\"\"],\"callback\":\"c1\"}");
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));
		host.gui().setValue("s5", "b.mp4");
		assertTrue(host.waitFor(() -> opened("/b.mp4"), 5000));
		// With no user name the player gets no header map at all, not an empty one.
		assertNull(ReflectionHelpers.getField(host.find(VideoPlayerView.class), "mHeaders"));
	}

	/** A video in a list row opens the URL of its item, whose tokens may lack the credentials or their method. */
	@Test
	public void listRowVideoOpensItsItemsUrl() throws Exception {
		host = scripted("<subpage name=\"row\" w=\"320\" h=\"240\"><video j=\"5\" x=\"0\" y=\"0\" w=\"320\" h=\"240\"/></subpage>",
				"<list j=\"3\" x=\"0\" y=\"0\" w=\"320\" h=\"480\" contentSub=\"row\"/>");
		ScriptPage page = closeAfter(new ScriptPage(ScriptPage.port(host), "/rpc"));
		// listAdd gives row 0 the value a.mp4 for s5, and the row's video must open it.
		page.send("{\"cmd\":\"listAdd\",\"args\":[\"l3\",[{\"s5\":\"a.mp4\"}]],\"callback\":\"c1\"}");
		assertEquals("{\"callback\":\"c1\",\"result\":null,\"error\":null}", page.receive(host));
		assertTrue(host.waitFor(() -> opened("/a.mp4"), 5000));
		// listUpdate addresses the row by index and changes only s5.
		page.send("{\"cmd\":\"listUpdate\",\"args\":[\"l3\",[{\"index\":0,\"s5\":\"b.mp4\"}]],\"callback\":\"c2\"}");
		assertEquals("{\"callback\":\"c2\",\"result\":null,\"error\":null}", page.receive(host));
		assertTrue(host.waitFor(() -> opened("/b.mp4"), 5000));
		// Here s5 is an object holding a value and tokens. The tokens give a user name but no
		// password or method, and the video must still open c.mp4.
		page.send("{\"cmd\":\"listUpdate\",\"args\":[\"l3\",[{\"index\":0,\"s5\":{\"value\":\"c.mp4\",\"tokens\":{\"auth_username\":\"u\"}}}]],\"callback\":\"c3\"}");
		assertEquals("{\"callback\":\"c3\",\"result\":null,\"error\":null}", page.receive(host));
		assertTrue(host.waitFor(() -> opened("/c.mp4"), 5000));
	}

	/** Starts a GUI with a script and these templates and elements; answers once its script server runs. */
	private AppHost scripted(String templates, String elements) throws Exception {
		// Sets the media and host fields as well, so AppTestBase stops both after the test.
		media = new LocalMedia();
		media.put("/x.js", "application/javascript", "CF.userMain = function () {};".getBytes("UTF-8"));
		host = AppHost.start(media.gui("<script name=\"x.js\"/>" + templates, elements));
		assertTrue(ScriptPage.awaitServer(host));
		return host;
	}

	/** Whether the shown video player has that media path as its video. */
	private boolean opened(String path) {
		VideoPlayerView video = host.find(VideoPlayerView.class);
		// The cast to Object picks String.valueOf(Object), which turns a null mUri into the text
		// null. That text never equals a media URL, so a player with no URI counts as not opened.
		return video != null && media.url(path).equals(String.valueOf((Object) ReflectionHelpers.getField(video, "mUri")));
	}
}
