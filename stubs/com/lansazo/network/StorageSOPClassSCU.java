package com.lansazo.network;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SetOfDicomFiles;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.utils.CopyStream;

/**
 * Stand-in for the DICOM toolkit's storage SCU: the constructor opens an association, sends each
 * file with C-STORE (PS3.4 Annex B, PS3.7 section 9.1.1) and releases. Each SOP class is proposed
 * with the file's own transfer syntax, the syntaxes given and implicit VR little endian; a file
 * whose syntax the acceptor did not choose is re-encoded (only between uncompressed syntaxes).
 */
public class StorageSOPClassSCU {

	private int m_Completed;
	private int m_Failed;
	private int m_Warning;

	/**
	 * Sends one file.
	 * @param hostname the acceptor's host
	 * @param port its port
	 * @param calledAETitle its AE title
	 * @param callingAETitle our AE title
	 * @param fileName the Part 10 file
	 * @param affectedSOPClass the SOP class, or null to take it from the file
	 * @param affectedSOPInstance the SOP instance, or null to take it from the file
	 * @param compressionLevel not used: files are sent as they are or re-encoded uncompressed
	 * @param transferSyntaxUIDs syntaxes to propose besides the file's own, or null
	 * @param debugLevel diagnostics on standard error above 0
	 * @throws DicomNetworkException when the association fails or the file is not stored
	 */
	public StorageSOPClassSCU(String hostname, int port, String calledAETitle, String callingAETitle, String fileName,
			String affectedSOPClass, String affectedSOPInstance, int compressionLevel, String[] transferSyntaxUIDs, int debugLevel)
			throws DicomNetworkException, DicomException, IOException {
		SetOfDicomFiles.DicomFile f = new SetOfDicomFiles.DicomFile(fileName);
		String sopClass = affectedSOPClass != null ? affectedSOPClass : f.getSOPClassUID();
		String sopInstance = affectedSOPInstance != null ? affectedSOPInstance : f.getSOPInstanceUID();
		if (sopClass == null || sopInstance == null) throw new DicomException("Cannot read SOP class and instance of " + fileName);
		List<String[]> files = new ArrayList<String[]>();
		files.add(new String[] { fileName, sopClass, sopInstance, f.getTransferSyntaxUID() });
		sendAll(hostname, port, calledAETitle, callingAETitle, files, null, transferSyntaxUIDs, debugLevel);
		if (m_Failed > 0) throw new DicomNetworkException("C-STORE of " + fileName + " failed");
	}

	/**
	 * Sends a set of files on one association.
	 * @param statusHandler told after each file, or null
	 * @throws DicomNetworkException when the association fails or any file is not stored
	 */
	public StorageSOPClassSCU(String hostname, int port, String calledAETitle, String callingAETitle, SetOfDicomFiles dicomFiles,
			int compressionLevel, MultipleInstanceTransferStatusHandler statusHandler, String[] transferSyntaxUIDs, int debugLevel)
			throws DicomNetworkException, DicomException, IOException {
		List<String[]> files = new ArrayList<String[]>();
		for (Iterator it = dicomFiles.iterator(); it.hasNext();) {
			SetOfDicomFiles.DicomFile f = (SetOfDicomFiles.DicomFile)it.next();
			if (f.getSOPClassUID() == null || f.getSOPInstanceUID() == null) {
				m_Failed++;
				continue;
			}
			files.add(new String[] { f.getFileName(), f.getSOPClassUID(), f.getSOPInstanceUID(), f.getTransferSyntaxUID() });
		}
		if (!files.isEmpty()) sendAll(hostname, port, calledAETitle, callingAETitle, files, statusHandler, transferSyntaxUIDs, debugLevel);
		if (m_Failed > 0) throw new DicomNetworkException(m_Failed + " of " + dicomFiles.size() + " files not stored");
	}

	private static boolean canEncode(String ts) {
		return TransferSyntax.ImplicitVRLittleEndian.equals(ts) || TransferSyntax.ExplicitVRLittleEndian.equals(ts)
			|| TransferSyntax.ExplicitVRBigEndian.equals(ts);
	}

