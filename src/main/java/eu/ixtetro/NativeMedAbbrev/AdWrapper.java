/*
 * Puts a banner ad into a given frame of the activity, or empties and hides that frame when in-app
 * billing is enabled and the "options" preferences record the ad-free option as purchased. The
 * preference key and values are the ones BillingActivity writes. getAdsDisabled both reports that
 * state and hides the frame as a side effect.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.ixtetro.BillingTools.BillingActivity;

public class AdWrapper {

    private AdView adView = null;  
    private Activity parentActivity = null;
    private boolean mIabEnabled = true;
 	private final int adFrameIdent;

    public AdWrapper (Activity activity, boolean bIabEnabled, int adFrameId, 
    		String adMobAppId){  
        parentActivity = activity;
        adFrameIdent = adFrameId;
        mIabEnabled = bIabEnabled;
       // The activity and frame id must be stored first, because getAdsDisabled and hideAdFrame
       // read them.
       if (mIabEnabled && getAdsDisabled()) {
            hideAdFrame (adFrameIdent);
        } else {
            // Any failure while building or attaching the ad, such as a frame id that is not
            // found, is printed and leaves the screen without an ad.
            try {
                // Create an ad.
            	adView = new AdView(parentActivity);
            	adView.setAdSize(AdSize.BANNER);
            	adView.setAdUnitId(adMobAppId);

            	// Start loading the ad in the background.
            	adView.loadAd(new AdRequest.Builder().build());
            	FrameLayout layout = (FrameLayout) parentActivity.findViewById(adFrameId);
            	layout.addView(adView);
            	layout.invalidate();
            	
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }  
  
    public boolean getAdsDisabled() {
    	boolean adsDisabled = false;
    	if (mIabEnabled && parentActivity != null) {
    		SharedPreferences moduleState = parentActivity.getApplicationContext().getSharedPreferences("options", Context.MODE_PRIVATE);
    		// A missing key reads as not purchased, unlike BillingActivity.getLocalPurchaseState,
    		// which reports it as unknown.
    		int ret = moduleState.getInt (BillingActivity.ADFREE_PURCHASE, 
    				BillingActivity.ADFREE_NOT_PURCHASED);
    		if (ret == BillingActivity.ADFREE_PURCHASED) {
    			hideAdFrame (adFrameIdent);
    		}
    		adsDisabled = (ret == BillingActivity.ADFREE_PURCHASED);
    	}
    	return adsDisabled; 
    }

    private void hideAdFrame (int adFrameId) {
    	if (mIabEnabled) {
    		FrameLayout adLayout = (FrameLayout) parentActivity.findViewById(adFrameId);
    		adLayout.removeAllViews();
    		adLayout.setVisibility(View.GONE);
    	}
    }
}
