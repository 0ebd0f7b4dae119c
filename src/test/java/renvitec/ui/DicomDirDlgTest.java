package renvitec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;

import belsatec.client.RxApplication;
import belsatec.res.img.ResImg;

import renvitec.module.XRayModule;

import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import telravex.tools.ViewerImporterTest;

/**
 * The 2D module's DICOMDIR export, in the full client, of a patient without images and one with
 * an image: each patient record's lower-level offset leads to a study record.
 */
public class DicomDirDlgTest {

	@Test
	public void patientRecordsLeadToStudies() throws Exception {
		RxApplication app = loggedIn();
		// nanoTime makes the names unique, so patients from earlier runs cannot match.
		CPatient empty = openNewPatient("NoImages" + System.nanoTime());
		CPatient withImage = openNewPatient("OneImage" + System.nanoTime());
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		onEDT(() -> app.selectModule(xray, false));
		// The first sample file is imported as a panoramic image for the second patient, who is
		// open last.
		File pan = ViewerImporterTest.writeSampleData()[0];
		onEDT(() -> xray.importImage(ResImg.L_IMPORT, pan, false, new ImageInfo(), true, CImage.TYPE_PAN, null, -1.0,
				false, false, false, null));
		// Import runs asynchronously; the export needs the image stored.
		assertNotNull(waitFor(() -> xray.getOpenImages(true).isEmpty() ? null : Boolean.TRUE), "the image is not open");

		// A one-element array, because the lambda cannot assign a local variable.
		DicomDirDlg[] dlg = new DicomDirDlg[1];
		onEDT(() -> dlg[0] = new DicomDirDlg(app.getMainFrame(), null, app.getCurrentUser(), null, null, app,
				app.getImagingProxy(), app.getResourceProxy(), app.getBaseProxy(), null, null, "STORESCU",
				app.getClientWorkstation().getDeviceID(), true, false));
		LinkedList<CPatient> patients = new LinkedList<CPatient>(List.of(empty, withImage));
		// Queued, because the message about the patient without images blocks until it is
		// answered, and this thread has to answer it.
		SwingUtilities.invokeLater(() -> dlg[0].processPatientSelection(patients));
		// the dialog tells that the first patient has no images
		JButton ok = inDialog(JButton.class, b -> SwingUtilities.getAncestorOfClass(JOptionPane.class, b) != null);
		assertNotNull(ok, "no message about the patient without images");
		onEDT(() -> ok.doClick());

		// Record types by byte offset, so a patient's lower-level offset can be looked up.
		Map<Long, String> types = new HashMap<Long, String>();
		List<AttributeList> patientRecords = new ArrayList<AttributeList>();
		SequenceAttribute records = (SequenceAttribute) dlg[0].m_SequenceAt;
		for (Iterator<?> i = records.iterator(); i.hasNext(); ) {
			SequenceItem item = (SequenceItem) i.next();
			String type = item.getAttributeList().get(TagFromName.DirectoryRecordType).getSingleStringValueOrNull();
			types.put(item.getByteOffset(), type);
			if ("PATIENT".equals(type))
				patientRecords.add(item.getAttributeList());
		}
		assertFalse(patientRecords.isEmpty(), "no patient is exported");
		for (AttributeList p : patientRecords) {
			// A missing offset gives 0, which maps to no record and fails the check.
			long lower = p.get(TagFromName.LowerLevelDirectoryOffset).getSingleLongValueOrDefault(0);
			assertEquals("STUDY", types.get(lower), "patient " + p.get(TagFromName.PatientName).getSingleStringValueOrNull());
		}
		onEDT(() -> dlg[0].dispose());
	}
}
