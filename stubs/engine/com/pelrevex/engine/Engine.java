/*
 * Stand-in for the native engine (libCcUtils): the shadows beside this class route every native
 * call here. Each call is kept with its arguments for tests to read, and answered from the values
 * a test sets, or plain defaults.
 */
package com.pelrevex.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine
{
	private static final List<Object[]> log = new ArrayList<Object[]>();

	public static boolean shouldDraw = false;
	public static boolean respondsToBackButton = false;
	public static String[] menuItems = {};
	/** What onStateConflict answers; null answers the local data. */
	public static byte[] mergedState = null;

	static synchronized void record(String name, Object... args)
	{
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		log.add(call);
	}

	/** The arguments of each call of the named native method, oldest first. */
	public static synchronized List<Object[]> calls(String name)
	{
		List<Object[]> result = new ArrayList<Object[]>();
		for (Object[] call : log)
		{
			if (call[0].equals(name))
			{
				result.add(Arrays.copyOfRange(call, 1, call.length));
			}
		}
		return result;
	}

	public static int count(String name)
	{
		return calls(name).size();
	}

	public static Object[] last(String name)
	{
		List<Object[]> calls = calls(name);
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	public static synchronized void reset()
	{
		log.clear();
		shouldDraw = false;
		respondsToBackButton = false;
		menuItems = new String[0];
		mergedState = null;
	}
}
