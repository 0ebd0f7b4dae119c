/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the
 * members of the DICOM proxy (valroro.iserver.IDicomProxy) that the clients call.
 */
package zendania.standin;

import ralradex.typesg.GlobalSetting;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import solmetra.types.CPatient;

import valroro.service.DcmImage;

/**
 * The server's DICOM storage: an image whose storage node is set to communicate through the
 * server is written as DICOM and sent by the server, with the project's own DcmImage, under the
 * server's own AE title (global setting 174).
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
}
