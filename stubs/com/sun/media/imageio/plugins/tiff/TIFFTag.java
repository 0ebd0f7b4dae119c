package com.sun.media.imageio.plugins.tiff;

/**
 * Stand-in for a TIFF tag of the JAI Image I/O tools (com.sun.media.imageio.plugins.tiff, not
 * served by any reachable repository): wraps the same tag of jai-imageio-core's TIFF plug-in
 * (com.github.jaiimageio.plugins.tiff), which does the work now.
 */
public class TIFFTag
{
	private final com.github.jaiimageio.plugins.tiff.TIFFTag m_Tag;

	TIFFTag(com.github.jaiimageio.plugins.tiff.TIFFTag _tag)
	{
		m_Tag = _tag;
	}

	/** Returns the tag's name. */
	public String getName()
	{
		return m_Tag.getName();
	}

	/** Returns the tag's number. */
	public int getNumber()
	{
		return m_Tag.getNumber();
	}
}
