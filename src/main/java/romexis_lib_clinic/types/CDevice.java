package romexis_lib_clinic.types;

import java.io.Serializable;

import solmetra.typesg.Device;

/**
 * A device of the clinic (a dental unit, for example) as the clinic monitoring sees it: wraps the
 * stored Device row.
 */
public class CDevice implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Device m_Device;

	/**
	 * Wraps the stored device.
	 */
	public CDevice(Device _device)
	{
		m_Device = _device;
	}

	/**
	 * Returns the wrapped device.
	 */
	public Device getDevice()
	{
		return m_Device;
	}

	/**
	 * Returns the device's name.
	 */
	public String getDeviceName()
	{
		// This throws a NullPointerException when the device was wrapped as null.
		return m_Device.getDeviceName();
	}
}
