package com.lansazo.network;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import com.lansazo.dicom.DicomException;

/**
 * Stand-in for the DICOM toolkit's receiver of P-DATA-TF PDUs: the association hands each PDU it
 * reads to sendPDataIndication. Subclasses assemble the fragments; they mark a command or a data
 * set as complete, which ends the association's waits, and may ask to be done or to release.
 */
public abstract class ReceivedDataHandler {

	/** Diagnostics on standard error above 0. */
	protected int debugLevel;

	private volatile boolean m_Done;
	private volatile boolean m_Release;
	private volatile boolean m_CommandReceived;
	private volatile boolean m_DataReceived;

	/** @param debugLevel diagnostics on standard error above 0 */
	public ReceivedDataHandler(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	/** Handles one received P-DATA-TF PDU. */
	public abstract void sendPDataIndication(PDataPDU pDataPDU, Association association) throws DicomNetworkException, DicomException, IOException;

	/** Marks the exchange as over. */
	public void setDone(boolean done) { m_Done = done; }

	/** @return true once the exchange is over */
	public boolean isDone() { return m_Done; }

	/** Asks for the association to be released. */
	public void setRelease(boolean release) { m_Release = release; }

	/** Marks that a whole command has arrived. */
	protected void setCommandReceived() { m_CommandReceived = true; }

	/** Marks that a whole data set has arrived. */
	protected void setDataReceived() { m_DataReceived = true; }

	/** @return true once a whole command arrived since the last reset */
	public boolean isCommandReceived() { return m_CommandReceived; }

	/** @return true once a whole data set arrived since the last reset */
	public boolean isDataReceived() { return m_DataReceived; }

	/** Forgets received commands and data sets, before waiting for the next response. */
	public void resetReceived() {
		m_CommandReceived = false;
		m_DataReceived = false;
	}

	/** Prints the PDVs of a list on standard error. */
	protected void dumpPDVList(List pdvList) {
		for (Iterator i = pdvList.iterator(); i.hasNext();) System.err.println(i.next());
	}
}
