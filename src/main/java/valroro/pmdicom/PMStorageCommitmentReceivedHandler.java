/*
 * Gathers the P-DATA fragments of a storage commitment exchange, parses them, and reports the
 * outcome. Command fragments are joined and read as implicit VR little endian, and the command
 * field picks the branch. An N-ACTION response can end the handler. An N-EVENT-REPORT request
 * records its event type and enables collection of the data set that follows. Once that data set
 * is complete, the status goes to the reporter under the transaction UID and an N-EVENT-REPORT
 * response is sent back. The parsed command field persists across calls, so data fragments
 * arriving in later PDUs are still matched to the last command.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.network.Association;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.MessageServiceElementCommand;
import com.lansazo.network.PDataPDU;
import com.lansazo.network.PMStorageCommitmentSOPClassSCU;
import com.lansazo.network.PresentationDataValue;
import com.lansazo.network.ReceivedDataHandler;
import com.lansazo.utils.ByteArray;
import com.lansazo.utils.HexDump;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ListIterator;

import ralradex.tools.RxLogWriter;

public class PMStorageCommitmentReceivedHandler extends ReceivedDataHandler {
	private Association association;

	private int command;
	/**
	 * Command fragment bytes, concatenated until the last command fragment arrives and then parsed
	 * into commandList.
	 */
	private byte[] commandReceived;
	private AttributeList commandList;

	private byte presentationContextIDUsed;

	/**
	 * Data set fragment bytes, concatenated the same way and parsed into dataList on the last data
	 * fragment.
	 */
	private byte[] dataReceived;
	private AttributeList dataList;

	private PMIStorageCommitmentReporter m_Reporter;
	private boolean m_TwoAssociationMode;
	/**
	 * Stays -1 until an N-EVENT-REPORT request carries event type 1 or 2. It is the status
	 * reported when the data set has no failure reason.
	 */
	private int m_CommitmentStatus = -1;
	
/* ===========================================
 * Constructor
 * ========================================= */
	public PMStorageCommitmentReceivedHandler(int debugLevel, Association a, byte presentationContextIDUsed, PMIStorageCommitmentReporter reporter, boolean twoAssociationMode) {
		super(debugLevel);
		this.association = a;
		this.presentationContextIDUsed = presentationContextIDUsed;
		this.m_Reporter = reporter;
		this.m_TwoAssociationMode = twoAssociationMode;
	}

