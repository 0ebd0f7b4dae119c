/*
 * Sends one Modality Performed Procedure Step request, either N-CREATE or N-SET, to a remote DICOM
 * application entity over a fresh association. sendMppsMessage stores the worklist entry, study,
 * step, AE and series in fields and opens the association through initAssociation. It then runs
 * the chosen request method, which builds the dataset from those fields and checks the status in
 * the shared response handler. Any failure aborts the association and rethrows. Otherwise the
 * association is released and the handler's success flag is returned.
 */
package valroro.service;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.PresentationContextList;
import com.lansazo.network.PresentationContextListFactory;
import com.lansazo.utils.CopyStream;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.MppsMsg;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;

import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.typesg.DicomAe;

/**
 * DICOM MPPS SCU.<br>
    A class to allow other apps that want to send MPPS to easily reuse <br>
    the code for consistency.<br>
 */
public class DcmMppsScu {
	/**
	 * Selectors for commandType; any value other than N_CREATE is handled as N-SET.
	 */
	public static int N_CREATE = 1;
	public static int N_SET    = 2;

    /**
     * Passed to the association and the response handler; it stays 0 here.
     */
    private int			  m_DebugLevel=0;

	private Association         m_Association;
	/**
	 * Set by initAssociation from the accepted negotiation; every send and the output stream use
	 * this context.
	 */
	private byte                m_PresentationContextID;
	private String              m_TransferSyntaxUID;
	/**
	 * Created anew for each association; both request methods read its status and dataset flag
	 * after waiting for the response.
	 */
	private MppsMsgResponseHandler
								m_ReceivedDataHandler;

	/**
	 * Copied from the sendMppsMessage arguments so the private request methods can read them
	 * without parameters; a second concurrent call on one instance would overwrite them.
	 */
	CWorklistEntry       m_WorklistEntry;
	CStudy               m_CStudy;
	PerformedProcedureStep m_PerformedProcedureStep;
	CDicomAe	   m_cae;
	CSeries m_CSeries;

	/**
	 * Returns the handler's success for the chosen command, or rethrows the setup or request
	 * failure after aborting. For example, commandType 2 runs mpps_N_SET and commandType 1 runs
	 * mpps_N_CREATE.
	 */
	public boolean sendMppsMessage(
			CDicomAe	   	dicomAe,
			String aeTitle,

			CWorklistEntry       	worklistEntry,
			CStudy                  study,
			PerformedProcedureStep  performedProcedureStep,
			int commandType,
			CSeries series
			)
		   throws Throwable {

		// hold a reference...
		m_cae = dicomAe;
		m_CSeries = series;
		// The called title, host and port come from dicomAe, while the aeTitle argument is the
		// calling title.
		DicomAe ae = dicomAe.getAe();
		String calledAETTitle = ae.getAeTitle();
		String calledAEHostName = ae.getHostName();
		int	   calledAEPortNumber = ae.getPortNumber();

		m_WorklistEntry         = worklistEntry;
		m_CStudy                = study;
		m_PerformedProcedureStep= performedProcedureStep;

		try {
			initAssociation(aeTitle, calledAETTitle, calledAEHostName, calledAEPortNumber,dicomAe);
		}
		catch (Throwable exception) {
			String commandString = (commandType == N_CREATE ? " for N-CREATE " : " for N-SET");
			RxLogWriter.writeLogMsg("Failed to open association with " + calledAETTitle + " host: " + calledAEHostName + " port: " + calledAEPortNumber + commandString,exception);
			// The association may exist only partly when setup fails, so it is aborted rather than
			// released before rethrowing.
			if (m_Association != null) {
				m_Association.abort();
			}
			throw exception;
		}
		boolean doneCorrectly = false;
		try {
			if (commandType == N_CREATE)   doneCorrectly = mpps_N_CREATE();
			else					       doneCorrectly = mpps_N_SET();
			
			
		}
		catch (Throwable exception) {
			String commandString = (commandType == N_CREATE ? "N_CREATE" : "N_SET");
			RxLogWriter.writeLogMsg("DICOM Modality Performed Prosedure Set " + commandString + " failed",exception);
			if (m_Association != null) {
				m_Association.abort();
			}
			throw exception;
		}
		// Release errors are swallowed so that a completed request still reports its result.
		try { if (m_Association != null)	{ m_Association.release(); }
		} catch (Throwable exception)	{ }
		return doneCorrectly;
	}
		
