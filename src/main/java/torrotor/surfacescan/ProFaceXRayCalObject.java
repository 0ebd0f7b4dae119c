/*
 * X-ray calibration object whose index, point and colour data go unchanged to
 * ProFaceCalibrationObject.
 */
package torrotor.surfacescan;

import java.awt.Color;

public class ProFaceXRayCalObject extends ProFaceCalibrationObject {
	
	public ProFaceXRayCalObject( byte[] indices, byte[] points, Color color ){
		super( indices, points, color );
	}
}
