/*
 * Moves image files into numbered archive folders on disk and marks each moved image as archived
 * in the imaging database. A caller passes images to setImagesToArchive, which drops those already
 * marked archived and sorts the rest by patient and then image ID. createArchives, or the worker
 * run itself, groups them into size-limited Archive batches. startToArchive runs archive on a new
 * thread, which gives each batch the next archive ID and, for each image, copies its file under
 * the base path, writes an info file, deletes the source and updates the database record.
 * Listeners get per-file, per-archive and completion events, and the last archive ID is read from
 * global setting 190 at construction and written back in cleanup.
 */
package belsatec.archive;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import belsatec.tools.ExportTools;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.typesg.GlobalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class LongTimeArchiver
{
	/**
	 * Status codes passed to archivingComplete; in archive's finally block a set cancel flag wins
	 * over both success and failure.
	 */
	public final static int STATUS_SUCCESSED				= 0;
	public final static int STATUS_FAILED					= 1;
	public final static int STATUS_CANCELED					= 2;
	
	/**
	 * Line ending used in the archive info text file.
	 */
	private final static String CR_LF						= "\r\n";
	
	/**
	 * All paths are built with forward slashes; the constructor converts backslashes in the base
	 * path to match.
	 */
	private static String SEPARATOR 			= "/";

	// Interface to DB handling images
	private IImagingProxy m_imagingProxy		= null;
	
	// Interface to global settings handling
	private IBaseProxy m_baseProxy				= null;
	
	// Interface to person and patient queries
	private IResourceProxy m_resourceProxy		= null;
	
	/**
	 * Images still to be archived, sorted by patient then image ID; replaced by setImagesToArchive
	 * and cleared by cleanup.
	 */
	private LinkedList<CImage> m_cimageList		= new LinkedList<CImage>();
	/**
	 * Filled by createArchiveList with images that have no path attribute or whose file does not
	 * exist.
	 */
	private LinkedList<CImage> m_excludedList	= new LinkedList<CImage>();
	/**
	 * Filled by createArchiveList with images whose file alone is larger than the size limit.
	 */
	private LinkedList<CImage> m_tooBigList		= new LinkedList<CImage>();
	/**
	 * Filled by removeAlreadyArchived with images whose status attribute already says archived.
	 */
	private LinkedList<CImage> m_alreadyArchivedList	= new LinkedList<CImage>();
	
	/**
	 * If this is non-empty when archive runs it is used as is, so a list built by createArchives
	 * is the one that gets archived.
	 */
	private LinkedList<Archive> m_archiveList	= new LinkedList<Archive>();

	/**
	 * Limit in bytes per archive; zero or a negative value turns limits off, so all usable images
	 * go into a single archive.
	 */
	private long m_sizeLimit					= 0;
	private String m_basePath					= "." + LongTimeArchiver.SEPARATOR;
	
	/**
	 * Set from another thread by cancel and checked by the worker before each archive and each
	 * image.
	 */
	private boolean m_cancel					= false;
	
	private LinkedList<IArchiverListener> m_listeners			= new LinkedList<IArchiverListener>();
	
	/**
	 * Static, so it is shared by every instance; loaded from setting 190 in init, incremented once
	 * per archive and stored back in cleanup.
	 */
	private static int m_archiveID				= 0;
	
	/**
	 * Caches keyed by person ID that last for the object's lifetime; lookups that find no row are
	 * not cached and are queried again next time.
	 */
	private Hashtable<Integer, CPatient> m_patientCache		= new Hashtable<Integer, CPatient>();
	private Hashtable<Integer, CPerson> m_operatorCache		= new Hashtable<Integer, CPerson>();	
	
	public LongTimeArchiver(IImagingProxy imagingProxy, IBaseProxy baseProxy, 
							IResourceProxy resourceProxy, long sizeLimit, String basePath)
	{
		m_imagingProxy	= imagingProxy;
		m_baseProxy		= baseProxy;
		m_resourceProxy	= resourceProxy;
		// A null basePath keeps the default "./". Example: "C:\data" becomes "C:/data/".
		if(basePath != null)
		{
			m_basePath		= basePath.replace('\\', '/');
			if(!m_basePath.endsWith(LongTimeArchiver.SEPARATOR))
			{
				m_basePath	= m_basePath + LongTimeArchiver.SEPARATOR;
			}
		}
		m_sizeLimit		= sizeLimit;
		
		// Must run after m_baseProxy is set, because it reads the last archive ID through that
		// proxy.
		init();
	}
	
	public void addArchiverListener(IArchiverListener l)
	{
		if(l != null)
		{
			m_listeners.add(l);
		}
	}
	
	public int getTooBigImageCount()
	{
		int result	= 0;
		if(m_tooBigList != null)
		{
			result	= m_tooBigList.size();
		}
		return result;
	}
	
	public int getExcludedImageCount()
	{
		int result	= 0;
		if(m_excludedList != null)
		{
			result	= m_excludedList.size();
		}
		return result;
	}

	public int getValidImageCount()
	{
		int result	= 0;
		if(m_cimageList != null)
		{
			// The too-big and excluded counts come from the last createArchiveList run, so this
			// figure only matches the current image list after createArchives or an archive run.
			result	= m_cimageList.size() - getTooBigImageCount() - getExcludedImageCount();
		}
		return result;
	}
	
	private void init()
	{
		try
		{
			// If the list is null or holds no key 190, m_archiveID keeps its current static value,
			// which is 0 unless an earlier instance changed it.
			LinkedList list	= m_baseProxy.selectGlobalSettings();
			if(list == null)
			{
				return;
			}
			Iterator iter	= list.iterator();
			while(iter.hasNext())
			{
				GlobalSetting setting	= (GlobalSetting)iter.next();
				// Global setting 190 holds the last used archive ID
				if(setting.getSKey() == 190)
				{
					m_archiveID	= setting.getIntValue();
					break;
				}
			}
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("LongTimeArchiver: init: ", e);
		}
	}
	
	private void cleanup()
	{
		// The ID is written back even after a failed or canceled run, so IDs already given to
		// partly built archives are not handed out again.
		try
		{
			GlobalSetting aidKey	= new GlobalSetting();
			aidKey.setSKey(190);
			aidKey.setIntValue(m_archiveID);
			m_baseProxy.replaceGlobalSettingValue(aidKey);
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("LongTimeArchiver: cleanup: ", e);
		}
		m_cimageList.clear();
		// Clearing the batches makes the next run rebuild them from whatever images are set then.
		m_archiveList.clear();
	}

	public int setImagesToArchive(LinkedList<CImage> images)
	{
		int result	= 0;
		
		// A null list returns 0 and leaves the previous image and archive lists untouched.
		if(images == null)
		{
			return result;
		}
		// Returns the count left after this filtering, and the archive list is cleared below so
		// stale batches are not reused.
		m_cimageList = removeAlreadyArchived(images);
		Collections.sort(m_cimageList, new Comparator<CImage>() {			
			public int compare(CImage x, CImage y)
				{
					// Sorting by patient keeps each patient's images next to each other, so they
					// tend to fall into the same archive. Example: (patient 3, image 9) sorts
					// before (patient 5, image 1).
					int patientDif	= x.getImageInfo().getPatientID() - y.getImageInfo().getPatientID();
					if(patientDif == 0)
					{
						patientDif	= x.getImageID() - y.getImageID();
					}
					return patientDif;
				}
		    });
		m_archiveList.clear();
		
		result	= m_cimageList.size();
		
		return result;
	}

	private LinkedList<CImage> removeAlreadyArchived(LinkedList<CImage> images)
	{
		LinkedList<CImage> validImages	= new LinkedList<CImage>();
		
		m_alreadyArchivedList.clear();
		Iterator<CImage> iter	= images.iterator();
		while(iter.hasNext())
		{
			CImage image			= iter.next();
			LinkedList<ImageAttrib> attribList	= image.getAttributes();
			boolean finished		= isImageAlreadyArchived(attribList);
			if(finished)
			{
				m_alreadyArchivedList.add(image);				
			}
			else
			{
				validImages.add(image);
			}
		}
		return validImages;
	}
	
	/**
	 * Returns true only if some attribute has type AT_LTA_STATUS and value LTA_CURRENTLY_ARCHIVED;
	 * a null list throws inside the try, is logged, and the image counts as not archived.
	 */
	private boolean isImageAlreadyArchived(LinkedList<ImageAttrib> attribList)
	{
		boolean result		= false;
		
		try
		{
			Iterator iter	= attribList.iterator();
			while(iter.hasNext())
			{
				ImageAttrib attrib = (ImageAttrib)iter.next();
				if(attrib.getAttribType() == CImage.AT_LTA_STATUS && attrib.getIntValue() == CImage.LTA_CURRENTLY_ARCHIVED)
				{
					result = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("LongTimeArchiver: isImageAlreadyArchived: ", e);
		}		
		return result;
	}
	
	public void cancel()
	{
		m_cancel	= true;
	}
	
	/**
	 * Returns at once; progress and the final status reach the caller only through the registered
	 * listeners, called on the new thread.
	 */
	public void startToArchive()
	{
		m_cancel	= false;
		
		Thread thread = new Thread("LTArchiveThread")
        {
            public void run()
            {
                archive();
            }
        };
		
        thread.start();		
	}
	
	private void archive()
	{
		boolean finishedWithErrors	= true;
		
		try
		{
			// Reuses batches from createArchives when present; otherwise builds them now and sends
			// ARCHIVES_INITIALIZED.
			if(m_archiveList == null || m_archiveList.size() == 0)
			{
				m_archiveList	= createArchiveList(true);
			}
			
			if(m_cancel)
			{
				return;
			}
			
			Iterator iter		= m_archiveList.iterator();
			
			while(iter.hasNext())
			{
				if(m_cancel)
				{
					return;
				}
				Archive archive	= (Archive)iter.next();
				// The ID is taken before the folder is created, so a folder failure still uses up
				// an ID.
				m_archiveID++;
				archive.setID(m_archiveID);
				// A null folder path means the folder could not be created and the whole run
				// stops.
				String archiveFolder = ArchiveTools.createArchiveFolder(m_basePath, archive.getID());
				if(archiveFolder == null)
				{
					sendArchiverEvent(new ArchiverEvent(ArchiverEvent.ERROR_CANT_CREATE_ARCHIVE_FOLDER));
					return;
				}
				
				while(archive.hasNext())
				{
					if(m_cancel)
					{
						return;
					}
					CImage cimage   = archive.nextCImage();
					File imageFile	= archive.getFile(cimage);
					ImageInfo imageInfo = cimage.getImageInfo();
					String archiveSubFolder = null;
					try
					{
						// ArchiveTools derives the subfolder from the source file's canonical path
						// inside this archive's folder.
						archiveSubFolder = ArchiveTools.createArchiveSubFolders(archiveFolder, 
								imageFile.getCanonicalPath());
					}
					catch(Exception e)
					{
						RxLogWriter.writeAllStackTraces();
						sendArchiverEvent(new ArchiverEvent(ArchiverEvent.ERROR_CANT_CREATE_ARCHIVE_FOLDER));
						return;
					}

					try
					{
						String archiveFilePath = archiveSubFolder + LongTimeArchiver.SEPARATOR + imageFile.getName();
						// createImageInfoFile logs and swallows its own errors, so only a copy
						// failure reaches the catch below.
						copyFile(imageFile, new File(archiveFilePath));
						createImageInfoFile(cimage, 
								getCPatient(imageInfo.getPatientID()), 
								getOperator(imageInfo.getOperatorID()), 
								archiveSubFolder);
					}
					catch(Exception e)
					{
						RxLogWriter.writeAllStackTraces();
						sendArchiverEvent(new ArchiverEvent(ArchiverEvent.ERROR_CANT_COPY_FILE));
						return;
					}
					// The source file is deleted only after the copy succeeded, so a copy failure
					// leaves the original in place.
					if(!imageFile.delete())
					{
						sendArchiverEvent(new ArchiverEvent(ArchiverEvent.ERROR_CANT_DELETE_FILE));
						return;
					}

					// This runs after the delete, so a database failure here leaves the file moved
					// but the image not marked as archived.
					if(!updateImageAttributes(cimage, archive.getID(), archiveFolder))
					{
						sendArchiverEvent(new ArchiverEvent(ArchiverEvent.ERROR_FAILED_TO_UPDATE_DB));
						return;						
					}
					// This event is sent once per archived image. ARCHIVE_CREATED is sent once per
					// finished archive, and ARCHIVES_INITIALIZED once when the archive list is built.
					sendArchiverEvent(new ArchiverEvent(ArchiverEvent.FILE_ARCHIVED));
				}
				// The info file is written only after every image of this archive has been moved.
				createArchiveInfoFile(archive, archiveFolder);
				ArchiverEvent event	= new ArchiverEvent(ArchiverEvent.ARCHIVE_CREATED);
				event.setValidImageCount(archive.getImageCount());
				event.setArchiveID(archive.getID());
				sendArchiverEvent(event);
			}
			// Reached only when no early return happened; any return above still runs finally with
			// this flag true, giving FAILED unless canceled.
			finishedWithErrors	= false;
		}
		catch(Exception e)
		{
			RxLogWriter.writeAllStackTraces();;
		}
		finally
		{
			// Cleanup runs before listeners hear of completion, so the stored archive ID is
			// already saved when they react.
			cleanup();
			int status	= STATUS_FAILED;
			if(m_cancel == true)
			{
				status	= STATUS_CANCELED;
			}
			else if(finishedWithErrors == false)
			{
				status	= STATUS_SUCCESSED;
			}
			sendCompletedEvent(status);
		}
	}

	private void sendCompletedEvent(int status)
	{
		Iterator<IArchiverListener> iter	= m_listeners.iterator();
		while(iter.hasNext())
		{
			IArchiverListener l	= iter.next();
			l.archivingComplete(status);
		}
		
	}
	
	private void sendArchiverEvent(ArchiverEvent e)
	{
		Iterator<IArchiverListener> iter	= m_listeners.iterator();
		while(iter.hasNext())
		{
			IArchiverListener l	= iter.next();
			l.archiverEventReceived(e);
		}
	}
	
	/**
	 * Gets operator info from database
	 * 
	 * @param operatorID ID of operator to be received
	 * @return Returns found person object, otherwise null
	 */
	private CPerson getOperator(int operatorID)
	{
		// Cache hit skips the database; on a miss the first matching person is wrapped and cached
		// under its own person ID.
		CPerson result	= m_operatorCache.get(operatorID);
		if(result == null)
		{
			try 
			{
				Person pSel			= new Person();
				pSel.setPersonID(operatorID);
				LinkedList pList    = m_resourceProxy.selectPerson(pSel);
				if(pList != null && pList.size()>0)
				{
					Person person	= (Person)pList.getFirst();
					result			= new CPerson(person, null, null);
					m_operatorCache.put(result.getPersonID(), result);
				}
			}
			catch(Exception e)
			{
		        RxLogWriter.writeLogMsg("LongTimeArchiver: getOperator: ", e);
			}
		}
		return result;
	}

	/**
	 * Gets patient info from database
	 * 
	 * @param patientId ID of patient to be received
	 * @return Returns found patient object, otherwise null
	 */
	private CPatient getCPatient(int patientId)
	{
		// Same caching as getOperator; the first patient returned by selectCPatient is used.
		CPatient result	= m_patientCache.get(patientId);
		if(result == null)
		{
			try 
			{
				Person pSel			= new Person();
				pSel.setPersonID(patientId);
				
				ArrayList alPatient	= m_resourceProxy.selectCPatient(pSel, false, null);
				if(alPatient != null && alPatient.size()>0)
				{
					result			= (CPatient)alPatient.get(0);
					m_patientCache.put(result.getPersonID(), result);
				}
			}
			catch(Exception e)
			{
		        RxLogWriter.writeLogMsg("LongTimeArchiver: getCPatient: ", e);
			}
		}
		return result;
	}

	/**
	 * Copies in 1024-byte chunks; FileOutputStream replaces any existing destination file.
	 */
	private void copyFile(File source, File destination) throws Exception
	{
		FileInputStream fis		= new FileInputStream(source);
		FileOutputStream fos	= new FileOutputStream(destination);
		
		byte[] buffer	= new byte[1024];
		int chars;
		int incount		= 0;
		
		while((chars=fis.read(buffer)) != -1)
		{
			fos.write(buffer, 0, chars);
		}
		
		fis.close();
		fos.close();
	}

	private void createImageInfoFile(CImage cimage, CPatient patient, CPerson operator, String archiveFolder)
	{
		try
		{
			ExportTools.writeImageInfoFile(cimage, patient, operator, 
					archiveFolder + LongTimeArchiver.SEPARATOR + 
					ArchiveTools.getImageInfoFileName(cimage.getImageID()), false);
		}
		catch(Exception e)
		{
	        RxLogWriter.writeLogMsg("LongTimeArchiver: createImageInfoFile: ", e);
		}
	}

	private void createArchiveInfoFile(Archive archive, String archiveFolder)
	{
		try
		{
			String endLine	= LongTimeArchiver.CR_LF;
			int id			= archive.getID();
			// One text file per archive, named after the archive, with lines such as "ARCHIVE_ID=
			// 7" and "IMAGE_COUNT= 12" followed by a blank line.
			String fileName	= archiveFolder + LongTimeArchiver.SEPARATOR + ArchiveTools.getArchiveName(id) + ".txt";
			FileWriter fw			= new FileWriter(fileName, false);
			BufferedWriter writer	= new BufferedWriter (fw);
			writer.write("ARCHIVE_ID" + "= " + id + endLine);
			String dateTime	= RxTimeTools.formatDateTime(RxTimeTools.getDateTime(), " ");
			writer.write("CREATION_DATE" + "= " + dateTime + endLine);
			writer.write("IMAGE_COUNT" + "= " + archive.getImageCount() + endLine);
			writer.write(endLine);
			writer.flush();
			writer.close();
		}
		catch(Exception e)
		{
	        RxLogWriter.writeLogMsg("LongTimeArchiver: createImageInfoFile: ", e);
		}
	}

	private boolean updateImageAttributes(CImage cimage, int aid, String archivePath)
	{
		boolean result	= false;    
	
		try 
		{ 
			// Records status, archive ID and archive folder on the image so removeAlreadyArchived
			// skips it in later runs.
			cimage.replaceAttribute(CImage.AT_LTA_STATUS, CImage.LTA_CURRENTLY_ARCHIVED);
			cimage.replaceAttribute(CImage.AT_LTA_ID, aid);
			cimage.replaceAttribute(CImage.AT_LTA_PATH, archivePath);
			cimage.resetImageData();
			// Returns true only if every step above ran without an exception.
			m_imagingProxy.updateImage(cimage);
			
			result	= true;
		}
		catch (Exception e) 
		{
	        RxLogWriter.writeLogMsg("LongTimeArchiver: updateImageAttributes: ", e);
			RxLogWriter.writeAllStackTraces();
		}
		return result;
	}
	
	/**
	 * This method may be used to estimate archive quantities
	 * 
	 * @return Count of created archives
	 */
	public int createArchives()
	{
		// Stores the batches so a following startToArchive archives exactly these; no event is
		// sent here.
		m_archiveList	= createArchiveList(false);
		return m_archiveList.size();
	}
	
	/**
	 * Fills archives greedily in the sorted image order, starting a new archive whenever the next
	 * image would push the current one over the limit.
	 */
	private LinkedList<Archive> createArchiveList(boolean sendEvent)
	{
		LinkedList<Archive> archiveList	= new LinkedList<Archive>();
		
		Archive actArchive 		= null;
		int archiveIndex		= 0;
		boolean useSizeLimits	= false;
		
		try
		{
			m_excludedList.clear();
			m_tooBigList.clear();
			
			// Without a limit no image is too big and no split happens.
			useSizeLimits		= m_sizeLimit > 0;
			
			Iterator<CImage> iter  	= m_cimageList.iterator();
			
			while(iter.hasNext())
			{
				CImage cimage			= iter.next();
				LinkedList<ImageAttrib> attribList	= cimage.getAttributes();
				
				String imageFileName	= ArchiveTools.getImagePath(attribList);
				if(imageFileName == null)
				{
	            	System.out.println("Image has no path, excluding it. id: " + cimage.getImageID());
					m_excludedList.add(cimage);	            	
					continue;
				}
				File imageFile	= new File(imageFileName);
	            if(!imageFile.exists())
	            {
	            	System.out.println("Image not found, excluding it. Image path: " + imageFileName);
					m_excludedList.add(cimage);
					continue;
	            }
	            long imageSize	= imageFile.length();
	            // An image larger than the limit on its own could never fit any archive, so it is
	            // set aside rather than given an archive of its own.
	            if(useSizeLimits && imageSize > m_sizeLimit)
	            {
					m_tooBigList.add(cimage);
	            	System.out.println("Image too big to fit into archive: " + imageFileName + "  size: " + imageSize); 
	            	continue;
	            }
	            
	            // Created lazily, so with no usable images the returned list is empty.
	            if(actArchive == null)
	            {
		            actArchive		= new Archive(archiveIndex++);
	            }
	            
	            // Example: limit 100, current archive 70, image 40 gives 110 > 100, so the archive
	            // is closed and the image starts a new one; an image that brings the total to
	            // exactly 100 still fits.
	            if(useSizeLimits && actArchive.getArchiveSizeInBytes() + imageSize > m_sizeLimit)	            	
	            {
	            	archiveList.add(actArchive);
		            actArchive		= new Archive(archiveIndex++);
	            }
            	actArchive.add(cimage, imageFile);
			}
			// The last archive is still open after the loop and must be added here.
			if(actArchive != null)
			{
            	archiveList.add(actArchive);
			}
		}
		catch(Exception e)
		{
	        RxLogWriter.writeLogMsg("LongTimeArchiver: createArchives: ", e);
			RxLogWriter.writeAllStackTraces();
		}
		
		if(sendEvent == true)
		{
			ArchiverEvent event	= new ArchiverEvent(ArchiverEvent.ARCHIVES_INITIALIZED);
			event.setArchiveCount(archiveList.size());
			event.setExcludedImageCount(m_excludedList.size());
			event.setTooBigImageCount(m_tooBigList.size());
			// Valid count is everything sorted minus too-big and excluded images, matching
			// getValidImageCount.
			event.setValidImageCount(m_cimageList.size() - m_tooBigList.size() - m_excludedList.size());
			sendArchiverEvent(event);
		}
		
		return archiveList;
	}
}
