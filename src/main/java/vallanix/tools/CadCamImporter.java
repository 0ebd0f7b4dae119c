package vallanix.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;

import sellemex.cadcam.ExistingStlFile;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

public class CadCamImporter {

	final static String INVENTORY_TXT_PATH = "\\inventory.txt";
	
	// run operation modes
	public final static int RUN_MODE_NEW 				= 1;
	public final static int RUN_MODE_NEW_FROM_LIST 		= 2;
	public final static int RUN_MODE_NEW_FROM_FILE 		= 3;
	public final static int RUN_MODE_EXISTING 			= 4;  // update to existing (replace or skip) 
	public final static int RUN_MODE_SETTINGS 			= 5;
	
	public final static String INFO_TIMESTAMP 			= "timestamp|";
	public final static String INFO_CASE_OPEN_TIME 		= "caseopen_time|";
	public final static String INFO_SCAN_ID 			= "scan_id|";
	public final static String INFO_CASE_IMAGE_ID 		= "case_image_id|";
	public final static String INFO_FIRSTNAME 			= "first_name|";
	public final static String INFO_LASTNAME 			= "last_name|";
	public final static String INFO_PATIENT_ID 			= "patient_id|";
	
	public final static String RESTORATIONS   			= "restorations";
	public final static String PINFOPATH  				= "pinfopath";
	public final static String STL_FOLDER 				= "stl";
	public final static String EXP_3SHAPE_FOLDER 		= "export_3shape";
	public final static String STL_SUFFIX 				= "stl";
	public final static String PLY_SUFFIX 				= "ply";
	public final static String PTS_SUFFIX 				= "pts";	
	public final static String OXZ_SUFFIX 				= "3oxz";
	public final static String SUMMARY_FILE 			= "summary.xml";
	public final static String CADCAM_TEMP 				= "CadCamTemp";
	
