/*
 * CcUtilsView.onPause sets needsRestart only for ShutdownRestart.
 */
package com.pelrevex.CcUtils;

/**
 * What happens to the engine when the app is paused: shut it down and start it anew, or keep it
 * and reload its textures on resume.
 */
public enum RenderingBehaviour
{
	ShutdownRestart,
	ReloadTexturesOnResume
}
