package obrera.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.LinkedList;

import obrera.tools.LicenseManagerVersion;
import obrera.types.CLicUser;
import obrera.types.CLicense;
import obrera.types.FeatureCode;
import obrera.typesg.Feature;
import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;
import obrera.typesg.License;
import obrera.typesg.Module;

/**
 * License proxy defines all operations which can be performed on the server side.
 * When a server receives a query it will call one of the following methods,
 * inspect the parameters, perhaps and issue an SQL statement against the
 * server, and return success or an appropriate exception.
 *
 */
public interface ILicenseProxy extends Remote
{

	////////////////////////////////////////////////////////////////////////////
	//******************************Common Methods****************************//

	/**
	 * Returns the Information about License Manager Server and the version
	 * information, so the client can verify the compatibility before selecting or updating the database objects
	 *
	 * @throws java.rmi.RemoteException the remote exception
	 * @throws Exception the exception
	 * @return the server version
	 */
	public LicenseManagerVersion getServerVersion() throws RemoteException, Exception;


	////////////////////////////////////////////////////////////////////////////
	//**********************************License*******************************//

	public LinkedList<License> selectLicense(License param) throws RemoteException, Exception;


	/**
	 * Adds a new license; the server returns an int result for the insert.
	 */
	public int insertLicense(License newObject) throws RemoteException, Exception;


	/**
	 * Both the object as previously read and its replacement are sent, so the server sees what is
	 * being replaced as well as the new values.
	 */
	public void updateLicense(License oldObject, License newObject) throws RemoteException, Exception;


	////////////////////////////////////////////////////////////////////////////
	//**********************************Module********************************//


	public LinkedList<Module> selectModule(Module param) throws RemoteException, Exception;


	/**
	 * Same insert contract as insertLicense, for modules.
	 */
	public int insertModule(Module newObject) throws RemoteException, Exception;


	/**
	 * Same old-and-new contract as updateLicense.
	 */
	public void updateModule(Module oldObject, Module newObject) throws RemoteException, Exception;


	////////////////////////////////////////////////////////////////////////////
	//**********************************Feature*******************************//


	public LinkedList<Feature> selectFeature(Feature p) throws RemoteException, Exception;


	/**
	 * Same insert contract as insertLicense, for features.
	 */
	public int insertFeature(Feature newObject) throws RemoteException, Exception;


	/**
	 * Same old-and-new contract as updateLicense.
	 */
	public void updateFeature(Feature oldObject, Feature newObject) throws RemoteException, Exception;


	///////////////////////////////////////////////////////////////////////////////////
	//********************************* User And User License*************************//

	public LinkedList<LicUser> selectLicUser(LicUser param) throws RemoteException, Exception;


	/**
	 * Same insert contract as insertLicense, for license users.
	 */
	public int insertLicUser(LicUser newObject) throws RemoteException, Exception;


	/**
	 * Same old-and-new contract as updateLicense.
	 */
	public void updateLicUser(LicUser oldObject, LicUser newObject) throws RemoteException, Exception;


	/**
	 * Selects the permission entries that match the given object.
	 */
	public LinkedList<LicUserPerm> selectLicUserPerm(LicUserPerm param) throws RemoteException, Exception;


	/**
	 * Same insert contract as insertLicense, for user permissions.
	 */
	public int insertLicUserPerm(LicUserPerm newObject) throws RemoteException, Exception;


	/**
	 * Same old-and-new contract as updateLicense.
	 */
	public void updateLicUserPerm(LicUserPerm oldObject, LicUserPerm newObject) throws RemoteException, Exception;


	///////////////////////////////////////////////////////////////////////////////////

	// License Manager
	public LinkedList<CLicense> selectCLicense() throws RemoteException, Exception;


	/**
	 * Overload that narrows the result by the given plain license; the no-argument form takes no
	 * filter.
	 */
	public LinkedList<CLicense> selectCLicense(License param) throws RemoteException, Exception;


	/**
	 * Inserts the combined license object rather than a plain License.
	 */
	public int insertCLicense(CLicense newObject) throws RemoteException, Exception;


	/**
	 * Same old-and-new contract as updateLicense, for combined licenses.
	 */
	public void updateCLicense(CLicense oldObject, CLicense newObject) throws RemoteException, Exception;


	/**
	 * Deletes the license on behalf of the given user; the boolean reports the outcome rather than
	 * an exception.
	 */
	public boolean deleteCLicense(CLicense oldObject, CLicUser licUser) throws RemoteException, Exception;


	/**
	 * Selects combined licenses by a list of feature codes.
	 */
	public LinkedList<CLicense> selectCLicense(LinkedList<FeatureCode> fcl) throws RemoteException, Exception;


	/**
	 * Same as the one-list overload, plus the licRemoveColValuesNull flag, which is passed through
	 * as named.
	 */
	public LinkedList<CLicense> selectCLicense(LinkedList<FeatureCode> fcl, boolean licRemoveColValuesNull) throws RemoteException, Exception;


	/**
	 * Returns the history entries of the given license, not just its current state.
	 */
	public LinkedList<CLicense> selectCLicenseHistory(License param) throws RemoteException, Exception;


	/**
	 * Steps one entry back in the history from the given combined license.
	 */
	public CLicense getPreviousHistCLicense(CLicense curCLicense) throws RemoteException, Exception;


	public LinkedList<CLicUser> selectCLicUser() throws RemoteException, Exception;


	/**
	 * Maps a plain user to its combined user object.
	 */
	public CLicUser getCLicUser(LicUser lu) throws RemoteException, Exception;


	public int insertCLicUser(CLicUser newObject) throws RemoteException, Exception;


	public void updateCLicUser(CLicUser oldObject, CLicUser newObject) throws RemoteException, Exception;

}
