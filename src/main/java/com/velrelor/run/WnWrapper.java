/*
 * Stores the activity in ViewProvider's single instance, so createDefaultView can build views from
 * then on.
 */
package com.velrelor.run;

import android.app.Activity;

import com.velrelor.core.ViewProvider;

/**
 * Called first at start: hands the activity to the loader views' ViewProvider.
 */
public final class WnWrapper
{
	public static void init(Activity activity)
	{
		ViewProvider.getInstance().setContext(activity);
	}
}
