// Stand-in for the services library's availability check: available unless a test set an error code, and
// an error dialog for the codes that mean the services are missing, outdated or disabled (null otherwise).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil
{
	private static int availability = ConnectionResult.SUCCESS;

	/** Test setup: what isGooglePlayServicesAvailable answers from now on. */
	public static void setAvailability(int errorCode)
	{
		availability = errorCode;
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return availability;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return getErrorDialog(errorCode, activity, requestCode, null);
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener)
	{
		String[] messages = { "Services missing", "Services need an update", "Services disabled" };
		if (errorCode < ConnectionResult.SERVICE_MISSING || errorCode > ConnectionResult.SERVICE_DISABLED)
		{
			return null;
		}
		// The library's dialog has a button to install, update or enable the services; this one
		// has only an OK button that closes it.
		return new AlertDialog.Builder(activity).setMessage(messages[errorCode - 1]).setOnCancelListener(cancelListener)
				.setNeutralButton(android.R.string.ok, null).create();
	}
}
