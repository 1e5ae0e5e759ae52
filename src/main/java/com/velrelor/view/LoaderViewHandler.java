package com.velrelor.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velrelor.core.ViewProvider;

/**
 * On message 1, asks ViewProvider for a view built with the owner's context, on this handler's
 * looper thread. It styles the view visible, unpadded and black, centres it at full parent width,
 * and posts a ShowLoaderViewTask to the main looper. A null view or another message code does
 * nothing.
 */
class LoaderViewHandler extends Handler
{
	private LoaderView owner;

	LoaderViewHandler(LoaderView owner, Looper looper)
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
			final View view = ViewProvider.getInstance().createView(owner.context);

			if (view != null)
			{
				view.setVisibility(View.VISIBLE);
				view.setPadding(0, 0, 0, 0);
				view.setBackgroundColor(Color.BLACK);
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				llp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				Handler handler = new Handler(owner.context.getMainLooper());
				handler.post(new ShowLoaderViewTask(owner, view, llp));
			}
		}
	}
}
