/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the
 * members of the DICOM proxy (valroro.iserver.IDicomProxy) that the clients call.
 */
package zendania.standin;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;
import com.lansazo.query.PMPatientRootQueryInformationModel;
import com.lansazo.query.PMQueryTreeModel;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;

import ralradex.typesg.GlobalSetting;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;
import sellemex.typesg.DicomAe;

import solmetra.types.CPatient;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;
import valroro.types.CQRData;
import valroro.types.CQREntry;
import valroro.types.CQRStudyEntry;
import valroro.types.IDicomResponseLogger;

/**
 * The server's DICOM storage: an image whose storage node is set to communicate through the
 * server is written as DICOM and sent by the server, with the project's own DcmImage, under the
 * server's own AE title (global setting 174). The query of a query/retrieve node is a patient-root
 * C-FIND sent by the server with the project's own information model; retrieving from the node
 * into the server is not done here.
 */
final class DicomMembers
{
	private final StandInStore m_Store;

	DicomMembers(StandInStore _store)
	{
		m_Store = _store;
	}

	/**
	 * Sends the image to the AE. The client sends no pixel data along, so the stored image's is
	 * taken.
	 */
	public void storeImage(int db_uid, CPatient patient, CDicomAe ae, CImage image, boolean compressionLossless, CStudy study,
		StorageParameters parameters) throws Exception
	{
		if (!new ImagingMembers(m_Store).takeStoredData(image))
			throw new Exception("No image " + image.getImageID());
		CDecodedImage decoded = new CDecodedImage(image);
		decoded.decode();
		String aeTitle = ImagingMembers.AE_TITLE;
		for (GlobalSetting gs : m_Store.m_GlobalSettings)
		{
			if (gs.getSKey() == 174 && gs.getStringValue() != null && gs.getStringValue().length() > 0)
				aeTitle = gs.getStringValue();
		}
		new DcmImage().storeImage(null, db_uid, patient, ae, aeTitle, decoded, compressionLossless, study, parameters);
	}

	/**
	 * Sends the filter as a patient-root C-FIND to the node, calling from the AE title qror. Each
	 * response's patient is listed once; the study keys it carries (date, time, accession number)
	 * are that patient's study, listed under the patient's ID.
	 */
	public CQRData doPatientRootQuery(AttributeList srcList, CDicomAe ae2, String qror, IDicomResponseLogger logger) throws Exception
	{
		DicomAe ae = ae2.getAe();
		PMQueryTreeModel model = new PMPatientRootQueryInformationModel(ae.getHostName(), ae.getPortNumber(),
			new String[] { ae.getAeTitle() }, ae.getAeTitle(), qror, 0, logger).performQuery(srcList);
		ArrayList<CQREntry> patients = new ArrayList<CQREntry>();
		HashMap<String, ArrayList<CQRStudyEntry>> studies = new HashMap<String, ArrayList<CQRStudyEntry>>();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
		{
			AttributeList list = ((PMQueryTreeModel.Record) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject()).getAttributeList();
			CPatient patient = StorageMsgIn.patientFromAttribList(list);
			if (!studies.containsKey(patient.getExternalID()))
			{
				CQREntry entry = new CQREntry();
				entry.setCPatient(patient);
				patients.add(entry);
				studies.put(patient.getExternalID(), new ArrayList<CQRStudyEntry>());
			}
			int date = StorageMsgIn.getDateForImage(list);
			String accession = Attribute.getSingleStringValueOrNull(list, TagFromName.AccessionNumber);
			if (date > 0 || accession != null)
				studies.get(patient.getExternalID()).add(new CQRStudyEntry(date, StorageMsgIn.getTimeForImage(list), accession,
					Attribute.getSingleStringValueOrNull(list, TagFromName.StudyInstanceUID)));
		}
		return new CQRData(patients, studies);
	}
}
