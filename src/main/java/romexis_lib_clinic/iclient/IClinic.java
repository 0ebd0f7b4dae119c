package romexis_lib_clinic.iclient;

import romexis_lib_clinic.types.CDevice;

/**
 * Services of the clinic module offered to the other modules; registered with
 * IRxApplication.registerService under IClinic.class.
 */
public interface IClinic
{
	/**
	 * Opens the device in the device monitoring view.
	 */
	public void monitorDevice(CDevice _device);
}
