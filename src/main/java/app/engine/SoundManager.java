/*
 * Plays effects through a SoundPool and music through one MusicPlayer per track, all opened from
 * app assets in the constructor. Effects are keyed by their "sound/"-prefixed path and music by
 * asset path. switchMusic keeps a single current track, stopping the old one before switching.
 * Calls that start or resume playback check the profile's sound setting first, and MediaPlayer
 * state errors from music calls are swallowed. destroy releases the pool and every track.
 */
package app.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.battle.Profile;
import app.util.RandomUtil;

public class SoundManager implements SoundController {

	private static final String[] battleTracks = new String[] { "music/Battle Theme 1.mp3",
		"music/Battle Theme 2.mp3", "music/Battle Theme 3.mp3", "music/Battle Theme 4.mp3", "music/Battle Theme 5.mp3" };
	private static final String[] encounterTracks = new String[] { "music/Blackmoor Colossus.mp3",
		"music/The Last Encounter (90s RPG Version) Medium Loop.mp3" };
	public Context context;
	private final SoundPool soundPool;
	private final Map<String, Integer> soundIds;
	private final AudioManager audioManager;
	private final Profile settings;
	private final Map<String, MusicPlayer> musicTracks;
	private MusicPlayer currentMusic;
	private boolean loaded;
	private int loadedCount, pendingCount;

