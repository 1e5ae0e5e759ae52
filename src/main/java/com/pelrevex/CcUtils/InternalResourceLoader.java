/*
 * A single shared reader that holds one asset at a time. open closes any earlier stream and opens
 * the named asset. Each read then returns up to CHUNK_SIZE bytes until the end, where the stream
 * closes itself.
 */
package com.pelrevex.CcUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads one of the app's assets in chunks for CcUtils.openResource.
 */
final class InternalResourceLoader
{
	static final InternalResourceLoader Instance = new InternalResourceLoader();

	/**
	 * A full chunk is returned as it is; a shorter one is copied to its exact length.
	 */
	static final int CHUNK_SIZE = 64 * 1024;

	private InputStream stream = null;

	boolean open(String name)
	{
		// Opening drops any unfinished asset, so at most one stream is held.
		close();

		try
		{
			stream = CcUtils.context.getAssets().open(name);
			return true;
		}
		catch (IOException e)
		{
			// stream stays null after a failed open, so read returns null at once.
			return false;
		}
	}

	/**
	 * Returns the next chunk, or null at the end (or on an error), when the asset is closed.
	 */
	byte[] read()
	{
		if (stream == null)
		{
			return null;
		}

		byte[] buffer = new byte[CHUNK_SIZE];
		int length = -1;

		try
		{
			// A read error leaves length at -1 and is treated as the end.
			length = stream.read(buffer);
		}
		catch (IOException e)
		{
		}

		if (length < 0)
		{
			close();
			return null;
		}

		// Example: a 100000-byte asset read in full chunks gives 65536 bytes, then a 34464-byte
		// copy, then null.
		return length == buffer.length ? buffer : Arrays.copyOf(buffer, length);
	}

	private void close()
	{
		try
		{
			if (stream != null)
			{
				stream.close();
			}
		}
		catch (IOException e)
		{
		}

		stream = null;
	}
}
