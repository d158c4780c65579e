/*
 * Hosts the game: onCreate loads the saved Profile, builds a BillingState and a ServiceLocator
 * with the game's services, and hands that engine to the GameView before it starts billing, the
 * consent lookup and ad loading. Game code asks for platform work by sending integer codes to the
 * shared main-looper handler (AppGlobals.handler), and this class reports back by setting flags
 * and state codes on gameState and fields on saveData, which the game polls. Sign-in uses Google
 * Play Games when Play services are available and RegisterActivity otherwise, and both routes end
 * in a signUp on a background thread. A purchase runs launchPurchaseFlow, then the purchases
 * listener, then acknowledgePurchase, then sendPurchaseToServer, and ends in setState(1) after
 * items are added, or setState(2). onPause saves the profile, inventory and player.
 */
package com.lorlezo.match3warriors;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.lorlezo.registration.RegisterActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import app.battle.BillingState;
import app.battle.Profile;
import app.battle.ShopCatalog;

import app.engine.ServiceLocator;
import app.engine.SoundManager;

import app.context.AppGlobals;
import app.crash.CrashReportException;
import app.crash.CrashReporter;

import app.billing.ConsumeListener;
import app.billing.PurchasesListener;
import app.billing.Purchase2;
import app.billing.SkuDetailsResponseListener;
import app.billing.BillingReadyListener;

import app.review.ReviewManager;

import app.stats.GameApi;
import app.stats.GameSocket;

import tasks.TaskCallback;
import tasks.TaskResult;

import app.assets.AssetSource;
import storage.ConfigReader;
import storage.XmlConfigSource;

import app.util.Audio;
import app.util.Logger;

public class Match3WarriorsActivity extends Activity {
	private ConsentForm consentForm;
	private GoogleSignInClient signInClient;
	private GameView gameView;
	/**
	 * Holds the logger, assets, camera, socket, config reader, audio, shop catalog and sound set
	 * up in onCreate, and is read from background threads as well as the UI thread.
	 */
	private ServiceLocator gameEngine;	
	/**
	 * Written both from worker threads (sign-up) and from UI callbacks, and saved through the
	 * assets object in onPause.
	 */
	private Profile saveData;
	/**
	 * Serves as the return channel to the game: billing readiness, product details, ad-loaded and
	 * ad-showing flags, review flags, reward money and the purchase state codes set here.
	 */
	private BillingState gameState;
	private RewardedAd rewardedAd;
	private InterstitialAd interstitialAd;
	private ReviewManager reviewManager;
	/**
	 * Created once by connectBilling and kept, so a reconnect through message 13 reuses the same
	 * client and listener.
	 */
	private com.android.billingclient.api.a_2 billingClient;
	/**
	 * Built only once, so repeated connectBilling calls do not swap the listener that is already
	 * registered with the client.
	 */
	private PurchasesListener purchasesListener;
	/**
	 * Read by buildAdRequest on every load, so it must be set before loadAds runs; it stays false
	 * unless a consent callback sets it.
	 */
	private boolean nonPersonalizedAds;
	
	/**
	 * Reassigned by each new instance and copied into AppGlobals.handler, which the retry threads
	 * use to get back onto the main thread.
	 */
	private static android.os.Handler mainHandler;
	
