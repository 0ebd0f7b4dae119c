package torrotor.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;

import ralradex.tools.RxLogWriter;

/**
 * Wrapper around java.awt.Desktop for opening URLs and files.
 * 
 * 
 */
public class DesktopWrapper{

	/**
	 * Constructor
	 * @throws Error
	 */
	public DesktopWrapper() throws Error {
	}
	
	/**
	 * Open the given URL in the default browser. Failures are logged and rethrown as IllegalStateException.
	 * 
	 * @param url
	 */
	public void browse(String url){
		
		// Malformed URLs, a missing desktop, and IO or security failures are all caught, logged
		// and thrown on, so the caller can tell the user.
		try {		
			URL helpUrl = new URL(url);
			java.awt.Desktop.getDesktop().browse(helpUrl.toURI());
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Open the given file with the application registered for its format. Failures are logged.
	 * 
	 * @param file
	 */
	public void open(File file){
		// Failures, including a missing file, are logged and not rethrown.
		try{
			java.awt.Desktop.getDesktop().open(file);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DesktopWrapper:open() - Failed to open document: " + e.getMessage());
		}
	}
}
