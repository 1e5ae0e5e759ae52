/*
 * A singleton that keeps a context given through setContext and builds indeterminate ProgressBars.
 * createView uses the context passed to it; createDefaultView uses the stored one.
 */
package com.velrelor.core;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Builds the view that LoaderView and AltLoaderView show: a spinning progress bar.
 */
public final class ViewProvider
{
	private static final ViewProvider instance = new ViewProvider();

	private Context context = null;

	public static ViewProvider getInstance()
	{
		return instance;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public View createView(Context context)
	{
		ProgressBar view = new ProgressBar(context);
		// Indeterminate, so it spins without any progress value.
		view.setIndeterminate(true);
		return view;
	}

	/**
	 * Uses the context that WnWrapper.init gave; null before that.
	 */
	public View createDefaultView()
	{
		return context == null ? null : createView(context);
	}
}
