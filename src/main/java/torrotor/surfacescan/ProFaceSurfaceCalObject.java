/*
 * Surface calibration object whose constructor arguments go unchanged to ProFaceCalibrationObject.
 */
package torrotor.surfacescan;

import java.awt.Color;

public class ProFaceSurfaceCalObject extends ProFaceCalibrationObject {

	public ProFaceSurfaceCalObject(byte[] indices, byte[] points, Color color) {
		super(indices, points, color);
	}
}
