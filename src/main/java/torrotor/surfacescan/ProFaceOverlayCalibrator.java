/*
 * Calibrates the overlay of two object pairs, pf and CT, each a scan and a phantom whose user data
 * must be a SurfaceModel. For each pair, calibrateOverlay crops both models to fixed boxes with
 * removePointsFromModel, puts them into the two fit groups of the shared SurfaceScanUI and asks it
 * to fit, keeping the returned value. It then expresses the CT scan's matrix in the CT phantom's
 * frame and resets the phantom to identity. If the result dialog returns 0, the calibration and
 * overlay offset are saved with the scans regrouped.
 */
package torrotor.surfacescan;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import norrevia.NorreVia;

import sellemex.types.SurfaceModel;

public class ProFaceOverlayCalibrator {
	
	/**
	 * Owns the fit groups, the fitting routine and the save actions; every step of
	 * calibrateOverlay goes through it, so it must be set before that call.
	 */
	SurfaceScanUI ssui = null;
	
	//Values for cutting the data to calibrate overlay
	int MIN_X_CT_SCAN = -30;
	/**
	 * Bounds are inclusive per axis, so with MIN_X_CT_SCAN -30 and MAX_X_CT_SCAN 30 a vertex at x
	 * = 30 is kept and one at x = 30.5 is cut.
	 */
	int MAX_X_CT_SCAN = 30;
	int MIN_Y_CT_SCAN = -1000;
	int MAX_Y_CT_SCAN = 1000;
	int MIN_Z_CT_SCAN = -50;
	int MAX_Z_CT_SCAN = 30;
	
	int MIN_X_CT_PHANTOM = -13;
	int MAX_X_CT_PHANTOM = 8;
	int MIN_Y_CT_PHANTOM = -1000;
	int MAX_Y_CT_PHANTOM = 1000;
	int MIN_Z_CT_PHANTOM = -27;
	int MAX_Z_CT_PHANTOM = -3;
	
	int MIN_X_PF_SCAN = -45;
	int MAX_X_PF_SCAN = 45;
	int MIN_Y_PF_SCAN = 0;
	int MAX_Y_PF_SCAN = 1000;
	int MIN_Z_PF_SCAN = -5;
	int MAX_Z_PF_SCAN = 45;
	
	/**
	 * At ±1000 on every axis, this box is far wider than the others.
	 */
	int MIN_X_PF_PHANTOM = -1000;
	int MAX_X_PF_PHANTOM = 1000;
	int MIN_Y_PF_PHANTOM = -1000;
	int MAX_Y_PF_PHANTOM = 1000;
	int MIN_Z_PF_PHANTOM = -1000;
	int MAX_Z_PF_PHANTOM = 1000;

	
	public ProFaceOverlayCalibrator( SurfaceScanUI s ){
		ssui = s;
	}
	