	public static CImage importCadcamContents( I3DImagingServices imgSvr, IImagingProxy proxy, CImage oldImg, 
			CPatient patient, LinkedList<CImage> cimages,
			String platePath, Thread progressThread, String pinfopath,
			String platePinfoPath, String plateFileName,
			String plateZipContentsPath, int stlType,  
			HashMap<String,ExistingStlFile> origStlFiles,
			long timestampModified, boolean zipNewBytes, boolean importStls) {

		// The separator is a hard-coded backslash, so the inventory path resolves only on
		// Windows-style paths. Elsewhere parseCaseName falls back to plateFileName.
		String caseInventoryTxt = platePath + CadCamImporter.INVENTORY_TXT_PATH;
		File invTxt = new File( caseInventoryTxt );
		
		if (progressThread != null) 
			progressThread.start();

		// check if pinfo path given to copy into content folder files
		File pinfoSource = null;
		if (pinfopath != null && platePinfoPath != null) {
			String src = pinfopath + FileTools.getFileSeparator() + platePinfoPath + FileTools.getFileSeparator() + "pinfo.txt";
			pinfoSource = new File(src);
		}

		// get the target info path (inside case dir)
		String dest = platePath + FileTools.getFileSeparator() + CadCamImporter.PINFOPATH + FileTools.getFileSeparator() + "pinfo.txt";
		File pinfoTarget = new File(dest);
		
		// create the case dir under casefolder if not exists
		File pinfoDir = new File( pinfoTarget.getParent() );
		if( pinfoDir.isDirectory() == false ) {
			pinfoDir.mkdirs();
		}
		
		// if pinfo source exists, copy the content into the path
		if( pinfoSource != null && pinfoSource.isFile() ) {
			try {
				FileTools.copyFile( pinfoSource, pinfoTarget );
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		// caseinfo.txt must be written before zipping so it is included in the case contents.
		// Passing -1 makes the case-open time be read back from the file or set to 1.
		updateCaseInfoFile(platePath, plateFileName, oldImg != null ? oldImg.getImageID() : 0, timestampModified, -1, patient);
		
		String plateName = parseCaseName(invTxt, plateFileName);
		
		// The zip is rebuilt only when new bytes are requested. Otherwise importOrUpdateCase sends
		// no contents, and STLs are not imported either.
		if (zipNewBytes == true) {
			zipDirectoryInFile(platePath, plateZipContentsPath);
		}

		CImage oci = importOrUpdateCase(imgSvr, proxy, oldImg, patient, plateZipContentsPath, platePath, plateName, timestampModified, plateFileName, zipNewBytes);
		
		// if zip bytes were saved and STL import requested, try to update STLs
		if( zipNewBytes == true && importStls == true ) {
			importSTLdir( imgSvr, proxy, oci, cimages, platePath, plateFileName, stlType, origStlFiles);
		}
		
		return oci;
	}

	
	public static boolean zipDirectoryInFile(final String platePath, final String plateZipContentsPath) {
		
		boolean res = false;
		final File dir = new File(platePath);
		
		Long start = new Date().getTime();
		res = CloudTools.createUncryptedZip( plateZipContentsPath, dir );
		Long end = new Date().getTime();
		
		System.out.println("Zipped content in " + (end-start) + "ms");
		
		return res;
	}
	

	public static void importSTLdir(I3DImagingServices imgSvr, IImagingProxy proxy, 
			CImage oci, LinkedList<CImage> existingCimages, 
			String tempDirPath, String fileName, int stlType, HashMap<String,ExistingStlFile> origStlFiles ) {		

		// build path
		File dir      = new File( tempDirPath + FileTools.getFileSeparator() + CadCamImporter.STL_FOLDER );
		File dir3shape= new File( tempDirPath + FileTools.getFileSeparator() + CadCamImporter.EXP_3SHAPE_FOLDER );

		RxLogWriter.writeLogMsg("Looking for STLs in " + dir);
		
		// check if dir is ok
		if(dir.isDirectory()) {
			
			List<File> listOfStls = FileTools.findFilesFromFolder( dir, CadCamImporter.STL_SUFFIX );
			LinkedList<File> listOfPlys = FileTools.findFilesFromFolder( dir, CadCamImporter.PLY_SUFFIX );
			List<File> listOfPts = FileTools.findFilesFromFolder( dir, CadCamImporter.PTS_SUFFIX );
			List<File> listOfOxzs= FileTools.findFilesFromFolder( dir3shape, CadCamImporter.OXZ_SUFFIX );


			if (listOfStls != null && listOfStls.isEmpty() == false) {
			
				// iterate stls
				for (File stlFile : listOfStls) {

					RxLogWriter.writeLogMsg("Found CAD/CAM STL: " + stlFile.getAbsolutePath());

					try {

						String importedStlFileName = stlFile.getName();
						CImage importedStlCImage = null;
						boolean isNewStlFile = false;

						// detect from the original stlFiles list if this file was already imported to this case
						ExistingStlFile origStlFile = null;
						if( origStlFiles != null && origStlFiles.isEmpty() == false ) {
							origStlFile = origStlFiles.get(importedStlFileName.toLowerCase());
						}
						
						// original stl file detected, so do the import to override original file
						int cadFileType = getFiletypeByName(importedStlFileName);
						if(origStlFile != null) {
							
							RxLogWriter.writeLogMsg("ExistingStlFile entry found, import and replace original");
							// The map is keyed by the lowercased file name, so lookup and put must
							// both lowercase it, or a case-only rename will look like a new file.
							importedStlCImage = importStl(imgSvr, proxy, oci, origStlFile.getOrigStlCimage(), origStlFile.getOrigStlMd5(),
									stlFile, importedStlFileName, cadFileType, fileName, stlType);
							
							// A null result here also covers an unchanged file that was not
							// reimported, in which case the entry and its MD5 stay as they were.
							if( importedStlCImage != null ) {

								// set the new CImage to entry
								origStlFile.setOrigStlCimage( importedStlCImage );
								
								// update the md5
								origStlFile.setOrigStlMd5(getMd5ForFile(stlFile));
								
								// put entry to hashmap, overriding old one
								if(origStlFiles != null )
									origStlFiles.put(importedStlFileName.toLowerCase(), origStlFile);
								
								RxLogWriter.writeLogMsg("Updated CAD/CAM STL entry in origStlFiles list (updated or not).");
							}

						}
						
						// file was not imported earlier, so import and add to list
						else {
							
							RxLogWriter.writeLogMsg("ExistingStlFile entry NOT found, import new STL");
							importedStlCImage = importStl(imgSvr, proxy, oci, null, null, stlFile, importedStlFileName, cadFileType, fileName, stlType);
							isNewStlFile = true;
						}
					
						RxLogWriter.writeLogMsg("Successfully handled CAD/CAM STL: " + importedStlFileName);

						// if stl was imported or replaced
						if (importedStlCImage != null) {

							// add if it's a new stl
							if (isNewStlFile) {
								existingCimages.add( importedStlCImage );
								RxLogWriter.writeLogMsg("Added new CAD/CAM STL to list.");
							}

							// check if there is ply file also
							boolean plyFound = importPlyForSTLIfFound(imgSvr, proxy, importedStlCImage, importedStlFileName, listOfPlys);
							
							if( plyFound )
								RxLogWriter.writeLogMsg(".ply file found and saved for " + importedStlFileName);
							else {
								RxLogWriter.writeLogMsg(".ply file was not found for " + importedStlFileName);
							}
							
							
						}
					
					// exception during the import, skipping this file
					} catch (Exception e) {
						RxLogWriter.writeLogMsg("FAILED to import CAD/CAM STL '" + stlFile.getAbsolutePath() + "' : " + e.getMessage());
						e.printStackTrace( System.out );
					}
				}
				
			// did not find any files from stl folder
			} else {
				RxLogWriter.writeLogMsg("No .stl files found from dir " + dir);
			}
			
			
			
			// handle pts file(s)
			if (listOfPts != null && listOfPts.isEmpty() == false) {
				
				for ( File ptsFile : listOfPts ) {
					
					RxLogWriter.writeLogMsg("Found CAD/CAM .PTS file: " + ptsFile.getAbsolutePath());
					
					try {

						String importedStlFileName = ptsFile.getName();
						
						// get old attribute
						int ptsCounter = 0;
						ImageAttrib ptsCounterAttrib = oci.getAttrib( CImage.AT_CADCAM_PTS_RANGE_INDEX );
						if( ptsCounterAttrib != null ) {
							ptsCounter = ptsCounterAttrib.getIntValue();
						}
						
						
						// check if the attribute already exists with the same name
						boolean newAttrib = true;
						// The scan does not stop at the first match, so if several slots hold the
						// same name, the last matching slot is the one reused. When a match is
						// found, ptsCounter becomes that slot's index, not the count.
						for( int i = 0; i<ptsCounter; i++ ) {
							
							String attribFileName = oci.getStringAttrib(CImage.AT_CADCAM_PTS_NAME_FIRST+i);
							if( attribFileName != null && attribFileName.equalsIgnoreCase(importedStlFileName)) {
								newAttrib = false;
								ptsCounter = i;
							}
						}
					
						// get the pts attrib type, limited to 50 attribs 1201 - 1250
						int ptsAttrib = CImage.AT_CADCAM_PTS_RANGE_FIRST+ptsCounter;
						int ptsAttribCont = CImage.AT_CADCAM_PTS_NAME_FIRST+ptsCounter;
						
						// check if limit exceeded
						if( ptsAttrib > CImage.AT_CADCAM_PTS_RANGE_LAST) {
							
							// should not happen normally (over 50 PTS files)
							RxLogWriter.writeLogMsg("ERROR: Failed to save CAD/CAM case specific .PTS file. Attrib range full.");
						}
						
						// ok
						else {
							
							// either no contents, or not up to date file, so save new
							boolean saveFile = true;
							
							// attrib already exists, so check if the contents differ
							if( newAttrib == false) {
								
								// check md5 of attrib against md5 of actual file
								saveFile = !isFileUptodate( proxy, oci, ptsFile, ptsAttrib );
							}
							
							// save the attachment
							if( saveFile ) {
								
								RxLogWriter.writeLogMsg("Saving new or updated pts file to db " + ptsFile);
								try {
									
									// then save the real attrib
									saveOrUpdateBinaryAttributeForCimage( imgSvr, proxy, oci, ptsFile, ptsAttrib );
									
									if( newAttrib ) {

										// then, if not exist, save the filename to another counter
										ImageAttrib ptsCAttrib = new ImageAttrib();
										ptsCAttrib.setImageID( oci.getImageID() );
										ptsCAttrib.setAttribType( ptsAttribCont );
										ptsCAttrib.setStringValue( importedStlFileName );
										ImageAttrib newAttrib2 = proxy.updateImageAttrib( null, ptsCAttrib);
										
										// add to cimage also
										oci.replaceAttribute( newAttrib2 );
									}
								}
								
								// exception in saving file
								catch(Exception e) {
									RxLogWriter.writeLogMsg("Failed to save .pts for cad/cam case file: " + e.getMessage());
								}
								
								
							}
							
						}

						// raise the count if new file
						if( newAttrib == true ) {
							ptsCounter++;
							
							// update the attrib counter
							ImageAttrib ptsOld   = ptsCounterAttrib; 
							ImageAttrib ptsNew   = new ImageAttrib();
							// Reusing the old attribute's id lets updateImageAttrib replace the
							// stored counter instead of adding a second attribute of type 1200.
							if(ptsOld != null) 
								ptsNew.setAttribID( ptsOld.getAttribID() );
							ptsNew.setImageID( oci.getImageID() );
							ptsNew.setAttribType( CImage.AT_CADCAM_PTS_RANGE_INDEX );
							ptsNew.setIntValue( ptsCounter );
							ImageAttrib newAttrib2 = proxy.updateImageAttrib(ptsOld, ptsNew);
							
							oci.replaceAttribute( newAttrib2 );
						}
						
					} catch (Exception e) {
						e.printStackTrace( System.out );
					}
				}
			}
			
			
			if (listOfOxzs != null && listOfOxzs.isEmpty() == false) {

				for ( File oxzFile : listOfOxzs ) {
					
					RxLogWriter.writeLogMsg("Found CAD/CAM .3OXZ file: " + oxzFile.getAbsolutePath());

					try {
						
						ImageAttrib oxzAttrib = oci.getAttrib( CImage.AT_CADCAM_3OXZ_BINARY );
						
						// either no contents, or not up to date file, so save new
						boolean saveFile = true;
						
						// attrib already exists, so check if the contents differ
						if( oxzAttrib != null ) {
							
							// check md5 of attrib against md5 of actual file
							saveFile = !isFileUptodate( proxy, oci, oxzFile, CImage.AT_CADCAM_3OXZ_BINARY );
						}
						
						// save the contents
						if( saveFile ) {
							RxLogWriter.writeLogMsg("Saving new or updated 3oxz file to db " + oxzFile);
							
							try {
								
								// then save the real attrib
								saveOrUpdateBinaryAttributeForCimage( imgSvr, proxy, oci, oxzFile, CImage.AT_CADCAM_3OXZ_BINARY );
								
							}
							
							// exception in saving file
							catch(Exception e) {
								RxLogWriter.writeLogMsg("Failed to save .3oxz for cad/cam case file: " + e.getMessage());
							}

						}
						
					} catch (Exception e) {
						e.printStackTrace( System.out );
					}
				}
				
			}
			
		}
		
		// did not find dir
		else {
			RxLogWriter.writeLogMsg("STL directory not readable " + dir);
		}
		

	}

	
	
    

	/**
	 * Returns true only when stored bytes exist and their MD5 matches the file's MD5. A missing
	 * stored file, or any failure, counts as out of date, so the caller saves again.
	 */
	private static boolean isFileUptodate(IImagingProxy proxy, CImage oci, File ptsFile, int ptsAttrib) {

		boolean fileUptodate = false;
		byte[] oldContents = null;
		
		try {
			
			// get old file contents
			oldContents = proxy.getImageSpecificBinaryFile( oci, ptsAttrib );
			
			// read the contents from file system
			if( oldContents != null ) {
				String oldCheck = FileTools.getMD5Checksum( oldContents );
				String newCheck = FileTools.getMD5Checksum( ptsFile );

				// check contents
				fileUptodate = oldCheck.equalsIgnoreCase( newCheck );
			}
			
		} catch (RemoteException e) {
			e.printStackTrace( System.out );
		} catch (Exception e) {
			e.printStackTrace( System.out );
		}
		
		return fileUptodate;
	}


	private static boolean importPlyForSTLIfFound(I3DImagingServices imgSvr, IImagingProxy proxy, CImage origImg, String stlFileName, List<File> listOfPlys ) {
		
		boolean res = false;

		String stlBaseName = getFilenameBase(stlFileName);
		
		// The loop does not break, so if several .ply files share the stl's base name, each one is
		// saved over attribute 1121 and the last one wins.
		for ( File plyFile : listOfPlys ) {
			
			String plyBase = getFilenameBase(plyFile.getName());
			
			// try to find matching names for ply and stl files
			if( plyBase.equalsIgnoreCase(stlBaseName) ) {
				
				// save the ply
				ImageAttrib plyAttrib = saveOrUpdateBinaryAttributeForCimage( imgSvr, proxy, origImg, plyFile, CImage.AT_CADCAM_PLY_BINARY);
				res = plyAttrib != null;
			}
		}
		
		return res;
	}

	
	
	
	public static ImageAttrib saveOrUpdateBinaryAttributeForCimage(I3DImagingServices imgSvr, IImagingProxy proxy, 
			CImage oci, File file, int attribType ) {

		ImageAttrib newAttrib  = null;
		byte[] saveData = null;
		
		try {
			saveData = FileTools.readAsBytes(file); 
		} catch (IOException e) {
			e.printStackTrace( System.out );
		}
		
		// check bytes
		if(saveData != null && saveData.length > 0 ) {

			try {
				
				
				// create a copy of cimage
				CImage ociCopy = new CImage( oci.getImageInfo(), oci.getImageParams(), oci.getAttributes() );
				
				// get the valid new attrib
                newAttrib = proxy.saveImageSpecificBinaryFile( imgSvr.getCUser().getPersonID(), ociCopy, attribType, saveData );
				
				// get the attribute
				ImageAttrib oldAttrib = null;
				if ( oci != null ) oldAttrib = oci.getAttrib( attribType );
			
				// save new / replace attrib
                if ( oci != null && newAttrib != null ) {
                
                	// update attrib to db
                	newAttrib = proxy.updateImageAttrib(oldAttrib, newAttrib);
                	
                	// replace attrib in cimage
                	oci.replaceAttribute(newAttrib);
                	
                	// set debug info
                	if( oldAttrib == null )
                		RxLogWriter.writeLogMsg("New binaryAttribute created", true);
                	else {
                		RxLogWriter.writeLogMsg("Old binaryAttribute updated", true);
                	}
                }
                
			} catch (RemoteException e) {
				e.printStackTrace( System.out );
			} catch (Exception e) {
				e.printStackTrace( System.out );
			}
		}
		
		return newAttrib;
	}

	
	public static String getFilenameBase(String filename) {
		
		String filebase = filename;
		
		// check if given filename contains "."
		if( filename != null && filename.isEmpty() == false ) {
			
			int index = filename.lastIndexOf('.');
			
			// normal filename with suffix and name separated by "."
			if( index >= 0 ) {
				filebase = filename.substring( 0, index );
			}
			
			// strange filename without "."
			else 
				filebase = filename;
		}

		return filebase;
	}
	
	
	
	/**
	 * Rewrites pinfopath/caseinfo.txt as "key|value" lines. A plateTimeStamp below 1 and a
	 * negative caseOpenTime are taken from the existing file when it has them. The case-open line
	 * is written only when the value is positive.
	 */
	public static void updateCaseInfoFile( String platePath, String plateFileName, int plateOldId, long plateTimeStamp, long caseOpenTime, CPatient patient ) {
		
		// create the caseinfopath
		File caseInfoTxt = null;
		
		String pth = null;

		pth = 	platePath + 
				FileTools.getFileSeparator() + 
				CadCamImporter.PINFOPATH + 
				FileTools.getFileSeparator() + 
				"caseinfo.txt";
		
		caseInfoTxt = new File(pth);
		
		// create the case dir under casefolder if not exists
		File pinfoDir = new File( caseInfoTxt.getParent() );
		if( pinfoDir.isDirectory() == false ) {
			pinfoDir.mkdirs();
		}	
		
		// update the caseinfo.txt file to dir
		boolean updateFile = false;
		

		// caseinfo.txt file exists, so read the timestamp and caseOpenTime from it if not given
		if( caseInfoTxt != null && caseInfoTxt.isFile() ) {
			
			// if current timestamp is not set, read the earlier created timestamp from caseinfo.txt file
			if( plateTimeStamp < 1 ) {
				LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				String timestampStr = readValueFromLines( lines, INFO_TIMESTAMP);
				
				if( timestampStr != null && timestampStr.isEmpty() == false ) {
					try{ plateTimeStamp = Long.parseLong(timestampStr); } catch(Exception e) { System.out.println("parse error: " + e.getMessage() ); }
				}
			}

			
			// if current caseOpenTime is -1, default it to 1 and read the earlier one from caseinfo.txt
			if( caseOpenTime < 0L ) {
				// 1 is the fallback that keeps the caseopen_time line in the output when the old
				// file has no value.
				caseOpenTime = 1;
				
				LinkedList<String> lines = readLinesFromFile(caseInfoTxt);
				String caseOpenTimeStr = readValueFromLines( lines, INFO_CASE_OPEN_TIME);
				
				if( caseOpenTimeStr != null && caseOpenTimeStr.isEmpty() == false ) {
					try{ caseOpenTime = Long.parseLong(caseOpenTimeStr); } catch(Exception e) { System.out.println("parse error: " + e.getMessage() ); }
				}
			}
			

			// delete old caseinfo.txt file to create new
			try {
				// The write below goes ahead only if the old file was deleted. If the delete
				// fails, the stale file stays and no new content is written.
				updateFile = caseInfoTxt.delete();
				
				if( updateFile == false ) {
					RxLogWriter.writeLogMsg("FAILED to delete case info file, cannot replace old info");
				}
			}
			catch (Exception e) 
			{
				RxLogWriter.writeLogMsg("FAILED to delete case info file, cannot replace old info: " + e.getMessage() );
			}
				        
		}
		
		// file does NOT exist
		else {
			
			// we write the file
			updateFile = true;
			
			// if current is -1, just set it to 1, as there was no caseinfo.txt
			if( caseOpenTime < 0L )
				caseOpenTime = 1;
		}
		

        BufferedWriter writer = null;

        if (updateFile) {
            try {
                writer = new BufferedWriter(new FileWriter(caseInfoTxt));
                
                writer.write(INFO_TIMESTAMP+ plateTimeStamp); 
                writer.newLine();

                // update also caseopen time if it exists
                if( caseOpenTime > 0 ) {
                	writer.write(INFO_CASE_OPEN_TIME+ caseOpenTime); 
                	writer.newLine();
                }
                
                writer.write(INFO_SCAN_ID+ plateFileName); 
                writer.newLine();
                
                writer.write(INFO_CASE_IMAGE_ID + plateOldId); 
                writer.newLine();
                
                if(patient != null) {
                	
                	if( patient.getFirstName() != null ) {
                		writer.write( INFO_FIRSTNAME + patient.getFirstName() );
                        writer.newLine();
                	}
                	if( patient.getLastName() != null ) {
                		writer.write( INFO_LASTNAME + patient.getLastName() );
                        writer.newLine();
                	}
                	
                	String pd = Integer.toString( patient.getPersonID() );
                	if( pd != null ) {
                		writer.write( INFO_PATIENT_ID + pd );
                        writer.newLine();
                	}
                }
                
            } catch (IOException e) {
            	RxLogWriter.writeLogMsg("FAILED to write in caseInfoTxt: " + e.getMessage() );
            } finally {
                if (writer != null) {
                    try {
                        writer.flush();
                        writer.close();
                        
                    } catch (IOException e1) {
                    	RxLogWriter.writeLogMsg("FAILED to finalize caseInfoTxt: " + e1.getMessage() );
                    }
                }
            }
        }
	}
	

	/**
	 * Maps the base name, ignoring case, to the value stored in attribute 1100: prep 6, opposing
	 * 4, preop or pre-op 5, buccal 3, bite or bite_trimmed 1, anything else 0.
	 */
	private static int getFiletypeByName(String fileName) {
		
		int res = 0; // unknown
		
		// With a null or empty name the base falls back to "Stlfile", which maps to 0.
		String filebase = "Stlfile";
		if( fileName != null && fileName.isEmpty() == false ) {
			
			int index = fileName.lastIndexOf('.');
			
			// normal filename with suffix and name separated by "."
			if( index >= 0 ) {
				filebase = fileName.substring(0, index);
			}
			
			// strange filename without "."
			else 
				filebase = fileName;
		}
		
		// compare in lovercase to ignore cases
		filebase = filebase.toLowerCase();
			
		if( filebase.equals("prep") )     res = 6;
		else if( filebase.equals("opposing") )  res = 4;
		else if( filebase.equals("preop") || 
				 filebase.equals("pre-op") )    res = 5;
		else if( filebase.equals("buccal") )  res = 3;
		else if( filebase.equals("bite") )    res = 1;
		else if( filebase.equals("bite_trimmed") ) res = 1;
		
		// default is unknown
		else res = 0;

		return res;
	}

	public static LinkedList<String> readLinesFromFile(final File plateDataFile) {
		
		LinkedList<String> keys = new LinkedList<String>();
	
		try {
			keys = FileTools.readTextFile(plateDataFile, false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to read caseinfo txt file: " + e.getMessage());
		}
		
		
		return keys; 
	}
	

	/**
	 * Returns the text after the last '|' of the last line containing the key, or "" when nothing
	 * matches. A line "timestamp|" ending in the separator yields the key name itself, because
	 * split drops trailing empty strings.
	 */
	public static String readValueFromLines(LinkedList<String> keys, String searchKey ) {
		
		String res = "";
		
		if (keys != null && keys.size() > 0) {

			if (searchKey != null && searchKey.length() > 0) {

				for (String line : keys) {
					// The key is matched with contains, not startsWith, so a line holding the key
					// text anywhere also matches.
					if (line.contains(searchKey)) {

						String[] val = line.split("\\|");
						
						try {
							if (val.length > 0)
								res = val[val.length - 1];
						} catch (Exception e) {
							System.out.println("failed to parse file: " + e.getMessage());
						}
					}
				}
			}
		}

		return res;
	}

	
	public static CImage importStl( I3DImagingServices imgSvr, IImagingProxy proxy,
			CImage oci, CImage importedCImage, String oldStlMd5, 
			File stlFile, String stlFileName, int cadFileType, 
			String orderId, int stlType ) {

		CImage res = null;

		try {
			// only existing files with length > 10 are imported
			if ( stlFile.exists() && stlFile.length() > 10 ) {

				String filebase   = "Stlfile";
				if( stlFileName != null && stlFileName.isEmpty() == false ) {
					
					int index = stlFileName.lastIndexOf('.');
					
					// normal filename with suffix and name separated by "."
					if( index >= 0 ) {
						filebase = stlFileName.substring(0, index);
					}
					
					// strange filename without "."
					else 
						filebase = stlFileName;
				}
				
				// check settings if we have to change ISO tooth numbering
				int tn  = RxSettings.getGN( 100, 0 );
				if( tn == 1 )
					filebase   = firstLetterToCapital( filebase );
				else 
					filebase   = firstLetterToCapital( replaceAdaNumbersWithFdi( filebase ) );

				boolean reimport = false;

				// check if we are in existing mode to check file for reimport
				if (stlType == RUN_MODE_EXISTING && importedCImage != null ) {
					
					// if not found, or md5 did not match, reimport
					if( importedCImage == null || (importedCImage != null && !getMd5ForFile(stlFile).equalsIgnoreCase( oldStlMd5) )) {
						reimport = true;
					}
				}
				else {
					reimport = true;
				}
				
				
				// do the import 
				if( reimport == true ) {

					// import imagefile to db
					RxLogWriter.writeLogMsg("Importing, STL comment: " + filebase);
					
					// Delivery is turned off on macOS only.
					boolean deliver = !RxTools.isMacOS();
					res = imgSvr.importSTLFile( stlFile, null, null, null, filebase, orderId, oci.getImageID(), false, deliver);
	
					if (res != null) {
						setStlTypeAttrib(proxy, res, cadFileType);
					
						// The older image and its .ply attribute are removed only after the new
						// import succeeds, so a failed import leaves the earlier STL in place.
						if( stlType == RUN_MODE_EXISTING && importedCImage != null ) {
							deleteOriginalStlAndply(imgSvr, proxy, importedCImage);
						}
					}
				} else {
					RxLogWriter.writeLogMsg("No update done for STL file...");
				}
			} else {
				RxLogWriter.writeLogMsg ( "FAILED to import requested stl '"
									+ stlFileName + "' : " + "file was NOT found." );
			}

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("FAILED to import requested stl '" + stlFileName + "' : " + e.getMessage());
			e.printStackTrace(System.out);

		}

		return res;
	}
	
    /**
     * Strings of length 1 or less are returned unchanged, so a single letter is not capitalised.
     */
    private static String firstLetterToCapital( String str ) {
    	if ( str != null && str.length() > 1) return str.substring(0,1).toUpperCase() + str.substring( 1 );
    	else                                  return str;
    }


	/**
	 * Returns the text after the first ']' on the first line containing "tracking_name", with one
	 * leading '-' removed and tooth numbers mapped unless setting 100 equals 1. It falls back to
	 * caseName when the file is missing or the value is empty.
	 */
	private static String parseCaseName(File inventory, String caseName) {
		
		String plateName = caseName;
		
		if( inventory.isFile() == false )
			return plateName;
		
		BufferedReader br = null;
		
		try {
			FileInputStream fis = new FileInputStream(inventory);
			br = new BufferedReader(new InputStreamReader(fis));

			
			String line = null;
			
			// read lines until the tracking name is found
			while( (line = br.readLine()) != null ) {
				
				if( line.contains("tracking_name") ) {

					String val = "";
					
					// check brackets    ]
					if( line.indexOf("]") > 0 ) {
						val = line.substring(line.indexOf("]")+1, line.length()).trim();
					}
					
					// check if first is -
					if( val.length() > 1 && val.startsWith("-")) {
						val = val.substring(1, val.length()).trim();
					}
					
					plateName = val;
					
					// check settings if we have to change ISO tooth numbering
					int tn  = RxSettings.getGN( 100, 0 );
					if( tn != 1 )
						plateName   = replaceAdaNumbersWithFdi( plateName );
					
					break;
				}
			}
			
			
			
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		finally {
			
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		
		if( plateName == null || plateName.isEmpty() )
			plateName = caseName;
		
		System.out.println("caseName: " + plateName );
		
		return plateName;
	}

	
	public static void main__(String[] args) {

		String first = "koke1lu32, ja fd 12 case";
		String res = replaceAdaNumbersWithFdi(first);
		
		System.out.println("result: " + res);
		
	
	}

	/**
	 * Replaces every run of digits in the name with its mapped tooth code and keeps the text
	 * around it. The new String on the next line is the result returned if anything fails.
	 */
	private static String replaceAdaNumbersWithFdi(String strName) {
		
		String res = new String(strName);
		
		try {
		
			Scanner s = new Scanner(strName);
	
			Pattern p = Pattern.compile("\\d+");
	
			String num = "";
			
			List<String> result = new ArrayList<String>();
	
			while ((num = s.findInLine(p)) != null) {
				result.add(num);
			}
	
			String ff = strName;
	
			String[] parts = new String[result.size()];
			
			// cut the name into parts from the end, each part starting with a number
			for (int cntr = result.size() - 1; cntr >= 0; cntr--) {
	
				String fff = result.get(cntr);
				
				// Parts are cut from the end using lastIndexOf, so when the same digits repeat,
				// each cut takes the rightmost remaining copy and the parts stay in their original
				// order.
				String ss = ff.substring(ff.lastIndexOf(fff), ff.length());
				
				ff = ff.substring(0, ff.lastIndexOf(fff));
	
				// Each number found is mapped through ICadCamServices.TOOTH_ADA2FDI by its parsed
				// value, so a number outside the table's range throws, and the catch below then
				// returns the input unchanged.
				parts[cntr] = ss.replace(fff, ICadCamServices.TOOTH_ADA2FDI[ Integer.parseInt(fff) ] );            // replace number to real fdi code...
			}
	
			res = ff;
			
			for (String s2 : parts) {
				res += s2;
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		
		return res;
	}


	/**
	 * The image list is refreshed even when a delete fails.
	 */
	private static void deleteOriginalStlAndply(I3DImagingServices imgSvr, IImagingProxy proxy, CImage importedCImage) {

		try {

			// delete the PLY file
			proxy.deleteImageSpecificBinaryFile(importedCImage, CImage.AT_CADCAM_PLY_BINARY);
			
			// delete the image
			proxy.deleteImage(importedCImage);

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		
		finally {
			if( imgSvr != null )
				imgSvr.updateImageList(false);
		}
		

	}

	
	/**
	 * Always creates a new type-1100 attribute, because the old attribute is passed as null, on
	 * the newly imported STL image.
	 */
	private static void setStlTypeAttrib(IImagingProxy pr, CImage stlCimage,
			int cadFileType) {

		ImageAttrib attr = new ImageAttrib();
		attr.setImageID( stlCimage.getImageID() );
		attr.setAttribType( CImage.AT_CADCAM_STL_TYPE );
		
		attr.setIntValue( cadFileType );
		
		try {
			pr.updateImageAttrib(null, attr);
		} catch (RemoteException e) {
			e.printStackTrace( System.out );
		} catch (Exception e) {
			e.printStackTrace( System.out );
		}
		

	}
	
	/**
	 * Returns null when neither the insert nor the update succeeds, and then no summary
	 * attachments are written. With testZip false the zip bytes stay empty, so an existing case
	 * keeps its stored contents and only its info and attributes are updated.
	 */
	private static CImage importOrUpdateCase(I3DImagingServices imgSvr, IImagingProxy pr, CImage oldCimage, 
			CPatient patient, String plateZipContentsPath, String casePath, 
			String caseName, long timestampModified, String caseScanId, boolean testZip) {

		byte[] zipContents = new byte[0];
		
		try {
			if( testZip == true ) {
				zipContents = FileTools.readAsBytes( plateZipContentsPath );
				RxLogWriter.writeLogMsg("CAD/CAM case zip bytes: " + zipContents.length);
				
			}
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("CAD/CAM case zip import FAILED: " + e.getMessage() );
			e.printStackTrace( System.out );
		}
		
		
		Date date = null;
		
		// create the imageInfo
		ImageInfo inf = new ImageInfo();
		ImageInfo oldInf = null; 
		
		try {
			// if exist, fetch the data
			if( oldCimage != null ) {
				oldInf  = new ImageInfo( oldCimage.getImageInfo() );
				inf    = new ImageInfo( oldCimage.getImageInfo() );
			}
			
			// new imageinfo
			else
				inf = new ImageInfo();
		} catch (Exception e) {
			e.printStackTrace( System.out );
		}

		// set the patient id
		inf.setPatientID( patient.getPersonID() );
		// A null patient or user here throws outside any try, so the caller gets the exception.
		inf.setUpdatedBy( imgSvr.getCUser().getPersonID() );

		// The updated date and time are reset to 0 before the update is sent.
		inf.setUpdatedDate(0);
		inf.setUpdatedTime(0);
		
		// add cad/cam type
		inf.setImageType( CImage.TYPE_BINARY );
		inf.setImageSubType( CImage.IST_CADCAM_CASE );
		
		String ext = "-";
		// For "case.zip" the format becomes "zip". A path with no '.' stores "-".
		int index = plateZipContentsPath.lastIndexOf('.');
		// normal filename with suffix and name separated by "."
		if( index >= 0 ) {
			ext = plateZipContentsPath.substring(index+1);
		}
		
		inf.setImageFormat( ext );
		inf.setImageSize( zipContents != null ? zipContents.length : 0 );

		inf.setOperatorID( imgSvr.getCUser().getPersonID() );

		// create new cimage from old one, or create new cimage with minimal params
		if( oldCimage == null ) {
			oldCimage   = new CImage( inf, zipContents);
		}
		else {
			oldCimage.setImageInfo( inf );
			
			oldCimage.setImageArr( zipContents );
		} 

		// image format, file name, accessing user, case name, scan id and case timestamp
		oldCimage.replaceAttribute( CImage.AT_ATTACHMENT_ORIG_TYPE, ext );
		oldCimage.replaceAttribute( CImage.AT_ATTACHMENT_ORIG_NAME, new File(plateZipContentsPath).getName() );
		oldCimage.replaceAttribute( CImage.AT_OPERATOR_ID, imgSvr.getCUser().getPersonID() );
		oldCimage.replaceAttribute( CImage.AT_CADCAM_CASENAME, caseName );
		oldCimage.replaceAttribute( CImage.AT_CADCAM_SCAN_ID, caseScanId );
		oldCimage.replaceAttribute( CImage.AT_CADCAM_CASE_TIMESTAMP, Long.toString(timestampModified) );
	
		// if contents to import was found
		boolean valid = false;
		
		try {
			// new case, just import
			if( oldInf == null ) {
				RxLogWriter.writeLogMsg("Image case is new, importing...");
				oldCimage  = pr.insertImage( patient, null, oldCimage, zipContents, imgSvr.getClientWorkstation().getDeviceID(), false );
				valid = true;
				RxLogWriter.writeLogMsg("Imported image id: " + oldCimage.getImageID() );
			}
			
			// case was already imported, so update
			else {
				RxLogWriter.writeLogMsg("Image case is existing, updating...");
				
				// update contents only if zip bytes exist
				if( zipContents != null && zipContents.length > 0 ) {
					oldCimage = pr.updateExistingImage( oldCimage, zipContents, null );
				}
				
				oldCimage = pr.updateImage( oldCimage );
				valid = true;
				RxLogWriter.writeLogMsg("Updated image id: " + oldCimage.getImageID() );
			}
		} catch (RemoteException e) {
			e.printStackTrace( System.out );
		} catch (Exception e) {
			e.printStackTrace( System.out );
		}
		
		// everything seems ok so import / update the attributes
		if( valid == true && oldCimage != null ) {

			String caseDir = casePath + FileTools.getFileSeparator() + STL_FOLDER + FileTools.getFileSeparator() + SUMMARY_FILE;
			
			importSummaryFileAsAttachment( imgSvr, pr, oldCimage, patient, caseDir, CImage.AT_CADCAM_SUMMARY_FILE, "Restoration Plans" );
			
			String caseDir3shape = casePath + FileTools.getFileSeparator() + EXP_3SHAPE_FOLDER + FileTools.getFileSeparator() + SUMMARY_FILE;
			
			importSummaryFileAsAttachment( imgSvr, pr, oldCimage, patient, caseDir3shape, CImage.AT_CADCAM_SUMMARY_FILE_3SHAPE, "Restoration Plans 3Shape" );
			
		}
		// something was not ok
		else {
			RxLogWriter.writeLogMsg("CAD/CAM Case import to db not successful... Skipping the attributes.");
			return null;
		}

		return oldCimage;
	}

	/**
	 * Stores the summary file as its own image. Its id goes into attribute attrNum of the case,
	 * and the case id goes into attribute 625 of the summary. When the stored id still resolves to
	 * an image, that image is updated in place rather than inserted again.
	 */
	private static void importSummaryFileAsAttachment(I3DImagingServices imgSvr, IImagingProxy pr, CImage oldCImage,
			CPatient patient, String caseDir, int attrNum, String attDescription) {

		File summaryFile = new File( caseDir );
		byte[] zipContents = null;
		CImage importedCImage = null;
		
		// try to read contents
		try {
			
			if( summaryFile.isFile() ) {
				zipContents = FileTools.readAsBytes( summaryFile );
			}
			
		} catch (Exception e) {
			e.printStackTrace( System.out );
		}
		
		
		// check bytes
		if(zipContents != null && zipContents.length > 0 ) {

			try {
				
				ImageAttrib attr = oldCImage != null ? oldCImage.getAttrib( attrNum ) : null;
				boolean existingAttachment = false;
				
				ImageInfo rinf = new ImageInfo();
				rinf.setPatientID( patient.getPersonID() );
				rinf.setImageType( CImage.TYPE_BINARY );
				
				// if attrib was really found, try to look the file first
				if( attr != null  ) {
					
					// set the imageid
					rinf.setImageID( attr.getIntValue() );
					
					// find the image
					importedCImage = pr.getCImage( rinf, false, false );
					
					if( importedCImage != null )
						existingAttachment = true;
				}
				
				// get date from the file modified info
				Date date = null;
				
				// The attachment's image date and time come from the file's modification time, not
				// from the import time.
				long modifiedTime = summaryFile.lastModified();
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(modifiedTime);
				
				int dateInt = RxTimeTools.getDateInt(calendar);
				int timeInt = RxTimeTools.getTimeInt(calendar);
				
				rinf.setImageDate( dateInt );
				rinf.setImageTime( timeInt );
				rinf.setUpdatedDate(0);
				rinf.setUpdatedTime(0);
				
				rinf.setImageSize( zipContents != null ? zipContents.length : 0 );
			
				String ext = "-";
				int index = caseDir.lastIndexOf('.');
				// normal filename with suffix and name separated by "."
				if( index >= 0 ) {
					ext = caseDir.substring(index+1);
				}
				
				rinf.setImageFormat( ext );
				
				// set the taking operator to self
				rinf.setOperatorID( imgSvr.getCUser().getPersonID() );
				
				// create cimage
				if( importedCImage == null ) 
					importedCImage = new CImage( rinf, zipContents );
				
				// add attribs: description, format, file name, master image and accessing user
				importedCImage.replaceAttribute( CImage.AT_IMAGE_COMMENTS, attDescription );
				importedCImage.replaceAttribute( CImage.AT_ATTACHMENT_ORIG_TYPE, ext );
				importedCImage.replaceAttribute( CImage.AT_ATTACHMENT_ORIG_NAME, summaryFile.getName() );
				// Attribute 625 links the attachment back to the case image.
				importedCImage.replaceAttribute( CImage.AT_ATTACHMENT_PARENT_IMAGE_ID, oldCImage.getImageID() );
				importedCImage.replaceAttribute( CImage.AT_OPERATOR_ID, imgSvr.getCUser().getPersonID() );
			
				// update / save the image
				if( existingAttachment == false ) 
					importedCImage = pr.insertImage( patient, null, importedCImage, zipContents, imgSvr.getClientWorkstation().getDeviceID(), false);
				else
					importedCImage = pr.updateImage( pr.updateExistingImage( importedCImage, zipContents, null ) );
					
			
				// write new report custom attrib to old cimage oldCImage
                ImageAttrib attrib = new ImageAttrib();
                attrib.setAttribType( attrNum );
                attrib.setImageID( oldCImage.getImageID() );
                attrib.setIntValue( importedCImage.getImageID() );
                
                ImageAttrib newAttrib = null;
                
				// save new / replace attrib
                if ( attrib != null ) {
                
                	// not existing earlier in old cimage, so add new
                	if( attr == null && oldCImage != null ) {
                	
                		newAttrib = pr.updateImageAttrib(null, attrib);
                		
                		// add new attrib to oldcimage
                		oldCImage.replaceAttribute( newAttrib );
	                   			
	                    // set debug info
                		RxLogWriter.writeLogMsg("New attachmentAttribute created", true);
                	}
                	
                	// attribute already exists so update
                	else if ( oldCImage != null ) {

                		// copy the id to new ImageAttrib bject
                		if( attr != null )
                			attrib.setAttribID( attr.getAttribID() );
                		
	                	// update attrib to db
	                	newAttrib = pr.updateImageAttrib(attr, attrib);
	                	
	                	// replace attrib in cimage
	                	oldCImage.replaceAttribute( newAttrib );
	                			 
	                    // set debug info
                		RxLogWriter.writeLogMsg("Old attachmentAttribute updated", true);
                	}
                }
                
			} catch (RemoteException e) {
				e.printStackTrace( System.out );
			} catch (Exception e) {
				e.printStackTrace( System.out );
			}
		}
		
	}

	
	
	/**
	 * Returns "" for a missing file or on failure. A stored MD5 therefore never matches a missing
	 * file, and a reimport follows.
	 */
	protected static String getMd5ForFile( File file) {
		
		String res = "";
		
		try {
			
			// file exist and readable
			if(file != null && file.isFile()) {

				res = FileTools.getMD5Checksum(file);
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return res;
	}


}
