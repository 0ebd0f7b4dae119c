package com.sun.media.imageio.plugins.tiff;

/**
 * Stand-in for the baseline TIFF tag set of the JAI Image I/O tools
 * (com.sun.media.imageio.plugins.tiff, not served by any reachable repository): hands out the tags
 * of jai-imageio-core's baseline tag set (com.github.jaiimageio.plugins.tiff), which does the work
 * now.
 */
public class BaselineTIFFTagSet
{
	/** Number of the XResolution tag. */
	public static final int TAG_X_RESOLUTION = com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet.TAG_X_RESOLUTION;
	/** Number of the YResolution tag. */
	public static final int TAG_Y_RESOLUTION = com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet.TAG_Y_RESOLUTION;

	private static final BaselineTIFFTagSet INSTANCE = new BaselineTIFFTagSet();

	private BaselineTIFFTagSet()
	{
	}

	/** Returns the tag set. */
	public static BaselineTIFFTagSet getInstance()
	{
		return INSTANCE;
	}

	/** Returns the tag with this number, or null if the set has none. */
	public TIFFTag getTag(int _number)
	{
		com.github.jaiimageio.plugins.tiff.TIFFTag tag = com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet.getInstance().getTag(_number);
		return tag == null ? null : new TIFFTag(tag);
	}
}
