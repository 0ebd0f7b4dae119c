/*
 * Runs the cdrecord and mkisofs command-line tools as child processes to inspect a disc, build an
 * ISO image, burn it and list drives. init copies the tool files named by the base proxy into a
 * cdrtools folder under the temp directory and sets m_cdrFolder, which every later command uses as
 * its program path, so init must succeed before checkDisk, makeIsoImage or burnImageToCD. Each
 * method builds an argument array, starts the process, echoes its output lines to the log or
 * console, and derives its result from matched output text or the exit code. getCDRDevices calls
 * init itself and calls cleanUp when it finishes.
 */
package belsatec.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedList;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

public class WinBurner extends RxBurner {

	public static final long WIN_VOLUME_MAX_SIZE = 20971520;

	private Process m_pCDR = null;

	/***********************************************************
	 * Constructor.
	 **********************************************************/
    protected WinBurner(IBaseProxy baseProxy)
	{
		super(baseProxy);
	}

	/**********************************************************
	 * Init
	 **********************************************************/
	public boolean init()
	{
		// Clears the cancel flag from an earlier run; the result is that of the file load.
		m_cancel = false;
		return loadBurnerFiles();
	}
	
	/**********************************************************
	 * Load burner files to TEMP directory.
	 **********************************************************/
	private boolean loadBurnerFiles()
	{
		// Stays false on a null or empty file list or on any exception; a failure partway leaves
		// the files already written in place.
		boolean bBool = false;
		try
		{
			LinkedList<String> fileList = m_BaseProxy.getBurnerFileNames();
			if(fileList == null || fileList.size() == 0 )
			{
				RxLogWriter.writeLogMsg("RxBurner: loadBurnerFiles(): Could not find burner files");
				return bBool;
			}

			// With a temp directory such as C:\Temp\ this gives C:\Temp\cdrtools\, and the
			// trailing separator lets later code append file names directly.
			m_cdrFolder = System.getProperty("java.io.tmpdir")  + "cdrtools" + File.separator;			
			new File(m_cdrFolder).mkdirs();
			byte[] fileContent;
			for( String filename : fileList )
			{
				// Each file is fetched from the proxy's tools/cdrtools/ location and written with
				// append false, so existing copies are overwritten.
				fileContent = m_BaseProxy.getSysFile("tools/cdrtools/", filename);
				FileTools.writeByteArr( m_cdrFolder + filename, fileContent, false );			
			}
			bBool = true;
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg("RxBurner: loadBurnerFiles(): Error: ", e);
		}
		return bBool;
	}

