/*
 * Drives the macOS command-line tools drutil and hdiutil to check the disc, build a hybrid image
 * and burn it. init prepares an empty cdrtools folder under the system temp directory,
 * makeIsoImage builds the image from m_folderToBurn, and burnImageToCD burns temp.iso from that
 * same folder, so init must run before a burn. The running burn process sits in a static field
 * shared by all instances, so a later init or the burn's finally block can destroy it. Tool output
 * goes to the log when logging is enabled, otherwise to standard output.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class MacBurner extends RxBurner {
	public static final long MAC_VOLUME_MAX_SIZE = 4294967296L;  // 4 Gb
	/**
	 * Static, so it outlives the instance that started it; it is set while hdiutil burn runs and
	 * cleared once that process exits or is destroyed.
	 */
	private static Process m_burnProcess;

	
	protected MacBurner(IBaseProxy proxy) {
		super(proxy);
	}
	
	public boolean init() {
		m_cancel = false;
		
		// A burn left over from an earlier session is destroyed before the folder it reads from is
		// emptied.
		tryDestroyProcess();
		
		m_cdrFolder = System.getProperty("java.io.tmpdir") + "cdrtools" + File.separator;
		
		File folder = new File(m_cdrFolder);
		FileTools.deleteAllFiles(folder);
		
		// File.mkdirs returns false when the directory already exists or cannot be made, so the
		// result reports whether the folder was created here.
		return folder.mkdirs();
	}
	
	
	private void tryDestroyProcess() {
		if (m_burnProcess != null) {
			RxLogWriter.writeLogMsg("MacBurner: Burn process left hanging, destroying it");
			try {
				m_burnProcess.destroy();
			}
			catch (Exception e) {
				RxLogWriter.writeLogMsg("MacBurner: failed to destroy process.");
				e.printStackTrace();
			}
		}
		m_burnProcess = null;
		
	}

	public int checkDisk() {
		int nRet = NO_DISK_OR_NOT_EMPTY; // no disk
		BufferedReader br;
		BufferedReader err;
		int nCount = 0;
		boolean bEmpty = false;
		boolean bRewritable = false;

		try {
			Process p;
			String s;
			ProcessBuilder pb;
			String[] sCmds;
			
			// No device argument is passed, so the command has only the two slots that are filled.
			sCmds = new String[2];
			
			sCmds[nCount++] = "drutil";
			sCmds[nCount++] = "status";

			pb = new ProcessBuilder();
			pb.command(sCmds);
			p = pb.start();
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			err = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// Read command output
			s = null;
			boolean bExit = false;

			// Polls instead of blocking: a line is read when one is ready, otherwise exitValue
			// throws while drutil is still running and the loop sleeps 100 ms before trying again.
			do {
				s = null;
				if (br.ready()) {
					s = "CD-INFO  |  " + br.readLine();
				} 
				if (s != null) {
					if (s.matches(".*Type:.*CD.*"))			nRet = DRIVE_HAS_CD;
					else if (s.matches(".*Type:.*DVD[+]RW.*"))	nRet = 3; // rewritable DVD, accepted even when not blank
					else if (s.matches(".*Type:.*DVD[+-]?.*")) 	nRet = DRIVE_HAS_DVD;
					
					if (s.matches(".*Writability:.*blank.*")) 		bEmpty = true;
					if (s.matches(".*Writability:.*erasable.*")) 	bRewritable = true;

					System.out.println(s);
				} else {
					try {
						p.exitValue();
						bExit = true;
					} catch (Throwable t) {
						Thread.sleep(100);
					}
				}
			} while (!bExit);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxBurner: checkDisk(): Error: ", e);
			e.printStackTrace();
		}
		
		// Example: Type DVD+RW with Writability appendable gives 3 and is returned; a blank CD-R
		// returns DRIVE_HAS_CD; a DVD-R that is not blank falls through to NO_DISK_OR_NOT_EMPTY.
		if (nRet == 3 || bEmpty) 	return nRet;
		else 					return NO_DISK_OR_NOT_EMPTY;
	}

	public int makeIsoImage(String sIsoFile) {
		int nRet = ISO_FAILED;
		BufferedReader br;

		try {
			Process p;
			String s;
			ProcessBuilder pb;
			String[] sCmds;
			
			int i = 0;
			if (m_enableLog)	++i;
			// Ten fixed arguments plus one slot for -verbose, so the array is filled exactly.
			sCmds = new String[10 + i];
			int nCounter = 0;
			
			sCmds[nCounter++] = "hdiutil";
			sCmds[nCounter++] = "makehybrid";
			sCmds[nCounter++] = "-o";
			sCmds[nCounter++] = sIsoFile;
			sCmds[nCounter++] = m_folderToBurn;			
			sCmds[nCounter++] = "-iso";
			sCmds[nCounter++] = "-joliet";
			sCmds[nCounter++] = "-hfs";
			sCmds[nCounter++] = "-default-volume-name";
			sCmds[nCounter++] = m_volumeID;
			if (m_enableLog)	sCmds[nCounter++] = "-verbose";
			
			pb = new ProcessBuilder();
			pb.command(sCmds);
			// stderr is merged into stdout, so reading one stream to its end cannot leave the tool
			// stuck on a full error pipe.
			pb.redirectErrorStream(true);
			p = pb.start();

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((s = br.readLine()) != null) {
				if (m_enableLog) {
					RxLogWriter.writeLogMsg(s);
				} else {
					System.out.println(s);
				}
			}
			br.close();

			// Called only after the output reaches end of stream; a nonzero exit code or any
			// exception leaves ISO_FAILED.
			p.waitFor();

			if (p.exitValue() == 0) {
				nRet = ISO_SUCCESSED;
			} else {
				nRet = ISO_FAILED;
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxBurner: makeIsoImage(): Error: ", e);
			e.printStackTrace();
		}
		return nRet;
	}

	public boolean burnImageToCD(boolean bSimu) {
		boolean bRet = false;
		BufferedReader br;
		try {
			Process p;
			String s;
			ProcessBuilder pb;
			String[] sCmds;

			int i = 0;
			if (m_enableLog)	++i;
			if (bSimu)			++i;
		
			// Three fixed arguments plus optional -verbose and -testburn; with both enabled the
			// array has five slots.
			sCmds = new String[3 + i];
			int nCounter = 0;
			
			
			sCmds[nCounter++] = "hdiutil";
			sCmds[nCounter++] = "burn";
			// Burns the image that the no-argument makeIsoImage writes into the folder set by
			// init.
			sCmds[nCounter++] = m_cdrFolder + "temp.iso";			
			if (m_enableLog)	sCmds[nCounter++] = "-verbose";
			if (bSimu)			sCmds[nCounter++] = "-testburn";
			
			
			pb = new ProcessBuilder();
			pb.command(sCmds);
			pb.redirectErrorStream(true);
			p = pb.start();
			m_burnProcess = p;

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			int nValue = -1;
			s = null;
			boolean bExit = false;
			do {
				s = null;
				if (br.ready()) {
					s = "CD-BURN  |  " + br.readLine();
				} 
				if (s != null) {
					if (m_enableLog) {
						RxLogWriter.writeLogMsg(s);
					} else {
						System.out.println(s);
					}
				} else {
					try {
						nValue = p.exitValue();
						bExit = true;
						m_burnProcess = null;
					} catch (Throwable t) {
						Thread.sleep(100);
					}
				}
			} while (!bExit && !m_cancel);
			
			if (nValue == 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RxBurner: burnImageToCD(): Error: ", e);
			e.printStackTrace();
		} finally {
			tryDestroyProcess();
		}

		return bRet;
	}

	public LinkedList<String> getCDRDevices() {
		return null;
	}
	
	public static void main(String[] s) {
	}
}
