/*
 * Declares the game's music and sound-effect operations, so callers can switch tracks, pause,
 * resume, play effects by path and release resources through one interface.
 */
package app.engine;

public interface SoundController {
	public void stopMusic();
	
	public void resumeMusic();
	
	public void playRandomHit();
	
	public void pauseMusic();
	
	public void playOverworldMusic(boolean restart);
	
	public void playHeroesTheme(boolean restart);
	
	public void playBossaMusic();

	public void playJingle();

	public void playGameOver();
	
	public void playBattleMusic(int variantLevel, boolean restart);
	
	public void playSound(String str);
	
	public void playMusicVariant(long level);
	
	public void destroy();
}
