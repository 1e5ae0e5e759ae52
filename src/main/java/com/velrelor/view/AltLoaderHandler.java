/*
 * On message 1, builds the default view from ViewProvider on this handler's looper thread and
 * makes it visible, unpadded and black. It then centres the view at wrap-content size in a
 * RelativeLayout and posts a ShowAltLoaderViewTask to the owner context's main looper to show it.
 * Other message codes and a null view do nothing.
 */
package com.velrelor.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velrelor.core.ViewProvider;

class AltLoaderHandler extends Handler
{
	private AltLoaderView owner;

	AltLoaderHandler(AltLoaderView owner, Looper looper)
	{
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == 1)
		{
			// Build the view on the worker thread, then hand it over to the main thread
			final View view = ViewProvider.getInstance().createDefaultView();

			if (view != null)
			{
				view.setVisibility(View.VISIBLE);
				view.setPadding(0, 0, 0, 0);
				view.setBackgroundColor(Color.BLACK);
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				llp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				Handler handler = new Handler(owner.context.getMainLooper());
				handler.post(new ShowAltLoaderViewTask(owner, view, llp));
			}
		}
	}
}