	public SoundManager(Context context, Profile config, String[] sounds) {
		this.context = context;
		this.settings = config;
		// With no effects to load, loaded starts true; otherwise the load listener sets it once
		// loadedCount reaches pendingCount.
		this.loaded = sounds.length == 0;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Counts every completion callback regardless of status; failed opens in loadSound
				// lower pendingCount so the two totals can still meet.
				loadedCount++;
				if(loadedCount == pendingCount) {
					loaded = true;
				}
			}
		});
		
		this.soundIds = new HashMap<String, Integer>();
		this.musicTracks = new HashMap<String, MusicPlayer>();
		// pendingCount is set before any load starts, so no callback compares against an unset
		// count.
		this.pendingCount = sounds.length;
		
		for(String asset : sounds) {
			loadSound("sound/" + asset);
		}
		
		for(String battleTrack : battleTracks)
			loadMusic(battleTrack);
		
		for(String encounterTrack : encounterTracks)
			loadMusic(encounterTrack);
		
		loadMusic("music/Heroes Theme.mp3");
		loadMusic("music/RPG Project - Overworld Map.mp3");
		loadMusic("music/Epic Boss Battle.mp3");
		loadMusic("music/8bit Bossa.mp3");
		loadMusic("music/4 Open Surge score jingle - B.ogg");
		loadMusic("music/Game Over II ~ v1.mp3");
	}
	
	private void loadMusic(String track) {
		try {
			// A track that fails to open is logged and left out of musicTracks, so switching to it
			// later stops the current track and leaves none playing.
			AssetFileDescriptor afd = this.context.getAssets().openFd(track);
			MusicPlayer player = new MusicPlayer(afd, audioManager);
			
			this.musicTracks.put(track, player);
		}catch (IOException e) {
			System.out.println("Failed to load music: " + track);
		}
	}
	
	private void loadSound(String soundName) {
		int soundID;
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(soundName);
			soundID = soundPool.load(afd, 1);
			// The sound pool keeps its own copy of the descriptor.
			afd.close();
		} catch(Exception e) {
			// Failed effects are stored as -1, which playSound skips.
			soundID = -1;
			this.pendingCount--;
			System.out.println("Failed to load sound effect: " + soundName);
		}
		this.soundIds.put(soundName, soundID);
	}
	
	private void switchMusic(String key, boolean loop, boolean restart) {
		try {
			MusicPlayer track = this.musicTracks.get(key);
			
			if(currentMusic != null) {
				// Asking for the track already current only restarts it if it has stopped,
				// ignoring restart; it is not switched or stopped.
				if(currentMusic.equals(track)) {
					if(!currentMusic.isPlaying() && this.settings.isSoundEnabled())
						currentMusic.play(loop);
					
					return;
				}
				
				currentMusic.stop();
			}
			
			this.currentMusic = track;
			
			// With restart false the track becomes current but stays silent; a later resumeMusic
			// finds it neither playing nor paused and starts it looping.
			if(currentMusic != null && this.settings.isSoundEnabled() && restart) {
				currentMusic.play(loop);
			}
		}catch(IllegalStateException e) {
			// do nothing
		}
	}
	
	@Override
	public void stopMusic() {
		try {
			if(currentMusic != null)
				currentMusic.stop();
		}catch(IllegalStateException e) {
			// do nothing
		}
	}
	
	@Override
	public void resumeMusic() {
		try {
			if(currentMusic != null && this.settings.isSoundEnabled())
				currentMusic.resume();
		}catch(IllegalStateException e) {
			// do nothing
		}
	}
	
	@Override
	public void playRandomHit() {
		// Each of the ten cases plays one hit file; paths carry the "sound/" prefix because
		// soundIds keys include it.
		switch(RandomUtil.nextInt(10)) {
		case 0:
			playSound("sound/hit22.mp3");
			break;
		case 1:
			playSound("sound/hit23.mp3");
			break;
		case 2:
			playSound("sound/hit24.mp3");
			break;
		case 3:
			playSound("sound/hit25.mp3");
			break;
		case 4:
			playSound("sound/hit26.mp3");
			break;
		case 5:
			playSound("sound/hit27.mp3");
			break;
		case 6:
			playSound("sound/hit28.mp3");
			break;
		case 7:
			playSound("sound/hit29.mp3");
			break;
		case 8:
			playSound("sound/hit30.mp3");
			break;
		case 9:
			playSound("sound/hit32.mp3");
			break;
		}
	}
	
	@Override
	public void pauseMusic() {
		try {
			if(currentMusic != null && this.settings.isSoundEnabled())
				currentMusic.pause();
		}catch(IllegalStateException e) {
			// do nothing
		}
	}
	
	@Override
	public void destroy() {
		if(this.soundPool != null)
			this.soundPool.release();
		
		for(MusicPlayer player : this.musicTracks.values()) {
			if(player != null) {
				player.stop();
				player.release();
			}
		}

		this.musicTracks.clear();
	}
	
	@Override
	public void playBattleMusic(int songNum, boolean restart) {
		// Every tenth song number uses the boss track: songNum 9 gives (9 + 1) % 10 == 0 and plays
		// Epic Boss Battle, while songNum 7 plays battleTracks[7 % 5], Battle Theme 3.
		if((songNum + 1) % 10 == 0)
			switchMusic("music/Epic Boss Battle.mp3", true, restart);
		else
			switchMusic(battleTracks[songNum % battleTracks.length], true, restart);
	}

	public void playSound(String str, int loop) {
		if(!this.settings.isSoundEnabled())
			return;
		
		Integer soundID = this.soundIds.get(str);
		// Unknown paths give null and failed loads give -1; both are ignored. loop goes to
		// SoundPool, where 0 plays once and -1 loops forever.
		if(soundID != null && soundID != -1)
			soundPool.play(soundID, 1.0f, 1.0f, 0, loop, 1.0f);
	}
	
	@Override
	public void playOverworldMusic(boolean start) {
		switchMusic("music/RPG Project - Overworld Map.mp3", true, start);
	}
	
	@Override
	public void playJingle() {
		switchMusic("music/4 Open Surge score jingle - B.ogg", false, true);
	}
	
	@Override
	public void playGameOver() {
		switchMusic("music/Game Over II ~ v1.mp3", false, true);
	}
	
	@Override
	public void playHeroesTheme(boolean start) {
		switchMusic("music/Heroes Theme.mp3", true, start);
	}

	@Override
	public void playBossaMusic() {
		switchMusic("music/8bit Bossa.mp3", true, true);
	}
	
	@Override
	public void playSound(String str) {
		playSound(str, 0);
	}

	@Override
	public void playMusicVariant(long level) {
		// Level parity picks the encounter track: level 4 plays index 0 and level 5 plays index 1.
		switchMusic(encounterTracks[(int) (level % 2)], true, true);
	}
}
