/*
 * Declares the remote DICOM operations a client calls through this proxy: verification, image
 * storage, storage commitment with a status check, worklist query, patient-root query, and
 * patient-root or study-root retrieve. Every method declares RemoteException, so each call can
 * fail in transport as well as in the DICOM exchange. Verification, worklist, query and retrieve
 * take an IDicomResponseLogger, which the implementation can call back while the operation runs.
 */
package valroro.iserver;

import com.lansazo.dicom.AttributeList;

import java.rmi.RemoteException;
import java.util.LinkedList;

import valroro.types.CQRData;
import valroro.types.CWorklistEntry;
import valroro.types.IDicomResponseLogger;

import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public interface IDicomProxy extends IRomexisProxy {

	/**
	 * Host names arrive as an array rather than a single string, so one verification call is given
	 * several candidate hosts.
	 */
	public abstract void doVerification(String verSCP_High_Level, int verport,
			String[] hostname, String verSCP_Called, String verSCU_Calling,
			int timeout_seconds, IDicomResponseLogger logger) throws RemoteException, Exception;

	public abstract void storeImage(int db_uid, CPatient patient, CDicomAe ae,
			CImage image, boolean compressionLossless, CStudy study,
			StorageParameters parameters) throws RemoteException, Exception;

	/**
	 * Returns a String rather than a status code; the numeric commitment status comes from
	 * getCommitmentStatus instead.
	 */
	public abstract String doStorageCommitment(String verSCP_High_Level,
			int verport, String[] hosts, String verSCP_Called,
			String verSCU_Calling, String sopClassUID, boolean changeClassUID,
			int hl7_aenumeration, int querySCPDelay) throws RemoteException, Exception;

	public abstract int getCommitmentStatus(String tip,
			int timeout_seconds) throws RemoteException, Exception;

	/**
	 * This is the only method that also declares Throwable, so a caller must catch Throwable and
	 * not just Exception.
	 */
	public abstract LinkedList<CWorklistEntry> doWorklistQuery(CDicomAe ae,
			int curtimeout, CWorklistEntry entry, IDicomResponseLogger logger) throws RemoteException, Exception, Throwable;

	public abstract CQRData doPatientRootQuery(AttributeList srcList,
			CDicomAe ae2, String qror, IDicomResponseLogger logger) throws RemoteException, Exception;

	public abstract boolean doPatientRootRetrieve(CUser user, int part_id,
			AttributeList parameterplist, CDicomAe ae, String cur_aet,
			IDicomResponseLogger logger) throws RemoteException, Exception;

	public abstract boolean doStudyRootRetrieve(CUser user, int part_id,
			AttributeList parameterplist, CDicomAe ae, String cur_aet,
			IDicomResponseLogger logger) throws RemoteException, Exception;

}
