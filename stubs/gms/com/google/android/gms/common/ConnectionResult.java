// Stand-in for the services library's ConnectionResult: an error code and, for errors the user can fix, a
// resolution activity. A resolution is one-shot: starting it a second time throws, as a spent intent would.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;

	private final int errorCode;
	private Intent resolution;
	private boolean started = false;

	public ConnectionResult(int errorCode, Intent resolution)
	{
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public boolean hasResolution()
	{
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (resolution == null || started)
		{
			throw new IntentSender.SendIntentException("No resolution to start");
		}
		started = true;
		// The library starts a PendingIntent through startIntentSenderForResult; here a plain
		// Intent goes to startActivityForResult.
		activity.startActivityForResult(resolution, requestCode);
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
