package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's descriptions of series and images for trees and lists.
 */
public class DescriptionFactory {

	private static void append(StringBuilder sb, AttributeList l, AttributeTag t, String prefix) {
		String v = Attribute.getSingleStringValueOrNull(l, t);
		if (v != null && v.trim().length() > 0) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(prefix).append(v.trim());
		}
	}

	/** @return series number, modality, date and description of a series */
	public static String makeSeriesDescription(AttributeList l) {
		StringBuilder sb = new StringBuilder();
		append(sb, l, TagFromName.SeriesNumber, "#");
		append(sb, l, TagFromName.Modality, "");
		append(sb, l, TagFromName.SeriesDate, "");
		append(sb, l, TagFromName.SeriesDescription, "");
		return sb.toString();
	}

	/** @return instance number, image type, size and comments of an image */
	public static String makeImageDescription(AttributeList l) {
		StringBuilder sb = new StringBuilder();
		append(sb, l, TagFromName.InstanceNumber, "#");
		String rows = Attribute.getSingleStringValueOrNull(l, TagFromName.Rows);
		String cols = Attribute.getSingleStringValueOrNull(l, TagFromName.Columns);
		if (rows != null && cols != null) sb.append(sb.length() > 0 ? " " : "").append(cols).append('x').append(rows);
		String frames = Attribute.getSingleStringValueOrNull(l, TagFromName.NumberOfFrames);
		if (frames != null && !frames.equals("1")) sb.append(" ").append(frames).append(" frames");
		append(sb, l, TagFromName.ImageComments, "");
		return sb.toString();
	}
}