	/**********************************************************
	 * Check disk. Returns 0 = no usable media, 1 = CD,
	 * 2 = DVD, 3 = DVD+RW.
	 **********************************************************/
	public int checkDisk()
	{
		// Stays 0 unless a media-type line matches, and is forced back to 0 below unless the disk
		// was reported empty or the code is 3.
		int cRet = 0;
		boolean isEmpty = false;
		boolean isErasable = false;
		
		try
		{
			// Input
			int argCount = 0;
			int commandIndex = 0;
			
			// Check do we have to set the scsi location
			boolean hasSci = false;
			// A null bus or "AUTOMATIC" leaves out the dev= argument.
			if( m_scsiBus != null && !m_scsiBus.equals( "AUTOMATIC" ))
				hasSci = true;
			
			// SCSI device to use
			if(hasSci)
				argCount += 1;
			
			// Program and info option
			argCount += 2;
			
			// enable log?
			if( m_enableLog ) // verbose
				argCount += 1;
			
			// The array is sized exactly: the program and -minfo always, plus dev= and -v when
			// enabled, so with both on it has 4 entries; any slot left unfilled would be null.
			String[] command = new String[argCount];
			command[commandIndex++] = m_cdrFolder + "cdrecord";
			if(hasSci)
				command[commandIndex++] = "dev=" + m_scsiBus;
			
			if(m_enableLog)
				command[commandIndex++] = "-v";
			
			command[commandIndex++] = "-minfo";
		
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(command);
					
			// Merging stderr lets one reader see both status and error lines.
			pb.redirectErrorStream(true);

	        Process process = pb.start();
	        
	        BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line2 = null;
	        boolean notDone = true;
	        String infoLine;
			int exitValue = -1;
	        long counter = 0;
	        while(notDone)
	        {
	        	infoLine = null;
		        // ready() is polled instead of a blocking readLine so the loop can check for exit
		        // and count idle waits.
		        if(brCleanUp.ready())
		        {
		        	infoLine = "CD-INFO  |  " + brCleanUp.readLine();
		        }
		        
				if( infoLine != null )
				{
					// The first test that matches wins: any "CD" after the label gives 1, then
					// "DVD+RW" gives 3, then any other DVD gives 2; a later matching line
					// overwrites an earlier result.
					if( infoLine.matches(".*Mounted media type:.*CD.*") )
						cRet = 1;
					else if( infoLine.matches(".*Mounted media type:.*DVD[+]RW.*") )
						cRet = 3;
					else if( infoLine.matches(".*Mounted media type:.*DVD[+-]?.*") )
						cRet = 2;
					
					if( infoLine.matches(".*disk status:.*empty.*") )
					{
						isEmpty = true;
					}
					
					if( infoLine.matches(".*Disk Is erasable.*") )
					{
						isErasable = true;
					}
					
	        		if(m_enableLog)
						RxLogWriter.writeLogMsg(infoLine);
	        		System.out.println(infoLine);
				}
	        	else
	        	{	      
	        		try
	        		{
	        			// exitValue throws while the process is still running, which the catch
	        			// below handles; it is only reached when no line is ready.
	        			exitValue = process.exitValue();
	        			notDone = false;
	        		}
	        		catch(Throwable t)
	        		{
	        			// Process still running, wait for more output
	        			Thread.sleep(100);	        			
	        			// The counter is never reset by output, so about 900 idle waits of 100 ms,
	        			// roughly 90 seconds in total, end the run; the code then becomes 3, which
	        			// the check below keeps.
	        			counter++;
	        			if(counter >= 900)
	        			{
	        				RxLogWriter.writeLogMsg( "CD-INFO | Taking too long, stuck? Destroying process.");
	    	        		process.destroy();
	    	        		cRet = 3;
	    	        		break;
	        			}
	        		}
	        	}
	        }
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg("RxBurner: checkDisk(): Error: ", e);
			e.printStackTrace();
		}
		
		// Other than DVD+RW media needs to be empty, otherwise consider it unusable
		if(cRet == 3)
		{
			// accepted as is
		}
		else if( !isEmpty )
		{
			// For example a CD (1) without a "disk status: empty" line becomes 0.
			cRet = 0;
		}

		RxLogWriter.writeLogMsg("CD-INFO  | Return type: " + cRet);

		return cRet;
	}

