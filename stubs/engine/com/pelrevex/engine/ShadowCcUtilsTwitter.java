/*
 * Stand-in for the native engine's side of CcUtilsTwitter, recorded by Engine.
 */
package com.pelrevex.engine;

import com.pelrevex.CcUtils.Twitter.CcUtilsTwitter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CcUtilsTwitter.class)
public class ShadowCcUtilsTwitter
{
	@Implementation protected static void reportTwitterEvent(int event) { Engine.record("reportTwitterEvent", event); }
}
