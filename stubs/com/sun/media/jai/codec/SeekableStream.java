package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stand-in for the stream class of the JAI codecs (com.sun.media.jai.codec, not served by any
 * reachable repository): wraps an input stream for javax.media.jai.JAI's "stream" operation, which
 * hands it to ImageIO (ImageIO caches what it needs to seek back).
 */
public class SeekableStream extends FilterInputStream
{
	/**
	 * JAI's own class can seek; this one cannot.
	 */
	private SeekableStream(InputStream _in)
	{
		super(_in);
	}

	/**
	 * Wraps the stream; seeking back is left to ImageIO's cache, so the flag changes nothing.
	 */
	public static SeekableStream wrapInputStream(InputStream _in, boolean _canSeekBackwards)
	{
		return new SeekableStream(_in);
	}
}