	/**********************************************************
	 * Creates iso image from folder giving volume name.
	 * Returns 4 = created, 5 = not created, 6 = no space left.
	 **********************************************************/
	public int makeIsoImage(String isoFilePath)
	{
		// This value is returned if starting or reading the process throws.
		int cRet = 5;

		try
		{
			// Exactly ten entries are filled below.
			String[] command = new String[10];
			int commandIndex = 0;
			
			command[commandIndex++] = m_cdrFolder + "mkisofs.exe";
			command[commandIndex++] = "-U";				// "allow Untranslated filenames"
			command[commandIndex++] = "-V" + m_volumeID;// "Set volume ID"
			command[commandIndex++] = "-hfs";			// "create a hfs filesystem"
			command[commandIndex++] = "-input-hfs-charset";// "set character set used for input file/folder names"
			command[commandIndex++] = "utf-8";
			command[commandIndex++] = "-o";				// "output file"
			command[commandIndex++] = isoFilePath;		// "path to iso file"
			command[commandIndex++] = "-RJ";			// "add Rock Ridge and joliet extensions"
			command[commandIndex++] = changeFilenameSeparators(m_folderToBurn); 

			ProcessBuilder pb = new ProcessBuilder();
			pb.command(command);
			// The tool runs with the cdrtools folder as its working directory.
			pb.directory(new File(m_cdrFolder));
			pb.redirectErrorStream(true);

	        Process process = pb.start();
	        
	        BufferedReader brCleanUp =
	          new BufferedReader (new InputStreamReader (process.getInputStream()));
	        String line2;
	        // All output is read to end of stream before waitFor, so the child cannot stall on a
	        // full output pipe.
	        while ((line2 = brCleanUp.readLine ()) != null)
	        {
	        	if(line2.matches(".*mkisofs: No space left on device.*"))
	        		cRet = 6;

	        	if(m_enableLog)
	        		RxLogWriter.writeLogMsg("ISO-IMAGE  |  " + line2);
	        	else
	        		System.out.println(line2);
	        }
	        brCleanUp.close();
	        
	        process.waitFor();
	        int exitValue = process.exitValue();
	        // A "No space left" line forces 6 whatever the exit code; otherwise exit 0 gives 4 and
	        // anything else 5.
	        if(cRet != 6)
	        {
	        	if( exitValue == 0 )
	        		cRet = 4;
	        	else
	        		cRet = 5;
	        }
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg("RxBurner: makeIsoImage(): Error: ", e);
			e.printStackTrace();
		}

		return cRet;

	}

	/**********************************************************
	 * Burn image to CD
	 **********************************************************/
	@SuppressWarnings("resource")
	public boolean burnImageToCD(boolean bMaybeVirtualBurn)
	{
		boolean bBool = false;

		try
		{
		
			// Input
			int argCount = 0;
			int commandIndex = 0;
			
			// Check do we have to set the scsi location
			boolean hasSCSI = false;
			if( m_scsiBus != null && !m_scsiBus.equals( "AUTOMATIC" ))
				hasSCSI = true;
			
			// Fixed arguments
			argCount += 7;

			// SCSI device setting
			if(hasSCSI)
				argCount += 1;
	
			// enable log?
			if( m_enableLog ) // verbose
				argCount += 1;
			
			// Seven entries are always filled: program, fs=6m, gracetime=0, -sao,
			// driveropts=burnfree, -dummy or -eject, and the image path; dev= and -v bring the
			// total to between 7 and 9.
			String[] command = new String[argCount];

			command[commandIndex++] = m_cdrFolder + "cdrecord";
			command[commandIndex++] = "fs=6m";
			if(hasSCSI)
				command[commandIndex++] = "dev=" + m_scsiBus;
			command[commandIndex++] = "gracetime=0";	
			command[commandIndex++] = "-sao";
			command[commandIndex++] = "driveropts=burnfree";
			
			// verbose
			if(m_enableLog)
				command[commandIndex++] = "-v";
			// Virtual burn only simulates writing
			if(bMaybeVirtualBurn)
			{
				// Exactly one of -dummy or -eject is added, which keeps the fixed count of seven.
				command[commandIndex++] = "-dummy";
			}
			else
				command[commandIndex++] = "-eject";
						
			// Burns temp.iso in the tool folder, so an image must already exist at that path.
			command[commandIndex++] = changeFilenameSeparators(m_cdrFolder + "temp.iso");

			// Joins the arguments with spaces for the log message only.
			String com = "";
			for( String c : command )
				com += c + " ";
			RxLogWriter.writeLogMsg("RxBurner: CD-BURN | Burning with command " + com );
			
			
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(command);
					
			pb.redirectErrorStream(true);

	        Process process = pb.start();
	        
	        BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line2 = null;
	        boolean notDone = true;
	        String logLine;
			int exitValue = -1;
	        // Unlike checkDisk this loop has no idle limit and ends only when the process exits.
	        while(notDone)
	        {
	        	logLine = null;
		        if(brCleanUp.ready())
		        {
		        	logLine = "CD-BURN  |  " + brCleanUp.readLine();
		        }
	        	
		        if(logLine != null)
		        {
		        	if(m_enableLog)
		        		RxLogWriter.writeLogMsg(logLine);
		        	else
		        		System.out.println(logLine);
		        }
	        	else
	        	{	      
	        		try
	        		{
	        			exitValue = process.exitValue();
	        			notDone = false;
	        		}
	        		catch(Throwable t)
	        		{
	        			// Process still running, wait for more output
	        			Thread.sleep(100);
	        		}
	        	}
	        }
	        
	        // Only exit code 0 counts as success; an exception leaves false.
	        if(exitValue == 0)
	        	bBool = true;
	        else
	        	bBool = false;
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg("RxBurner: burnImageToCD(): Error: ", e);
			e.printStackTrace();
		}
		
		return bBool;
	}

