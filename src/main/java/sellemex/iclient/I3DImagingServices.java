package sellemex.iclient;

import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import javax.swing.ProgressMonitor;

import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.Implant;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * Services of the 3D imaging module offered to the other modules; registered with
 * IRxApplication.registerService under I3DImagingServices.class.
 */
public interface I3DImagingServices
{
	/**
	 * Returns the current user of the module.
	 */
	public CUser getCUser();

	/**
	 * Returns the client workstation the module runs on.
	 */
	public Device getClientWorkstation();

	/**
	 * Sets the patient whose images the module shows.
	 */
	public void setPatient(CPatient _patient);

	/**
	 * Reloads the module's image list; _forceReload reads it again from the server.
	 */
	public void updateImageList(boolean _forceReload);

	/**
	 * Selects the image with this id.
	 */
	public void setSelectedWithImage(int _imageID);

	/**
	 * Stores the current view as a radiology view of this name and returns it.
	 */
	public CView3d createRadiologyView(String _viewName);

	/**
	 * Restores the radiology view with this id; true if it was found.
	 */
	public boolean setRadiologyView(int _viewID);

	/**
	 * Imports a 3D file, the kind chosen by its extension.
	 */
	public void import3DService(String _fileName);

	/**
	 * Opens the import dialog of a CAD/CAM case in the given folder.
	 */
	public void importCadCamDlg(CUser _user, CPatient _patient, Frame _frame, String _fileDir);

	/**
	 * Imports a face photo model file for the patient and returns the stored image.
	 */
	public CImage importProFaceImage(File _file, CPatient _patient);

	/**
	 * Imports an implant surface related to the given image; true if imported.
	 */
	public boolean importRelatedIOScanImplant(File _stlImplant, CImage _cimage2Add2);

	/**
	 * Imports an STL surface (from the file or the bytes) and returns the stored image.
	 */
	public CImage importSTLFile(File _inputFile, byte[] _scanBytes, CImage _cimage2Add2, ProgressMonitor _pm);

	/**
	 * Imports an STL surface under the given name and id and returns the stored image.
	 */
	public CImage importSTLFile(File _inputFile, byte[] _scanBytes, CImage _cimage2Add2, ProgressMonitor _pm, String _nameToSet, String _idToSet, int _ix, boolean _createThread, boolean _addToViewerAfterInit);

	/**
	 * Imports an STL surface and shows it; _makeTab opens a tab, _wait waits for the import.
	 */
	public void onImportSTLFile(File _file, byte[] _bytes, CImage _cimage2Add, boolean _makeTab, boolean _wait);

	/**
	 * Returns the implants of the image shown, or null if no image is shown.
	 */
	public LinkedList<Implant> getCurrentImplants();

	/**
	 * Stitches the images into one volume for the viewer and returns it.
	 */
	public CImage stitchForViewer(LinkedList<CImage> _images);

	/** Starts the hand-tracking control; _currentSliceCheck limits it to the current slice. */
	public void startLeap(boolean _currentSliceCheck);

	/** Stops the hand-tracking control. */
	public void stopLeap();

	/** Shows the hand-tracking monitor. */
	public void showLeapMonitor();

	/** Closes the hand-tracking monitor. */
	public void closeLeapMonitor();

	/** Returns the preview image of the 3D image with this id. */
	public CImage getPreviewImage(int _imageID);

	/** Returns the 2D imaging services the module uses. */
	public IImagingServices getImagingServices();

	/** Reconstructs the SmartPan images through the 2D imaging services. */
	public void reconstructSmartPan(IImagingServices _imagingServices);

	/** Loads the face-scan calibration models and calibrates; true on success. */
	public boolean loadProFaceCalibrationModelsAndAutocalibrate();

	/** Loads the face-scan calibration models; true on success. */
	public boolean loadProFaceCalibrationModels();

	/** Saves the face-scan calibration; true on success. */
	public boolean saveProFaceCalibration();

	/** Exports the current surface as STL. */
	public void exportSTL();

	/** Exports the planned implants for surgical guide design. */
	public void exportImplantsToMaterialise();

	/** Imports an STL file into the viewer for this image and implant index. */
	public void importSTLToViewer(File _file, CImage _image, int _implantIx);

	/** Starts the digital cast workflow. */
	public void onDigitalCast();

	/** Imports a raw volume. */
	public void importRawImage();

	/** Exports the STL of a database image into the folder under the name; returns the path written. */
	public String exportSTLfromDBService(CImage _image, String _dirPath, String _fileName);
}
