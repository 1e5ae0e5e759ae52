/*
 * Follows the same attach and detach cycle as AltLoaderView but uses LoaderViewHandler: each
 * attach starts a HandlerThread and queues message 1, and each detach removes a pending message
 * and quits the thread.
 */
package com.velrelor.view;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LoaderView extends RelativeLayout
{
	Context context;

	private HandlerThread thread = null;

	private Handler handler;

	public LoaderView(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * Constructors used for XML inflation; context is stored on every path because
	 * LoaderViewHandler reads owner.context.
	 */
	public LoaderView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LoaderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		thread = new HandlerThread("flex-thread");
		thread.start();
		handler = new LoaderViewHandler(this, thread.getLooper());

		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		handler.removeMessages(1);

		if (thread != null)
		{
			thread.quit();
			thread = null;
		}
	}
}
