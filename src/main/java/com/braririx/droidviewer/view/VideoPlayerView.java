package com.braririx.droidviewer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The video player that MediaView creates and drives. It keeps the playback state that VideoView
 * does not expose and tells the MediaView of movie info, load state and playback state changes.
 */
public final class VideoPlayerView extends VideoView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
	private WeakReference<MediaView> listener;
	private Uri uri;
	private boolean paused;
	private boolean completed;
	/** Set by stopPlayback, which releases the player; start opens the video again. */
	private boolean stopped;
	/** Taken from the player when it is prepared. */
	private int videoWidth;
	private int videoHeight;
	private boolean hasAudio;

	public VideoPlayerView(Context context, MediaView listener) {
		super(context);
		this.listener = new WeakReference<MediaView>(listener);
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnInfoListener(this);
	}

	private MediaView getListener() {
		return listener == null ? null : listener.get();
	}

	@Override
	public final void setVideoURI(Uri uri, Map<String, String> headers) {
		this.uri = uri;
		completed = false;
		stopped = false;
		videoWidth = 0;
		videoHeight = 0;
		hasAudio = false;
		super.setVideoURI(uri, headers);
	}

	@Override
	public final void start() {
		if (stopped && uri != null) {
			resume();
		}
		stopped = false;
		paused = false;
		completed = false;
		super.start();
		notifyPlaybackState();
	}

	@Override
	public final void pause() {
		super.pause();
		paused = true;
		notifyPlaybackState();
	}

	@Override
	public final void stopPlayback() {
		super.stopPlayback();
		stopped = true;
		paused = false;
		completed = false;
		notifyPlaybackState();
	}

	/**
	 * Opens the video again and plays it on from the current position.
	 */
	public final void reopenVideo() {
		final int position = getCurrentPosition();
		resume();
		seekTo(position);
		start();
	}

	/**
	 * Stops all notifications to the MediaView and detaches the controller.
	 */
	public final void releaseVideo() {
		setMediaController(null);
		listener = null;
		uri = null;
	}

	public final boolean hasVideoUri() {
		return uri != null;
	}

	public final boolean isLocalFile() {
		return uri != null && "file".equals(uri.getScheme());
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isCompleted() {
		return completed;
	}

	public final boolean isPausedOrCompleted() {
		return paused || completed;
	}

	public final int getVideoWidth() {
		return videoWidth;
	}

	public final int getVideoHeight() {
		return videoHeight;
	}

	public final boolean hasAudioSession() {
		return hasAudio;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		hasAudio = false;
		try {
			for (MediaPlayer.TrackInfo track : mp.getTrackInfo()) {
				if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					hasAudio = true;
				}
			}
		} catch (Exception e) {
		}

		final MediaView view = getListener();
		if (view != null) {
			view.notifyMovieInfo();
			view.notifyLoadState();
		}
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		completed = true;
		paused = false;
		notifyPlaybackState();
	}

	/**
	 * The failure is reported to the MediaView as a load state change instead of VideoView's
	 * dialog.
	 */
	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		final MediaView view = getListener();
		if (view != null) {
			view.notifyLoadState();
		}
		return true;
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			final MediaView view = getListener();
			if (view != null) {
				view.notifyLoadState();
			}
		}
		return false;
	}

	private void notifyPlaybackState() {
		final MediaView view = getListener();
		if (view != null) {
			view.notifyPlaybackState();
		}
	}
}
