/*
 * Forwards one queued touch's coordinates and MotionEvent action to CcUtils.onInput.
 */
package com.pelrevex.CcUtils;

/**
 * Hands a queued touch to the engine on the GL thread.
 */
final class InputRunnable
{
	static void process(int x, int y, int action)
	{
		CcUtils.onInput(x, y, action);
	}
}
