/*
 * A DICOM storage dialog that adds nothing of its own to the imaging client's storage dialog: its
 * constructor hands the patient, user, exporter, study UID, selected images, study and annotation
 * flag straight to the base class.
 */
package torrotor.dicom;

import java.awt.Component;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import renvitec.dicom.DicomStorageDlg;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 *
 * DICOM storage dialog of the 3D client, based on the dicom storage dialog
 * from the imaging client
 *
 */
public class DicomStorage3DDlg extends DicomStorageDlg {

	/**
	 * Forwards every argument unchanged to the base constructor, with the proxy placed ahead of
	 * the parent component and null supplied as the final base argument.
	 */
	public DicomStorage3DDlg(
		IRxApplication application,
		Component p_Comp,
		IImagingProxy p_Proxy,
		CPatient p_Patient,
		CUser p_User,
		CDicomAe p_Exporter,
		String p_StudyInstanceUID,
		LinkedList<CDecodedImage> p_SelectedImages,
		CStudy p_Study,
		boolean p_AnnotationsExist) {

		// call base-constructor
		super(
			application,
			p_Proxy,
			p_Comp,
			p_Patient,
			p_User,
			p_Exporter,
			p_StudyInstanceUID,
			p_SelectedImages,
			p_Study,
			p_AnnotationsExist,
			null);
	}

	private void add3DControls() {

	}

}
