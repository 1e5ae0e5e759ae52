// Stand-in for the Facebook SDK's WebDialog: feed and requests dialogs that complete at once, as if the user sent
// them. While the session is open the post or request is kept in memory and answered with its id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class WebDialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	/** The parameters of each feed post and app request sent, oldest first. */
	public static List<Bundle> posts = new ArrayList<Bundle>();
	public static List<Bundle> requests = new ArrayList<Bundle>();

	private final Session session;
	private final Bundle params;
	private final OnCompleteListener listener;
	private final boolean isRequest;

	private WebDialog(Session session, Bundle params, OnCompleteListener listener, boolean isRequest)
	{
		this.session = session;
		this.params = params;
		this.listener = listener;
		this.isRequest = isRequest;
	}

	public void show()
	{
		// The SDK's dialog builder throws FacebookException for a session that is not open; here
		// the builder accepts it and show() passes the error to the listener.
		if (session == null || !session.isOpened())
		{
			listener.onComplete(null, new FacebookException("No open session"));
			return;
		}
		List<Bundle> sent = isRequest ? requests : posts;
		sent.add(params);
		Bundle values = new Bundle();
		// Ids are the number sent so far on that list ("1", "2", ...), not ids the server would
		// give.
		values.putString(isRequest ? "request" : "post_id", String.valueOf(sent.size()));
		if (isRequest)
			values.putString("to", params.getString("to"));
		listener.onComplete(values, null);
	}

	public static class FeedDialogBuilder
	{
		private final Session session;
		private final Bundle params;
		private final boolean isRequest;
		private OnCompleteListener listener;

		/**
		 * The context is ignored; nothing is shown on screen.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params)
		{
			this(session, params, false);
		}

		FeedDialogBuilder(Session session, Bundle params, boolean isRequest)
		{
			this.session = session;
			this.params = params;
			this.isRequest = isRequest;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(session, params, listener, isRequest);
		}
	}

	/** Parameters: to (recipients), title, message, data. */
	public static class RequestsDialogBuilder extends FeedDialogBuilder
	{
		public RequestsDialogBuilder(Context context, Session session, Bundle params)
		{
			super(session, params, true);
		}
	}
}