	private void sendAll(String host, int port, String calledAET, String callingAET, List<String[]> files,
			MultipleInstanceTransferStatusHandler statusHandler, String[] transferSyntaxUIDs, int debugLevel)
			throws DicomNetworkException, DicomException, IOException {
		Map<String, List<String>> proposals = new LinkedHashMap<String, List<String>>();
		for (String[] f : files) {
			List<String> ts = proposals.get(f[1]);
			if (ts == null) proposals.put(f[1], ts = new ArrayList<String>());
			if (f[3] != null && !ts.contains(f[3])) ts.add(f[3]);
		}
		for (List<String> ts : proposals.values()) {
			if (transferSyntaxUIDs != null) {
				for (String t : transferSyntaxUIDs) if (t != null && canEncode(t.trim()) && !ts.contains(t.trim())) ts.add(t.trim());
			}
			if (!ts.contains(TransferSyntax.ImplicitVRLittleEndian)) ts.add(TransferSyntax.ImplicitVRLittleEndian);
		}
		PresentationContextList pcl = new PresentationContextList();
		for (Map.Entry<String, List<String>> e : proposals.entrySet()) pcl.add(new PresentationContext(pcl.nextIdentifier(), e.getKey(), e.getValue()));

		Association a = AssociationFactory.createNewAssociation(host, port, calledAET, callingAET, pcl, null, false, debugLevel);
		try {
			StoreResponseHandler h = new StoreResponseHandler(debugLevel);
			a.setReceivedDataHandler(h);
			int remaining = files.size();
			for (String[] f : files) {
				remaining--;
				int status = send(a, h, f, debugLevel);
				if (status == 0x0000) m_Completed++;
				else if (status == 0xB000 || status == 0xB006 || status == 0xB007) { m_Completed++; m_Warning++; }
				else {
					m_Failed++;
					System.err.println("StorageSOPClassSCU: " + f[0] + " not stored, status 0x" + Integer.toHexString(status));
				}
				if (statusHandler != null) statusHandler.updateStatus(remaining, m_Completed, m_Failed, m_Warning, f[2]);
			}
			a.release();
		} catch (DicomNetworkException | DicomException | IOException | RuntimeException e) {
			a.abort();
			throw e;
		}
	}

	/** Sends one file. @return the response status, or -1 when no context fits */
	private int send(Association a, StoreResponseHandler h, String[] f, int debugLevel) throws DicomNetworkException, DicomException, IOException {
		byte pcid;
		try {
			pcid = f[3] != null ? suitable(a, f[1], f[3]) : a.getSuitablePresentationContextID(f[1]);
		} catch (DicomNetworkException e) {
			System.err.println("StorageSOPClassSCU: " + e.getMessage());
			return -1;
		}
		String ts = a.getTransferSyntaxForPresentationContextID(pcid);
		if (!ts.equals(f[3]) && !canEncode(ts)) return -1;
		a.send(pcid, new CStoreRequestCommandMessage(f[1], f[2]).getBytes(), null);
		DicomInputStream i = new DicomInputStream(new BufferedInputStream(new FileInputStream(f[0])));
		try {
			AttributeList meta = new AttributeList();
			meta.readOnlyMetaInformationHeader(i);
			OutputStream out = a.getAssociationOutputStream(pcid);
			if (ts.equals(f[3])) {
				CopyStream.copy(i, out);
			} else {
				AttributeList l = new AttributeList();
				l.read(i);
				l.write(out, ts, false, false);
			}
			out.close();
		} finally {
			i.close();
		}
		a.waitForCommandPDataPDUs();
		return h.m_Status;
	}

	/** @return a context accepted in the file's own syntax, else any accepted for the SOP class */
	private static byte suitable(Association a, String sopClass, String ts) throws DicomNetworkException {
		try {
			return a.getSuitablePresentationContextID(sopClass, ts);
		} catch (DicomNetworkException e) {
			return a.getSuitablePresentationContextID(sopClass);
		}
	}

	private static class StoreResponseHandler extends CompositeResponseHandler {
		int m_Status = -1;

		StoreResponseHandler(int debugLevel) {
			super(debugLevel);
		}

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			m_Status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
			success = m_Status == 0x0000 || m_Status == 0xB000 || m_Status == 0xB006 || m_Status == 0xB007;
		}
	}
}
