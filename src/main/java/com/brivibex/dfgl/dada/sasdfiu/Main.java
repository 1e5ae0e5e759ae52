/*
 * Hosts the app as its single Android activity, passing each lifecycle callback on to the CcUtils
 * layer and its in-app purchase, Facebook, Twitter and Google Play Services helpers. onCreate must
 * run first: it publishes the instance and initialises WnWrapper, CcUtils and then each helper
 * before any other callback reaches them. The options menu is rebuilt from CcUtils item strings,
 * and clicks are queued back into CcUtils by item index. Activity results go to every helper, and
 * the interface getters supply the app name, Facebook app id and public key.
 */
package com.brivibex.dfgl.dada.sasdfiu;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.velrelor.run.WnWrapper;
import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.CcUtils.CcUtilsActivityInterface;
import com.pelrevex.CcUtils.Facebook.CcUtilsFacebook;
import com.pelrevex.CcUtils.GooglePlayServices.CcUtilsGooglePlayServices;
import com.pelrevex.CcUtils.InAppPurchases.CcUtilsInAppPurchases;
import com.pelrevex.CcUtils.KeyType;
import com.pelrevex.CcUtils.RenderingBehaviour;
import com.pelrevex.CcUtils.Twitter.CcUtilsTwitter;

public class Main extends Activity implements CcUtilsActivityInterface {
	/**
	 * Set before super.onCreate runs, so it is non-null for everything onCreate calls afterwards.
	 */
	public static Main Instance = null;

	public static String appName = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Instance = this;

		super.onCreate(savedInstanceState);
		WnWrapper.init(this);
		appName = getResources().getString(R.string.app_name);
		CcUtils.init(this, RenderingBehaviour.ReloadTexturesOnResume, new Handler(), BuildConfig.DEBUG == false);
		CcUtilsInAppPurchases.init2(true, false);
		CcUtilsFacebook.init2();
		// CcUtils.init must come before this call, because CcUtilsTwitter.init2 reads the context
		// that CcUtils holds.
		CcUtilsTwitter.init2("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		CcUtilsGooglePlayServices.init2();
    }

	@Override
	public void onStart() {
		super.onStart();
		CcUtilsGooglePlayServices.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu_) {
		// Stale click events from an earlier menu are dropped under the queue's own lock, even
		// when startup makes this method return false and no menu is shown.
		synchronized (CcUtils.menuItemClickEventsQueue) {
			CcUtils.menuItemClickEventsQueue.clear();
		}
		if (CcUtils.startingUp) {
			return false;
		}
		menu_.clear();
		int optionMenuItemCount = CcUtils.optionMenuItemCount();
		for (int i = 0; i < optionMenuItemCount; i++) {
			final String result = CcUtils.optionMenuItemValue(i);
			menu_.add(result)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem_) {
						// Recovers the item index from the shortcut character set below; for
						// example, the fourth item gets '3', and '3' - '0' gives index 3.
						CcUtils.addOptionsMenuItemClickEvent(menuItem_.getNumericShortcut() - '0');
						return true;
					}
				})
				.setNumericShortcut((char) ('0' + i))
				;
		}
		return true;
    }

	@Override
	public void onPause() {
		CcUtils.onPause();
        super.onPause();
    }

	@Override
	public void onStop() {
		CcUtilsGooglePlayServices.onStop();
		CcUtils.onStop();
		super.onStop();
    }

	@Override
	public void onResume() {
		CcUtilsTwitter.onResume();
		CcUtils.onResume();
		super.onResume();
    }

	@Override
	public void onDestroy() {
		// The helpers are torn down before the process is ended with System.exit.
		CcUtilsInAppPurchases.onDestroy();
		CcUtils.onDestroy();
		System.runFinalizersOnExit(true);
		System.exit(0);
		super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean eventConsumed;

	    // Old API levels have no onBackPressed dispatch of their own
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	onBackPressed();
	        eventConsumed = true;
	    } else {
	        eventConsumed = super.onKeyDown(keyCode, event);
	    }

	    return eventConsumed;
	}

	@Override
	public void onBackPressed() {
		CcUtils.onBackPressed();
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public String getKey(KeyType ID_) {
		String result = null;

		// Only the Base64 key type yields a value, and every other KeyType returns null.
		switch (ID_) {
		case Base64:
			result = "YOUR_BASE64_PUBLIC_KEY";
			break;
		}

		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The same result is handed to all four handlers in this fixed order.
		CcUtilsGooglePlayServices.onActivityResult(requestCode, resultCode, data);
		CcUtilsFacebook.onActivityResult(requestCode, resultCode, data);
		CcUtilsInAppPurchases.onActivityResult(requestCode, resultCode, data);
		CcUtils.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getFacebookAppId() {
		return getResources().getString(R.string.app_id);
	}
}
