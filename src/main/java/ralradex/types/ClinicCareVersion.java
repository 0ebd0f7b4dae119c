package ralradex.types;

import java.io.Serializable;

/**
 * Version of the clinic care part of the server, as major.minor.fix.
 */
public class ClinicCareVersion implements Serializable
{
	private int m_Major;
	private int m_Minor;
	private int m_Fix;

	public ClinicCareVersion(int major, int minor, int fix)
	{
		m_Major = major;
		m_Minor = minor;
		m_Fix = fix;
	}

	public int getMajor()
	{
		return m_Major;
	}

	public int getMinor()
	{
		return m_Minor;
	}

	public int getFix()
	{
		return m_Fix;
	}

	@Override
	public String toString()
	{
		// No padding: major 3, minor 2, fix 10 prints as 3.2.10, so compare the fields, not these
		// strings.
		return m_Major + "." + m_Minor + "." + m_Fix;
	}
}
