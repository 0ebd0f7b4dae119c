package ralradex.tools;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeMapped;
import com.sun.jna.Platform;
import com.sun.jna.PointerType;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.simpleframework.xml.core.Persister;

/**
 * Helper class for File handling
 * 
 */
public class FileTools 
{

	private FileTools(){}
	
	/**
	 * Reads a file and returns contents in byte array
	 * @param path Path of the file
	 * @return Contents of file in byte array
	 * @throws IOException
	 */
	public static byte[] readAsBytes(final String path) throws IOException 
	{
		return FileTools.readAsBytes(new File(path));
	}
	
	/**
	 * Reads a file and returns contents in byte array
	 * @param file {@link File} to read
	 * @return Contents of file in byte array
	 * @throws IOException
	 */
	public static byte[] readAsBytes(final File file) throws IOException 
	{
		// The array is sized from the length taken before opening, so a file that grows while
		// being read overflows the copy and one that shrinks leaves trailing zero bytes; files of
		// 2 GB or more do not fit the int cast.
		final byte ary[] = new byte[(int) file.length()];
        final byte[] buffer = new byte[1024 * 1024];

        int pos = 0, count = 1;

        final FileInputStream in = new FileInputStream(file);
        while (count > 0) 
        {
        	// Reads in chunks of up to 1 MB and appends each chunk at pos until read returns -1 at
        	// end of file.
        	count = in.read(buffer);
        	if (count > 0) 
        	{
        		System.arraycopy(buffer, 0, ary, pos, count);
        		pos += count;
        	}
        }
        
        in.close();
        
        return ary;
	}
	
	/**
	 * Compares two files by their content. If both files contain same bytes then
	 * files are exactly the same.
	 * 
	 * @param file1
	 * @param file2
	 * @return true if file contents are same or false
	 * @throws Exception 
	 */
	public static boolean isFileContentSame(final File file1, final File file2) throws Exception
	{
		// Different lengths can never match, so this skips opening either file.
		if (file1.length()!= file2.length())
			return false;
		
		InputStream in1 = null;
		InputStream in2 = null;
		
		try
		{
			in1 = new FileInputStream(file1);
			in2 = new FileInputStream(file2);
			
			int currByte1 = 0;
			int currByte2 = 0;
	
			// Compares one byte at a time; since lengths were checked equal, reaching end of file1
			// means every byte matched.
			while ((currByte1 = in1.read()) != -1)
			{
				if ((currByte2 = in2.read()) != currByte1)
				{
					return false;
				}
			}
	
			return true;
		}
		finally
		{
			if (in1 != null)
				in1.close();
			if (in2 != null)
				in2.close();
		}
	}

    /**
     * Reads file and converts bytes to short values
     * @param file File to read
     * @return File's contents as shorts in array
     * @throws IOException
     */
    public static short[] readAsShorts(final File file, final ByteOrder byteOrder) throws IOException 
    {
        // Holds length/2 shorts, so an odd trailing byte is dropped; e.g. a 7-byte file yields 3
        // shorts.
        final short ary[]   = new short[((int) file.length())/2];
        final byte[] buffer = new byte[1024 * 1024];

        int pos = 0, count = 1;
        final FileInputStream in = new FileInputStream(file);
        
        byte b0 = 0;
        byte b1 = 0;
        
        short s = 0;
        
        int add = 0;
        
        int index = 0;
        
        while (count > 0) 
        {
        	count = in.read(buffer);
        	if (count > 0) 
        	{
        		// Pairs bytes inside one buffer only, so a read returning an odd count leaves its
        		// last byte unpaired and the pairing of the following chunk shifts by one.
        		for (int i = 0; i+1 < count; i+=2)
        		{
        			b0 = buffer[i];
        			b1 = buffer[i+1];
        			
        			if (byteOrder == ByteOrder.BIG_ENDIAN)
        			{
        				// The high byte comes from b0 for big endian and from b1 for little
        				// endian; e.g. bytes 0x12,0x34 give 0x1234 big endian and 0x3412 little
        				// endian.
        				s = (short) ((b0 << 8) & 0xFF00);
        			}
        			else
        			{
        				s = (short) ((b1 << 8) & 0xFF00);
        			}
        			
        			
        			if (byteOrder == ByteOrder.BIG_ENDIAN)
        			{
        				// Masking with 0xFF stops sign extension, so a byte of 0x80 adds 128
        				// rather than -128.
        				add = 0x000000FF & (int) b1;
        			}
        			else
        			{
        				add = 0x000000FF & (int) b0;
        			}
        			
					s += (short) add;
					
					s = (short) (s & 0xFFFF);

        			// Only reports a chunk of odd length; the values already stored are kept.
        			if (count % 2 != 0)
        				System.out.println("Read only one part of short");
        			
        			
        			ary[index++] = s;
        		}
        		
        		pos += count;
        	}
        }
        
        in.close();
        
        return ary;	
	}
		
