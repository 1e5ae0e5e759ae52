// Stand-in for the Facebook SDK's GraphUser: a user's graph answer, with its name and id.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject
{
	public GraphUser(JSONObject json)
	{
		super(json);
	}

	public String getName()
	{
		// optString gives an empty string for a missing field, where the SDK's GraphUser gives
		// null.
		return getInnerJSONObject().optString("name");
	}

	public String getId()
	{
		return getInnerJSONObject().optString("id");
	}
}
