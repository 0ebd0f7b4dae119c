package obrera.tools;

import java.io.Serializable;

/**
 * This object is related to Version management of the License Managers.
 * Version information has to be sent to both Server and Client Side along with every release
 * Later it can be used for compatibility issues, during upgrading or Downgrading
 *
 */
public class LicenseManagerVersion implements Serializable
{
	/** VMAJOR, VMINOR, VFIX, VDEVELOP :Version numbres */
	private int VMAJOR, VMINOR, VFIX,VDEVELOP;

	/**  STATUS :Release Status, ie: 'B' for Beta, 'P' for Production */
	private char STATUS;

	/**  DATE :Release date as yyyyMMdd, ie:  20091124 for 24th Nov 2009 */
	private int DATE;


	/**
	 * Fixed values that have to be set by hand for every release.
	 */
	public LicenseManagerVersion()
	{
		VMAJOR = 4;
		VMINOR = 3;
		VFIX = 0;
		VDEVELOP = 1;
		STATUS = 'B';
		//Fill this as per every release
		DATE = 20150713;
	}


	public String toString()
	{
		// Example: "4.3.0.1.B  " followed by the formatted release date.
		return VMAJOR + "." + VMINOR + "." + VFIX + "." + VDEVELOP + "." + STATUS + "  " + TimeTools.formatDate(DATE);
	}


	/**
	 * Compares only the four version numbers. STATUS and DATE are ignored, so a beta and a
	 * production build with equal numbers count as equal.
	 */
	public boolean isEqual(LicenseManagerVersion myVersion)
	{
		boolean auxResult;
		auxResult = ((this.VMAJOR == myVersion.VMAJOR) && (this.VMINOR == myVersion.VMINOR) && (this.VFIX == myVersion.VFIX)
		        && this.VDEVELOP == myVersion.VDEVELOP);

		return auxResult;
	}


	public int getMajor()
	{
		return this.VMAJOR;
	}


	public int getMinor()
	{
		return this.VMINOR;
	}


	public static void main(String args[])
	{
		System.out.println(new LicenseManagerVersion());
	}
}
