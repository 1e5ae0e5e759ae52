// Stand-in for the Facebook SDK's SessionState: the states a session reports to its status callback.
package com.facebook;

public enum SessionState
{
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened()
	{
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}
