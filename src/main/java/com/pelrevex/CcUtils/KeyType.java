/*
 * Names the kinds of key a host activity returns through getKey.
 */
package com.pelrevex.CcUtils;

public enum KeyType
{
	Base64,
	SALT,
	TapjoyKey,
	TapjoySecret,
	AdmobKey,
	MoPubKey,
	InMobiKey,
	MiniclipNewsKey
}
