package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.PresentationContextListFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.pmdicom.PMWorklistFindRequestCommandMessage;
import valroro.pmdicom.StorageMsgIn;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;

import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * A class representative of a DICOM Modality Worklist query. It negotiates an
 * association with a remote AE, sends a C-FIND request and collects the
 * returned worklist entries.
 */
public class DcmWorklistScu {

	private int m_DebugLevel = 10;

	/**
	 * The DICOM Association, which exchanges DICOM information between two
	 * Application Entitys
	 */
	private Association m_Association;
	/**
	 * Type of service, e.g. this is a worklist query on a PACS server.
	 */
	private byte m_PresentationContextID;

	/**
	 * The transfer syntax negotiated between the two AEs
	 */
	private String m_TransferSyntaxUID;
	/**
	 * An instance of the WorklistMsgResponseHandler
	 */
	private WorklistMsgResponseHandler m_ReceivedDataHandler;
	/**
	 * Set when the thread waiting for data PDUs fails
	 */
	volatile boolean m_WaiterException;
	
	/**
	 * The result container 
	 */
	LinkedList<CWorklistEntry> m_WorklistEntries;

	/**
	 * Makes this worklist query to the host specified in the Remote AE class
	 * 
	 * @param RemoteAE CDicomAe - The target AE to make the query to
	 * @param callingAE String
	 * @param numRecords int
	 * @param queryAttributes CWorklistEntry
	 * @return LinkedList
	 * @throws Throwable
	 */
	public LinkedList<CWorklistEntry> makeWorklistQuery(CDicomAe RemoteAE,
			String callingAE, int numRecords, CWorklistEntry queryAttributes)
			throws Throwable {
		// Get Modality's properties
		
		DicomAe dcmModality = RemoteAE.getAe();
		String calledAE = dcmModality.getAeTitle();
		String ipAddress = dcmModality.getHostName();

		// Get worklist's port
		int port = dcmModality.getPortNumber();

		// Store supported syntaxes
		String[] transferSyntaxes = RemoteAE.getTransferSyntaxes();

		// Open Association
		try {
			// Initialize an Association
			initAssociation(callingAE, calledAE, ipAddress, port,
					transferSyntaxes);
			// Make Query
			makeQuery(numRecords, queryAttributes);
		} catch (Throwable e) {
			RxLogWriter.writeLogMsg("DICOM Modality Worklist query failed",
					true);
			RxLogWriter.writeLogMsg(e.toString(), false);
			e.printStackTrace(System.out);
			// Abort Association
			if (m_Association != null) {
				// Aborted rather than released because the association may be in the middle of an
				// exchange when the failure happens.
				m_Association.abort();
			}
			// Rethrow for the caller to interpret
			throw e;
		}

		// Close Association
		try {
			// Release errors are ignored because the results are already collected; the remote
			// side is left to close the connection.
			if (m_Association != null) {
				m_Association.release();
			}
		} catch (Throwable e) {
			// Wait for natural disconnect
		}
		// Stays null when no response carried a data set, since the list is only created on the
		// first processed entry.
		return m_WorklistEntries;
	}

	/**
	 * Attempts to negotiate a DICOM association with the modality we want to
	 * make the worklist query too.
	 * 
	 * @param callingAE
	 *            String - The name of our AE title
	 * @param calledAE
	 *            String - The Name of the modality to query
	 * @param ipAddress
	 *            String - The IP address of the modality
	 * @param port
	 *            int - The port of the AE
	 * @param transferSyntaxes
	 *            String[] - Transfer Syntaxes of the C_FIND query
	 * @throws Throwable
	 */
	private void initAssociation(String callingAE, String calledAE,
			String ipAddress, int port, String[] transferSyntaxes)
			throws Throwable {

		// Create a new PresentationContextList
		PresentationContextListFactory contextNegotiator = new PresentationContextListFactory();

		// Add ModalityWorklistQuery as a valid association
		Set<String> sopUIDs = new HashSet<String>();
		sopUIDs.add(SOPClass.ModalityWorklistInformationFind);

		// Initialize a new ModalityWorklistQuery Association
		m_Association = AssociationFactory.createNewAssociation(ipAddress,
				port, calledAE, callingAE, PresentationContextListFactory
						.createNewPresentationContextList(sopUIDs,
								0, false, true, false,
								transferSyntaxes), null, false, m_DebugLevel);

		// The presentation context accepted for Modality Worklist Find; its transfer syntax is
		// used to encode the query identifier.
		m_PresentationContextID = m_Association.getSuitablePresentationContextID(SOPClass.ModalityWorklistInformationFind);
		m_TransferSyntaxUID = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);