	/**********************************************************
	 * ScanBus cdrecord
	 **********************************************************/
	@SuppressWarnings("resource")
	public LinkedList<String> getCDRDevices()
	{
		// Returned empty if anything throws before the parse step assigns the result.
		LinkedList<String> devices = new LinkedList<String>();
		try
		{			
			// Initialise & load files
			init();
			
			// No error-stream redirect is set, so only standard output is read and parsed.
			String[] command = new String[2];
			command[0] = m_cdrFolder + "cdrecord";
			command[1] = "-scanbus";
			
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(command);
				        
	        Process process = pb.start();
			
	        BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line2;
	        LinkedList<String> outputRows = new LinkedList<String>();
	        while ((line2 = brCleanUp.readLine ()) != null)
	        {
	        	System.out.println(line2);
	        	outputRows.add(line2);
	        }
	        brCleanUp.close();
	        
	        process.waitFor();
	        
	        devices = parseScanBusOutput(outputRows);
	        	        
	        RxLogWriter.writeLogMsg("RxBurner: Found following SCSI-devices: ");
	        for(String str:devices)
	        	RxLogWriter.writeLogMsg(str);
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg("RxBurner: getCDRDevices(): Error: ", e);
		}
		finally
		{			
			// Runs even after an exception, so cleanup follows every scan.
			cleanUp();
		}
		return devices;

	}
	
	/**********************************************************
	 * Parse scan bus output
	 **********************************************************/
	private LinkedList<String> parseScanBusOutput(LinkedList<String> outputRows)
	{
		String current = "";
		LinkedList<String> devices = new LinkedList<String>();
		for(String row:outputRows)			
		{
			current = row.trim();
			
			// Only trimmed, non-empty rows that start with a digit and pass isValidScsiDevice are
			// kept.
			if((current.length() > 0) && 
					(Character.isDigit(Character.valueOf(current.charAt(0)).charValue())) 
					&& isValidScsiDevice(current))
			{
				devices.add(current);
			}
		}
		return devices;
	}
	
	/**********************************************************
	 * Check valid scsi device
	 **********************************************************/
	private boolean isValidScsiDevice(String target)
	{
		boolean bReturn = false;
		String[] notValidStrings = {"*", "HOST ADAPTOR"};
		
		// Only the text after the first ")" is checked: for a row "0,1,0  1) *" that text is "*",
		// so the row is rejected, and so is any row whose text starts with "HOST ADAPTOR".
		int closeTag = target.indexOf(")");
		if(closeTag >= 0)
		{
			target = target.substring(closeTag + 1);
			target = target.trim();
			boolean bFound = false;
			for(int counter = 0; counter < notValidStrings.length; ++counter)
			{
				if(target.startsWith(notValidStrings[counter]))
				{
					bFound = true;
					break;
				}
			}
			if(bFound)
				return false;
			else
				return true;
		}
		// A row with no ")" is never accepted.
		return bReturn;
	}
}
