/*
 * Lets a host activity supply its app name, typed keys and Facebook app id.
 */
package com.pelrevex.CcUtils;

public interface CcUtilsActivityInterface
{
	public String getAppName();
	
	public String getKey(KeyType type);
	
	public String getFacebookAppId();
}
