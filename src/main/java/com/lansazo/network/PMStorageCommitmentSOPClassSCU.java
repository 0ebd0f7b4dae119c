package com.lansazo.network;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;

import valroro.pmdicom.PMIStorageCommitmentReporter;
import valroro.pmdicom.PMNActionRequestCommandMessage;
import valroro.pmdicom.PMStorageCommitmentReceivedHandler;

/**
 * Storage commitment SCU (Storage Commitment Push Model, PS3.4 Annex J): the constructor opens an
 * association, sends the N-ACTION request for one SOP instance and keeps the association open;
 * getCommitmentStatus then waits on the same association for the N-EVENT-REPORT that carries
 * the result, which PMStorageCommitmentReceivedHandler answers.
 */
public class PMStorageCommitmentSOPClassSCU implements PMIStorageCommitmentReporter {

	/** Storage Commitment Push Model SOP class. */
	public static final String STORAGE_COMMITMENT_SOP_CLASS = "1.2.840.10008.1.20.1";
	/** Its well-known SOP instance. */
	public static final String STORAGE_COMMITMENT_SOP_INSTANCE = "1.2.840.10008.1.20.1.1";

	private final Association m_Association;
	private final PMStorageCommitmentReceivedHandler m_Handler;
	private final String m_TransactionUID;
	private final boolean m_DeleteFile;
	private final int m_CommitAction;
	private volatile int m_Status = -1;

	/**
	 * @param host the SCP's host
	 * @param port its port
	 * @param transferSyntaxes the syntaxes to propose, or null
	 * @param calledAETitle its AE title
	 * @param callingAETitle our AE title
	 * @param sopClassUID the SOP class of the stored instance
	 * @param sopInstanceUID the stored instance
	 * @param deleteFile the AE's setting to delete the sent file once committed; there is no
	 *        local file at this point, so it is only kept
	 * @param retry further connection attempts, one second apart, when connecting fails
	 * @param commitAction the caller's commitment mode, kept; the request is always action type
	 *        1, Request Storage Commitment (PS3.4 J.3.2)
	 */
	public PMStorageCommitmentSOPClassSCU(String host, int port, String[] transferSyntaxes, String calledAETitle, String callingAETitle,
			String sopClassUID, String sopInstanceUID, boolean deleteFile, int retry, int commitAction) throws Exception {
		m_DeleteFile = deleteFile;
		m_CommitAction = commitAction;
		UUID u = UUID.randomUUID();
		// The UID is "2.25." plus the random UUID read as an unsigned 128-bit number, so it is
		// never negative. At most 39 digits follow, which keeps the whole UID at 44 characters or
		// fewer.
		m_TransactionUID = "2.25." + new BigInteger(1, ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());

		Set<String> sop = new HashSet<String>();
		sop.add(STORAGE_COMMITMENT_SOP_CLASS);
		Association a = null;
		// The first attempt is attempt 0, so retry 0 means a single try and retry 2 means up to
		// three tries. Only IOException is retried; any other failure propagates at once.
		for (int attempt = 0; ; attempt++) {
			try {
				a = AssociationFactory.createNewAssociation(host, port, calledAETitle, callingAETitle,
					PresentationContextListFactory.createNewPresentationContextList(sop, 0, true, false, true, transferSyntaxes), null, false, 0);
				break;
			} catch (java.io.IOException e) {
				if (attempt >= retry) throw e;
				Thread.sleep(1000);
			}
		}
		m_Association = a;
		// From here on the association is open, so any failure aborts it before rethrowing.
		try {
			byte pcid = a.getSuitablePresentationContextID(STORAGE_COMMITMENT_SOP_CLASS);
			m_Handler = new PMStorageCommitmentReceivedHandler(0, a, pcid, this, false);
			// The handler is installed before the request goes out, so any reply on this
			// association reaches it.
			a.setReceivedDataHandler(m_Handler);

			AttributeList data = new AttributeList();
			Attribute t = new UniqueIdentifierAttribute(TagFromName.TransactionUID);
			t.addValue(m_TransactionUID);
			data.put(t);
			SequenceAttribute refs = new SequenceAttribute(TagFromName.ReferencedSOPSequence);
			AttributeList item = new AttributeList();
			Attribute c = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUID);
			c.addValue(sopClassUID);
			item.put(c);
			Attribute i = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
			i.addValue(sopInstanceUID);
			item.put(i);
			refs.addItem(item);
			data.put(refs);

			byte[] command = new PMNActionRequestCommandMessage(STORAGE_COMMITMENT_SOP_CLASS, 0x0000, STORAGE_COMMITMENT_SOP_INSTANCE, (short)1).getBytes();
			// The data set is encoded in the transfer syntax accepted for the chosen presentation
			// context.
			a.send(pcid, command, new IdentifierMessage(data, a.getTransferSyntaxForPresentationContextID(pcid)).getBytes());
		} catch (Exception e) {
			a.abort();
			throw e;
		}
	}

	/** Called by the handler with the result of the event report. */
	@Override
	public void setCommitmentStatus(String transactionUID, int status) {
		// The status is stored before setDone, so it is already set when the wait in
		// getCommitmentStatus ends.
		m_Status = status;
		m_Handler.setDone(true);
	}

	/**
	 * Waits for the commitment result and releases the association.
	 * @param timeoutSeconds how long to wait for each PDU
	 * @return 1 when committed, the failure reason (2 or more) when not, 2 when no result came
	 */
	public int getCommitmentStatus(int timeoutSeconds) {
		try {
			// A timeout of zero or less still waits one second per PDU.
			m_Association.waitForPDataPDUsUntilHandlerReportsDone(Math.max(1, timeoutSeconds) * 1000);
		} catch (Exception e) {
			// A failed wait is only printed; the outcome then comes from whatever status was
			// reported.
			System.err.println("PMStorageCommitmentSOPClassSCU: " + e.getMessage());
		}
		try {
			if (m_Association.isOpen()) m_Association.release();
		} catch (Exception e) {
			m_Association.abort();
		}
		// With no report the status is still -1; that and 0 both map to 2.
		return m_Status < 1 ? 2 : m_Status;
	}
}
