/*
 * Stand-in for the native engine's side of CcUtilsFacebook, recorded by Engine.
 */
package com.pelrevex.engine;

import com.pelrevex.CcUtils.Facebook.CcUtilsFacebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CcUtilsFacebook.class)
public class ShadowCcUtilsFacebook
{
	@Implementation protected static void addFriend(String uid, String name) { Engine.record("addFriend", uid, name); }
	@Implementation protected static void reportFacebookEvent(int eventId) { Engine.record("reportFacebookEvent", eventId); }
}