	/**
	 * Runs signUp on a new thread and, on success, stores the returned id, the name and level 1.
	 * On any exception it clears id and name and calls setCurrentLevelAndScore(2,2100); the 2100
	 * keeps this failure apart from the Play Games path's 2000.
	 */
	private void registerUser(String userId,String playerName)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// "PRA" takes the place that the Play Games path fills with the account's
					// server auth code.
					String playerId=gameEngine.getCamera().signUp(userId,playerName,"PRA");
					saveData.setPlayerId(playerId);
					saveData.setPlayerName(playerName);
					saveData.setCurrentLevel(1);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					gameEngine.getLogger().logException(e);
					saveData.setPlayerId(null);
					saveData.setPlayerName(null);
					saveData.setCurrentLevelAndScore(2,2100);
				}
			}
		}.start();
	}
	/**
	 * Waits 2 seconds on its own thread, then clears id and name and sets level 0. An interrupt
	 * only cuts the wait short, and the clearing still happens.
	 */
	private void clearLoginAfterDelay()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException e)
				{					
				}
				saveData.setPlayerId(null);
				saveData.setPlayerName(null);
				saveData.setCurrentLevel(0);
			}
		}.start();
	}
	/**
	 * Asks Play Games for the current player, then does the sign-up on a new thread so the
	 * blocking work stays off the callback's thread. getResult(ApiException.class) throws if the
	 * player lookup failed, so that failure ends in the same catch as a failed signUp.
	 */
	private void loadPlayerProfile(GoogleSignInAccount account)
	{
		Games.getPlayersClient(this,account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>()
		{
			public void onComplete(Task<Player> task)
			{
				new Thread()
				{
					public void run()
					{
						try
						{
							Player result=task.getResult(ApiException.class);
							// The server auth code exists because onCreate requested it through
							// requestServerAuthCode in the sign-in options.
							String playerId=gameEngine.getCamera().signUp(result.getPlayerId(),result.getDisplayName(),account.getServerAuthCode());
							saveData.setPlayerId(playerId);
							saveData.setPlayerName(result.getDisplayName());
							saveData.setCurrentLevel(1);
						}
						catch(Exception e)
						{
							//Login failed: clear the session
							e.printStackTrace();
							gameEngine.getLogger().logException(e);
							saveData.setPlayerId(null);
							saveData.setPlayerName(null);
							saveData.setCurrentLevelAndScore(2,2000);
						}
					}
				}.start();
			}
		});
	}
	
	/**
	 * Runs before onCreate, so the crash handler and the handler globals already exist when any
	 * later callback or thread uses them.
	 */
	public Match3WarriorsActivity()
	{
		// The instanceof test keeps a recreated activity from installing a second CrashReporter.
		// The model test leaves the default handler in place on devices whose model name contains
		// "sdk".
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter) && !Build.MODEL.toLowerCase().contains("sdk"))
		{
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
		}
		// Bound to the main looper, so a message sent from any thread runs its action on the UI
		// thread. Codes with no case are dropped, and every message is reported as handled.
		mainHandler=new android.os.Handler(Looper.getMainLooper(),new Handler.Callback()
		{			
			@Override
			public boolean handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 1:
						loadInterstitialAd();
						break;
					case 2:
						showInterstitialAd();
						break;
					case 3:
						loadRewardedAd();
						break;
					case 4:
						showRewardedAd();
						break;
					case 5:
						shareApp();
						break;
					case 6:
						openStorePage();
						break;
					case 8:
						startSignIn();
						break;
					case 9:
						signOut();
						break;
					case 10:
						// msg.obj must be non-null. Its toString() is used as the package id for
						// the store link.
						openStoreListing(msg.obj.toString());
						break;					
					case 11:
						requestReview();
						break;
					case 12:
						// msg.obj carries the product id that is looked up in the details from
						// loadSkuDetails.
						launchPurchaseFlow(msg.obj.toString());
						break;
					case 13:
						connectBilling();
						break;
					case -1:
						finish();
						break;
				}
				return(true);
			}			
		});			
		AppGlobals.context=this;
		AppGlobals.handler=mainHandler;
	}
	/**
	 * Consumes the purchase using the token from purchase.d(). Code 0 passes it on to server
	 * verification. Any other code calls this method again at once with attempt+1, so attempts 0
	 * through 20 make 21 consume calls before setState(2).
	 */
	private void acknowledgePurchase(final Purchase purchase,final int attempt)
	{
		Purchase2 consumeParams=Purchase2.builder().setPurchaseToken(purchase.d()).build();
		ConsumeListener consumeListener=new ConsumeListener()
		{
			public void onConsumeResponse(com.android.billingclient.api.d_2 billingResult,String purchaseToken)
			{
				if(billingResult.a()==0)
				{
					//Verify server-side
					sendPurchaseToServer(purchase);
				}
				else
				{
					if(attempt<20)
					{
						acknowledgePurchase(purchase,attempt+1);
					}
					else
					{
						gameState.setState(2);
					}
				}
			}
		};
		billingClient.a(consumeParams,consumeListener);		
	}
	/**
	 * Tries verifyPurchase up to 10 times on a worker thread, sleeping 1 second after each
	 * failure. For example, three failures followed by a success end with retries=3 and the items
	 * granted. Items are added before setState(1), so the game sees the items by the time it sees
	 * state 1.
	 */
	private void sendPurchaseToServer(final Purchase purchase)
	{
		new Thread()
		{
			public void run()
			{
				// Starting at true makes the loop run at least once.
				boolean failed=true;
				int retries=0;
				while(failed && retries<10)
				{
					try
					{
						gameEngine.getCamera().verifyPurchase(saveData.getPlayerId(),purchase);
						failed=false;
					}
					catch(Exception e)
					{
						retries++;
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException e2)
						{							
						}
					}
				}
				if(failed)
				{
					gameState.setState(2);
				}
				else
				{
					gameEngine.getInventory().addFromNames(purchase.f());
					gameState.setState(1);						
				}				
			}
		}.start();		
	}
	/**
	 * Asks for details of 19 fixed in-app product ids. A product left out of this list gets no
	 * details from this query, so launchPurchaseFlow cannot sell it. The response code is not
	 * checked, and the list is passed to gameState exactly as it arrives.
	 */
	private void loadSkuDetails()
	{
		List<String> skuList=new ArrayList<String>();
		skuList.add("20_bp");
		skuList.add("10000_gold");
		skuList.add("armour_5_ring");
		skuList.add("armour_25_ring");
		skuList.add("50_bp");
		skuList.add("100000_gold");
		skuList.add("100_bp");
		skuList.add("2500_gold");
		skuList.add("5_bp");
		skuList.add("25000_gold");
		skuList.add("resist_nullify_ring");
		skuList.add("resist_poison_ring");
		skuList.add("1000_gold");
		skuList.add("extra_turn_ring");
		skuList.add("resist_slime_ring");
		skuList.add("armour_10_ring");
		skuList.add("resist_slow_ring");
		skuList.add("1_bp");
		skuList.add("10_bp");
		com.android.billingclient.api.e_2.a_2 params=com.android.billingclient.api.e_2.c();
		params.b(skuList).c("inapp");
		billingClient.d(params.a(),new SkuDetailsResponseListener()
		{			
			@Override
			public void onSkuDetailsResponse(com.android.billingclient.api.d_2 billingResult,List<SkuDetails> skuDetailsList)
			{
				gameState.updateSkuDetails(skuDetailsList);				
			}
		});
	}
	/**
	 * Tries the store app's market: link first and falls back to the web page for the same id when
	 * no app handles that link.
	 */
	private void openStoreListing(String id)
	{
		Uri uri=Uri.parse("market://details?id="+id);
		Intent goToMarket=new Intent(Intent.ACTION_VIEW,uri);
		try
		{
			this.startActivity(goToMarket);
		}
		catch(ActivityNotFoundException e)
		{
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+id)));
		}
	}
	/**
	 * Builds a new Bundle for each request, so the "npa" extra reflects nonPersonalizedAds at the
	 * moment the ad loads.
	 */
	private AdRequest buildAdRequest()
	{
		Bundle extras=new Bundle();
		// The "npa" extra is added only when nonPersonalizedAds is true.
		if(nonPersonalizedAds)
		{
			extras.putString("npa","1");
		}
		return(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extras).build());
	}
	private void loadAds()
	{
		loadInterstitialAd();
		loadRewardedAd();
	}
	/**
	 * Marks billing not ready before setup starts, so the game does not offer purchases until
	 * setup returns code 0. Only then are products queried. A disconnect clears readiness again,
	 * and the game can reconnect by sending message 13.
	 */
	private void connectBilling()
	{		
		if(purchasesListener==null)
		{
			purchasesListener=new PurchasesListener()
			{
				public void onPurchasesUpdated(com.android.billingclient.api.d_2 billingResult,List<Purchase> purchases)
				{
					if(billingResult.a()==0 && purchases!=null)
					{
						for(Purchase purchase:purchases)
						{							
							// Only purchases whose c() is 1 are consumed. Those with 2 set state
							// 3, and any other value is ignored.
							if(purchase.c()==1)
							{
								acknowledgePurchase(purchase,0);
							}
							else if(purchase.c()==2)
							{
								gameState.setState(3); //Pending
							}
						}					
					}
					else if(billingResult.a()==1)
					{
						gameState.setState(2);
					}
					else
					{				
						//Handle any other error code.
						gameState.setState(2);
					}					
				}
			};			
		}
		if(billingClient==null)
		{			
			billingClient=com.android.billingclient.api.a_2.c(this).c(purchasesListener).b().a();
		}
		gameState.setReady(false);
		billingClient.e(new BillingReadyListener()
		{			
			@Override
			public void onBillingSetupFinished(com.android.billingclient.api.d_2 billingResult)
			{
				if(billingResult.a()==0)
				{
					gameState.setReady(true);
					loadSkuDetails();
				}				
			}
			@Override
			public void onBillingServiceDisconnected()
			{
				gameState.setReady(false);
			}
		});
	}
	/**
	 * Decodes the ad unit id on each call. A successful load stores the ad and raises the loaded
	 * flag. A failed load schedules message 1 thirty seconds later, which calls this method again,
	 * so loading repeats every 30 seconds until it succeeds.
	 */
	private void loadInterstitialAd()
	{
		AdRequest adRequest=buildAdRequest();
		InterstitialAd.a(this,new String(Base64.decode("Y2EtYXBwLXB1Yi00NDk0MjM5NzQ4MDA4MDczLzc1ODM4MTkyNzk=",0)),adRequest,new InterstitialAdLoadCallback()
		{		    
			@Override
		    public void onAdLoaded(InterstitialAd ad)
		    {
				interstitialAd=ad;
				gameState.setInterstitialLoaded(true);
		    }
			@Override
			public void onAdFailedToLoad(LoadAdError adError)
			{
				scheduleInterstitialRetry();
			}
		});	
	}
	/**
	 * Works like loadInterstitialAd, with its own ad unit id, the rewarded flag and retry message
	 * 3.
	 */
	private void loadRewardedAd()
	{
		AdRequest adRequest=buildAdRequest();
		RewardedAd.a(this,new String(Base64.decode("Y2EtYXBwLXB1Yi00NDk0MjM5NzQ4MDA4MDczLzMwMTc4ODgzMDI=",0)),adRequest,new RewardedAdLoadCallback()
		{		    
			@Override
		    public void onAdLoaded(RewardedAd r)
		    {
				rewardedAd=r;
				gameState.setRewardedAdLoaded(true);
		    }
			@Override
			public void onAdFailedToLoad(LoadAdError adError)
			{
				scheduleRewardedRetry();
			}
		});	
	}
	/**
	 * A product id with no details sets state 2 without reaching billing. Return code 0 only means
	 * the flow launched; the purchase outcome arrives later in purchasesListener.
	 */
	private void launchPurchaseFlow(String sku)
	{
		SkuDetails skuDetails=gameState.getSkuDetailsById().get(sku);
		if(skuDetails==null)
		{
			//Unknown item: skip billing altogether.
			gameState.setState(2);
			return;
		}
		com.android.billingclient.api.c_2 billingFlowParams=com.android.billingclient.api.c_2.a().b(skuDetails).a();  
		com.android.billingclient.api.d_2 responseCode=billingClient.b(this, billingFlowParams);
		if(responseCode.a()!=0)
		{
			//The billing flow could not be launched.
			gameState.setState(2);
		}		
	}
	/**
	 * Same market-then-web fallback as openStoreListing, using this app's own package name.
	 */
	private void openStorePage()
	{
		Uri uri=Uri.parse("market://details?id="+this.getPackageName());
		Intent goToMarket=new Intent(Intent.ACTION_VIEW,uri);
		try
		{
			this.startActivity(goToMarket);
		}
		catch(ActivityNotFoundException e)
		{
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+this.getPackageName())));
		}		
	}
	/**
	 * setReviewShowing(false) runs on both the success and the failure path, so the game never waits on a
	 * review that will not come.
	 */
	private void requestReview()
	{
		// Captured so the inner callback can pass the activity to launchReviewFlow.
		final Activity activity=this;
		reviewManager.requestReviewFlow().addOnCompleteListener(new TaskCallback<ReviewInfo>()
		{
			@Override
			public void onComplete(TaskResult<ReviewInfo> result)
			{
			    if(result.isSuccessful())
			    {
			        ReviewInfo reviewInfo=result.getResult();
			        reviewManager.launchReviewFlow(activity,reviewInfo).addOnCompleteListener(new TaskCallback<Void>()
			        {
						@Override
						public void onComplete(TaskResult<Void> result)
						{
							gameState.setReviewShowing(false);
						}
			        });
			    }
			    else
			    {
			    	gameState.setReviewShowing(false);
			    }
			}		
		});
	}
	/**
	 * Sleeps 30 seconds on its own thread, then sends message 1 through the global handler so the
	 * reload runs on the main looper.
	 */
	private void scheduleInterstitialRetry()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(30000);
				}
				catch(InterruptedException e)
				{					
				}
				AppGlobals.handler.sendEmptyMessage(1);
			}
		}.start();		
	}
	/**
	 * Same 30-second delay as scheduleInterstitialRetry, but it sends message 3 to reload the
	 * rewarded ad.
	 */
	private void scheduleRewardedRetry()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(30000);
				}
				catch(InterruptedException e)
				{					
				}
				AppGlobals.handler.sendEmptyMessage(3);
			}
		}.start();		
	}
	/**
	 * Shares a text link to this app's store page through a chooser. Any exception, including a
	 * failure to start the chooser, only shows a toast.
	 */
	private void shareApp()
	{
		try 
		{
			Intent sendIntent=new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+Match3WarriorsActivity.this.getPackageName());
			Match3WarriorsActivity.this.startActivity(Intent.createChooser(sendIntent,"Share using"));
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(),"Sharing failed",Toast.LENGTH_LONG).show();			
		}		
	}
	/**
	 * With no ad loaded, the ad-showing flag is cleared and a load starts instead. After a dismiss or
	 * a show failure, a new ad is requested for the next call.
	 */
	private void showInterstitialAd()
	{
		if(interstitialAd==null)
		{
			gameState.setAdShowing(false);
			loadInterstitialAd();
		}
		else
		{
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
			{
				@Override
				public void onAdDismissedFullScreenContent()
				{
					// Dismissal and show failure both clear the two flags and start a new load, so
					// the game can wait on the loaded flag for the next ad.
					gameState.setInterstitialLoaded(false);
					gameState.setAdShowing(false);
					loadInterstitialAd();
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError e)
				{
					gameState.setInterstitialLoaded(false);
					gameState.setAdShowing(false);
					loadInterstitialAd();
				}
			});
			interstitialAd.show(this);
		}
	}
	/**
	 * If the privacy URL fails to parse, it stays null and is still passed to the builder. Once
	 * the form loads it is shown, except on "sdk" models, where ads load at once. Closing the form
	 * sets nonPersonalizedAds to true whatever the answer was, then loads ads.
	 */
	private void showConsentForm()
	{
		URL privacyUrl=null;
		try
		{
			privacyUrl=new URL(new String(Base64.decode("aHR0cHM6Ly93d3cucGFyYWxsZWxyZWFsaXRpZXMuY28udWsvYWJvdXQ=",0)));
		}
		catch(MalformedURLException e)
		{			
		}
		consentForm=new ConsentForm.Builder(this,privacyUrl).withListener(new ConsentFormListener()
		{			
			@Override
			public void onConsentFormClosed(ConsentStatus consentStatus,Boolean userPrefersAdFree)
			{
				// Every consent answer from the form sets nonPersonalizedAds to true before ads load.
				nonPersonalizedAds=true;
				loadAds();
			}
			@Override
			public void onConsentFormLoaded()
			{	
				//On emulators the form is skipped and ads are loaded directly
				if(!Build.MODEL.toLowerCase().contains("sdk"))
				{
					consentForm.show();
				}
				else
				{
					loadAds();
				}
			}
			@Override
			public void onConsentFormError(String errorDescription)
			{				
			}
			@Override
			public void onConsentFormOpened()
			{
			}

		}).i().build();
		consentForm.load();		
	}
	/**
	 * The reward callback sets the reward money to 250.
	 */
	private void showRewardedAd()
	{
		if(rewardedAd==null)
		{
			gameState.setRewardedAdLoaded(false);
			gameState.setAdShowing(false);
			rewardedAd=null;
			loadRewardedAd();
		}
		else
		{
			rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback()
			{
				@Override
				public void onAdDismissedFullScreenContent()
				{
					gameState.setRewardedAdLoaded(false);
					gameState.setAdShowing(false);
					loadRewardedAd();
				}
				@Override
				public void onAdFailedToShowFullScreenContent(AdError e)
				{
					gameState.setRewardedAdLoaded(false);
					gameState.setAdShowing(false);
					loadRewardedAd();
				}
			});
			// The RewardItem passed in is not read; the fixed amount is used instead.
			rewardedAd.show(this,new OnUserEarnedRewardListener()
			{				
				@Override
				public void onUserEarnedReward(RewardItem reward)
				{
					gameState.setRewardMoney(250);
				}
			});
		}
	}
	/**
	 * Sets level 0 before sign-in starts. Request code 10001 marks the Play Games intent and 10002
	 * marks RegisterActivity, and onActivityResult tells the two flows apart by these codes.
	 */
	private void startSignIn()
	{
		saveData.setCurrentLevel(0);
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)!=ConnectionResult.SUCCESS)
		{
			//Without Google Play services, use the registration activity instead
			Intent intent=new Intent(this,RegisterActivity.class);
			this.startActivityForResult(intent,10002);
		}
		else
		{
			Intent intent=signInClient.getSignInIntent();
			startActivityForResult(intent,10001);
		}
	}
	/**
	 * Both branches end in clearLoginAfterDelay. With Play services, that happens only after the
	 * signOut task completes, whether it succeeded or not.
	 */
	private void signOut()
	{
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)!=ConnectionResult.SUCCESS)
		{
			clearLoginAfterDelay();
		}
		else
		{
			signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>()
			{
		      public void onComplete(Task task)
		      {
		        clearLoginAfterDelay();
		      }
			});
		}		
	}	
	/**
	 * Failures store an offset result code. On the Play Games path, RESULT_CANCELED (0) gives 1000
	 * and RESULT_OK (-1) gives 999. On the registration path, a cancel gives 1100. Other request
	 * codes go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if(requestCode==10001)
		{
			GoogleSignInResult result=Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if(result.isSuccess())
			{
				GoogleSignInAccount account=result.getSignInAccount();
				Games.getGamesClient(this,account).setGravityForPopups(49);
				loadPlayerProfile(account);
			}
			else
			{
				saveData.setCurrentLevelAndScore(2,resultCode+1000);
			} 
		}
		else if(requestCode==10002)
		{
			// Only a registration that finished with RESULT_OK proceeds to sign-up.
			if(resultCode==RESULT_OK)
			{
				// Relies on RegisterActivity returning a non-null data intent that carries the
				// "userID" and "userName" extras.
				String playerId=data.getStringExtra("userID");
				String playerName=data.getStringExtra("userName");
				registerUser(playerId,playerName);
			}
	    	else
	    	{
				saveData.setCurrentLevelAndScore(2,resultCode+1100);				
			}
		}
		else
		{
			super.onActivityResult(requestCode,resultCode,data);
		}		
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that the splash style takes effect on the
		// window, and only on API level 30 and below.
		if(Build.VERSION.SDK_INT<=30)
		{
			setTheme(R.style.splashScreenTheme);
		}
		super.onCreate(savedInstanceState);
		Logger logger=new Logger();
		AssetSource assets=new XmlConfigSource(logger);
		assets.setFilesDir(this.getFilesDir());
		assets.setAssetManager(this.getAssets());
		// requestWindowFeature must come before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		reviewManager=ReviewManagerFactory.create(this);		
		saveData=new Profile();		
		// loadProfile can return null, in which case the new Profile keeps its defaults.
		Element saveDataXml=assets.loadProfile();		
		if(saveDataXml!=null)
		{
			saveData.load(saveDataXml);
		}
		saveData.setSessionToken(this.getPackageName());
		gameState=new BillingState();
		// Start-up counts divisible by 10, including 0, set the review-due flag.
		if(saveData.getStartUps() % 10 ==0)
		{
			gameState.setReviewDue(true);
		}
		// Every service is set on the engine before gameView.setEngine, and the config reader is
		// built before Audio and ShopCatalog, which both take it.
		gameEngine=new ServiceLocator(gameState,saveData);
		gameEngine.setLogger(logger);
		gameEngine.setAssets(assets);
		gameEngine.setCamera(new GameApi());
		gameEngine.setGameSocket(new GameSocket(gameEngine.getLogger()));
		Locale currentLocale=getResources().getConfiguration().locale;
		ConfigReader config=new ConfigReader(assets);
		gameEngine.setFileReader(config);
		// A missing locale is passed on as null rather than as a string.
		Audio audio=new Audio(currentLocale==null ? null : currentLocale.toString(),config);
		gameEngine.setAudio(audio);
		try
		{
			ShopCatalog shop=new ShopCatalog(config,audio);
			gameEngine.setShopCatalog(shop);
		}
		catch(CrashReportException e)
		{
			// The checked catalog exception is rethrown unchecked, which aborts onCreate; on
			// devices where the constructor installed CrashReporter, that handler receives it.
			throw new RuntimeException(e);
		}
		try
		{
			// The file names under the "sound" asset folder go to SoundManager, and an IOException
			// from listing them aborts start-up.
			String[] files=getAssets().list("sound");
			SoundManager sound=new SoundManager(this,saveData,files);
			gameEngine.setSound(sound);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		setContentView(R.layout.main_activity);
		gameView=(GameView)findViewById(R.id.gameview);
		gameView.setEngine(gameEngine);
		//Configure the GS sign in client
		GoogleSignInOptions gso=new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestServerAuthCode("YOUR_CLIENT_ID.apps.googleusercontent.com").build();
		signInClient=GoogleSignIn.getClient(this,gso);
		final ConsentInformation consentInformation=ConsentInformation.getInstance(this);
		String[] publisherIds={new String(Base64.decode("cHViLTQ0OTQyMzk3NDgwMDgwNzM=",0))};
		MobileAds.initialize(this);
    	// Sets ad audio to 0.1 of full volume.
    	MobileAds.setAppVolume(0.1f);
    	List<String> testDeviceIds=new ArrayList<String>();
    	testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
    	// Both ids, one plain and one base64-decoded, go into the same test-device list.
    	testDeviceIds.add(new String(Base64.decode("NjVDMzlENDA3MTAwRDk5NzRGRDQ3NzZDNzA2REQwMjQ=",0)));
    	RequestConfiguration.Builder configBuilder=new RequestConfiguration.Builder();
    	configBuilder.setTestDeviceIds(testDeviceIds);
		MobileAds.setRequestConfiguration(configBuilder.build());
    	// Billing starts before the consent lookup because it does not depend on the consent
    	// answer.
    	connectBilling();
		consentInformation.requestConsentInfoUpdate(publisherIds,new ConsentInfoUpdateListener()
		{
		    @Override
		    public void onConsentInfoUpdated(ConsentStatus consentStatus)
		    {
		    	// Outside the EEA or an unknown region, ads load with nonPersonalizedAds
		    	// unchanged. Inside it, an UNKNOWN status opens the form on real devices and loads
		    	// ads directly on "sdk" models.
		    	if(consentInformation.isRequestLocationInEeaOrUnknown())
		    	{
					if(consentStatus==ConsentStatus.UNKNOWN)
					{
						if(!Build.MODEL.toLowerCase().contains("sdk"))
						{
							showConsentForm();
						}
						else
						{
							loadAds();
						}
					}
					else
					{			
						// nonPersonalizedAds ends up true only for NON_PERSONALIZED, and
						// buildAdRequest reads it.
						nonPersonalizedAds=consentStatus==ConsentStatus.NON_PERSONALIZED;
				    	loadAds();
					}
		    	}
		    	else
		    	{
		    		loadAds();
		    	}
		    }
		    @Override
		    public void onFailedToUpdateConsentInfo(String errorDescription)
		    {
				// If the consent lookup fails, ads still load, with nonPersonalizedAds false.
				nonPersonalizedAds=false;
				loadAds();
			}
		});
	}
	/**
	 * Pauses the view and the music, then saves the profile, inventory and player, and calls
	 * commit only after all three saves.
	 */
	@Override
	public void onPause()
	{		
		if(gameView!=null)
		{
			gameView.onPause();
		}
		gameEngine.getSound().pauseMusic();		
		AssetSource assets=gameEngine.getAssets();
		assets.saveProfile(saveData);
		assets.saveInventory(gameEngine.getInventory());		
		assets.savePlayer(gameEngine.getPlayer());
		assets.commit();
		super.onPause();	
	}
	@Override
	public void onResume()
	{
		super.onResume();
		if(gameView!=null)
		{
			gameView.onResume();
		}
		gameEngine.getSound().resumeMusic();
		// Tries silent sign-in on every resume, with the listener tied to this activity. A new
		// sign-up starts only when no player id is stored yet, so an existing session is not
		// signed up again.
		signInClient.silentSignIn().addOnCompleteListener(this,new OnCompleteListener<GoogleSignInAccount>()
		{
	      public void onComplete(Task<GoogleSignInAccount> task)
	      {
	        if(task.isSuccessful())
	        {
	          GoogleSignInAccount signedInAccount=task.getResult();
	  		  // AppGlobals.context was set to this activity in the constructor.
	  		  Games.getGamesClient(AppGlobals.context,signedInAccount).setGravityForPopups(49);	          
	          if(saveData.getPlayerId()==null)
	          {
	        	  loadPlayerProfile(signedInAccount);
	          }
	        }
	      }
		});
	}	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		// Closes the socket only if one exists, then releases the sound.
		GameSocket socket=gameEngine.getGameSocket();
		if(socket!=null)
		{
		    socket.close();
		}
		gameEngine.getSound().destroy();
		super.onStop();
	}
	@Override
	public void onBackPressed()
	{
		// The superclass is not called, so Back never finishes the activity here. The game reads
		// this flag instead and can close the activity by sending message -1.
		gameState.setBackPressed(true);		
	}
}
