/*
 * Declares one callback taking a SOP instance UID and an int status.
 */
package valroro.pmdicom;

public interface PMIStorageCommitmentReporter {
	public void setCommitmentStatus(String sopInstanceUID, int status);
}