	/**
	 * Copies all the files from source directory to target directory
	 * @param source Source directory
	 * @param target Target directory
	 * @throws IOException
	 */
	public static void copyDirectory(final File source, final File target) throws IOException
	{
		// Recurses into directories and copies plain files byte for byte; an existing target file
		// is overwritten.
		if (source.isDirectory()) 
		{
			if (!target.exists()) 
			{
				target.mkdirs();
			}
 
			// list returns null if the directory cannot be read, which makes the loop throw.
			final String files[] = source.list();
			for (int i = 0; i < files.length; i++) 
			{
				FileTools.copyDirectory(new File(source, files[i]), 
										new File(target, files[i]));
			}
		} 
		else 
		{
			final InputStream in  = new FileInputStream(source);
			final OutputStream out = new FileOutputStream(target);
 
			final byte[] buf = new byte[1024];
			int len;
			
			while ((len = in.read(buf)) > 0) 
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}
	
	/**
	 * Overwrites destFile; streams stay open if a read or write throws.
	 */
	public static void copyFile(final File sourceFile, final File destFile) throws Exception
	{
		FileInputStream fis = new FileInputStream(sourceFile);
		FileOutputStream fos = new FileOutputStream(destFile);
		
		byte[] arr = new byte[1024];
		int noOfBytes = 0;
		
		 while ((noOfBytes = fis.read(arr)) != -1) 
			 fos.write(arr, 0, noOfBytes);
		 
		 fis.close();
		 fos.close();	
	}

    /**
     * Writes a byte array to file
     * @param path Path of the file
     * @param data Data to be written
     * @param readOnly flag for marking file readonly after writing
     * @throws IOException
     * @return File containing byte array data
     */
    public static File writeByteArr(final String path, final byte data[], boolean readOnly) throws IOException 
    {
    	// Writes in slices of at most 1 MB; an empty array creates an empty file.
    	final File f = new File(path);
    	final FileOutputStream fos = new FileOutputStream(f);
        int len = data.length;
        int off = 0;
        while (len > 0) 
        {
            int l = (len < 1024 * 1024) ? len : 1024 * 1024;
            fos.write(data, off, l);
            len -= l;
            off += l;
        }
        fos.close();
        // Marked read-only only after closing, so the write itself is not blocked; a later call on
        // the same path fails to open the file.
        if (readOnly)
        {
        	f.setReadOnly();
        }
        return f;
    }

	 /**
     * Write inputStream data to a file
     * @param willBe file where to write
     * @param inputStream copy inputStream data to File = willBe
     */
	public static File writeInputStreamToFile(File willBe, InputStream inputStream) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(willBe);
		 
		byte[] arr = new byte[1024];
		int noOfBytes = 0;
		 
		// Reads the stream to its end and closes it, so the caller must not reuse inputStream.
		while ((noOfBytes = inputStream.read(arr)) != -1) 
		{
			fos.write(arr, 0, noOfBytes);
		}	
		 
		if (inputStream != null)
			inputStream.close();
		if (fos != null)
		{
			fos.flush();
			fos.close();
		}
		 
		return willBe;
	}

    /**
     * Returns temporary directory/folder used system
     * @return System's temporary directory/folder path
     */
    public static String getTempDir()
    {
    	String tmpDir = System.getProperty("java.io.tmpdir");
    	
    	final String fs = System.getProperty("file.separator");
    	
    	// Adds a trailing separator so callers can append a file name directly.
    	if (!tmpDir.endsWith(fs) && !tmpDir.endsWith("/")) //This is for safety
    		tmpDir += fs;
    	
    	return tmpDir;
    }
    
