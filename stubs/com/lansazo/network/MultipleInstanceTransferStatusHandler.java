package com.lansazo.network;

/**
 * Stand-in for the DICOM toolkit's progress callback of a transfer of several instances.
 */
public abstract class MultipleInstanceTransferStatusHandler {

	/**
	 * Called after each instance.
	 * @param nRemaining instances still to send
	 * @param nCompleted instances stored
	 * @param nFailed instances refused or failed
	 * @param nWarning instances stored with a warning
	 * @param sopInstanceUIDOfMostRecentOutcome the instance just sent
	 */
	public abstract void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUIDOfMostRecentOutcome);
}
