package renvitec.smiledesign.controls;

/**
 * One tooth of a built-in tooth table: where it sits relative to the middle of the arch, and its
 * outline as flat x, y pairs.
 */
public class ToothStruct {

	public double offsetX;
	public double offsetY;
	public double controlPointX;
	public double controlPointY;
	public double locationX;
	public double locationY;
	public double[] area;

	/**
	 * The full form written by TeethLibraryDefault.STR_FORMAT12: offset, control point, location,
	 * outline.
	 */
	public ToothStruct(double aOffsetX, double aOffsetY, double aControlPointX, double aControlPointY,
			double aLocationX, double aLocationY, double[] aArea) {
		offsetX = aOffsetX;
		offsetY = aOffsetY;
		controlPointX = aControlPointX;
		controlPointY = aControlPointY;
		locationX = aLocationX;
		locationY = aLocationY;
		// The array is stored, not copied, so later changes to aArea change this tooth's outline.
		area = aArea;
	}

	/**
	 * The short form written by TeethLibraryDefault.STR_FORMAT1: the control point relative to the
	 * tooth, then the outline.
	 */
	public ToothStruct(double aControlPointX, double aControlPointY, double[] aArea) {
		// In the short form the offset and location stay 0, and the control point is relative to
		// the tooth.
		this(0, 0, aControlPointX, aControlPointY, 0, 0, aArea);
	}
}
