/*
 * Collects files to import when the viewer opens, from a '*'-separated path list or a key=value
 * info file, and sorts them by type into pending lists, which autoImport later imports through the
 * viewer, the 3D imaging services or a DICOMDIR dialog. parseAutoImportImages or
 * parseAutoImportFile must run first to fill the lists. autoImport then works through them,
 * starting with zip archives, whose extracted files are appended to the 2D and DICOM lists before
 * those are handled. DICOM files that share a base name with a surface scan are grouped into sets,
 * so the scan is imported under the same patient and tied to the volume by an overlay.
 * getLargestAutoimportVolumeSize can run before autoImport to estimate volume size; the headers it
 * loads are kept on the pending DICOM and set entries and reused at import.
 */
package telravex.tools;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomDirectory;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.TagFromName;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxViewer;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.tools.ExportTools;

import renvitec.tools.ImgImporter;
import renvitec.ui.DicomDirDlg;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.renderer.MatrixOp;

import telravex.model.ViewerData;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.zip4jWrapper;

import valroro.service.DcmImage;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CImage;
import sellemex.types.ProFaceImageReader;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class ViewerImporter {

	
	/**
	 * Receives image inserts and patient creation for the 2D, DICOM and single-frame import paths,
	 * and for every storePatient call.
	 */
	IRxViewer m_viewer;
	
	/** Files to import at autoimport (dicomdir files) */
	ArrayList<File> m_autoImportDicomDirs = new ArrayList<File>();
	/** Files to import at autoimport (dicom files) */
	ArrayList<ImportableDicomFile> m_autoImportDcms = new ArrayList<ImportableDicomFile>();
	
	/** Files to import at autoimport (2d files) */
	ArrayList<File> m_autoImport2dImages = new ArrayList<File>();
	/** Files to import at autoimport (pro face files) */
	ArrayList<File> m_autoImportProFaceImages = new ArrayList<File>();
	/** Files to import at autoimport (stl files) */
	ArrayList<File> m_autoImportSTLImages = new ArrayList<File>();	
	/** ZIP files to import at autoimport */
	ArrayList<String> m_autoImportZips = new ArrayList<String>();
	/** dicoms with associated proface or stl images */
	ArrayList<DcmAlternativeSet> m_autoImportSets = new ArrayList<DcmAlternativeSet>();
	/**
	 * Names, texts and open types read by parseAutoImportFile; stays null until that runs, which
	 * getOpenTypeList reports as null.
	 */
	imageInfoList m_imageList;
	/** Is there anything to autoimport? */
	boolean m_hasAutoImportImages = false;
	/**
	 * Set once a zip archive is queued from the info file's folder; kept apart from
	 * m_hasAutoImportImages because zips only turn into images after extraction inside autoImport.
	 */
	boolean m_hasAutoImportViewerFiles = false;
	
	/** Last opened file of an autoimported dicomdir */
	File m_initialDicomDirFile = null;
	
	/**
	 * Patient chosen at the end of autoImport; stays null until then, or if autoImport throws
	 * before reaching the choice.
	 */
	CPatient m_CPatientToSet = null;
		
	/**
	 * ViewerImporter. 
	 * @param viewer viewer used for inserting images and creating patients
	 */
	public ViewerImporter(IRxViewer viewer)
	{
		m_viewer = viewer;
	}
	

	public boolean hasAutoimportImages(){
		return m_hasAutoImportImages;
	}
	
	public boolean hasAutoImportViewerFiles(){
		return m_hasAutoImportViewerFiles;
	}

	/**
	 * Parses the info file into blocks that end with a line starting with [ImageEnd]; the IMAGE_*
	 * keys before that line describe one image, and its open type picks the pending list. Keys are
	 * matched by prefix and values are trimmed, so 'IMAGE_NAME = /d/a.dcm' gives '/d/a.dcm'.
	 */
	private imageInfoList readImages(String imageInfoFile){
		LinkedList<String> infoList = new LinkedList<String>();
		imageInfoList il = new imageInfoList();
		try{
			// A read failure leaves infoList empty, so only the zip scan at the end still runs.
			infoList = readInfoFile(imageInfoFile);
		}catch(Exception e){
			RxLogWriter.writeLogMsg("ViewerImporter: Failed to read imageInfoFile.",e);
		}
		
		String currentImageName="";
		String currentImageText="";
		String currentImageOpenType="";
		LinkedList<String> alternativeFileList = new LinkedList<String>();

		for(String str : infoList){
			try{
				int separatorIndex = str.indexOf("=");
				if(separatorIndex > -1){
					String key = str.substring(0,separatorIndex).trim();
					String value = str.substring(separatorIndex+1).trim();
				
					if(key.startsWith("IMAGE_NAME")){
						currentImageName = value;
						RxLogWriter.writeLogMsg(currentImageName);
						il.imageName.add(value);
					}
					else if(key.startsWith("IMAGE_TEXT")){
						currentImageText = value;
						il.imageText.add(value);
					}
					else if(key.startsWith("IMAGE_OPEN_TYPE")){
						// A .pro name overrides the given type, so a block with IMAGE_NAME=x.pro
						// and IMAGE_OPEN_TYPE=3D is queued as proface; this needs IMAGE_NAME to
						// come before IMAGE_OPEN_TYPE in the block.
						if(currentImageName.toLowerCase().endsWith(".pro")){
							value = "proface";
							currentImageOpenType = value;
							il.imageOpenType.add(value);
						}else{
							currentImageOpenType = value;
							il.imageOpenType.add(value);
						}
					}
					else if(key.startsWith("IMAGE_ALTERNATIVE")){
						// Alternatives build up across blocks and are only used and cleared by the
						// next combined block.
						alternativeFileList.add(value);
					}
				}
			}catch(Exception e){
				RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : "+str,e);
			}
			
			
			// Closing a block queues the image; matches() needs the whole type to equal the name,
			// case included, so '3d' or 'stl' match no branch and nothing is queued.
			if(str.startsWith("[ImageEnd]")){
				boolean isValidFile = false;
				File f = new File(currentImageName);
				if(currentImageOpenType.matches("2D")){
					if(m_autoImport2dImages == null){
						m_autoImport2dImages = new ArrayList<File>();
					}
					m_autoImport2dImages.add(f);
					isValidFile = true;
				}else if(currentImageOpenType.matches("3D")
						 || currentImageOpenType.matches("singleframe")
						 || currentImageOpenType.matches("2D_DICOM")){
					if(m_autoImportDcms == null){
						m_autoImportDcms = new ArrayList<ImportableDicomFile>();
					}
					
					
					//handle single frame dcm 
					ImportableDicomFile importableFile = parseDicomFile(f);
					// parseDicomFile gives null for a missing file, so such a block is not counted
					// as valid.
					if(importableFile != null){
						m_autoImportDcms.add(importableFile);
						isValidFile = true;
					}
				
				}else if(currentImageOpenType.matches("dicomdir")){
					if(m_autoImportDicomDirs == null){
						m_autoImportDicomDirs = new ArrayList<File>();
					}
					m_autoImportDicomDirs.add(f);
					isValidFile = true;
					

				}else if(currentImageOpenType.matches("proface")){
					if(m_autoImportProFaceImages == null){
						m_autoImportProFaceImages = new ArrayList<File>();
					}
					m_autoImportProFaceImages.add(f);
					isValidFile = true;
					
				}else if(currentImageOpenType.matches("STL")){
					if(m_autoImportSTLImages == null){
						m_autoImportSTLImages = new ArrayList<File>();
					}
					m_autoImportSTLImages.add(f);
					isValidFile = true;
				}else if(currentImageOpenType.matches("combined")){
					DcmAlternativeSet set = new DcmAlternativeSet();
					// parseDicomFile returns null for a missing file, leaving a set with no
					// dcmFile. Such a set is skipped in autoImportDcmSets.
					set.dcmFile = parseDicomFile(f);
					for(String altFilePath : alternativeFileList){
						File altFile = new File(altFilePath);
						set.AlternativeFiles.add(altFile);
					}
					m_autoImportSets.add(set);
					isValidFile = true;
					// A fresh list makes the next combined block start without these alternatives.
					alternativeFileList = new LinkedList<String>();
				}
				if(isValidFile){
					m_hasAutoImportImages = true;
				}
				// Name and type are reset but the text is not; a later block with no
				// IMAGE_OPEN_TYPE line queues nothing.
				currentImageName = "";
				currentImageOpenType = "";
			}
		}
		// The zip scan uses the same path, so it only finds archives when that path is a
		// directory.
		importZipFilesFromFolder(imageInfoFile);
		return il;
	}
	
	/**
	 * Queues each .zip name FileTools finds in the folder and marks that viewer files are pending;
	 * a path that is a plain file queues nothing.
	 */
	public void importZipFilesFromFolder(String imageInfoFile){	
		File f = new File(imageInfoFile);
		LinkedList<String> zipFiles = null;
		if(f.isDirectory()){
			zipFiles = FileTools.findFileNamesFromFolder(f, ".zip",false);
			for( String zipFile : zipFiles){
				m_autoImportZips.add(zipFile);
				m_hasAutoImportViewerFiles = true;
			}
		}
	}
	
	
	/**
	 * Null is ignored; otherwise the parsed lists replace m_imageList and the pending file lists
	 * grow by what the file names.
	 */
	public void parseAutoImportFile(String imageInfoFilename){
		
		if(imageInfoFilename == null)
			return;
		
		imageInfoList il = readImages(imageInfoFilename);
		m_imageList = il;
		return;
	}
	
	/**
	 * parseAutoImportImages. parses list of images to be imported at autoimport
	 * 
	 * @param fileList list of image paths (* separated) in the following formats
	 *  - file path
	 *  - path without extension; the extension is read from the IMAGE_FORMAT line of the path's .txt info file
	 */
	public void parseAutoImportImages(String fileList)
	{
		if(fileList == null) return;
		try{
			LinkedList<String> fileArray = new LinkedList<String>();
		
	

			// Splitting works from the last '*' backwards, so 'a.dcm*b.jpg*c.pro' yields c.pro,
			// b.jpg and a.dcm in that order, and the empty piece between '**' is dropped.
			String tmpFileList = new String(fileList);
			while (true)
			{
				//viewer will autoimport files as it opens..
				//autoimport files are indicated with * character when given as argument in cmd line

				int lastIndex = tmpFileList.lastIndexOf("*");
				if(lastIndex < 0) break;
				String temp = tmpFileList.substring(lastIndex + 1);
				if (temp.length() > 0) fileArray.add (temp);
				tmpFileList = tmpFileList.substring(0, lastIndex);
			}
			// The text before the first '*' is the first path; it is added last, and only if it is
			// not blank.
			if (tmpFileList.trim().length() > 0) 
			{
				fileArray.add (tmpFileList);
			}
	
			if (fileArray != null && fileArray.size() > 0) {
				String fileName;
				for (Iterator iterator = fileArray.iterator(); iterator.hasNext();) {
					fileName = (String) iterator.next();
					fileName = fileName.trim();
					File f = new File (fileName);
					if(f.exists()){
						addAutoImportImage(fileName);
					}else{
						RxLogWriter.writeLogMsg("Autoimport file does not exist : "+fileName);
						//info file?
						RxLogWriter.writeLogMsg("Trying to search the file using infofile.. ");
						// Fallback for a path given without extension: for 'img' it reads
						// 'img.txt', takes the first IMAGE_FORMAT value such as 'jpg', and queues
						// 'img.jpg' if that file exists.
						String infoFileName = fileName+".txt";
						File infoFile = new File(infoFileName);
						if(infoFile.exists()){
							String extension = null;
							LinkedList<String> content = FileTools.readTextFile(infoFile,false);
							if(content!=null){
								for(String line : content ){
									if(line.startsWith("IMAGE_FORMAT")){
										int separatorIndex = line.indexOf("=");
										if(separatorIndex > -1){
											extension = (line.substring(separatorIndex+1).trim());
											break;
										}
									}
								}
							}
							if(extension != null){
								fileName = fileName+"."+extension;
								File f2 = new File(fileName);
								if(f2.exists()){
									RxLogWriter.writeLogMsg("Found image using infofile: "+fileName);
									addAutoImportImage(fileName);
								}
							}
							
						}
					}
				}
				// Pairing runs only after every path is queued, since it needs both the DICOM and
				// ProFace lists; its result replaces any earlier sets.
				m_autoImportSets = searchForDcmSets();
			}
		}catch(Exception e){
			RxLogWriter.writeLogMsg("ViewerImporter: parseAutoImportImages: ",e);
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Sorts by lowercase suffix with no dot, so 'scan.PNG' is 2D and any name ending in 'pro'
	 * counts as ProFace; every other name goes to the DICOM branch.
	 */
	private void addAutoImportImage(String imagePath)
	{
		String path = new String(imagePath.toLowerCase());
		File f = new File(imagePath);
		if (path.endsWith("dicomdir")) 
		{
			if(m_autoImportDicomDirs == null){
				m_autoImportDicomDirs = new ArrayList<File>();
			}
			m_autoImportDicomDirs.add(f);
			m_hasAutoImportImages = true;
		}
		else if(path.endsWith("jpg") ||
				 path.endsWith("tif") ||
				 path.endsWith("bmp") ||
				 path.endsWith("png")){
			if(m_autoImport2dImages == null){
				m_autoImport2dImages = new ArrayList<File>();
			}
			m_autoImport2dImages.add(f);
			m_hasAutoImportImages = true;
		}	
		else if (path.endsWith("pro")) 
		{
			if(m_autoImportProFaceImages == null){
				m_autoImportProFaceImages = new ArrayList<File>();
			}
			m_autoImportProFaceImages.add(f);
			m_hasAutoImportImages = true;
		}
		else{
			if(m_autoImportDcms == null){
				m_autoImportDcms = new ArrayList<ImportableDicomFile>();
			}
			    
			//handle single frame dcm 
			ImportableDicomFile importableFile = parseDicomFile(f);
			if(importableFile != null){
				m_autoImportDcms.add(importableFile);
				m_hasAutoImportImages = true;
			}
		}
	}
	
	/**
	 * A name containing '001' is taken as the first frame of a series when its folder holds more
	 * than one file accepted by SingleFrameFilter; the entry then lists those files and the xml
	 * path the filter saw. For example, CT001.dcm with CT002.dcm beside it gives a two-frame
	 * entry; otherwise the file is one multi-frame file.
	 */
	private ImportableDicomFile parseDicomFile(File f){
		if(f == null || !f.exists())
			return null;
		
		String fileName = f.getName();
		boolean isSingleFrameDcm = false;
		LinkedList<File> singleFrameList = null;
		SingleFrameFilter fileFilter = new SingleFrameFilter(fileName);
		
		if(fileName.contains("001")){
			// The filter records a non-matching .xml sibling while the folder is listed, which is
			// why xmlFilePath is read only after listFiles; listFiles gives no order guarantee, so
			// frames keep the order the platform returns.
			File[] fileList = f.getAbsoluteFile().getParentFile().listFiles(fileFilter);
			if(fileList.length > 1){ 
				//handle as single frame dcm
				isSingleFrameDcm = true;
				singleFrameList = new LinkedList<File>();
				for(File file : fileList){
					singleFrameList.add(file);
				}
			}
		}
		
		ImportableDicomFile importableFile = new ImportableDicomFile();
		
		if(isSingleFrameDcm){
			importableFile.m_singleFrames = singleFrameList;
			importableFile.m_XMLpath = fileFilter.xmlFilePath;
		}
		else{
			importableFile.m_multiFrameFile = f;
		}
		return importableFile;
	}
	//Match dcm files with PRO or STL files by comparing filenames.
	private ArrayList<DcmAlternativeSet> searchForDcmSets(){
		ArrayList<DcmAlternativeSet> matchingSetList = new ArrayList<DcmAlternativeSet>();
		try{
			if(m_autoImportProFaceImages == null || m_autoImportDcms == null || m_autoImportSTLImages == null)
				return matchingSetList;
			
		
			//go through dcm files
			ListIterator<ImportableDicomFile> dcmIterator = m_autoImportDcms.listIterator();
			while(dcmIterator.hasNext()){
				
				ImportableDicomFile idFile = dcmIterator.next();
				File file = idFile.m_multiFrameFile;
				 //Handling of multiframe dcm
				 if(file == null){
					 System.out.println ("ignoring single frame dcm images when matching with proface files");
				 }
				 else{
					 // Base names are compared without case, so 'Scan.dcm' pairs with 'scan.PRO'
					 // or 'SCAN.stl' from the ProFace list; a name with no dot, or only a leading
					 // dot, is never paired.
					 String fileName = file.getName();
					 int extensionIndex = fileName.lastIndexOf(".");
					 if(extensionIndex > 0){
						fileName = fileName.substring(0,extensionIndex);
						//go through PRO files
						ListIterator<File> proIterator = m_autoImportProFaceImages.listIterator(0);
						while(proIterator.hasNext()){
							File proFile = proIterator.next();
							if(proFile.getName().equalsIgnoreCase(fileName+".pro") || proFile.getName().equalsIgnoreCase(fileName+".stl")){
								//add files to the dcmAlternativeSet
								DcmAlternativeSet set = new DcmAlternativeSet();
								set.dcmFile = idFile;
								set.AlternativeFiles.add(proFile);
								matchingSetList.add(set);
		
								//remove file from both iterators
								dcmIterator.remove();
								proIterator.remove();
							}
						}
					 }
				}
			}
		}catch(Exception e){
			RxLogWriter.writeLogMsg("ViewerImporter: searchForDcmProPairs: ",e);
		}		
		return matchingSetList;
	}

	
	/**
	 * autoImport. handles importing of new images as viewer opens
	 * 
	 * @param imagingApp
	 * @param data
	 */
	public void autoImport(IRxApplication imagingApp, ViewerData data )
	{
		try{
			data.nextPatient();
			I3DImagingServices imaging3D = (I3DImagingServices) imagingApp.getServiceProvider(I3DImagingServices.class);

		
			// Zips go first because extraction appends 2D and DICOM files to the lists handled
			// next.
			if (m_autoImportZips != null && m_autoImportZips.size() > 0)
			{
				autoImportZipFiles(m_autoImportZips);
			}
			
			if (m_autoImportDicomDirs != null && m_autoImportDicomDirs.size() > 0 )
			{
				autoImportDicomDirs(m_autoImportDicomDirs, imagingApp, data);
			}
		
			if (m_autoImportDcms != null && m_autoImportDcms.size() > 0 )
			{
				autoImportDcmFiles(m_autoImportDcms, data);
			}
			
			if (m_autoImport2dImages != null && m_autoImport2dImages.size() > 0 )
			{
				autoImport2dFiles(m_autoImport2dImages);
			}
	
			
			if (m_autoImportProFaceImages != null && m_autoImportProFaceImages.size() > 0 )
			{
				autoImportProFaceFiles(m_autoImportProFaceImages,imaging3D);
			}
			
			if (m_autoImportSTLImages != null && m_autoImportSTLImages.size() > 0){
				autoImportSTLFiles(m_autoImportSTLImages, imaging3D);
			}
			
			// Sets run last, and each set's surface scans attach to the patient produced by that
			// set's own DICOM import.
			if (m_autoImportSets != null && m_autoImportSets.size() > 0 )
			{
				autoImportDcmSets(m_autoImportSets,imagingApp, imaging3D, data);
			}

			//set patient in ViewerModule
			// if at least 2 images was import with differing patient IDs..
			if(wasMultiplePatientsImported(data)){
				m_CPatientToSet = createDemoPatient();

			}else{
				m_CPatientToSet = data.getLastImportedPatient();
			}
		}catch(Exception e){
			RxLogWriter.writeLogMsg("ViewerImporter: autoimport failed: "+e.getMessage());
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace(System.out);
		}		
	}
	
	/**
	 * Returns the list held by m_imageList itself, or null before parseAutoImportFile has run.
	 */
	public LinkedList<String> getOpenTypeList(){
		if(m_imageList == null)
			return null;
		
		return m_imageList.imageOpenType;
	}
	
	/**
	 * wasMultiplePatientsImported. Returns true if at least 2 images was import with differing patient IDs.
	 * 
	 * @param data 
	 * @return Returns true if at least 2 images was import with differing patient IDs.
	 */
	public boolean wasMultiplePatientsImported(ViewerData data){
		// Compares each patient with the one before it, so patients A, A, B give true at the
		// A-to-B step; fewer than two patients give false.
		boolean allImportedImagesHaveSamePatient = true;

		CPatient tmpPatient = null;
		for (CPatient importedPatient : data.getLastInsertedPatients()) {
			if(tmpPatient != null){
				if(!isSamePatient(importedPatient, tmpPatient)){
					allImportedImagesHaveSamePatient = false;
				}
			}
			tmpPatient = importedPatient;
			
		}
		return !allImportedImagesHaveSamePatient;
	}
	
	/**
	 * A single-frame series is merged into one image; a multi-frame file reuses any header already
	 * loaded by getLargestAutoimportVolumeSize.
	 */
	private void autoImportDcmFiles(AbstractList<ImportableDicomFile> fileList, ViewerData data)
	{
		if (fileList == null) return;
		RxLogWriter.writeLogMsg("Trying to import "+fileList.size()+ " dicom files..");

		for (ImportableDicomFile dcmImportableFile : fileList) 
		{
			if(dcmImportableFile.isSingleFrame()){
				RxLogWriter.writeLogMsg("Autoimport single frame dcm file ");
				importSingleFrameDcm(dcmImportableFile);
			}else{
				File file3d = dcmImportableFile.m_multiFrameFile;
				RxLogWriter.writeLogMsg("Autoimport dcm file : "+file3d.getAbsolutePath());
				importDcmFile(file3d,data, dcmImportableFile.m_DcmImage);
			}
		}
		
		return ;
	}
	
	/**
	 * Returns how many images the viewer accepted, counted when insertImage gives a non-negative
	 * id; a file that fails to import is passed over, but an exception ends the remaining files.
	 */
	public int autoImport2dFiles(AbstractList<File> infoFiles)
	{
		if (infoFiles == null) return 0;
		ImgImporter impai;
		CPatient cPatient2;

		RxLogWriter.writeLogMsg("Trying to import "+infoFiles.size()+" 2d files..");
		int importCounter =0;
		
		try{
			impai = new ImgImporter();
			for (File infoFile : infoFiles) 
	 		{
				String str = infoFile.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : "+str);
				
				if(impai.import2dImageAndPatient(str)!=ImgImporter.RESULT_IMPORT_FAILED){
					CImage cImage2 = impai.getCImage();
					CPatient cPatient = impai.getCPatient();
					if(cImage2 != null && cPatient != null){
						// Records where the image came from before it is inserted.
						cImage2.replaceAttribute(CImage.AT_IMAGE_PATH, str);
						cPatient2 = storePatient(cPatient);
						if(m_viewer.insertImage(cImage2, cPatient2)>=0){
							importCounter++;
						}					
					}
				}
			}
		}catch (Exception e) {
			RxLogWriter.writeLogMsg("autoImport2dFiles: Exception: ",e);
			e.printStackTrace();
		}
		
		return importCounter;
	}
	
	private void autoImportSTLFiles(ArrayList<File> infoFiles, I3DImagingServices imaging3D)
	{
		if (infoFiles == null) return;
		RxLogWriter.writeLogMsg("Trying to import "+infoFiles.size()+" STL files..");
		try{
			for (File infoFile: infoFiles ) 
			{
				String str = infoFile.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : "+str);
				// STL files go to the imaging service without a patient, and no result is checked.
				imaging3D.onImportSTLFile(infoFile, null, null, false, false);				
				
			}
		}catch(Exception e){
			RxLogWriter.writeLogMsg("autoImportSTLFiles: Exception: ",e);
			e.printStackTrace();
		}
		
	}

	private void autoImportProFaceFiles(ArrayList<File> infoFiles, I3DImagingServices imaging3D)
	{
		if (infoFiles == null) return;
		RxLogWriter.writeLogMsg("Trying to import "+infoFiles.size()+" ProFace files..");
		try
		{
			for (File infoFile: infoFiles ) 
			{
				String str = infoFile.getAbsolutePath();
				RxLogWriter.writeLogMsg("Autoimport file : "+str);
				// A surface scan needs a patient from its info file; without one the file is
				// logged and skipped.
				CPatient patientForImage = parsePatientFromInfoFile(infoFile.getAbsolutePath());
				if(patientForImage == null){
					RxLogWriter.writeLogMsg("Failed to read patient info from infoFile at autoimport. ");
				}else{
					CImage imgProFace = imaging3D.importProFaceImage(infoFile, patientForImage);
					if(imgProFace != null){
						// After import, fields from the scan's info file are copied onto the
						// image.
						File infoFileProFace = ImgImporter.locateInfoFile(str);
						if(infoFileProFace != null){
							ExportTools.updateInfoFromFile(infoFileProFace.getAbsolutePath(),imgProFace, null);
						}
					}
				}
			}
		}catch(Exception e){
			RxLogWriter.writeLogMsg("autoImportProFaceFiles: Exception: ",e);
			e.printStackTrace();
		}
	}
	
	/**
	 * For each set, imports the DICOM first, then each .pro alternative under the patient that
	 * import produced, and links the two images with an overlay built from the offset stored in
	 * the scan.
	 */
	private void autoImportDcmSets(ArrayList<DcmAlternativeSet> matchingFiles, IRxApplication imagingApp, I3DImagingServices imaging3D, ViewerData data){
		if (matchingFiles == null || matchingFiles.size() == 0) return;
		RxLogWriter.writeLogMsg("Trying to import "+matchingFiles.size()+" dcm's with overlays..");

		try{
			for (DcmAlternativeSet set : matchingFiles ) 
			{
				CImage importedDcmImage = null;
				if(set.dcmFile == null){
					RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmSets: dcm file not found, skipping set");
					continue;
				}
				
				if(set.dcmFile.isSingleFrame()){
					RxLogWriter.writeLogMsg("Autoimport single frame dcm file ");
					importedDcmImage = importSingleFrameDcm(set.dcmFile);
				}else{
					File dcmFile = set.dcmFile.m_multiFrameFile;
					RxLogWriter.writeLogMsg("Autoimport dcm file : "+dcmFile.getAbsolutePath());
					importedDcmImage = importDcmFile(dcmFile, data, set.dcmFile.m_DcmImage);//get this image and patient..
				}
				// The patient comes from ViewerData rather than from the import call, so it is
				// whichever patient was imported last.
				CPatient patient = data.getLastImportedPatient();
				if(importedDcmImage != null && patient != null){
					for (File dcmFileWithAlternative : set.AlternativeFiles ){
						String str = dcmFileWithAlternative.getAbsolutePath();
						//PRO's only for now.
						String fileType = str.substring(str.length()-4);
						if(fileType.equalsIgnoreCase(".pro")){
							//import PRO
							CImage altImage = imaging3D.importProFaceImage(dcmFileWithAlternative, patient);
						
							if(altImage != null){
								File infoFileProFace = ImgImporter.locateInfoFile(str);
								if(infoFileProFace != null){
									ExportTools.updateInfoFromFile(infoFileProFace.getAbsolutePath(),altImage, null);
									// The updated info is written back through the imaging proxy
									// only when an info file was found.
									imagingApp.getImagingProxy().updateImage(altImage);
								}
								
								//create overlay
								int imgID = importedDcmImage.getImageID();
								int altImgID = altImage.getImageID();
								// 0 is used as the user id when no user is logged in.
								int userID = 0;
								CUser user = imagingApp.getCurrentUser();
								if(user != null)
									userID = user.getPersonID();
								
								//get offset of surface scan and create overlay
								byte[] imgArr = altImage.getSurfaceScanImage();
								ProFaceImageReader surfImgReader = new ProFaceImageReader(imgArr);
								Matrix4d offset = surfImgReader.getProFaceImage().getOffset();
								Vector3d euler = new Vector3d();
								MatrixOp.getEulerAngles(offset, euler);
								Overlay surfaceScanOverlay = CBCTCaptureDlg.createDefaultProfaceOverlay(imgID, altImgID, userID, offset, euler);
								surfaceScanOverlay.setTransparency(0.3d);
								imagingApp.getImagingProxy().insertOverlay(surfaceScanOverlay);
							}else{
								RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmSets: failed to import overlay image"); 
							}
						}
					}
				}else{
					RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmSets: failed to import image or patient from dcm file ");
				}
				
			}
		
			
			
			}catch (Exception e) {
			RxLogWriter.writeLogMsg("ViewerImporter: autoImportDcmProPairs: Exception: "+e.getMessage());
			RxLogWriter.writeAllStackTraces();
					e.printStackTrace();
			}
		
	}

	/**
	 * Drives a DICOMDIR dialog without user input: each file is loaded, confirmed as if OK were
	 * pressed, and the method waits until loading ends. On success the 3D paths go to ViewerData
	 * and the dialog's last opened file is kept for getOpenedDicomDir, so the last successful
	 * directory wins.
	 */
	public void autoImportDicomDirs( AbstractList<File> dicomDirFiles, IRxApplication imagingApp, ViewerData data )
	{
		if (dicomDirFiles == null || dicomDirFiles.size() == 0) return;
		RxLogWriter.writeLogMsg("Trying to import "+dicomDirFiles.size()+ " dicomdir files..");

		String title = "Taltalor Romexis Viewer";
		JFrame mainFrame = imagingApp.getMainFrame();
		
		CUser user = imagingApp.getCurrentUser();
		CPatient patient = imagingApp.getCurrentPatient();
		IResourceProxy resp = imagingApp.getResourceProxy();
		IImagingProxy impa = imagingApp.getImagingProxy();
		
		// The empty override replaces the dialog's own createProgressMonitor, so none of the base
		// class code for it runs during this load.
		final DicomDirDlg ddid = new DicomDirDlg(true,mainFrame,user,patient, impa, resp, title, true){
			@Override
			protected void createProgressMonitor(String infoText){
				
			}
		};
		
		for (File dicomDirFile: dicomDirFiles ) 
 		{
			String str = "";
			try {
				str = dicomDirFile.getCanonicalPath();
				RxLogWriter.writeLogMsg("Autoimport dicomdir file: "+str);
				ddid.setFileAndStartLoading(str);
			} catch (IOException e) {
				RxLogWriter.writeAllStackTraces();
				e.printStackTrace();
				continue;
			}
			
			ddid.onButtonOkPress();
			// wait in a separate thread until the dicomdir has been loaded
			FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
				public Boolean call(){
					
					while(!ddid.isLoadFinished()){
						try {
							Thread.currentThread().sleep(500);
						} catch (InterruptedException e) {
						}
						System.out.println("Waiting for dicomdir load to finish...");
					}
					
					
					return true;
				}
			});
			// A new single-thread pool is made for each directory; shutdown after get() lets its
			// thread end.
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(future);
			try{
				future.get();
			}catch(Exception e){
				RxLogWriter.writeLogMsg("RxViewer: importDicomDir: autoimport failed at future.get");
				RxLogWriter.writeAllStackTraces();
				e.printStackTrace();
			}
			System.out.println("future finished");
			executor.shutdown();
			
			
			// Results are only read when getReturnValue is 0.
			if(ddid.getReturnValue()==0){
				Hashtable<Integer, String> imported3dFilePaths = ddid.getImported3dFilePaths();
				data.update3dFilePaths(imported3dFilePaths);
				String lastFileNameOnDicomDir = ddid.getLastOpenedFilename();
				if(lastFileNameOnDicomDir != null){
					File dicomFile = new File(lastFileNameOnDicomDir);
					if(dicomFile.exists()){
						m_initialDicomDirFile = dicomFile;
					}
				}
			}
		}
	}
	
	/**
	 * Extracts each archive next to it and queues the extracted images, deleting the zip after a
	 * successful extraction; a name that does not exist ends the loop for all later names.
	 * Encrypted archives go straight into the zip's folder after a password prompt, plain ones
	 * into a folder named after the zip.
	 */
	public void autoImportZipFiles(ArrayList<String> fileNames)
	{
		for (String filename: fileNames)
		{
			String dicomDirParent;
			File zipfile = new File(filename);
			if(zipfile.exists()){
				dicomDirParent = zipfile.getParent();
			}
			else{
				return;
			}
			
			zip4jWrapper zipReader = new zip4jWrapper(filename,false);
			boolean isEncrypted = zipReader.isEncrypted();
			boolean isExtracted = false;
			if(isEncrypted){
				// Entry names are checked before any password is asked, so an archive holding a
				// name like '../x' is skipped untouched.
				if(!entriesStayInFolder(dicomDirParent, zipReader.getFileNamesInZIP())){
					RxLogWriter.writeLogMsg("ViewerImporter: autoImportZipFiles: zip entry outside target folder, skipping "+filename);
					continue;
				}
				//get password from user
				String password = "";
				boolean isUserAborted = false;
				// The loop repeats on a blank answer or a failed extraction and ends on cancel
				// (null) or success; a wrong password fails extractSingleFile, shows a warning and
				// asks again.
				while(password != null && password.trim().equals("")
						||
						isExtracted == false && !isUserAborted)
				{				//User needs patient information to import serie...
					String title = "Protected patient information";
					int messageType = JOptionPane.INFORMATION_MESSAGE;
					String msg = new StringBuilder()
									.append("Give password for ")
									.append(zipfile.getName())
									.toString();
					String initialSelectionValue = new String();
					Object[] selectionValues = null;
					password = (String)JOptionPane.showInputDialog(
								null,
								msg,
								title,
								messageType,
								null,
								selectionValues,
								initialSelectionValue);
					if(password == null){
						isUserAborted = true;
						continue;
					}
					if(password.trim().equals(""))
						continue;
					password = password.trim();
				
					//get list of included files inside zip
					ArrayList<String> includedFiles = zipReader.getFileNamesInZIP();
					// Extraction stops at the first entry that fails.
					for(String file : includedFiles){
						System.out.println("File: "+file+"in ZIP.  Extract it to folder: "+dicomDirParent);
						isExtracted = zipReader.extractSingleFile(file,dicomDirParent,password);
						if(!isExtracted){
							String infoStringTemplate = "<html>"+ResBase.E_FAILED_TO_EXTRACT+
														" '"+file+"'. "+"<br />"+
														ResBase.L_CHECK_YOUR_PASSWORD+".</html>";
							JOptionPane.showMessageDialog(null, 
													infoStringTemplate, 
													ResApp.L_INITIALIZING,
													JOptionPane.WARNING_MESSAGE);
							break;
						}
					}
					// Files are queued and the zip deleted only when every entry was extracted.
					if(isExtracted){
						parseExtractedFilesForAutoimport(dicomDirParent,includedFiles);
						//delete zip
						zipfile.delete();
					}
				}
			}
			else{
				//try to extract the file
				String folder = filename;
				ArrayList<String> fileList = zipReader.getFileNamesInZIP();
				// For example, '/in/scan.zip' is extracted into '/in/scan'.
				if(folder.endsWith(".zip")){
					//cut the .zip tag
					folder = folder.substring(0,folder.length()-4);
				}
				// Entries are extracted under the folder named after the zip, and later resolved
				// against that folder by parseExtractedFilesForAutoimport. They must stay
				// inside both folders.
				if(!entriesStayInFolder(folder, fileList)
						|| !entriesStayInFolder(dicomDirParent, fileList)){
					RxLogWriter.writeLogMsg("ViewerImporter: autoImportZipFiles: zip entry outside target folder, skipping "+filename);
					continue;
				}
				
				isExtracted = zipReader.extractAllFiles(folder);
				if(isExtracted){
					parseExtractedFilesForAutoimport(folder,fileList);
					//delete zip
					zipfile.delete();
				}
			}
		}
	}
	
	/** Check largest dicom file size */
	public long getLargestAutoimportVolumeSize()
	{
		// Estimates size as frames times rows times columns for each pending DICOM, including
		// files listed by each DICOMDIR; 400 frames of 512 by 512 give 104,857,600. A missing tag
		// counts as 1, and files that fail to read are skipped.
		long largestVolumeSize = 0;
		
		LinkedList<ImportableDicomFile> fileList = new LinkedList<ImportableDicomFile>();//check all dcm files later
		if(m_autoImportDicomDirs!=null)
			for(File sourceFile : m_autoImportDicomDirs)
			{
				try
				{
					String sourceFilename= sourceFile.getCanonicalPath();
					String fileDir = sourceFile.getParent();
					
					{
						// Create a DICOMDIR file from the given file.
						// get names of contained files			
						AttributeList list = new AttributeList();
						DicomInputStream dis = new DicomInputStream(new BufferedInputStream(
								   new FileInputStream(sourceFilename)));
						// Reading stops at PixelData, so only the directory records are parsed.
						list.read(dis, TagFromName.PixelData);
						dis.close();
						
						DicomDirectory ddir = new DicomDirectory(list);
			
						@SuppressWarnings("unchecked")
						Vector<String> containedFiles = ddir
								.findAllContainedReferencedFileNames(fileDir);
						
						//for all contained dcm files
						if(containedFiles != null)
							for(String dicomFile : containedFiles)
							{
								// Files listed by a DICOMDIR are all treated as multi-frame for
								// this estimate.
								ImportableDicomFile newFileToImport = new ImportableDicomFile();
								newFileToImport.m_multiFrameFile = new File(dicomFile);
								fileList.add(newFileToImport);
							}
		
						
					}
						
				}
				catch(IOException ioe){
					RxLogWriter.writeAllStackTraces();
					ioe.printStackTrace();
				}
				catch(Exception e){
				}
			}
		
			
			//compare file properties
			if(m_autoImportSets.isEmpty() == false){
				for(DcmAlternativeSet set : m_autoImportSets)
				{
					if(set != null && set.dcmFile != null){
						fileList.add(set.dcmFile);
					}
				}
			}
			
			// add all single dcm files if they exist
			if(!m_autoImportDcms.isEmpty()){
				fileList.addAll(m_autoImportDcms);
			}
			
			for(ImportableDicomFile importableFile : fileList){
				try{
					DcmImage dcmImage = new DcmImage(true);
					try {
						dcmImage.loadFile(importableFile.m_multiFrameFile);
						// The loaded header is kept on the entry so importDcmFile does not load it
						// again; DICOMDIR entries live only in this local list, so their headers
						// are dropped.
						importableFile.m_DcmImage = dcmImage;
					} catch (Exception e) {
						e.printStackTrace(System.out );
						RxLogWriter.writeLogMsg("Error loading DICOM image file", e);
					}
					AttributeList list = dcmImage.getAttributeList();
					// numFrames is an int but is multiplied with longs, so the product is computed
					// as a long.
					int numFrames = Attribute.getSingleIntegerValueOrDefault(list,TagFromName.NumberOfFrames,1);
					long rows = Attribute.getSingleLongValueOrDefault(list,TagFromName.Rows, 1);
					long columns = Attribute.getSingleLongValueOrDefault(list,TagFromName.Columns, 1);
					if(numFrames > 0 && rows > 0 && columns > 0){
						long estimatedVolumeSize = (numFrames * rows * columns);
						largestVolumeSize = estimatedVolumeSize > largestVolumeSize ? estimatedVolumeSize : largestVolumeSize;
					}
				}catch(Exception e){
				}
			}
		
		return largestVolumeSize;
	}

	/**
	 * Resolves both paths canonically, so '..' segments are resolved first: 'a/../../x' under
	 * '/in' becomes '/x' and fails. Any error counts as outside, and a null folder means the
	 * current directory.
	 */
	private static boolean isInsideFolder(String folder, String entryName){
		try{
			File base = new File(folder == null ? "" : folder).getCanonicalFile();
			File target = new File(base, entryName).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * A null list passes, a null entry fails, and the first entry outside the folder ends the
	 * check.
	 */
	private static boolean entriesStayInFolder(String folder, ArrayList<String> entryNames){
		if(entryNames == null)
			return true;
		for(String entryName : entryNames){
			if(entryName == null || !isInsideFolder(folder, entryName))
				return false;
		}
		return true;
	}

	/**
	 * Queues extracted files by lowercase suffix, 2D images and .dcm files, each resolved against
	 * the extraction folder; other entries are ignored. Only the DICOM branch sets
	 * m_hasAutoImportImages.
	 */
	private void parseExtractedFilesForAutoimport(String dicomDirFilePath, ArrayList<String> fileList){
		String tmpFileName = "";
		File file = null;
		for(String str : fileList){
		    if(!isInsideFolder(dicomDirFilePath, str)){
		    	RxLogWriter.writeLogMsg("ViewerImporter: parseExtractedFilesForAutoimport: ignoring entry outside folder: "+str);
		    	continue;
		    }
		    tmpFileName = str.toLowerCase();
		    if(tmpFileName.endsWith("jpg") 
		    		 ||tmpFileName.endsWith("tif")
		    		 ||tmpFileName.endsWith("bmp")
		    		 ||tmpFileName.endsWith("png")){
   	
		    	file = new File(dicomDirFilePath,str);
		    	//2d image file
			    if(m_autoImport2dImages == null){
			    	m_autoImport2dImages = new ArrayList<File>();
			    }
			    m_autoImport2dImages.add(file);
		    }
		    else if(tmpFileName.endsWith("dcm")){
		    	//dcm file
		    	file = new File(dicomDirFilePath,str);
		    	if(m_autoImportDcms == null){
		    		m_autoImportDcms = new ArrayList<ImportableDicomFile>();
		    	}
		    	
		    	ImportableDicomFile importableFile  = parseDicomFile(file);
		    	
		    	if(importableFile != null){
			    	//check for alternative xml file
			    	String tmpString = tmpFileName.replace("dcm", "xml");
			    	File xmlFile = new File(dicomDirFilePath,tmpString);
			    	if(xmlFile.exists()){
			    		importableFile.m_XMLpath = xmlFile.getAbsolutePath();
			    	}
			    	m_autoImportDcms.add(importableFile);
					m_hasAutoImportImages = true;
		    	}
		    }
		}
		return;
	}
	
	
   
    
    //import single filed dcm file
    public CImage importDcmFile(File file3d, ViewerData data){
    	// Passes no header, so the file is loaded here.
    	return importDcmFile(file3d,data,null);
    }
    
    /**
     * Uses the given header if one was loaded ahead, otherwise loads the file; a non-volume image
     * with no pixel data gets the raw file bytes. Any error returns null, which callers treat as a
     * failed import.
     */
    public CImage importDcmFile(File file3d, ViewerData data, DcmImage dcmImage){
    	CImage img = null;
    	try {
			if(dcmImage == null){
	    		dcmImage = new DcmImage(true);
				dcmImage.loadFile(file3d);
			}else{
				System.out.println("ViewerImporter:importDcmFile:using pre-fetched header");
			}
				
			img = dcmImage.getCDImage().getCImage();
			
			boolean isVolume = img.is3dVolume();
			if(img.getRawImage() == null && !isVolume && img.getArrImage() == null){
				//read dicom file
				byte[] tmpArr = FileTools.readAsBytes(file3d);
				img.setImageArr(tmpArr);
			}
			
			CPatient cpat = dcmImage.getPatient();
			
			CPatient newCpat2 = storePatient(cpat);			
			// The id returned by the viewer is the key for the stored file path of a volume.
			int imgID = m_viewer.insertImage(img, newCpat2);
			//store the path of the imported volume
			if(isVolume){
				String path = file3d.getCanonicalPath();
				Hashtable<Integer, String> infoTable = new Hashtable<Integer, String>();
				infoTable.put(imgID, path);
				data.update3dFilePaths(infoTable);
			}
			
		} catch (Exception e) {
			img = null;
			RxLogWriter.writeLogMsg("ViewerImproter: importDcmFile: ",e);
			RxLogWriter.writeAllStackTraces();
		}
    	return img;
	}
	
	/**
	 * Loads every frame file, takes the patient from the first frame, merges the frames into one
	 * multi-frame image and applies values from the series xml path. Any Throwable is logged, and
	 * the image is returned if it was built before the failure.
	 */
	private CImage importSingleFrameDcm(ImportableDicomFile singleFrameDcm){
		if(singleFrameDcm == null || !singleFrameDcm.isSingleFrame())
			return null;
		CImage img = null;
		try{
		
			LinkedList cdImageList = new LinkedList();
			LinkedList<File> singleFrames =  singleFrameDcm.m_singleFrames ; 
			DcmImage dcmImage;
			CPatient cpat = null;
			for(File file : singleFrames ){
				dcmImage = new DcmImage();
				dcmImage.setProgressMonitor(null);
				dcmImage.loadFile(file);
			
				cdImageList.add(dcmImage.getCDImage());
				if(cpat == null){
					cpat = dcmImage.getPatient();
				}
			}
		
			img = ImageTools.createMFCImageFromSingleFrames(cdImageList,cpat);
			TransferTools.importCImageValues(img, singleFrameDcm.m_XMLpath);
			ImageAttrib im = new ImageAttrib();
			im.setAttribType(500);
			im.setIntValue(1);
			
			img.replaceAttribute(im);
			
			CPatient secondCpat = storePatient(cpat);
			m_viewer.insertImage(img, secondCpat);

		}catch(Throwable e){
			RxLogWriter.writeLogMsg("ViewerImporter: importSingleFrameDcm: Throwable: "+e.getMessage());
			RxLogWriter.writeStackTrace(e);
		}
		return img;
	}


	/**
	 * File last opened by a successful DICOMDIR import, or null if there was none.
	 */
	public File getOpenedDicomDir() {
		return m_initialDicomDirFile;
	}
	
	
	public CPatient getPatientToSet() {
		return m_CPatientToSet;
	}


	/**
	 * A DICOM entry and the surface files to import with it under its patient; dcmFile is null
	 * when the DICOM file was missing.
	 */
	class DcmAlternativeSet {
		ImportableDicomFile dcmFile;
		LinkedList<File> AlternativeFiles = new LinkedList<File>();
	}
	
	/**
	 * Turns each '001' in the name into a three-digit pattern, so 'CT001.dcm' accepts 'CT002.dcm'
	 * and 'CT117.dcm'; find() matches anywhere in the name, and an unescaped '.' matches any
	 * character.
	 */
	class SingleFrameFilter implements FileFilter{
		Pattern pattern;
		String xmlFilePath;
		
		public SingleFrameFilter(String originalFileName){
			String tmpString = originalFileName.replace("001", "\\d{3}");
			pattern = Pattern.compile(tmpString);
		}
		
		@Override
		public boolean accept(File pathname) {
			if(pathname.isDirectory()){
				return false;
			}
			
			//match filename
			String fileName = pathname.getName();
			Matcher matcher = pattern.matcher(fileName);
			
			boolean isMatching = matcher.find();
			// A non-matching .xml seen while listing is remembered as the series xml; with
			// several, the last one listed wins.
			if(!isMatching && fileName.endsWith(".xml")){
				xmlFilePath = pathname.getAbsolutePath();
			}
			System.out.println("filename = "+fileName+" found = "+isMatching);
			
			return isMatching;
		}
		
	}

	/**
	 * Parallel lists filled by readImages; each grows only when its own key appears, so their
	 * indexes need not line up.
	 */
	class imageInfoList
	{
		LinkedList<String> imageName = new LinkedList<String>();
		LinkedList<String> imageText = new LinkedList<String>();
		LinkedList<String> imageOpenType = new LinkedList<String>();
	}
	
	/**
	 * Either m_multiFrameFile is set, or m_singleFrames holds the frames of a series; m_DcmImage
	 * holds a header loaded ahead of import.
	 */
	class ImportableDicomFile{
		
		File m_multiFrameFile = null;
		LinkedList<File> m_singleFrames = null;
		String m_XMLpath = null;
		DcmImage m_DcmImage = null;
		
		/**
		 * Needs at least two frames; a list of one counts as multi-frame.
		 */
		public boolean isSingleFrame(){
			if(m_singleFrames != null && m_singleFrames.size() > 1)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * External ids decide when both exist, even if the names differ; otherwise both last and first
	 * names must match, and any missing name gives false.
	 */
	private boolean isSamePatient(CPatient p1, CPatient p2){
		if(p1.getExternalID() != null && p2.getExternalID() != null)
			return (p1.getExternalID().equals(p2.getExternalID()));

		if(p1.getLastName() != null && p2.getLastName() != null 
				&& p1.getLastName().equals(p2.getLastName()) 
				&& p1.getFirstName() != null && p2.getFirstName() != null)
			if(p1.getFirstName().equals(p2.getFirstName()))
				return true;
		
		return false;
		
	}
	
	/**
	 * Creates a patient through the viewer, then fills it from the info file found for the image;
	 * returns null when no info file is found or on error.
	 */
	private CPatient parsePatientFromInfoFile(String infoFileName){
		CPatient cpat = null;
		try{
			File infoFile = ImgImporter.locateInfoFile(infoFileName);
			if(infoFile != null && infoFile.exists()){
				cpat = storePatient(null);
				ExportTools.updateInfoFromFile(infoFile.getAbsolutePath(), (ImageInfo)null, cpat);
			}
		}catch(Exception e){
			RxLogWriter.writeLogMsg("RxViewer: failed to parse patient from infofile: "+e.getMessage());
			e.printStackTrace();	
		}
		return cpat;
	}
	
	/**
	 * Shared patient with last name 'DEMO IMAGES', which autoImport picks when the imported images
	 * belong to different patients.
	 */
	public CPatient createDemoPatient()
    {
		Person person = new Person();
		person.setFirstName("");
		person.setLastName("DEMO IMAGES");
		CPerson cperson = new CPerson(person, new LinkedList<PersonAttrib>(),new LinkedList<Address>());
        CPatient tempPat = new CPatient(cperson);
        return storePatient(tempPat);
    }
	
	/**
	 * Every patient passes through the viewer's createPatient, and the object it returns is the
	 * one used for inserts.
	 */
	private CPatient storePatient(CPatient p){
		return m_viewer.createPatient(p);
	}
	
	/**
	 * Tries UTF-8 first and, if that read throws, reads again with readTextFile's default
	 * decoding.
	 */
	private static LinkedList<String> readInfoFile(String infoFile) throws Exception{
		LinkedList<String> infoList = null;
		try{

			infoList = FileTools.readTextFile(new File(infoFile),false,"UTF-8");
		}catch(Exception e){
			//not an UTF-8 file. read as ascii.
			RxLogWriter.writeLogMsg("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: "+infoFile);
			infoList = FileTools.readTextFile(new File(infoFile),false);
		}
		return infoList;
	}
}
