/*
 * Owns one MediaPlayer and draws it on a child SurfaceView. open sets the source and starts async
 * preparation, and onPrepared then starts playback. Every state change goes through report, which
 * stores it before calling the listener, and the stored state gates later events. The surface is
 * resized whenever MediaPlayer reports a video size. destroy releases the MediaPlayer, so no other
 * method may be called after it.
 */
package com.unity3d.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileInputStream;

/**
 * The full-screen view a video plays in: a SurfaceView showing a MediaPlayer, sized to the screen by the
 * scaling mode. It tells its listener each state: PREPARING, PLAYING, then ERROR, CANCELLED or ENDED.
 */
final class VideoPlayer extends FrameLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * States in the order they are reported; PlayVideoTask treats any value at or above ERROR as
	 * the end of a play, so the final states must stay numbered from ERROR upward.
	 */
	static final int PREPARING = 0, PLAYING = 1, ERROR = 2, CANCELLED = 3, ENDED = 4;
	/** Control mode in which a touch ends the video. */
	static final int CANCEL_ON_INPUT = 2;
	/**
	 * Any other value, such as 1, falls to the last branch of updateVideoLayout and fits the whole
	 * video inside the screen using the smaller of the two ratios.
	 */
	static final int SCALE_NONE = 0, SCALE_ASPECT_FILL = 2, SCALE_FILL = 3;

	interface StateListener {
		void onVideoState(int state);
	}

	final MediaPlayer mediaPlayer = new MediaPlayer();
	private final SurfaceView surface;
	private final int controlMode;
	private final int scalingMode;
	private final StateListener listener;
	private int state = PREPARING;
	private int videoWidth;
	private int videoHeight;

	VideoPlayer(Context context, int backgroundColor, int controlMode, int scalingMode, StateListener listener) {
		super(context);
		this.controlMode = controlMode;
		this.scalingMode = scalingMode;
		this.listener = listener;
		setBackgroundColor(backgroundColor);
		surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
	}

	/**
	 * Opens a URL, or the part of a file at offset and length, and prepares it; it plays once prepared.
	 */
	void open(String url, boolean isUrl, long offset, long length) {
		try {
			if (isUrl) {
				mediaPlayer.setDataSource(url);
			} else {
				// The stream is closed as soon as setDataSource returns, which MediaPlayer allows
				// once it has been given the descriptor; only the offset and length range of the
				// file is played.
				try (FileInputStream in = new FileInputStream(url)) {
					mediaPlayer.setDataSource(in.getFD(), offset, length);
				}
			}
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			UnityLogger.Log(Log.ERROR, "Video " + url + " can't be opened: " + e);
			report(ERROR);
		}
	}

	void updateVideoLayout() {
		DisplayMetrics screen = getResources().getDisplayMetrics();
		int width = screen.widthPixels;
		int height = screen.heightPixels;
		// Example: a 1080x1920 screen with a 1280x720 video gives fitX 0.84375 and fitY 2.667.
		// Aspect fit uses 0.84375 for 1080x608 (607.5 rounded). Aspect fill uses 2.667 for
		// 3413x1920. SCALE_FILL, or no known size yet, keeps the full screen.
		if (videoWidth > 0 && videoHeight > 0 && scalingMode != SCALE_FILL) {
			float fitX = (float) width / videoWidth;
			float fitY = (float) height / videoHeight;
			float scale = scalingMode == SCALE_NONE ? 1f : scalingMode == SCALE_ASPECT_FILL ? Math.max(fitX, fitY) : Math.min(fitX, fitY);
			width = Math.round(videoWidth * scale);
			height = Math.round(videoHeight * scale);
		}
		surface.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
	}

	/**
	 * Stops a video still preparing; it ends as CANCELLED.
	 */
	void cancelOnPrepare() {
		// Only a player that is still preparing is reset; once it is playing or over, the call
		// does nothing.
		if (state == PREPARING) {
			mediaPlayer.reset();
			report(CANCELLED);
		}
	}

	boolean isPaused() {
		return !mediaPlayer.isPlaying();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void start() {
		mediaPlayer.start();
	}

	/**
	 * Takes the view off the screen and frees the MediaPlayer.
	 */
	void destroy() {
		// The view leaves its parent before the MediaPlayer drawing into it is released.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		mediaPlayer.release();
	}

	private void report(int newState) {
		// State is stored before the listener runs, so any check of state made from inside the
		// listener already sees the new value.
		state = newState;
		listener.onVideoState(newState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lifted during playback cancels, and it reports ENDED, the same state as a
		// video that played through.
		if (controlMode == CANCEL_ON_INPUT && state == PLAYING && event.getAction() == MotionEvent.ACTION_UP) {
			mediaPlayer.stop();
			report(ENDED);
		}
		// Returning true consumes every touch, so nothing under the full-screen view receives it.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepare that finishes after cancelOnPrepare or an error is ignored, because state has
		// already moved past PREPARING.
		if (state == PREPARING) {
			mp.start();
			report(PLAYING);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		report(ENDED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		UnityLogger.Log(Log.ERROR, "Video error " + what + "/" + extra);
		report(ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and report ENDED after ERROR.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoWidth = width;
		videoHeight = height;
		updateVideoLayout();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Output is attached only once the surface exists, which may happen before or after
		// preparation finishes.
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
