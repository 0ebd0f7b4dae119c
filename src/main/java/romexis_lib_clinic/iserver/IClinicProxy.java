package romexis_lib_clinic.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;

import romexis_lib_clinic.types.CDevice;
import romexis_lib_clinic.types.ErgoEvent;

import zendania.iserver.IRomexisProxy;

/**
 * Remote access to the clinic monitoring data: the ergonomics events the dental units report
 * during a patient's treatment. IRxApplication.getClinicProxy returns it.
 */
public interface IClinicProxy extends IRomexisProxy
{
	/**
	 * Returns the dates (yyyyMMdd) on which events of the patient were recorded, oldest first.
	 */
	public LinkedList<Integer> getErgoEventDates(int _patientID) throws RemoteException, Exception;

	/**
	 * Returns the ids of the providers who have events of the patient on the date.
	 */
	public LinkedList<Integer> getErgoEventProviders(int _patientID, int _date) throws RemoteException, Exception;

	/**
	 * Returns the events of the device (null: any device), provider and patient recorded after
	 * _from and up to _to (time stamps date << 32 | time; -1 means no upper limit), in time order.
	 */
	public LinkedList<ErgoEvent> getErgoEvents(CDevice _device, int _providerID, int _patientID, long _from, long _to) throws RemoteException, Exception;
}
