/*
 * A Runnable that holds an owner layout, a view and its layout params. run adds the view to the
 * owner with those params, so it has to run on the thread that owns the owner's views.
 */
package com.velrelor.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Puts a loader's view into its owner on the main thread.
 */
class ShowLoaderViewTask implements Runnable
{
	private final RelativeLayout owner;
	private final View view;
	private final RelativeLayout.LayoutParams params;

	ShowLoaderViewTask(RelativeLayout owner, View view, RelativeLayout.LayoutParams params)
	{
		this.owner = owner;
		this.view = view;
		this.params = params;
	}

	@Override
	public void run()
	{
		// A view can have only one parent, so each task is run once.
		owner.addView(view, params);
	}
}
