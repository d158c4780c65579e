/*
 * Plays one asset's byte range through a MediaPlayer: play resets and prepares asynchronously,
 * onPrepared starts it, and the paused flag lets resume choose between continuing and preparing
 * again.
 */
package app.engine;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

 public class MusicPlayer implements MediaPlayer.OnPreparedListener {
	
	private final AssetFileDescriptor descriptor;
	private final MediaPlayer player;
	private boolean paused;
	
	public MusicPlayer(AssetFileDescriptor descriptor, AudioManager audioManager) {
		this.descriptor = descriptor;
		this.player = new MediaPlayer();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	public void pause() {
		if(player.isPlaying()) {
			player.pause();
			this.paused = true;
		}
	}

	public void play(boolean loop) {
		try {
			if(player.isPlaying())
				return;
			
			// reset returns the player to the idle state, where setDataSource is allowed, so play
			// works again after stop or completion.
			player.reset();
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			player.setOnPreparedListener(this);
			player.prepareAsync();
			player.setLooping(loop);
			paused = false;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void resume() {
		// Not playing and not paused means the track was never started or was stopped, so it is
		// prepared again and looped.
		if(!player.isPlaying() && !paused) {
			play(true);
		}else {
			paused = false;
			player.start();
		}
	}

	public void stop() {
		if(player.isPlaying())
			player.stop();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void release() {
		player.release();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
}
