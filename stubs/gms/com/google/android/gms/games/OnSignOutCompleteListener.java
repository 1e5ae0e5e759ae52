// Stand-in for the games client's sign-out listener.
package com.google.android.gms.games;

public interface OnSignOutCompleteListener
{
	void onSignOutComplete();
}
