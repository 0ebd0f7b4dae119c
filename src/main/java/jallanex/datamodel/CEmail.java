package jallanex.datamodel;

/**
 * Bridge to the native mail library, which hands a message with file attachments to the system's
 * mail client. The library exists for Windows only (PmMail, or PmMail_64 in a 64-bit process);
 * elsewhere InitLib fails and the caller reports that the mail library could not be initialised.
 */
public class CEmail {

	/** True once the native library has been loaded */
	private static boolean m_bLoaded = false;

	/**
	 * @return true when the native mail library is loaded
	 */
	public static boolean IsLoaded() {
		// False until InitLib has succeeded, and again after a failed InitLib.
		return m_bLoaded;
	}

	/**
	 * Loads the native mail library.
	 *
	 * @return true when the library is loaded, false when it is missing or cannot be loaded
	 */
	public static boolean InitLib() {
		String libName = "PmMail";
		// A 64-bit process cannot load the 32-bit library, so it needs its own build.
		if (CSetup.is64bitWindowsProcess())
			libName = "PmMail_64";
		try {
			System.loadLibrary(libName);
			m_bLoaded = true;
		} catch (Throwable t) {
			System.out.println("CEmail: cannot load mail library " + libName + ": " + t.getMessage());
			m_bLoaded = false;
		}
		return m_bLoaded;
	}

	/**
	 * Opens a new mail with the given subject and attachments in the system's mail client. Only to
	 * be called once InitLib has succeeded.
	 *
	 * @param strSubject subject line
	 * @param strFullPathNames full paths of the files to attach
	 * @return 0 on success, otherwise the mail system's error code
	 */
	public static native int SendMmail(String strSubject, String[] strFullPathNames);
}