		// Must be installed before the request is sent so every response of this association
		// reaches this handler.
		m_ReceivedDataHandler = new WorklistMsgResponseHandler(m_DebugLevel);
		m_Association.setReceivedDataHandler(m_ReceivedDataHandler);
	}

	/**
	 * Makes a worklist query to the modality we have negotiated a Association
	 * with
	 * 
	 * @param numRecords
	 *            int - number of records to return
	 * @param queryAttributes
	 *            CWorklistEntry - The specific attributes of the worklist query
	 * @throws Throwable
	 */
	private void makeQuery(int numRecords, CWorklistEntry queryAttributes)
			throws Throwable {

		// Create a new worklist find request command message
		PMWorklistFindRequestCommandMessage message = new PMWorklistFindRequestCommandMessage();

		// Built before sending because its encoding depends on the transfer syntax negotiated for
		// this association.
		byte[] attrListBytes = message.getAttributeListBytes(m_TransferSyntaxUID, numRecords, queryAttributes);

		// Clear previous C_FIND result from handler
		m_ReceivedDataHandler.reset();


		// Send the data
		m_Association.send(m_PresentationContextID, message.getBytes(),
				         attrListBytes );

		// Set from the handler's done flag, which only a final status of 0 or a setDone call turns
		// true.
		boolean done = false;

		// Wait for message to return
		do {

			// Each pass reads one C-FIND response command; evaluateStatusAndSetSuccess stores its
			// status and attribute list in the handler before this returns.
			m_Association.waitForCommandPDataPDUs();

				
			// Pending statuses 0xFF00 and 0xFF01 and final success 0 count as success; any other
			// status, including the 65535 default when Status is absent, ends the query with an
			// exception.
			if (!m_ReceivedDataHandler.wasSuccessful()) {
				throw new Exception("Failed to get command data for Worklist Find Request:" + m_ReceivedDataHandler.getErrorString());
			}

			// Store if the message returned is done
			done = m_ReceivedDataHandler.done();
			System.out.println("DcmWorklistScu:after waitForCommandPDataPDUs:m_ReceivedDataHandler.done():" + done);
			
			// Cleared on every pass so the check after the wait only reflects a failure of the
			// waiter thread started in this pass.
			m_WaiterException = false;
			// If the message was not done, get the next PDV
			if (!done) {

				// Check if a dataset was included
				boolean hadDataSet = isDataSetIncluded(m_ReceivedDataHandler.getAttributeList());

				// A Patient Name in the handler's list is taken to mean the data set arrived with
				// the command, so no separate wait for data PDUs is made.
				if (!hadDataSet) {
					// Wait for next set of data PDUs
					try {
						System.out.println("DcmWorklistScu:starting waitForDataPDataPDUs() thread");

						// The blocking wait runs on its own thread so the caller can give up on
						// it; a failure there is reported through m_WaiterException, which
						// ends the query with an exception after the wait.
						final Thread waiterThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									m_Association.waitForDataPDataPDUs();
								} catch (Exception e) {
									RxLogWriter
											.writeLogMsg(
													"DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - "
															+ e.getMessage(),
													true);
									e.printStackTrace(System.out);
									m_WaiterException = true;
								}
							}
						});
						waiterThread.start();

						// Wait for thread to execute
						for (int n = 0; ((n < 600) && waiterThread.isAlive()); ++n) {
							Thread.sleep(100);
						}
						// Check if a exit the loop from timeout
						if (waiterThread.isAlive()) {
							System.out.println("DcmWorklistScu:timed out:interrupting waitForDataPDataPDUs()");
							// After the timeout the query ends with an exception below, and the
							// list the handler holds is not processed.
							waiterThread.interrupt();
							done = true;
						}
					} catch (Exception e) {
						RxLogWriter.writeLogMsg("DcmWorklistScu:makeQuery() - Failed to get PDataPDUs - "
										+ e.getMessage(), true);
						e.printStackTrace(System.out);
						done = true;
					}
					// A timeout or a failed wait leaves only the command list in the handler
					if (done || m_WaiterException) {
						throw new Exception("Failed to get data PDUs for Worklist Find Request");
					}
				}

				// Get returned data set
				AttributeList tmpDataSet = m_ReceivedDataHandler.getAttributeList();

				// If no data was returned, fail
				if (tmpDataSet == null) {
					// Reached when neither the command nor the data PDUs left an attribute list in
					// the handler.
					throw new Exception(
							"Failed to get data from Worklist Find Request:"
									+ m_ReceivedDataHandler.getErrorString());
				}

			
				// Process the worklist entry.
				processWorklistEntry(tmpDataSet);
			}

			// Reset the handler
			m_ReceivedDataHandler.reset();
		} while (!done);

	}

	/**
	 * Checks to see if a dataset is included in the returned worklist query
	 * result
	 * 
	 * @param attrs
	 *            AttributeList - The list of attributes to check
	 * @return boolean - True if the dataset was included
	 */
	private boolean isDataSetIncluded(AttributeList attrs) {
		if (attrs == null) {
			return false;
		}

		// Check for a Patients Name
		String temp = Attribute.getSingleStringValueOrNull(attrs,
				TagFromName.PatientName);

		if (temp != null) {
			return true;
		}
		return false;
	}

	/**
	 * Processes a single worklist entry and adds it to the worklist container
	 * 
	 * @param returnedAttrList
	 *            AttributeList - The returned worklist entry attributes
	 */
	private void processWorklistEntry(AttributeList returnedAttrList) {

		// Create new CWorkListEntry
		CWorklistEntry newWorklistEntry = new CWorklistEntry();

		// Get the Scheduled procedures steps

		SequenceAttribute SchedSeq = (SequenceAttribute) returnedAttrList
				.get(TagFromName.ScheduledProcedureStepSequence);
		if (SchedSeq != null) {
			Iterator itr = SchedSeq.iterator();
			while (itr.hasNext()) {
				// With several scheduled steps each one overwrites the same fields, so the last
				// item in the sequence wins.
				SequenceItem item = (SequenceItem) itr.next();
				AttributeList schedList = item.getAttributeList();

				// Set ScheduledProcedureStepStartDate
				int date = Attribute.getSingleIntegerValueOrDefault(schedList,
						TagFromName.ScheduledProcedureStepStartDate, -1);
				// A missing or unparsable start date gives -1 and leaves the entry's date
				// untouched; the date is read as an integer, e.g. 20240131.
				if (date > 0) {
					newWorklistEntry.setStartDate(date);
				}

				// Set ScheduledProcedureStepStartTime
				int time = Attribute.getSingleIntegerValueOrDefault(schedList,
						TagFromName.ScheduledProcedureStepStartTime, -1);
				// The time is also read as an integer, so a value such as 083000 becomes 83000
				// before it is passed to addMilliseconds.
				if (time > 0) {
					newWorklistEntry.setStartTime(RxTimeTools
							.addMilliseconds(time));
				}

				// Set the modality
				newWorklistEntry.setModality(Attribute
						.getSingleStringValueOrNull(schedList,
								TagFromName.Modality));

				// Set the performing physicians name
				newWorklistEntry.setPerformingPhysiciansName(Attribute
						.getSingleStringValueOrNull(schedList,
								TagFromName.ScheduledPerformingPhysicianName));


			}

		}

		// Set RequestedProcedureID
		String temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
				TagFromName.RequestedProcedureID);
		newWorklistEntry.setRequestedProcedureID(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:RequestedProcedureID:" + temp);
		

		// Set RequestedProcedureDescription
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
				TagFromName.RequestedProcedureDescription);
		newWorklistEntry.setRequestedProcedureDescription(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:RequestedProcedureDescription:" + temp);

		// Set ReferringPhysiciansName
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
				TagFromName.ReferringPhysicianName);
		newWorklistEntry.setReferringPhysiciansName(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:ReferringPhysicianName:" + temp);

		// Overwrite PerformingPhysiciansName
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
				TagFromName.PerformingPhysicianName);

		// Only a non-empty Performing Physician Name replaces the name taken from the scheduled
		// step sequence.
		if (temp != null && temp.length() > 0) {
			newWorklistEntry.setPerformingPhysiciansName(temp);
			System.out.println("DcmWorklistScu:processWorklistEntry:PerformingPhysicianName:" + temp);
		}

		// Set StudyInstanceUID
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
				TagFromName.StudyInstanceUID);
		newWorklistEntry.setStudyInstanceUID(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:StudyInstanceUID:" + temp);
		
		// Set StudyDescription
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
				TagFromName.StudyDescription);
		newWorklistEntry.setStudyDescription(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:StudyDescription:" + temp);

		// Set RequestingPhysiciansName
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
				TagFromName.RequestingPhysician);
		newWorklistEntry.setRequestingPhysiciansName(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:RequestingPhysicianName:" + temp);

		// Set AccessionNumber
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
					TagFromName.AccessionNumber);
			newWorklistEntry.setAccessionNumber(temp);
			System.out.println("DcmWorklistScu:processWorklistEntry:AccessionNumber:" + temp);
		
		// Set the patient
		CPatient cPatient = StorageMsgIn.patientFromAttribList(returnedAttrList);
		
		newWorklistEntry.setCPatient(cPatient);

		// Assumes patientFromAttribList returned a patient; a null here would throw.
		System.out.println("DcmWorklistScu:processWorklistEntry:CPatient:" + cPatient.getName(0));
		
		// private attributes
		// VGR_PROVIDERID_TAG
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
						new com.lansazo.dicom.AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
		newWorklistEntry.setProviderID(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_PROVIDERID_TAG:" + temp);

		// VGR_SCANNERID_TAG
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
						new com.lansazo.dicom.AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
		newWorklistEntry.setScannerID(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_SCANNERID_TAG:" + temp);

		// VGR_CLINICID_TAG
		temp = Attribute.getSingleStringValueOrNull(returnedAttrList,
						new com.lansazo.dicom.AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_CLINICID_TAG));
		newWorklistEntry.setClinicID(temp);
		System.out.println("DcmWorklistScu:processWorklistEntry:VGR_PRIVATE_CLINICID_TAG:" + temp);

		// Check to see if work list has been created yet
		if (m_WorklistEntries == null) {
			m_WorklistEntries = new LinkedList<CWorklistEntry>();
		}

		// Add the new worklist entry to the container
		m_WorklistEntries.add(newWorklistEntry);

	}

	// // ****************** Main method **************** //
	public static void main(String[] args) {

		String callingAE = "ROMEXIS";
		
		DicomAe dicomAe = new DicomAe();
		dicomAe.setAeTitle("MERGE_WORK_SCP");
		dicomAe.setHostName("localhost");
		dicomAe.setPortNumber(104);
		
		CDicomAe remoteAe = new CDicomAe(dicomAe, null);
		CWorklistEntry queryAttributes = new CWorklistEntry();

		Person pat = new Person();
		pat.setDateOfBirth(19670629);

		CPatient cpat = new CPatient(pat,null);

		queryAttributes.setCPatient(cpat);

		DcmWorklistScu modQuery = new DcmWorklistScu();

		try {
			// A negative count is passed through unchanged to the request message builder.
			int recordNum = -1;
			modQuery.makeWorklistQuery(remoteAe, callingAE, recordNum,
					queryAttributes);
		} catch (Throwable e) {
			System.out.println("Worklist Query failed\n" + e);
		}
	}

	/**
	 * A class to handle the Worklist Find Request response from the
	 * Modality Worklist
	 */
	private class WorklistMsgResponseHandler extends CompositeResponseHandler {
		
		// Store if the returned worklist data is done
		private boolean m_Done = false;
		// Store the returned attribute list
		private AttributeList m_AttributeList;
		// Store if the returned message includes data
		private boolean m_HasDataSet;
		// Store the status of the returned message
		private int m_MessageStatus;

		
		WorklistMsgResponseHandler(int debugLevel) {
			// Construct composite object
			super(debugLevel);
			// Allow data to be returned
			allowData = true;
		}

		/**
		 * Called automatically, and checks for status codes 
		 */
		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			//
			// Evaluates dataset type and store if the message has data
			//
			
			m_AttributeList = list;
			// DataSetType 0x0101 marks a command with no data set attached; any other value,
			// including a missing one read as -1, counts as carrying data.
			if (Attribute.getSingleIntegerValueOrDefault(list,
					TagFromName.DataSetType, -1) == 0x0101)
				m_HasDataSet = false;
			else
				m_HasDataSet = true;

			//
			// Evaluate return message status
			//
			
			// Get the status message from the attributelist
			m_MessageStatus = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 65535);

			// Check status for success
			success = (m_MessageStatus==0xff00 || m_MessageStatus == 0xff01 || m_MessageStatus == 0) ? true : false;
			
			// The search is done once the status code is returned success
			m_Done = (m_MessageStatus == 0) ? true : false;
			System.out.println("C-FIND Status "+m_MessageStatus);
		}

		
		/**
		 * Returns the error code from an returned message.
		 * 
		 * @return String - The error message
		 */
		public String getErrorString() {
			// Maps a few known failure statuses to text; any other status is given as its decimal
			// number.
			if (m_MessageStatus == 0xA900)
				return "INVALID DATASET";
			if (m_MessageStatus == 0xA700)
				return "REFUSED NO RESOURCES";
			if (m_MessageStatus == 0xC001)
				return "UNABLE TO PROCESS";
			return "ERROR CODE:" + m_MessageStatus;
		}

		/**
		 * Called automatically when the message includes data
		 * 
		 * @param set AttributeList - The attribute list to process
		 */
		@Override
		protected void makeUseOfDataSet(AttributeList set) {
			// Replaces the command list stored by evaluateStatusAndSetSuccess, so getAttributeList
			// returns the data set once it arrives.
			m_AttributeList = set;
		}

		/**
		 * Set the status of the message received
		 */
		@Override
		public void setDone(boolean done) {
			// The done flag is forced true whatever value is passed.
			super.setDone(done);
			m_Done = true;
		}

		/**
		 * Returns the status of the message received
		 * @return boolean
		 */
		public boolean done() {
			return m_Done;
		}

		/**
		 * Returns if the message contains a data set
		 * @return boolean
		 */
		public boolean hasDataSet() {
			return m_HasDataSet;
		}

		/**
		 * Returns the attribute list of the returned message
		 * @return AttributeList 
		 */
		public AttributeList getAttributeList() {
			return m_AttributeList;
		}

		/**
		 * Resets the message received from the modality back to null, and sets
		 * done to false
		 */
		public void reset() {
			m_Done = false;
			m_AttributeList = null;
			m_HasDataSet = false;
			// Clearing success makes a later wasSuccessful fail unless a new response has been
			// evaluated.
			success = false;
		}

	}

}