/* ===========================================
 * Send the Data Indication
 * ========================================= */
	public void sendPDataIndication(PDataPDU pDataPDU, Association association) throws DicomNetworkException, DicomException, IOException {
		if (debugLevel>0) {System.err.println("StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): sendPDataIndication()"); }
		if (debugLevel>2) { super.dumpPDVList(pDataPDU.getPDVList()); }
		if (debugLevel>2) {System.err.println("StorageSOPClassSCP.CompositeCommandReceivedPDUHandler.sendPDataIndication(): finished dumping PDV list from PDU"); }	
		// Each PDV is one fragment, and a single PDU may hold command and data set PDVs together,
		// so every PDV is examined in order.
		ListIterator i = pDataPDU.getPDVList().listIterator();	// should only be one presentation data value per command, so should not just create an empty array and append to it
		while (i.hasNext()) {																// though I suppose could get command and dataset in one PDU
			if (debugLevel>0) {System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): have another fragment"); }
			PresentationDataValue data = (PresentationDataValue)i.next();
			// Overwritten per PDV, so the transfer syntax lookup and the response below use the
			// context of the latest fragment.
			presentationContextIDUsed = data.getPresentationContextID();
			if (data.isCommand()) {
				commandReceived=ByteArray.concatenate(commandReceived,data.getValue());
				if (data.isLastFragment()) {						// implies only command fragments occur before data fragments
					if (debugLevel>0) {System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): last fragment of data seen"); }
					if (debugLevel>0) {System.err.println(HexDump.dump(commandReceived)); }
					commandList = new AttributeList();
					commandList.read(new DicomInputStream(new ByteArrayInputStream(commandReceived),
							TransferSyntax.ImplicitVRLittleEndian,
							false));
					if (debugLevel>0) {System.err.print(commandList);}
					// A missing CommandField yields 0xffff, which matches neither branch below and
					// so raises the exception.
					command = Attribute.getSingleIntegerValueOrDefault(commandList,TagFromName.CommandField,0xffff);

					if (command == MessageServiceElementCommand.N_ACTION_RSP) {
						if (debugLevel>0) {System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): N_ACTION_RSP"); }
						int status = Attribute.getSingleIntegerValueOrDefault(commandList, TagFromName.Status,0xffff);
						// A missing Status also defaults to 0xffff and counts as an error. Setting
						// done and release stops the listener.
						if (status != 0x0000 && !m_TwoAssociationMode) {
							//We got an error here, we need to stop the listener
							setDone(true);
							setRelease(true);
						}
							
						// In two-association mode every N-ACTION response ends and releases this
						// association, whatever its status.
						if (m_TwoAssociationMode) {
							setDone(true);
							setRelease(true);
							association.release();
						}
					}
					else
					if (command == MessageServiceElementCommand.N_EVENT_REPORT_RQ) {
						if (debugLevel>0) {System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): N_EVENT_REPORT_RQ"); }
						// A missing EventTypeID defaults to 2 and is treated as failure. Any value
						// other than 1 or 2 leaves m_CommitmentStatus unchanged.
						int eventTypeID = Attribute.getSingleIntegerValueOrDefault(commandList, TagFromName.EventTypeID, 2);
						//The event type 1 = success, event type 2 = failure 
						if (eventTypeID == 1)
							m_CommitmentStatus = 1;
						
						if (eventTypeID == 2)
							m_CommitmentStatus = 2;
					}
					else
						throw new DicomNetworkException("Unexpected command 0x"+Integer.toHexString(command)+" "+MessageServiceElementCommand.toString(command));
					
					if (debugLevel>0 && i.hasNext()) {
						System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler: Data after command in same PDU");	// cannot get remaining data here
					}
					
				}
			}
			else {
				// Data fragments are kept only while the last parsed command is an N-EVENT-REPORT
				// request. All others are dropped.
				if (command == MessageServiceElementCommand.N_EVENT_REPORT_RQ) {
					//Some systems send the datasets already with the command - or separtly (but quickly)
					dataReceived=ByteArray.concatenate(dataReceived,data.getValue());
						
					if (data.isLastFragment()) {
						dataList = new AttributeList();
						// Unlike the command set, the data set is decoded with the transfer syntax
						// negotiated for its presentation context.
						dataList.read(new DicomInputStream(new ByteArrayInputStream(dataReceived),
								association.getTransferSyntaxForPresentationContextID(presentationContextIDUsed),
								false));
						String transactionUID = Attribute.getSingleStringValueOrNull(dataList,TagFromName.TransactionUID);
						SequenceAttribute failedSOPSequence = (SequenceAttribute)dataList.get(TagFromName.FailedSOPSequence);
						// A FailureReason inside the single FailedSOPSequence item takes
						// precedence over the status taken from the event type.
						Attribute a = SequenceAttribute.getNamedAttributeFromWithinSequenceWithSingleItem(failedSOPSequence,TagFromName.FailureReason);
						if (a != null) {
							int failureReason = a.getSingleIntegerValueOrDefault(2);
							// Reasons below 2 are raised to 2, so a failure is never reported as
							// 1, the success value. For example, 0 becomes 2.
							if (failureReason < 2)
								failureReason = 2;
							
							if (m_Reporter != null)
								m_Reporter.setCommitmentStatus(transactionUID, failureReason);
							
							System.err.println("PMStorageCommitmentSOPClassSCU.ReceivedHandler.sendPDataIndication(): Storage commitment failure reason: " + failureReason);
						}
						else {
							if (m_Reporter != null)
								m_Reporter.setCommitmentStatus(transactionUID, m_CommitmentStatus);
						}
							

						// The request's MessageID is echoed in the response; -1 is used if it is
						// absent.
						int eventMessageID = Attribute.getSingleIntegerValueOrDefault(commandList, TagFromName.MessageID, -1);
						
						//The status 0 = success
						int status = 0;
						try {
							byte[] rspData = new PMNEventReportResponseCommandMessage(PMStorageCommitmentSOPClassSCU.STORAGE_COMMITMENT_SOP_CLASS, 
									PMStorageCommitmentSOPClassSCU.STORAGE_COMMITMENT_SOP_INSTANCE, eventMessageID, 257, status).getBytes();
							
							association.send(presentationContextIDUsed, rspData, null);
						}
						catch (Exception e) {
							// A failed response is only logged, not rethrown, so processing of the
							// remaining PDVs continues.
							RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:sendPDataIndication - NEvent Report Response failed - " + e.getMessage(), true);
						}
						//We wait a moment for the event
						try {
							// Short pause after replying; an interrupt is ignored.
							Thread.sleep(60);
						} catch (InterruptedException ex) {
							//Nothing to do here
						}
						
				}
			  }
			}
		}
	}

}