	/**
	 * A pair whose user data is not a SurfaceModel is skipped and its fit value stays -1; the
	 * method returns 0 in every case.
	 */
	public int calibrateOverlay( ControllableShape3D proFaceScanObject, ControllableShape3D proFacePhantomObject, ControllableShape3D ctScanObject, ControllableShape3D ctPhantomObject ){

		SurfaceModel proFaceScanModel = null;

		SurfaceModel ctScanModel = null;
		
		// Fitting Values for Profiface
		double pf_value = -1;
		
		// Fitting Values for CT
		double ct_value = -1;
		
		// First Set everything invisible
		proFaceScanObject.setVisible(false);
		ctScanObject.setVisible(false);
		proFacePhantomObject.setVisible(false);
		ctPhantomObject.setVisible(false);
		ssui.onRemoveAllGroupings();
		
		//cut vectes, by x / y / z -values
		
		// Fit Profiface
		
		if( proFaceScanObject != null && proFaceScanObject.getUserData() != null && proFaceScanObject.getUserData() instanceof SurfaceModel &&
			proFacePhantomObject != null && proFacePhantomObject.getUserData() != null && proFacePhantomObject.getUserData() instanceof SurfaceModel){
			
			//The fitting object series are found...

			proFaceScanModel = (SurfaceModel) proFaceScanObject.getUserData();
			
			SurfaceModel proFacePhantomModel = (SurfaceModel) proFacePhantomObject.getUserData();


			//Cut data to calibrate
			removePointsFromModel( proFaceScanModel, 
					MIN_X_PF_SCAN, MAX_X_PF_SCAN, MIN_Y_PF_SCAN, MAX_Y_PF_SCAN, MIN_Z_PF_SCAN, MAX_Z_PF_SCAN );
			
			removePointsFromModel( proFacePhantomModel, 
					MIN_X_PF_PHANTOM, MAX_X_PF_PHANTOM, MIN_Y_PF_PHANTOM, MAX_Y_PF_PHANTOM, MIN_Z_PF_PHANTOM, MAX_Z_PF_PHANTOM );


			proFaceScanObject.setVisible( true );
			proFacePhantomObject.setVisible( true );
			
			// In the pf fit the scan is group A and the phantom group B; the CT fit below swaps
			// these roles.
			proFaceScanModel.setToGroup( SurfaceScanUI.FITGroup.A.ordinal() );
			ssui.setM_GroupA( proFaceScanObject );
			proFacePhantomModel.setToGroup( SurfaceScanUI.FITGroup.B.ordinal() );
			ssui.setM_GroupB( proFacePhantomObject );

			
			//Start the fitting... 
			pf_value = ssui.onFitAfterToBefore(false);

			
		}

		
		proFaceScanObject.setVisible( false );
		proFacePhantomObject.setVisible( false );
		
		
		//Fit CT
		
		System.out.println("CT fitting...");
		
		if( 	ctScanObject != null && ctScanObject.getUserData() != null && ctScanObject.getUserData() instanceof SurfaceModel && 
				ctPhantomObject != null && ctPhantomObject.getUserData() != null && ctPhantomObject.getUserData() instanceof SurfaceModel ){
			
			//The fitting object series are found...

			ctScanModel = (SurfaceModel) ctScanObject.getUserData();
			
			SurfaceModel ctPhantomModel = (SurfaceModel) ctPhantomObject.getUserData();


			//Cut data to calibrate
			removePointsFromModel( ctScanModel, MIN_X_CT_SCAN, MAX_X_CT_SCAN, MIN_Y_CT_SCAN, MAX_Y_CT_SCAN, MIN_Z_CT_SCAN, MAX_Z_CT_SCAN );
			
			removePointsFromModel( ctPhantomModel, MIN_X_CT_PHANTOM, MAX_X_CT_PHANTOM, MIN_Y_CT_PHANTOM, MAX_Y_CT_PHANTOM, MIN_Z_CT_PHANTOM, MAX_Z_CT_PHANTOM );


			ctScanObject.setVisible( true );
			ctPhantomObject.setVisible( true );
			
			// Clears the pf group assignments so the CT fit sees only the CT pair.
			ssui.onRemoveAllGroupings();
			
			ctScanModel.setToGroup( SurfaceScanUI.FITGroup.B.ordinal() );
			ssui.setM_GroupB( ctScanObject );
			
			ctPhantomModel.setToGroup( SurfaceScanUI.FITGroup.A.ordinal() );
			ssui.setM_GroupA( ctPhantomObject );
			
			//Start the fitting... 
			ct_value = ssui.onFitAfterToBefore(false);

			
		}

		
		//Show final information & apply.... 
		

		proFaceScanObject.setVisible( false );
		ctScanObject.setVisible( false );
		proFacePhantomObject.setVisible( false );
		ctPhantomObject.setVisible( false );
		
		// All four objects end visible, whether or not either fit ran.
		proFaceScanObject.setVisible( true );
		ctScanObject.setVisible( true );
		proFacePhantomObject.setVisible( true );
		ctPhantomObject.setVisible( true );

		//gets the original matrix
		Matrix4d m = new Matrix4d( ctPhantomObject.getMatrix() );
		//inverts the matrix
		m.invert();
		// result = inverse(phantom) × scan; e.g. a phantom translated by (10, 0, 0) and a scan at
		// identity leave the scan translated by (-10, 0, 0).
		Matrix4d result = new Matrix4d();
		//multiply the final matrix
		result.mul(m, ctScanObject.getMatrix());
		//sets the final matrix again
		ctScanObject.setMatrix(result);
		
		//remove the matrix from the CT phantom
		m.setIdentity();
		// m is reset only after result is computed, so the scan's new matrix is unaffected.
		ctPhantomObject.setMatrix(m);
		
		
		
		//Offer displaying the average values for final....
		//Offer applying the final values....
		if( ssui.viewCalibrationResult( pf_value, ct_value ) == 0 ){
			NorreVia tapi = new NorreVia(null);
			ssui.saveProFaceCalibration(tapi);
			
			ssui.onRemoveAllGroupings();

			// SET CT SCAN
			if( ctScanModel != null )
				ctScanModel.setToGroup( SurfaceScanUI.FITGroup.A.ordinal() );
			// The objects are assigned to their groups even when their model was never set.
			ssui.setM_GroupA( ctScanObject );
			
			// SET PF SCAN
			if( proFaceScanModel != null )
				proFaceScanModel.setToGroup( SurfaceScanUI.FITGroup.B.ordinal() );
			ssui.setM_GroupB( proFaceScanObject );
			
			
			ssui.saveOverlayOffset();
		}
		
		
		
		
		return 0;
	}
	