    public static String getFileSeparator()
    {
    	return System.getProperty("file.separator");
    }
    
    public static String getLineFeed()
    {
    	return System.getProperty("line.separator");
    }

    /**
     * Deletes collection of files in its own thread. A file that cannot be deleted is retried
     * once after the given delay.
     * @param Collection filenames
     */
    public static void deleteCollectionOfFiles(final Collection<String> filenames, final int retryDelayInSecs)
    {
		// Runs asynchronously; the method returns before any file is deleted and gives no result.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				for (String name : filenames)
				{
					File f = new File(name);
					// Each failed file is retried once after waiting, so every failure adds
					// retryDelayInSecs of delay to the loop.
					if(f.exists() && !f.delete())
					{
						try { Thread.sleep(retryDelayInSecs*1000); } catch (InterruptedException e){}
						f.delete();
					}
				}
			}}, "FileToolsDeleteThread");
		t.start();
    }

    /**
     * Deletes given file or folder recursively. Folders will be deleted with their contents.
     * @param File file to delete
     * @return boolean flag indicating whether the given file or folder was deleted or not.
     */
	public static boolean deleteAllFiles( final File file ) 
	{
		if( !file.exists() )
			return true;
		if( file.isDirectory() )
		{
			boolean result = true;
			// The result of deleting children is collected but not returned; the folder's own
			// delete fails if any child remains.
			for( File f : file.listFiles() )
			{
				result &= FileTools.deleteAllFiles( f );
			}
			return file.delete();
		}
		else
			return file.delete();
	}

	/**
	 * Deletes empty sub-folders recursively. The given folder is deleted too if it is empty
	 * after the clean up.
	 * @param parentFolder
	 */
	public static void deleteEmptyFolders(final File parentFolder)
	{
		if (!parentFolder.exists())
			return;
		if( parentFolder.isDirectory() )
		{
			// Children are cleaned first so a folder that becomes empty after that is itself
			// removed.
			for (File f : parentFolder.listFiles())
			{
				if (f.isDirectory())
					FileTools.deleteEmptyFolders(f);
			}
			// Re-listed after the recursion because subfolders may have just been deleted.
			final File[] filesAfterCleanUp = parentFolder.listFiles();
			if( filesAfterCleanUp.length == 0 )
			{
				parentFolder.delete();
			}
		}
	}

	/**
	 * Deletes sub-folders recursively which are empty. Does not delete given folder  even if empty.
	 * @param parentFolder
	 */
	public static void deleteEmptySubFolders(final File parentFolder)
	{
		if (!parentFolder.exists() || !parentFolder.isDirectory())
			return;
	
		// Calling deleteEmptyFolders on each child, not on parentFolder, keeps the parent even
		// when it ends up empty.
		for ( File f : parentFolder.listFiles() )
			FileTools.deleteEmptyFolders(f);
	}

	/**
	 * Returns file extension from file name. E.g file = c:\\folder1\\folder2\\folder3\\file.jpg
	 * returns jpg
	 * @param file
	 * @return file extension as lower case
	 */
	public static String getExtension(final File file) 
	{
        String ext = null;
        if (file != null)
        {
        	final String fn = file.getName();
        	final int i = fn.lastIndexOf('.');
        	// A leading dot, as in ".profile", or a trailing dot gives null; e.g. "a.JPG" gives
        	// "jpg".
        	if (i > 0 &&  i < fn.length() - 1) 
        	{
        		ext = fn.substring(i+1).toLowerCase();
        	}
        }

        return ext;
    }

    /**
     * Searches files from given folder and optionally from it's sub-folders
     * @param folder Parent folder where to search
     * @param recursive Search recursively. True means search recursively, false non-recursive search
     * @return List of files found
     */
    public static LinkedList<File> findFilesFromFolder(final File folder, final boolean recursive)
    {
    	return FileTools.findFilesFromFolder(folder, null, recursive);
    }
    
    /**
     * SEARCHES FILES FROM THE GIVEN FOLDER ONLY AND NON-RECURSIVE!
     * @param folder Parent folder where to search
     * @param extension Extensions of files to search
     * @return List of files found
     */
    public static LinkedList<File> findFilesFromFolder(final File folder, final String extension)
    {
    	return FileTools.findFilesFromFolder(folder, extension, false);
    }
    
    /**
     * Searches files from given folder and it's sub-folder. List of files are returned.
     * @param folder Parent folder where to search
     * @param extension Extensions of files to search
     * @param recursive Search recursively. True means search recursively, false non-recursive search
     * @return List of files found
     */
    public static LinkedList<File> findFilesFromFolder(final File folder, final String extension, final boolean recursive)
    {
    	final LinkedList<File> list = new LinkedList<File>();
    	
    	File f = folder;
    	
    	// A null folder means the current working directory.
    	if (f == null)
    		f = new File(".");
    	
    	final String fileNames[] = f.list();
    	
    	if (fileNames == null) //If folder is not available there could be nulls in list
    		return list;
    	
    	String fileName = null;
    	String absPath  = null;
    	
    	for (int i = 0; i < fileNames.length; i++)
    	{    	
    		fileName = fileNames[i];
    		absPath = f.getAbsolutePath()+FileTools.getFileSeparator()+fileName;
	    	final File f2 = new File(absPath);
	    	
    		if (!f2.exists())
    			continue; //Skip to next file
	    	    	
    		// Directories are never added to the result, only descended into when recursive.
    		if (f2.isDirectory())
    		{
    			//Recursive plunge
    			if (recursive)
    				list.addAll(FileTools.findFilesFromFolder(f2, extension, recursive));
    		}
			else
			{
				if (extension == null)
				{
					list.add(f2);
				}
				else if (fileName.toLowerCase().endsWith(extension.toLowerCase()))
    				list.add(f2);
			}
    	}
    
    	return list;
    }

    /**
     * Searches files whose names begin with the given text from the given folder only,
     * non-recursive. List of files are returned.
     * @param folder Parent folder where to search
     * @param fileNameBeginsWith Search pattern for files
     * @return List of files found
     */
    public static LinkedList<File> findFilesBeginFromFolder(final File folder, final String fileNameBeginsWith)
    {
    	return FileTools.findFilesBeginFromFolder(folder, fileNameBeginsWith, false);
    }
    
    /**
     * Searches files whose names begin with the given text from given folder. List of files are returned.
     * @param folder Parent folder where to search
     * @param fileNameBeginsWith Search pattern for files
     * @param recursive Search recursively
     * @return List of files found
     */
    public static LinkedList<File> findFilesBeginFromFolder(final File folder, final String fileNameBeginsWith, final boolean recursive)
    {
    	final LinkedList<File> list = new LinkedList<File>();
    	
    	File f = folder;
    	
    	if (f == null)
    		f = new File(".");
    	
    	final String fileNames[] = f.list();
    	
    	if (fileNames == null) //If folder is not available there could be nulls in list
    		return list;
    	
    	final String startsWithL = (fileNameBeginsWith != null) ? fileNameBeginsWith.toLowerCase() : null;
    	String fileName = null;
    	String absPath  = null;
    	
    	for (int i = 0; i < fileNames.length; i++)
    	{    	
    		// Lower-cased for the prefix test only; the File is built from the original name.
    		fileName = fileNames[i].toLowerCase();
    		absPath = f.getAbsolutePath()+FileTools.getFileSeparator()+fileNames[i];
	    	final File f2 = new File(absPath);
	    	
    		if (!f2.exists())
    			continue; //Skip to next file
	    	    	
    		if (f2.isDirectory())
    		{
    			//Recursive plunge
    			if (recursive)
    				list.addAll(FileTools.findFilesBeginFromFolder(f2, fileNameBeginsWith, recursive));
    		}
			else
			{
				if (startsWithL == null)
				{
					list.add(f2);
				}
				else if (fileName.startsWith(startsWithL))
    				list.add(f2);
			}
    	}
    
    	return list;
    }
    
    /**
     *	Returns size of folder or evaluates file size in bytes
     * @param folder Parent folder where to get size 
     * NOTE! Does not calculate empty space taken from physical disk i.e if files are smaller than 
     * cluster. On NTFS default is 4K per cluster
     * @return Returns size of folder or evaluates file size in bytes
     */    
    public static long getFolderSizeInBytes(final File folder)
    {
    	if( folder == null )
    	{
    		return 0;
    	}
    	else
    	{
    		long size = 0;
    		if( folder.isDirectory() )
    		{
	    		// listFiles returns null for an unreadable directory, which throws here.
	    		for( File f : folder.listFiles() )
	    		{
	    			size += FileTools.getFolderSizeInBytes( f );
	    		}
    		}
    		else
    		{
    			size = folder.length();
    		}
    		return size;
    	}
    }

	public static LinkedList<String> findFileNamesFromFolder(final File folder, final String extension, final boolean recursive)
	{
    	LinkedList<File> files = FileTools.findFilesFromFolder(folder, extension, recursive);
    	final LinkedList<String> names = new LinkedList<String>();
    	if (files != null)
    	{
    		for (File f : files)
    		{
    			names.add(f.getAbsolutePath());
    		}
    	}
    		
    	return names;
	}

	/**
	 * Unzips give file. Method will create necessary folders into specified folder. Folders
	 * will be created from zip file's inner folder structure.
	 * 
	 * @param zipFile Zip file path
	 * @param destFolder Folder where to do deflating
	 * @return Absolute file paths as a list
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
    public static LinkedList<String> unZipFile(final String zipFile, final String destFolder) 
    		throws FileNotFoundException, IOException 
    {
    	// Returns null rather than throwing when either argument is null.
    	if (zipFile == null || destFolder == null)
    		return null;
    	
    	//Add possible files to list with their absolute path
    	final LinkedList<String> files = new LinkedList<String>();
    	
		BufferedOutputStream dest = null;
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry;
		
		while((entry = zis.getNextEntry()) != null) 
		{
			// Checked before anything is written so an entry whose name escapes the target, e.g.
			// "../x", fails the whole unzip.
			checkEntryInsideFolder(destFolder, entry);
			
			if (entry.isDirectory())
			{
				//Create folders if necessary
				new File(destFolder+entry.getName()).mkdirs();
				continue;
			}
							
			//Now create the possible folders for file
			new File(destFolder+entry.getName()).getParentFile().mkdirs();

			int count;
			byte data[] = new byte[2048];
			final String entryPath = destFolder+entry.getName();
			
			// Write the file to the disk
			final FileOutputStream fos = new FileOutputStream(entryPath);
			dest = new BufferedOutputStream(fos, 2048);
			while ((count = zis.read(data, 0, 2048)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
			files.add(entryPath);
		}
		zis.close();
    	
		return files;
    }

    private static void checkEntryInsideFolder(final String destFolder, final ZipEntry entry) throws IOException
    {
    	// Without a trailing separator destFolder is treated as a name prefix and its parent
    	// becomes the base folder.
    	File base = (destFolder.length() == 0 || destFolder.endsWith("/") || destFolder.endsWith("\\"))
    			? new File(destFolder) : new File(destFolder).getParentFile();
    	if (base == null || base.getPath().length() == 0)
    		base = new File(".");
    	String basePath = base.getCanonicalPath();
    	if (!basePath.endsWith(File.separator))
    		basePath += File.separator;
    	final String targetPath = new File(destFolder + entry.getName()).getCanonicalPath();
    	// Also accepts the base folder itself, whose canonical path lacks the trailing separator.
    	if (!targetPath.startsWith(basePath) && !(targetPath + File.separator).equals(basePath))
    		throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
    }

	/**
	 * Compress folder recursively and it's subfolders into single zip file
	 * @param source
	 * @param zip
	 * @throws Exception
	 */
	public static void zipFolder( 	
			final File source,
			final File zip
			)throws Exception {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
		// Entry names start with the source folder's name, so unzipping recreates that top folder.
		FileTools.addFilesToZip(source, zos, source.getName());
		zos.close();
	}

	private static void addFilesToZip( 
			final File file,
			final ZipOutputStream zos,
			final String path
			) throws Exception
	{
		if (file == null)
			return;
		
		if (file.isDirectory())
		{
		    final String[] fileNames = file.list();
		    
		    for (String fileName : fileNames)
		    {
		    	File f;

		    	f = new File(file.getPath()+FileTools.getFileSeparator()+fileName);
		    	
		    	if (!f.exists())
		    		continue;
		    	
		    	// Appends the child's name, so a file's entry path is its containing folder path
		    	// followed by its own name.
		    	addFilesToZip(f, zos, path +FileTools.getFileSeparator()+ fileName);
		    }
		}
		else
		{
			byte[] buf = new byte[2048];
			BufferedInputStream bis = null;
			
			try
			{
				bis = new BufferedInputStream(new FileInputStream(file), 2048);
				zos.putNextEntry(new ZipEntry(path));
	            int count;
	               
				while ((count = bis.read(buf, 0, 2048)) != -1) 
				{
						zos.write(buf, 0, count);
				}
				
				zos.closeEntry();
			}
			
			finally
			{
				if( zos != null )
					zos.flush();
				
				if( bis != null )
					bis.close();
			}
		}
	}

	public static void main(String[] args)
    {
		try
		{
			String appDataFolder = getAppDataFolder();
			System.out.println("FileTools.getAppDataFolder() test: App Data Folder found = " + appDataFolder);
		} catch (Exception e)
		{
			System.out.println("IO Exp\n"+e.getMessage());
		}
    }

	/**
	 * Compresses the files into one zip file
	 * 
	 * @param files
	 * @param zipFile
	 * @throws Exception
	 */
	public static void zipFiles(
			final LinkedList<File> files,  //source
			final File zipFile //target
			) throws Exception 
	{
		ZipOutputStream zos = null;
		
		try
		{
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			
		    for (File file : files)
		    {
		    	byte[] buf = new byte[2048];
		    	BufferedInputStream bis = null;
		    	
		    	try
		    	{
		    		System.out.println("Adding to zip: "+file.getAbsolutePath());
		    		
		    		bis = new BufferedInputStream(new FileInputStream(file), 2048);
		    		// Entries use only the file name, so two files with the same name in different
		    		// folders make putNextEntry throw on a duplicate entry.
		    		zos.putNextEntry(new ZipEntry(file.getName()));
		    		int count;
		    		
		    		while ((count = bis.read(buf, 0, 2048)) != -1) 
		    		{
		    			zos.write(buf, 0, count);
		    		}
		    		
		    		zos.closeEntry();
		    	}
		    	
		    	finally
		    	{
		    		if( zos != null )
		    			zos.flush();
		    		
		    		if( bis != null )
		    			bis.close();
		    	}
		    }
		}
		finally
		{
			if (zos != null)
				zos.close();
		}
	}
	
	/**
	 * Adds any given files to an existing zip file
	 * 
	 * @param zipFile
	 * @param files
	 * @throws IOException
	 */
	public static void addFilesToExistingZip(File zipFile, File[] files) throws IOException
	{
		// get a temp file
	    File tempFile = File.createTempFile(zipFile.getName(), null);
	    // delete it, otherwise we cannot rename existing zip to it.
	    tempFile.delete();
	    
	    // The original zip is moved aside and rebuilt from it under the original name.
	    boolean renameOk = zipFile.renameTo(tempFile);
	    
	    if (!renameOk)
	    {
	        throw new RuntimeException("could not rename the file "+zipFile.getAbsolutePath()+" to "+tempFile.getAbsolutePath());
	    }
	    
	    byte[] buf = new byte[1024];
	    ZipInputStream zin  = new ZipInputStream (new FileInputStream(tempFile));
	    ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile));
	    
	    ZipEntry entry = zin.getNextEntry();
	    
	    while (entry != null)
	    {
	        String name = entry.getName();
	        boolean notInFiles = true;
	        
	        for (File f : files)
	        {
	            // Existing entries with the same name as a new file are dropped so the new file
	            // replaces them.
	            if (f.getName().equals(name))
	            {
	                notInFiles = false;
	                break;
	            }
	        }
	        
	        if (notInFiles)
	        {
	            // Add ZIP entry to output stream.
	            zout.putNextEntry(new ZipEntry(name));
	            // Transfer bytes from the ZIP file to the output file
	            int len;
	            while ((len = zin.read(buf)) > 0)
	            {
	                zout.write(buf, 0, len);
	            }
	        }
	        
	        entry = zin.getNextEntry();    
	    }
	    
	    // Close the streams        
	    zin.close();
	    // Compress the files
	    for (int i = 0; i < files.length; i++)
	    {
	        InputStream in = new FileInputStream(files[i]);
	        // Add ZIP entry to output stream.
	        zout.putNextEntry(new ZipEntry(files[i].getName()));
	        // Transfer bytes from the file to the ZIP file
	        int len;
	        
	        while ((len = in.read(buf)) > 0)
	        {
	            zout.write(buf, 0, len);
	        }
	        
	        // Complete the entry
	        zout.closeEntry();
	        in.close();
	    }
	    // Complete the ZIP file
	    zout.close();
	    // Removes the moved-aside copy only after the rebuilt zip is complete.
	    tempFile.delete();
	}
	
	public static LinkedList<String> readTextFile(
			final File file,
			final boolean takeEmptyRowsToo
			) throws Exception
	{
		final LinkedList<String> list  = new LinkedList<String>();

		BufferedReader br = null;
		
		try
		{
			br = new BufferedReader(new FileReader(file));
			String line = null;
			
			while ((line = br.readLine()) != null) 
			{
				// Only zero-length lines are dropped; lines of whitespace are kept.
				if (!takeEmptyRowsToo && line.length() <= 0)
					continue;
				
				list.add(line);
			}
		}
		
		finally
		{
			if (br != null)
				br.close();
		}
		
		return list;
	}

	/**
	 * Reads file lines by the given encoding. Use this as UTF8 is multi byte character
	 * set.
	 * 
	 * @param file File where to read
	 * @param takeEmptyRowsToo true if take empty rows too
	 * @param encoding String encoding i.e UTF8
	 * @return List of file lines
	 */
	public static LinkedList<String> readTextFile(
			final File file,
			final boolean takeEmptyRowsToo,
			String encoding
			) throws Exception
	{
		final LinkedList<String> list  = new LinkedList<String>();

		BufferedReader br = null;
		InputStream ins = null;
		
		try
		{
			ins = new BufferedInputStream(new FileInputStream(file));
			
			InputStreamReader reader = new InputStreamReader(ins, encoding);
			
			br = new BufferedReader(reader);
			
			String line = null;
			
			while ((line = br.readLine()) != null) 
			{
				if (!takeEmptyRowsToo && line.length() <= 0)
					continue;
				
				list.add(line);
			}
		}
		
		finally
		{
			if (ins != null)
			{
				// Closing ins first then br is harmless; br closing again reaches the same stream.
				ins.close();
			}
			if (br != null)
			{
				br.close();
			}
		}
		
		return list;
	}

	/**
	 * Reads properties file where propertie is defined as x=y
	 * 
	 * @param filePath File path
	 * @return Return all the properties in file as {@link Hashtable}
	 */
	public static Hashtable<String, String> readPropertiesFile(String filePath)
	throws Exception
	{
		final LinkedList<String> list = readTextFile(new File(filePath), false);
		
		int index = 0;
		final Hashtable<String, String> props = new Hashtable<String, String>(list.size());
		
		for (String l : list)
		{
			// Splits at the first '=', so values may contain '='; lines without one are skipped
			// and a later duplicate key replaces the earlier value.
			index = l.indexOf("=");
			
			if (index < 0)
				continue;
			
			props.put(l.substring(0, index).trim(), l.substring(index+1).trim());
		}
			
		return props;
	}

	/**
	 * Writes properties to file as key=value lines. Entries with null values are skipped.
	 * 
	 * @param filePath File where to write
	 * @param props Properties to write. Same as writing {@link java.util.Properties} file
	 * @throws Exception
	 */
	public static void writePropertiesToFile(
			final String filePath, 
			final Hashtable<String, ?> props) throws Exception
	{
		FileWriter fWriter = null;
		final String nl = FileTools.getLineFeed();

		try
		{
			fWriter = new FileWriter(filePath);
			Object obj = null;
			
			// Hashtable iteration order is unspecified, so the line order in the file is not
			// stable.
			for (String key : props.keySet())
			{
				obj = props.get(key);
				
				if (obj == null)
					continue;
				
				fWriter.write(key);
				fWriter.write("=");
				fWriter.write(obj.toString());
				fWriter.write(nl);
			}
		}
		
		finally
		{
			if (fWriter != null)
				fWriter.close();
		}
	}

	public static String formatDirPath(String path)
	{
		String p = new String(path);
		if (!(p.endsWith("\\") || p.endsWith("/")))
		{
			p +=FileTools.getFileSeparator();
		}
		return p;
	}

    /**
	 * JNA library options for the Windows shell32 mapping
	 */
    private static Map<String,Object> OPTIONS = new HashMap<String,Object>();
    static {
            OPTIONS.put(Library.OPTION_TYPE_MAPPER,W32APITypeMapper.UNICODE);
            OPTIONS.put(Library.OPTION_FUNCTION_MAPPER,W32APIFunctionMapper.UNICODE);
    }

    static class HANDLE extends PointerType implements NativeMapped { }
    static class HWND extends HANDLE { }

	interface Shell32 extends Library
    {
        public static final int MAX_PATH = 260;

        public static final int CSIDL_LOCAL_APPDATA = 28;

        static final int SHGFP_TYPE_CURRENT = 0;
        static final int SHGFP_TYPE_DEFAULT = 1;

        static final int S_OK = 0;

        /**
         * Loading the native library happens on first use of Shell32, which only occurs on
         * Windows.
         */
        public static Shell32 INSTANCE = Native.loadLibrary("shell32",Shell32.class,OPTIONS);

        public int SHGetFolderPath(HWND hwndOwner, int nFolder, HANDLE hToken,
                int dwFlags, char[] pszPath);
    }

    public static final int CSIDL_PERSONAL = 5;
    public static final int CSIDL_APPDATA = 26;
    public static final int CSIDL_LOCAL_APPDATA = 28;
    public static final int CSIDL_MYPICTURES = 39;
    public static final int CSIDL_COMMON_APPDATA = 35;
    public static final int CSIDL_COMMON_DOCUMENTS = 46;

	public static String getAppDataFolder(){
		String retVal = "";
		if( Platform.isWindows() ){
			final HWND hwndOwner = null;
			final int nFolder = CSIDL_COMMON_APPDATA;
			final HANDLE hToken = null;
			final int dwFlags = 0;
			final char[] pszPath = new char[ Shell32.MAX_PATH ];
			final int hr = Shell32.INSTANCE.SHGetFolderPath(hwndOwner, nFolder, hToken, dwFlags, pszPath);
			if (Shell32.S_OK == hr) {
				// The API writes a NUL-terminated string into the MAX_PATH buffer; text after the
				// first NUL is discarded.
				final String retval = new String(pszPath);
				final int ch0 = retval.indexOf('\0');
				retVal = retval.substring(0, ch0);
			} else {
				// On failure the empty string is returned, not null.
				System.err.println("Error: " + hr);
			}
		}
		else{
			// Any non-Windows platform gets this fixed path.
			retVal = "/Library/Application Support";
		}
		return retVal;
	}

	public static String getMD5Checksum(byte[] data) throws Exception
	{
		StringBuilder hexString = new StringBuilder();
		byte[] b = createChecksum(new ByteArrayInputStream(data));
		for (int i=0; i < b.length; i++)
			hexString.append(Integer.toString( (b[i] & 0xff ) + 0x100, 16).substring( 1 ));
		return hexString.toString();
	}

	public static String getMD5Checksum(final File file) throws Exception
	{
        // Here is the hash itself:
        StringBuilder hexString = new StringBuilder();
		byte[] b = createChecksum(new FileInputStream(file));
        for (int i=0; i < b.length; i++)
        	hexString.append(Integer.toString( (b[i] & 0xff ) + 0x100, 16).substring( 1 ));

        return hexString.toString();
	}
	
	public static byte[] convertObjectToByteArray(Object obj)
	{
		if(obj == null)
			return null;
		
		BufferedOutputStream bout = null;
		ByteArrayOutputStream baos = null;
		byte[] retVal = null;
		try {
			baos = new ByteArrayOutputStream();
			bout = new BufferedOutputStream(baos);
			Persister serializer = new Persister();
			serializer.write(obj,bout);
			// Read from baos right after the write; on error the result is null.
			retVal = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				if(baos != null)
					baos.close();
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		return retVal;
	}
	
	private static byte[] createChecksum(final InputStream fis) throws Exception
    {
        byte[] buffer = new byte[1024*1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        do {
            numRead = fis.read(buffer);
            if (numRead > -1) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        // Closes the stream it was given, so callers pass a fresh stream.
        fis.close();
        return complete.digest();
    }

}
