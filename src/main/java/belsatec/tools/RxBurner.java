package belsatec.tools;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

/**
 * Holds the shared state of a disc burn (folder to burn, volume ID, temp folder, cancel flag and
 * listeners) and picks a platform subclass through getInstance, which returns null on systems
 * other than macOS and Windows. Subclasses supply init, checkDisk, image creation and burning; the
 * no-argument makeIsoImage and burnImageToCD forward to them with temp.iso in m_cdrFolder and
 * simulation off. Drive and log settings are read once, in the constructor.
 */
public abstract class RxBurner {
	IBaseProxy m_BaseProxy = null;
	protected String m_folderToBurn = null;
	protected String m_scsiBus = "AUTOMATIC";
	protected static final String DEFAULT_VOL_ID = "TALTALOR";
	protected String m_volumeID = DEFAULT_VOL_ID;
	
	public static final int BURN_SUCCESSED = 0x01;
	public static final int BURN_FAILED = 0x02;
	public static final int BURN_CANCELLED = 0x03;
	public static final int ISO_SUCCESSED = 0x04;
	public static final int ISO_FAILED = 0x05;
	public static final int ISO_NO_SPACE = 0x06;
	public static final int ISO_CANCELLED = 0x07;
	public static final int NO_DISK_OR_NOT_EMPTY = 0x00;
	public static final int DRIVE_HAS_CD = 0x01;
	public static final int DRIVE_HAS_DVD = 0x02;
	public static final int DISC_STATUS_FAILED = 0x03;



	
	LinkedList<IBurnProcessListener> m_listeners = new LinkedList<IBurnProcessListener>();
	
	boolean m_cancel = false;
	protected boolean m_enableLog = false;
	protected static final String TEMP_ISO_FILE = "temp.iso";
	
	protected String m_cdrFolder;
	
	protected RxBurner(IBaseProxy baseProxy) {
		m_BaseProxy = baseProxy;
		// Any value other than AUTOMATIC is cut at its first whitespace; for example "1,0,0 Drive
		// name" becomes "1,0,0".
		m_scsiBus = CLocalSettings.getStringVal(210, true);
		if (!(m_scsiBus.equals("AUTOMATIC")))	{
			// Keep only the device part, up to the first whitespace
			char[] sTemp = m_scsiBus.toCharArray();
			String sCopy = "";
			char chTemp;
			
			for (int i = 0 ; i < sTemp.length ; i++) {
				chTemp = sTemp[i];
				if (Character.isWhitespace(chTemp))		break;
				
				sCopy += chTemp;
			}
			
			m_scsiBus = sCopy;
			
			RxLogWriter.writeLogMsg("RxBurner: Burner configured to SCSI-device: " + m_scsiBus);
		}
		else 
			RxLogWriter.writeLogMsg("RxBurner: Burner configured to default SCSI-device");
			
		// Logging is on for any stored value above zero.
		m_enableLog = (CLocalSettings.getIntVal(211) > 0);
		m_cancel = false;
	}
	
	public static RxBurner getInstance(IBaseProxy baseProxy) {
		if (RxTools.isMacOS()) {
			return new MacBurner(baseProxy);
		} else if (RxTools.isWindowsOS()) {
			return new WinBurner(baseProxy);
		}
		return null;
	}
	
	public static long getMaxVolumeSizeInBytes() {
		if (RxTools.isMacOS()) {
			return MacBurner.MAC_VOLUME_MAX_SIZE;
		} else {
			// 20971520 bytes, that is 20 × 1024 × 1024, for every platform other than macOS.
			return 20971520L;
		}
	}
	
	public static boolean isBurnerAvailable() {
		Boolean bViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		// A missing viewer property counts as not being a viewer.
		if (bViewer != null && bViewer)
			return false;
		return RxTools.isWindowsOS() || (RxTools.isMacOS());
	}

	public void addListener(IBurnProcessListener listener) {
		if (listener != null)
			m_listeners.add(listener);
	}
	
	/**
	 * Listeners are called synchronously, in the order they were added.
	 */
	protected void notifyListeners(int nStatus) {
		Iterator<IBurnProcessListener> iterator = m_listeners.iterator();
		IBurnProcessListener listener;
		while (iterator.hasNext()) {
			listener = iterator.next();
			listener.burnProcessCompleted(nStatus);
		}
	}
	
	public void setFolderToBurn(String folderToBurn) {
		m_folderToBurn = folderToBurn;
		if (m_folderToBurn != null) {
			if ((new File(m_folderToBurn)).isDirectory()) {
				String sTempFolder = m_folderToBurn;
				
				// Only an existing directory gets a trailing slash, e.g. C:\data becomes C:\data/;
				// a file, a missing path or null is kept as given.
				if (!sTempFolder.endsWith("/") && !sTempFolder.endsWith("\\")) {
					sTempFolder += "/";
				}

				m_folderToBurn = sTempFolder;
			}
		}
	}
	
	public void setVolumeID(String volID) {
		if (volID != null)
			m_volumeID = volID;
	}
	
	/**
	 * Only raises the flag; a running burn loop such as MacBurner's checks it between polls.
	 */
	public void cancel() {
		m_cancel = true;
	}
	
	public abstract boolean init();
	
	public void cleanUp() {
		try {
			// Does nothing before init has set the temp folder, and any failure is logged rather
			// than thrown.
			if (m_cdrFolder != null) {
				File folder = new File(m_cdrFolder);
				
				if (folder.exists()) {
					FileTools.deleteAllFiles(folder);
				}
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxBurner: cleanUp(): ", e);
		}
	}
	
	public int makeIsoImage() {
		// m_cdrFolder stays null until a subclass init sets it.
		return makeIsoImage(m_cdrFolder + "temp.iso");
	}
	
	public abstract int makeIsoImage(String pathAndFile);
	
	public boolean burnImageToCD() {
		return burnImageToCD(false);
	}

	public abstract int checkDisk();

	public abstract boolean burnImageToCD(boolean bSimu);
	
	
	protected String changeFilenameSeparators(String fileName)
	{
		// Converts every backslash, e.g. a\b\c.txt becomes a/b/c.txt.
		return fileName.replace('\\', '/');
	}
	
	public abstract LinkedList<String> getCDRDevices();
	
}
