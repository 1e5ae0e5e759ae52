/*
 * Ties a GLSurfaceView to CcUtils. The view is its own renderer, so the GL thread's surface and
 * frame callbacks pass straight to CcUtils. Touches arrive on the UI thread: onTouchEvent first
 * lets TextFieldManager handle focus, then appends a PendingInputOp to CcUtils.pendingInputOps and
 * asks for a render so a frame can deliver it. onPause records in needsRestart whether the pause
 * used ShutdownRestart.
 */
package com.pelrevex.CcUtils;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's surface: its renderer hands surface creation and frames to CcUtils, and touches
 * are queued for the next frame.
 */
public class CcUtilsView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	/** Set while the lock screen holds back the start of rendering. */
	public boolean pendingStart = false;

	/** Set when a ShutdownRestart pause lost the engine, so UpdateTask puts a new view in place. */
	public boolean needsRestart = false;

	public CcUtilsView(Context context)
	{
		super(context);
		// The view registers itself, so every GL callback below goes to CcUtils; GLSurfaceView
		// needs its renderer set once, before the surface is in use.
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		CcUtils.onGLSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		CcUtils.onDrawFrame();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Read after super.onPause, so it reflects the behaviour in force at this pause;
		// ReloadTexturesOnResume leaves it false.
		needsRestart = (CcUtils.renderingBehaviour == RenderingBehaviour.ShutdownRestart);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Focus is handled at once on the UI thread, before the touch is queued for the engine.
		TextFieldManager.Instance.processFocusChanges(x, y);

		// The list is guarded by CcUtils.renderUpdateTask's monitor, since touches are added on
		// the UI thread while frames run on the GL thread.
		synchronized (CcUtils.renderUpdateTask)
		{
			CcUtils.pendingInputOps.add(new CcUtils.PendingInputOp(x, y, event.getAction()));
		}

		requestRender();
		// Returning true takes every touch, so the rest of the gesture keeps arriving here.
		return true;
	}
}
