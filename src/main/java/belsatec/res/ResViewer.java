/*
 * Holds localized strings as static final constants. Each is filled once at class initialization
 * by key from the bundle named after this class, through lookup helpers inherited from RxRes, and
 * loadIcon builds icons from resource paths.
 */
package belsatec.res;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import ralradex.tools.RxRes;

/*
 *  Romexis client viewer resource definitions.
 */

public class ResViewer extends RxRes
{
	static
	{
		ResourceBundle b = getResBundle("belsatec.res.ResViewer");
		L_OPEN_DICOM_DIR = getResString(b, "L_OPEN_DICOM_DIR");
		TT_OPEN_DICOM_DIR = getResString(b, "TT_OPEN_DICOM_DIR");
		L_OPEN_DCM_FILE = getResString(b, "L_OPEN_DCM_FILE");
		TT_OPEN_DCM_FILE = getResString(b, "TT_OPEN_DCM_FILE");
		
		E_MSG_CANT_FIND_LICENSE = getResString(b, "E_MSG_CANT_FIND_LICENSE");
		T_LICENSE_NOT_FOUND = getResString(b, "T_LICENSE_NOT_FOUND");
		T_SELECT_DICOM = getResString(b, "T_SELECT_DICOM");
		T_SELECT_FOLDER = getResString(b, "T_SELECT_FOLDER");
		L_PATIENT_NAME = getResString(b, "L_PATIENT_NAME");
		MSG_SELECT_IMAGE= getResString(b, "MSG_SELECT_IMAGE");
		E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME = getResString(b, "E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME");
		
		
	}
	/**
	 * Private so the class serves only as a static holder and is never instantiated.
	 */
	private ResViewer()
	{
	}
	
	/**
	 * Class.getResource resolves a relative path inside the belsatec.res package; a missing
	 * resource yields a null URL, which the ImageIcon constructor rejects with an exception.
	 */
	public static ImageIcon loadIcon(String path)
	{
		return new ImageIcon(ResViewer.class.getResource(path));
	}
	
	public static final String L_OPEN_DICOM_DIR;
	public static final String TT_OPEN_DICOM_DIR;
	
	public static final String L_OPEN_DCM_FILE;
	public static final String TT_OPEN_DCM_FILE;
	
	public static final String E_MSG_CANT_FIND_LICENSE;
	public static final String T_LICENSE_NOT_FOUND;
	
	public static final String T_SELECT_DICOM;
	public static final String T_SELECT_FOLDER;
	
	public static final String L_PATIENT_NAME;
	public static final String MSG_SELECT_IMAGE;
	
	public static final String E_NOT_ENOUGH_MEMORY_FOR_3D_VOLUME;
}
