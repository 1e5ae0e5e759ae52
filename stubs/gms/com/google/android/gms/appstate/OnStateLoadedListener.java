// Stand-in for the app state client's listener: a slot loaded (or resolved), or in conflict with the server.
package com.google.android.gms.appstate;

public interface OnStateLoadedListener
{
	void onStateLoaded(int statusCode, int stateKey, byte[] data);

	void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData);
}
