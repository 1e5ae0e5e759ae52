// Stand-in for the Facebook SDK's Request: graph calls answered from the account while the session is open.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, String graphPath, Callback callback)
	{
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback)
	{
		return new Request(session, "/me", new Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				GraphObject user = response.getGraphObject();
				callback.onCompleted(user == null ? null : new GraphUser(user.getInnerJSONObject()), response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback)
	{
		return new Request(session, graphPath, callback);
	}

	/** Kept with the request; the /fql query itself is not parsed. */
	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * /me answers the account; /fql its friends who use the app as a data array of uid and name (no data when
	 * it shares none). Other paths, or no open session, answer no graph object. The callback runs before this
	 * returns.
	 */
	public static Response executeAndWait(Request request)
	{
		JSONObject answer = null;
		try
		{
			// Unlike the SDK, which sends the request over the network, this answers from the
			// account set with Session.setAccount; a failure shows only as a null graph object,
			// never as an error in the Response.
			if (request.session != null && request.session.isOpened())
			{
				if (request.graphPath.equals("/me"))
					answer = new JSONObject().put("id", Session.id).put("name", Session.name);
				else if (request.graphPath.equals("/fql"))
				{
					answer = new JSONObject();
					if (Session.friends != null)
					{
						JSONArray data = new JSONArray();
						for (int i = 0; i + 1 < Session.friends.length; i += 2)
							data.put(new JSONObject().put("uid", Session.friends[i]).put("name", Session.friends[i + 1]));
						answer.put("data", data);
					}
				}
			}
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		Response response = new Response(answer == null ? null : new GraphObject(answer));
		request.callback.onCompleted(response);
		return response;
	}
}
