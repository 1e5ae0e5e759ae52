/*
 * Adds no behaviour; only the owner's type narrows to AltLoaderView, which must therefore be a
 * RelativeLayout.
 */
package com.velrelor.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * ShowLoaderViewTask for an AltLoaderView.
 */
class ShowAltLoaderViewTask extends ShowLoaderViewTask
{
	ShowAltLoaderViewTask(AltLoaderView owner, View view, RelativeLayout.LayoutParams params)
	{
		super(owner, view, params);
	}
}
