/*
 * Base for interstitial ad helpers that run a caller's pending action at a point set by
 * getState(), which is compared against PendingActionTiming values. show() stores the action and
 * calls tryShow(). Subclasses call stopAds() or closeAds() when the ad ends. A static receiver,
 * registered once, listens for playback-state broadcasts and records the item playing at the first
 * pause after awaitingItem is set.
 */
package com.mivorio.dev702818.app762183;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	protected abstract int getState();
	protected abstract boolean canShow(Activity activity);
	protected abstract boolean tryShow(Activity activity);
	protected abstract void load();
	protected abstract boolean isLoaded();

	protected void onDismissed() {
	}
	
	boolean ready = true;
	
	
	private static AudioServiceReceiver receiver;
	
	/**
	 * The null check stops repeated calls from registering a second receiver.
	 */
	static void registerReceiver(Context context) {
	  	if (receiver == null) {
	  		IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED");
	  		filter.addCategory(Intent.CATEGORY_DEFAULT);	  		
	  		receiver = new AudioServiceReceiver();
	  		context.registerReceiver(receiver, filter);
	  	}
	}
	
	static void unregisterReceiver(Context context) {
	  	if (receiver != null) {
	  		try {
	  			context.unregisterReceiver(receiver);
	  		} catch (IllegalArgumentException e) {
	  			e.printStackTrace();
	  		}
	  		receiver = null;
	  	}
	}
	
	static boolean awaitingItem;
	static AudioItem currentItem;

	public static class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (intent == null ||
	    	    !"com.mivorio.dev702818.app762183.broadcast.STATE_CHANGED".equals(intent.getAction())) {
	    		return;
	    	}
	        String state = intent.getStringExtra("com.mivorio.dev702818.app762183.extra.STATE");
	        // valueOf throws if the state extra is missing or names no PlaybackState.
	        AudioService.PlaybackState playstate = AudioService.PlaybackState.valueOf(state);
	        switch (playstate) {
	        case Paused:
	        	// Remember the item that was playing when playback paused
	        	if (awaitingItem) {
	        		currentItem = intent.getParcelableExtra("com.mivorio.dev702818.app762183.extra.CURRENT_ITEM");
	        		awaitingItem = false; 
	        	}
	        	break;
	        }
	    }
	}
	
	private Runnable pendingAction;
	
	/**
	 * Clearing the field after running means each stored action runs at most once, even when
	 * several exit paths reach here.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	// The pending action runs before or after showing, or later from stopAds/closeAds, depending on getState()
	public final boolean show(Activity activity, Runnable pendingAction) 
	{
		this.pendingAction = pendingAction;

		if (getState() == PendingActionTiming.BEFORE_SHOW) {
			runPendingAction();
			InterstitialFlow.onFinished();
		}
		
		boolean result = tryShow(activity);
		// A failed show still runs the action, so the caller's flow goes on without the ad.
		if (!result || getState() == PendingActionTiming.AFTER_SHOW) {
			runPendingAction();
			InterstitialFlow.onFinished();
		}
		return result;
	}
	
	/**
	 * Both ON_STOP and ON_STOP_OR_CLOSE run the action here, while closeAds covers only
	 * ON_STOP_OR_CLOSE; onFinished is called either way.
	 */
	protected final void stopAds() {
		if (getState() == PendingActionTiming.ON_STOP || getState() == PendingActionTiming.ON_STOP_OR_CLOSE) {
			runPendingAction();
		}
		InterstitialFlow.onFinished();
	}
	
	protected final void closeAds() {
		if (getState() == PendingActionTiming.ON_STOP_OR_CLOSE) {
			runPendingAction();
		}
		InterstitialFlow.onFinished();
	}
	
	static boolean adPending;
	static Context context;

}
