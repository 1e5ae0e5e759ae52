/*
 * Stand-in for the native engine's side of CcUtilsGooglePlayServices, recorded by Engine; a
 * state conflict is merged into Engine.mergedState, or the local data when a test set none.
 */
package com.pelrevex.engine;

import com.pelrevex.CcUtils.GooglePlayServices.CcUtilsGooglePlayServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CcUtilsGooglePlayServices.class)
public class ShadowCcUtilsGooglePlayServices
{
	@Implementation protected static void onLoginResult(String error) { Engine.record("onLoginResult", error); }
	@Implementation protected static void onStateLoaded(int stateKey, byte[] data) { Engine.record("onStateLoaded", stateKey, data); }
	@Implementation protected static void onSynchronizeComplete() { Engine.record("onSynchronizeComplete"); }
	@Implementation protected static void clearUserDefaults() { Engine.record("clearUserDefaults"); }
	@Implementation protected static void userDefaultsData(String key, String data) { Engine.record("userDefaultsData", key, data); }

	@Implementation
	protected static byte[] onStateConflict(int stateKey, byte[] localData, byte[] serverData)
	{
		Engine.record("onStateConflict", stateKey, localData, serverData);
		return Engine.mergedState != null ? Engine.mergedState : localData;
	}
}