	// Helper methods

	private void initAssociation(
			String aeTitle, 
			String calledAETTitle,
			String calledAEHostName,
			int calledAEPortNumber,
			CDicomAe dicomAe
			)
		   throws Throwable {
		   // Generate Association Negotiation Parameters (i.e. PDUs)
		PresentationContextListFactory presentationContextListFactory = new PresentationContextListFactory();
		Set mppsSOPClassUIDSet = new HashSet(); // order on offer is irrelevant

		// Modality Performed Procedure Step SOP class
		mppsSOPClassUIDSet.add(SOPClass.ModalityPerformedProcedureStep);
		// Offers only the MPPS SOP class, with the transfer syntaxes configured on the AE.
		PresentationContextList presentationContextList = presentationContextListFactory.createNewPresentationContextList(
				mppsSOPClassUIDSet,
				0,
				false,
				true,
				false,
				dicomAe.getTransferSyntaxes());
		
		//setup  call
		m_Association = AssociationFactory.createNewAssociation(
				calledAEHostName, calledAEPortNumber, 
				calledAETTitle, aeTitle,
				presentationContextList,null,false, m_DebugLevel);
		
		
		// get info of accepted DICOM user connection
		m_PresentationContextID = m_Association.getSuitablePresentationContextID(SOPClass.ModalityPerformedProcedureStep);
		// The transfer syntax accepted for that context decides how the dataset bytes are encoded
		// in both request methods.
		m_TransferSyntaxUID     = m_Association.getTransferSyntaxForPresentationContextID(m_PresentationContextID);
		
		//now prepare receiver method
		m_ReceivedDataHandler   = new MppsMsgResponseHandler(m_DebugLevel);
		// The handler is installed before any send, so responses on this association reach it.
		m_Association.setReceivedDataHandler(m_ReceivedDataHandler);
	}

	private boolean mpps_N_CREATE() throws Throwable  {	
		
		// The command carries the step's instance UID and message ID 1; the dataset is encoded in
		// the negotiated transfer syntax and sent with it.
		byte[] commandBytes = PMDcmTools.getNCreateRqCommandMessageBytes(SOPClass.ModalityPerformedProcedureStep, m_PerformedProcedureStep.getPpsInstanceUID(), 1);
		
		// 320 selects the N-CREATE attribute set
		byte[] datasetBodyBytes = MppsMsg.getAttributeListBytes( 
				m_TransferSyntaxUID,
				320,
				
				m_WorklistEntry,
				m_CStudy,
				m_PerformedProcedureStep,
				m_cae, m_CSeries
				); 
			
		// send the message
		m_Association.send(m_PresentationContextID, commandBytes, datasetBodyBytes);
		// Blocks until the response command arrives; by then evaluateStatusAndSetSuccess has set
		// success and the dataset flag.
		m_Association.waitForCommandPDataPDUs();
		
		// A status other than 0, 0x107 or 0x116 turns into an exception here rather than a false
		// return.
		if (!m_ReceivedDataHandler.wasSuccessful())
			throw new Exception("Failed to get command data for MPPS N-CREATE");
		
		// When the response announces a dataset, its data PDUs are awaited and the stored list
		// must be non-null, or the call fails.
		if (m_ReceivedDataHandler.hasDataSet()) {
			m_Association.waitForDataPDataPDUs();

			AttributeList attributeList = m_ReceivedDataHandler.getAttributeList();
			if (attributeList != null) {
				
			}
			else
				throw new Exception("Failed to get data for MPPS N-CREATE") ;
			processMppsResponse(attributeList);
		}
		return m_ReceivedDataHandler.wasSuccessful();
	}
	
