package ralradex.tools;

/**
 * Bridge to the native mail library, which hands a message with file attachments to the system's
 * mail client. The library exists for Windows only (PmMail, or PmMail_64 in a 64-bit process).
 * Creating an instance loads the library and throws when it is missing, so callers can report
 * that the library could not be loaded before anything is exported.
 */
public class CEmail {

	/** True once the native library has been loaded */
	private static boolean m_bLoaded = false;

	/**
	 * Loads the native mail library.
	 *
	 * @throws UnsatisfiedLinkError when the library is missing or cannot be loaded
	 */
	public CEmail() {
		System.loadLibrary(getLibName());
		m_bLoaded = true;
	}

	/**
	 * @return the name of the mail library for this process
	 */
	private static String getLibName() {
		// The name follows the bitness of the running process, not of the system. A 32-bit JVM on
		// 64-bit Windows still needs the 32-bit PmMail.
		return RxTools.is64bitWindowsProcess() ? "PmMail_64" : "PmMail";
	}

	/**
	 * Makes sure the native mail library is loaded.
	 *
	 * @return true when the library is loaded, false when it is missing or cannot be loaded
	 */
	public static boolean InitLib() {
		// The library is loaded at most once per process, whether through the constructor or here.
		// Later calls return at once.
		if (m_bLoaded)
			return true;
		try {
			System.loadLibrary(getLibName());
			m_bLoaded = true;
		} catch (Throwable t) {
			System.out.println("CEmail: cannot load mail library " + getLibName() + ": " + t.getMessage());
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
