/*
 * Holds the single event value that CcUtils.addRunnable files runnables under.
 */
package com.pelrevex.CcUtils;

/**
 * Where CcUtils.addRunnable runs a runnable: GLES runs it on the next drawn frame.
 */
public enum CcUtilsRunnableEvent
{
	GLES
}
