// Stand-in for the Facebook SDK's Response: the graph object a request was answered with, or null.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * The SDK's Response also carries the request's error and connection; this one carries only the
 * graph object.
 */
public class Response
{
	private final GraphObject graphObject;

	Response(GraphObject graphObject)
	{
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject()
	{
		return graphObject;
	}
}
