package com.lansazo.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.utils.ByteArray;

/**
 * Stand-in for the DICOM toolkit's handler of DIMSE responses: assembles the command fragments,
 * decodes the command (implicit VR little endian, PS3.7 section 6.3.1) and passes it to
 * evaluateStatusAndSetSuccess; when data sets are allowed it assembles and decodes the data set in
 * the context's transfer syntax and passes it to makeUseOfDataSet.
 */
public abstract class CompositeResponseHandler extends ReceivedDataHandler {

	/** Set by evaluateStatusAndSetSuccess. */
	protected boolean success;
	/** Whether response data sets are decoded (otherwise they are dropped). */
	protected boolean allowData;

	private byte[] m_Command;
	private byte[] m_Data;

	/** @param debugLevel diagnostics on standard error above 0 */
	public CompositeResponseHandler(int debugLevel) {
		super(debugLevel);
	}

	/** Decides from the response command whether the request succeeded; sets success. */
	protected abstract void evaluateStatusAndSetSuccess(AttributeList list);

	/** Receives a response data set; by default ignores it. */
	protected void makeUseOfDataSet(AttributeList list) {
	}

	/** @return the outcome of the last response command */
	public boolean wasSuccessful() { return success; }

	@Override
	public void sendPDataIndication(PDataPDU pDataPDU, Association association) throws DicomNetworkException, DicomException, IOException {
		if (debugLevel > 2) dumpPDVList(pDataPDU.getPDVList());
		for (Iterator i = pDataPDU.getPDVList().iterator(); i.hasNext();) {
			PresentationDataValue pdv = (PresentationDataValue)i.next();
			if (pdv.isCommand()) {
				m_Command = ByteArray.concatenate(m_Command, pdv.getValue());
				if (pdv.isLastFragment()) {
					AttributeList list = new AttributeList();
					list.read(new DicomInputStream(new ByteArrayInputStream(m_Command), TransferSyntax.ImplicitVRLittleEndian, false));
					m_Command = null;
					if (debugLevel > 0) System.err.print(list);
					evaluateStatusAndSetSuccess(list);
					setCommandReceived();
					if (Attribute.getSingleIntegerValueOrDefault(list, TagFromName.DataSetType, 0x0101) == 0x0101) setDataReceived();
				}
			} else {
				m_Data = ByteArray.concatenate(m_Data, pdv.getValue());
				if (pdv.isLastFragment()) {
					byte[] d = m_Data;
					m_Data = null;
					if (allowData) {
						AttributeList list = new AttributeList();
						String ts = association.getTransferSyntaxForPresentationContextID(pdv.getPresentationContextID());
						list.read(new DicomInputStream(new ByteArrayInputStream(d), ts, false));
						if (debugLevel > 0) System.err.print(list);
						makeUseOfDataSet(list);
					}
					setDataReceived();
				}
			}
		}
	}
}