	/**
	 * Returns false without sending anything when no step is set; otherwise the step's instance
	 * UID names the instance to update.
	 */
	private boolean mpps_N_SET() throws Throwable {
		String requestedSOPClassUIDString  = SOPClass.ModalityPerformedProcedureStep;
		String requestedSOPInstanceUIDString = null;
		
		if (m_PerformedProcedureStep != null)
			requestedSOPInstanceUIDString = m_PerformedProcedureStep.getPpsInstanceUID();
		else {
			System.out.println("mpps_N_SET: performed procedure step == null");
			return false;
		}
		// Unlike N-CREATE, the command goes out alone, and the dataset is then streamed separately
		// on the same presentation context.
		byte[] commandBytes = PMDcmTools.getNSetRqCommandMessageBytes(requestedSOPClassUIDString,requestedSOPInstanceUIDString,1);
		
		// send the message
		m_Association.send(m_PresentationContextID, commandBytes, null);
		
		//DatasetBytes
		boolean tryMetaHeader = false;
		
			// 288 selects the N-SET attribute set
			byte[] datasetBodyBytes = MppsMsg.getAttributeListBytes(
					m_TransferSyntaxUID,
					288,
					    
					m_WorklistEntry,
					m_CStudy,
					m_PerformedProcedureStep,
					m_cae, m_CSeries
					);
		//	byte[] in to mem
		ByteArrayInputStream myDSStream = new ByteArrayInputStream(datasetBodyBytes);
		//DIS on top
		DicomInputStream myDIS = new DicomInputStream(myDSStream,m_TransferSyntaxUID,tryMetaHeader);
		
		//set up outputStream
		OutputStream associationOutputStream = m_Association.getAssociationOutputStream(m_PresentationContextID);
		
		//copy
		CopyStream.copy(myDIS,associationOutputStream);
		// The dataset bytes are read back through a DicomInputStream in the negotiated syntax,
		// without a meta header, copied out, and the stream is closed before the response wait
		// below.
		associationOutputStream.close();

		m_Association.waitForCommandPDataPDUs();
		
		if (!m_ReceivedDataHandler.wasSuccessful())
			throw new Exception("Failed to get response message for MPPS N_SET");
	
		// A returned dataset is waited for so that its PDUs are consumed; its content is not
		// examined here.
		if (m_ReceivedDataHandler.hasDataSet()) {
			m_Association.waitForDataPDataPDUs(); // if any
		}
		return m_ReceivedDataHandler.wasSuccessful();
	}
	
	private void processMppsResponse(AttributeList list) {
	}

	// The handler for received response message.
	private class MppsMsgResponseHandler extends CompositeResponseHandler {
		/**
		 * m_Status keeps the last response status, or 0xffff when the tag is absent.
		 */
		private boolean m_Done = false;
		private AttributeList m_AttributeList;
		private boolean m_HasDataSet;
		private int m_Status = 0;

		MppsMsgResponseHandler(int debugLevel) {
			super(debugLevel);
			// Data is allowed so that a dataset can be received after the response command.
			super.allowData = true;
		}
		
		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList attributeList) {
			m_AttributeList = attributeList;
			// DataSetType defaults to -1 when absent, so only the exact value 0x101 marks a
			// response without a dataset, and a missing tag counts as having one.
			int dataSetType = Attribute.getSingleIntegerValueOrDefault(attributeList,TagFromName.DataSetType,-1);
			if (dataSetType == 0x101)	m_HasDataSet = false;
			else						m_HasDataSet = true;

			// A missing Status becomes 0xffff, which is neither 0 nor a listed warning, so it
			// fails. For example, status 0x107 is logged but still sets success to true.
			m_Status = Attribute.getSingleIntegerValueOrDefault(attributeList,TagFromName.Status,0xffff);
			if (m_Status != 0) {
				RxLogWriter.writeLogMsg("MppsMsgResponseHandler(): status = "+ m_Status);
			}
			success = (
					 m_Status == 0   /* success */
			||	 m_Status == 0x107 /* warning */
			||	 m_Status == 0x116  /* warning */
			);
		}

		@Override
		protected void makeUseOfDataSet(AttributeList attributeList) {
			// A received dataset replaces the command list stored earlier, so getAttributeList
			// returns the dataset when one arrived.
			m_AttributeList = attributeList;
		}
		
		@Override
		public void setDone(boolean m_Done) {
			super.setDone(m_Done);
			// The flag becomes true whatever argument is passed.
			this.m_Done = true;
		}

		public boolean done() {
			return m_Done;
		}

		public boolean hasDataSet() {
			return m_HasDataSet;
		}

		public AttributeList getAttributeList() {
			return m_AttributeList;
		}
		
	}


}
