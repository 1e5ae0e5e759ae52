/*
 * Starts a new HandlerThread on each attach and sends it message 1, so AltLoaderHandler builds the
 * loader view off the main thread; detaching drops a still-queued message and stops the thread.
 */
package com.velrelor.view;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RelativeLayout;

public class AltLoaderView extends RelativeLayout
{
	Context context;

	private HandlerThread thread = null;

	private Handler handler;

	public AltLoaderView(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		thread = new HandlerThread("flex-thread");
		thread.start();
		handler = new AltLoaderHandler(this, thread.getLooper());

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
