/*
 * Holds shared mutable state for the app: product details keyed by string, flags for ads, reviews,
 * readiness and Back presses, match data, and an overlay tween. Each field is set and read through
 * its own accessor, except for three cases: updateSkuDetails merges product lists into a map,
 * setState refuses one transition, and consumeBackPressed reads and clears the Back flag in one
 * call.
 */
package app.battle;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import render.text.Tween;

public class BillingState {

	private int state;
	private boolean interstitialLoaded;
	private String opponentName;
	/**
	 * Set only through setBackPressed and cleared by consumeBackPressed.
	 */
	private boolean backPressed;
	private int level;
	private boolean ready;
	private boolean reviewDue;
	
	private boolean reviewShowing;
	private boolean rewardedAdLoaded;
	private boolean adShowing;
	private int rewardMoney;
	private long matchSeed;
	private int scene;
	
	private final Tween overlay = new Tween();
	
	/**
	 * Filled only by updateSkuDetails; entries are added or replaced, never removed.
	 */
	private final Map<String, SkuDetails> skuDetailsById = new HashMap<String, SkuDetails>();
	
	public BillingState() {
	}
	
	/**
	 * Returns the flag and clears it, so each Back press is reported once until
	 * setBackPressed(true) is called again.
	 */
	public boolean consumeBackPressed() {
		boolean backPressed = this.backPressed;
		this.backPressed = false;
		return backPressed;
	}
	
	/**
	 * Each entry is stored under the string its b() returns, so a later entry with the same key
	 * replaces the earlier one. An empty list clears ready, but a non-empty list never sets it.
	 */
	public void updateSkuDetails(final List<SkuDetails> skuDetailsList) {
		if (skuDetailsList.isEmpty()) {
			ready = false;
		}
		for (SkuDetails skuDetails : skuDetailsList) {
			skuDetailsById.put(skuDetails.b(), skuDetails);
		}
	}
	
	/**
	 * Synchronized, so the check and the write happen under the object's lock. For example, from
	 * state 1 a call with 2 is ignored while 3 is applied, and from state 2 any value is applied.
	 */
	public synchronized void setState(final int newState) {
		// state 1 is never moved back to state 2
		if (state == 1 && newState == 2) {
			return;
		}
		state = newState;
	}
	
	public void setMatchSeed(final long matchSeed) {
		this.matchSeed = matchSeed;
	}
	
	public void setAdShowing(final boolean adShowing) {
		this.adShowing = adShowing;
	}
	
	public void setReviewShowing(final boolean reviewShowing) {
		this.reviewShowing = reviewShowing;
	}
	
	public void setScene(final int scene) {
		this.scene = scene;
	}
	
	public void setRewardedAdLoaded(final boolean rewardedAdLoaded) {
		this.rewardedAdLoaded = rewardedAdLoaded;
	}
	
	/**
	 * Differs from hideOverlay only in the final argument passed to reset.
	 */
	public void showOverlay() {
		overlay.reset(0.0F, 0.0F, 0.0F, 15.0F, true);
	}
	
	public void hideOverlay() {
		overlay.reset(0.0F, 0.0F, 0.0F, 15.0F, false);
	}
	
	public Tween getOverlay() {
		return overlay;
	}
	
	/**
	 * Returns the live map rather than a copy, so callers see later updates and any changes they
	 * make land here.
	 */
	public Map<String, SkuDetails> getSkuDetailsById() {
		return skuDetailsById;
	}
	
	public int getState() {
		return state;
	}
	
	public int getLevel() {
		return level;
	}
	
	public String getOpponentName() {
		return opponentName;
	}
	
	public int getRewardMoney() {
		return rewardMoney;
	}
	
	public long getMatchSeed() {
		return matchSeed;
	}
	
	public int getScene() {
		return scene;
	}
	
	public boolean isInterstitialLoaded() {
		return interstitialLoaded;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public boolean isReviewDue() {
		return reviewDue;
	}
	
	public boolean isAdShowing() {
		return adShowing;
	}
	
	public boolean isReviewShowing() {
		return reviewShowing;
	}
	
	public boolean isRewardedAdLoaded() {
		return rewardedAdLoaded;
	}
	
	public void setInterstitialLoaded(final boolean interstitialLoaded) {
		this.interstitialLoaded = interstitialLoaded;
	}
	
	public void setBackPressed(final boolean backPressed) {
		this.backPressed = backPressed;
	}
	
	public void setReady(final boolean ready) {
		this.ready = ready;
	}
	
	public void setLevel(final int level) {
		this.level = level;
	}

	public void setReviewDue(final boolean reviewDue) {
		this.reviewDue = reviewDue;
	}
	
	public void setOpponentName(final String opponentName) {
		this.opponentName = opponentName;
	}
	
	public void setRewardMoney(final int rewardMoney) {
		this.rewardMoney = rewardMoney;
	}
	
}