	/**
	 * Nulls the out-of-box vertices in a cloned array, so the model's own array is untouched, then
	 * passes to model.cutData every triangle with at least one nulled vertex; each index must be a
	 * valid position in the points array.
	 */
	private void removePointsFromModel( SurfaceModel model, int min_x, int max_x, int min_y, int max_y, int min_z, int max_z ){
		Point3d[] points = model.getMesh();
		int[] indices = model.getIndices();

		int new_length = 0;

		Point3d[] clone_points = null;

		clone_points = points.clone();
		for (int ix = 0; ix < clone_points.length; ix++) {
			if (clone_points[ix] != null) {
				if (clone_points[ix].x < min_x
						|| clone_points[ix].x > max_x) {
					clone_points[ix] = null;
				} else if (clone_points[ix].y < min_y 
						|| clone_points[ix].y > max_y) {
					clone_points[ix] = null;
				} else if ( clone_points[ix].z < min_z
						|| clone_points[ix].z > max_z ) {
					clone_points[ix] = null;
				}
			}
		}
		// The first pass counts matching triangles to size new_indices exactly, e.g. 1 of 4
		// triangles gives 3 entries; indices are read three at a time and a trailing one or two
		// are ignored.
		for (int ix = 0; ix < indices.length / 3; ix++) {
			if (clone_points[indices[(ix * 3)]] == null
					|| clone_points[indices[(ix * 3 + 1)]] == null
					|| clone_points[indices[(ix * 3 + 2)]] == null) {
				new_length++;
			}
		}

		int[] new_indices = new int[new_length * 3];

		// collects the triangles that touch a removed point
		new_length = 0;
		// The second pass repeats the same test, reusing new_length as the write cursor for each
		// triangle's three indices.
		for (int ix = 0; ix < indices.length / 3; ix++) {
			if (clone_points[indices[(ix * 3)]] == null || clone_points[indices[(ix * 3 + 1)]] == null|| clone_points[indices[(ix * 3 + 2)]] == null) {
				new_indices[new_length * 3] = indices[ix * 3];
				new_indices[new_length * 3 + 1] = indices[ix * 3 + 1];
				new_indices[new_length * 3 + 2] = indices[ix * 3 + 2];
				new_length++;
			}
		}
		
		// removes points from model
		model.cutData(new_indices);
	}
	
	public static void main(final String[] args) {
	}
}
