package ralradex.types;

import java.io.Serializable;

import ralradex.tools.RxTimeTools;

/**
 * Romexis version
 */
public class RomexisVersion implements Serializable{
	// major version
	private int VMAJOR = 2;

	// minor version
	private int VMINOR = 6;

	// maintenance version, fixes
	private int VFIX = 0;
	
	// development build number, left out of the version string when 0
	private int VDEVELOP = 3;
	
	// release status letter
	private char STATUS = 'B';
	
	// short date formatted as yyyyMMdd
	private int DATE = 20110112;
	
	@Override
  public String toString(){
		String version = VMAJOR+"."+VMINOR+"."+VFIX+".";
		// For example, 2.6.0.3.B followed by the date. With VDEVELOP 0 it becomes 2.6.0.B.
		if (VDEVELOP!=0)
			version += VDEVELOP+".";
		version += STATUS+"  "+RxTimeTools.formatDate( DATE);
  	return version;
  }
	
	/**
	 * STATUS and DATE are not compared. Two builds that differ only in these fields are equal.
	 */
	public boolean isEqual(RomexisVersion version){
  	return VMAJOR == version.VMAJOR &&
  	VMINOR == version.VMINOR &&
  	VFIX == version.VFIX &&
  	VDEVELOP == version.VDEVELOP;
	}
	
	public int getMajor() {
		return VMAJOR;
	}
	
	public int getMinor() {
		return VMINOR;
	}

	public int getFix() {
		return VFIX;
	}

	public char getStatus() {
		return STATUS;
	}

	public static void main(String[] args) {
		System.out.println(new RomexisVersion());
	}
}
