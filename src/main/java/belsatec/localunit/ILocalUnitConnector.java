/*
 * Declares the lifecycle hooks for an implementation: setup with an application and database name,
 * connecting a device, login, logout and exit.
 */
package belsatec.localunit;

import belsatec.imodule.IRxApplication;

import solmetra.typesg.Device;

public interface ILocalUnitConnector {
	
	void init(IRxApplication application, String db_name_rx);
	
	void connectDentalUnit(Device localDevice);
	
	void loginDone();
	
	void onLogout();
	
	void onExit();

}
