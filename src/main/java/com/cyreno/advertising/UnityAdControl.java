package com.cyreno.advertising;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/**
 * Wrapper class to expose AdControl2 functionality to Unity
 */
public class UnityAdControl implements MWActivity, ParamListener {

    private volatile AdControl2 adControl;
    private Activity   activity;
    private UnityAdControl instance;
    private UnityAdControlListener unityListener;
    private volatile boolean logging;
    private boolean sounds;
    
    /**
     * Constructor -- setup access to AdControl2 and start initialization of AdParams
     * @param act the Activity associated with this Ad system
     * @param unityLsner the object notified of ad events
     * @param paramsName which set of ad parameters to use
     */
    public UnityAdControl(Activity act, final UnityAdControlListener unityLsner, final String paramsName) {

        this.activity = act;
        this.unityListener = unityLsner;
        this.instance = this;
        // Sound is reported as on until Unity calls setSound().
        sounds = true;
        
        // AdControl2 is created later, on the UI thread, so adControl stays null until this
        // Runnable runs. Until then every accessor below returns its default, false or an empty
        // string.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                // The outer object is passed through instance because "this" inside the Runnable
                // would be the Runnable itself.
                adControl = new AdControl2(instance, paramsName, null);
                
                // Applies a logging choice made through setLogging() before this Runnable ran,
                // when there was no adControl to pass it to.
                if(logging)
                {
                    adControl.setLogging(true);
                }
                
                AdParams2 adparams = adControl.getAdParams();
                adparams.addListener(instance);
        
                // If the params were already ready when the listener was added, the listener is
                // told now instead of waiting for paramsChanged(). adParamsReady() can therefore
                // be called more than once: here and again on each paramsChanged().
                if(adparams.ready) {
                    notifyUnityReady();
                }
                adControl.setAudioManager((AudioManager)activity.getSystemService(Activity.AUDIO_SERVICE));
            }
            
        });
        
    }
    
    /**
     * Tell listener that the ad params are ready
     */
    void notifyUnityReady() {
        
        if(unityListener != null) {
            
            unityListener.adParamsReady();
        }
    }

    /**
     * Callback from params -- dispatch to the UI thread
     */
    @Override
    public void paramsChanged() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                notifyUnityReady();
            }
        });
    }
    
    /**
     * Call into AdParams2 set amount of time to wait for ad params to be ready
     * @param timeout new amount of milliseconds to wait for ad params
     */
    public void setListenerTimeout(int timeout) {
        
        // Unlike logging, a timeout set before adControl exists is not stored and is dropped.
        if(adControl != null) {
            
            AdParams2 adparams = adControl.getAdParams();
            if(adparams != null) {
                adparams.setListenerTimeout(timeout);
            }
        }
    }

    /**
     * Turn on or off logging to console
     */
    public void setLogging(boolean log) {
        
        // Kept even when adControl is null so the constructor's UI-thread setup can apply it
        // later. Stored first: the setup stores adControl before it reads logging, so one of
        // the two applies the choice.
        logging = log;
        
        if(adControl != null) {
            
            adControl.setLogging(log);
        }
    }
    
    /**
     * Attempt to display the current interstitial ad
     * @return true if interstitials are meant to be displayed at this time
     */
    public boolean displayAd() {
        
        // Returns false if setup has not yet run on the UI thread.
        if(adControl == null) return false;
        
        return adControl.displayAd();
    }
    
    /**
     * Attempt to display the incentivized video ad we retrieved earlier.
     * @return true if ad is believed to be loaded and will actually be displayed
     */
    public boolean displayRewardedAd() {
        
        if(adControl == null) return false;
        
        return adControl.displayRewardedAd();
    }
    
    /**
     * Check if the app believes a rewarded video ad is ready for display.
     * @return true if a rewarded video ad is cached at this time.
     */
    public boolean isRewardedAdAvailable()
    {
        if(adControl == null) return false;
        
        return adControl.isRewardedAdAvailable();
    }
    
    /**
     * Get the names of the last ad networks used.
     * @return the names of the last ad networks, or an empty string
     */
    public String getLastAdNets() {
        
        // Gives an empty string rather than null before setup.
        if(adControl == null) return "";
        
        return adControl.getLastAdNets();
    }

    /**
     * Accessor for String remote parameters
     */
    public String getAdparamString(String key, String default_value) {
        
        // The caller's default is returned whenever the control or its params are not yet
        // available.
        String ret = default_value;
        
        if(adControl != null) {
        
            AdParams2 adparams = adControl.getAdParams();
            if(adparams != null) {
                ret = adparams.getString(key, default_value);
            }
        }
        
        return ret;
    }


    /**
     * Accessor for integer remote parameters
     */
    public int getAdparamInt(String key, int default_value) {

        int ret = default_value;

        if(adControl != null) {
        
            AdParams2 adparams = adControl.getAdParams();
            if(adparams != null) {
                ret = adparams.getInt(key, default_value);
            }
        }
        
        return ret;
    }
    
    /**
     * Accessor for boolean remote parameters
     */
    public boolean getAdparamBool(String key, boolean default_value) {
        
        boolean ret = default_value;

        if(adControl != null) {
        
            AdParams2 adparams = adControl.getAdParams();
            if(adparams != null) {
                ret = adparams.getBool(key, default_value);
            }
        }
        

        return ret;
    }
    
    /**
     * Allow Unity to set real sound state.
     */
    public void setSound(boolean s) {
        
        // Only stored here; it is read back through isSoundOn().
        sounds = s;
    }
    
    //-------------------------------------------------------------------------------------------------
    // MWActivity interface support
    //-------------------------------------------------------------------------------------------------
    
    /**
     * Get the Activity associated with the Ad system
     * @return the Activity associated with the Ad system
     */
    @Override
    public Activity getActivity() {
    
        return activity;
    }

    @Override
    public int getMaxInternalAds() {
        // No internal ads are offered, so getInternalAdInfo() returns null for every index.
        return 0;
    }

    @Override
    public ArrayList<String> getInternalAdInfo(int index) {
        return null;
    }

    @Override
    public void setNoStartStop() {
    }
    
    /**
     * Sound state as last set by Unity through setSound().
     * @return true if sounds are on
     */
    @Override
    public boolean isSoundOn() {

        return sounds;
    }
    
    /** Internal ads are not used in Unity apps */
    @Override
    public int getInternalAdLayoutId() {
        return 0;
    }
    
    /** Internal ads are not used in Unity apps */
    @Override
    public int getInternalAdLayout() {
        return 0;
    }
    
    /** Internal ads are not used in Unity apps */
    @Override
    public int getInternalAdButton() {
        return 0;
    }
    
    /** Internal ads are not used in Unity apps */
    @Override
    public void internalAdSkipAction(View v) {
    }
    
    /**
     * Crash strings are ignored at the Unity level
     */
    @Override
    public void setCrashString(String key, String value) {
        // do nothing
    }
    
    /**
     * Nothing to do when an ad was displayed
     */
    @Override
    public void adWasDisplayed()
    {
    }

    /**
     * Get Activity to dispatch this to other thread.
     */
    private void dismissOnUIThread() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                // No null check is needed here because the only caller checks unityListener, and
                // the field is only assigned in the constructor.
                unityListener.adDismissed();
            }
        });
    }
    
    /**
     * An ad was dismissed. If we need to act (display another ad) this is the way to notify.
     */
    @Override
    public void adDismissed() {
        
        // A null listener drops the event.
        if(unityListener != null) {
            // need to ensure we process this on UI Thread, so dispatch it here
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {

                // we can process this directly if already on the UI thread
                unityListener.adDismissed();

            } else {

                // we must dispatch to UI thread
                dismissOnUIThread();
            }
        }
    }

    /**
     * Get Activity to dispatch this to other thread.
     */
    private void rewardOnUIThread() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                
                // Relies on adRewarded() having already checked unityListener for null.
                unityListener.adRewarded();
            }
        });
    }
    
    /**
     * The user earned a reward; notify the listener on the UI thread.
     */
    @Override
    public void adRewarded() {
        
        if(unityListener != null) {
            // need to ensure we process this on UI Thread, so dispatch it here
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {

                // we can process this directly if already on the UI thread
                unityListener.adRewarded();

            } else {

                // we must dispatch to UI thread
                rewardOnUIThread();
            }
        }
    }
}
