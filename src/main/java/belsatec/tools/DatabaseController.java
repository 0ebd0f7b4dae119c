package belsatec.tools;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;
import sellemex.typesg.AbutmentLib;
import sellemex.typesg.ImplantLib;

/**
 * Access of the image modules to the server's data: holds the frame dialogs are shown over and
 * the imaging and base proxies, and fetches geometry files that the server keeps.
 */
public class DatabaseController
{
	protected Frame m_ParentFrame;
	protected IImagingProxy m_ImagingProxy;
	protected IBaseProxy m_BaseProxy;

	/**
	 * @param parentFrame frame dialogs are shown over
	 * @param imagingProxy the imaging server connection
	 * @param baseProxy the base server connection
	 */
	public DatabaseController(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy)
	{
		m_ParentFrame = parentFrame;
		m_ImagingProxy = imagingProxy;
		m_BaseProxy = baseProxy;
	}

	/**
	 * Returns the imaging server connection.
	 */
	public IImagingProxy getImagingProxy()
	{
		return m_ImagingProxy;
	}

	/**
	 * Returns true if there is a connection to the imaging server.
	 */
	public boolean DBConnection()
	{
		// Only the imaging proxy counts here; the base proxy may still be null, so getVoxFile
		// checks it on its own.
		return m_ImagingProxy != null;
	}

	/**
	 * Returns the colour of implants added without a library implant.
	 */
	public Color getDefaultImplantColor()
	{
		return Color.BLUE;
	}

	/**
	 * The implant library of the server, grouped by "manufacturer|productLine".
	 *
	 * @return the groups; empty without a connection or when the library cannot be read
	 */
	public HashMap<String, Vector<CImplantLib>> getLibraryImplants()
	{
		// The map is created before the checks, so callers get an empty map rather than null when
		// there is no connection or the read fails.
		HashMap<String, Vector<CImplantLib>> groups = new HashMap<String, Vector<CImplantLib>>();
		if (!DBConnection())
			return groups;
		try
		{
			LinkedList<ImplantLib> list = m_ImagingProxy.getLibraryImplants();
			if (list != null)
			{
				for (ImplantLib lib : list)
				{
					// Manufacturer "A" and product line "B" give the key "A|B"; a null part
					// becomes the text "null" by string concatenation.
					String key = lib.getManufacturer() + "|" + lib.getProductLine();
					// A group is created at its first entry, and within a group the entries keep
					// the server's order.
					Vector<CImplantLib> group = groups.get(key);
					if (group == null)
					{
						group = new Vector<CImplantLib>();
						groups.put(key, group);
					}
					group.add(new CImplantLib(lib));
				}
			}
		}
		catch (Exception ex)
		{
			// A failure partway through the list is logged, and the groups built up to that entry
			// are returned.
			RxLogWriter.writeLogMsg("DatabaseController: getLibraryImplants: " + ex);
		}
		return groups;
	}

	/**
	 * The abutment library of the server, grouped by "manufacturer|productLine".
	 *
	 * @return the groups; empty without a connection or when the library cannot be read
	 */
	public HashMap<String, Vector<CAbutmentLib>> getLibraryAbutments()
	{
		HashMap<String, Vector<CAbutmentLib>> groups = new HashMap<String, Vector<CAbutmentLib>>();
		if (!DBConnection())
			return groups;
		try
		{
			LinkedList<AbutmentLib> list = m_ImagingProxy.getLibraryAbutments();
			if (list != null)
			{
				for (AbutmentLib lib : list)
				{
					String key = lib.getManufacturer() + "|" + lib.getProductLine();
					Vector<CAbutmentLib> group = groups.get(key);
					if (group == null)
					{
						group = new Vector<CAbutmentLib>();
						groups.put(key, group);
					}
					group.add(new CAbutmentLib(lib));
				}
			}
		}
		catch (Exception ex)
		{
			// As for implants, the groups built before a failure are still returned.
			RxLogWriter.writeLogMsg("DatabaseController: getLibraryAbutments: " + ex);
		}
		return groups;
	}

	/**
	 * The local path of the shape (STL) file of a library implant or abutment; the files lie in
	 * the same geometry folder as the voxel files.
	 *
	 * @param fileName the source file of the library entry
	 * @return the path, or null when the file is neither installed nor on the server
	 */
	public String getImplantStlFile(String fileName)
	{
		if (fileName == null)
			return null;
		return getVoxFile(fileName);
	}

	/**
	 * The local path of a voxel file of an implant or abutment geometry: the client's installed
	 * copy when there is one, else a copy fetched from the server's geometry folder into the temp
	 * folder (fetched once).
	 *
	 * @param fileName name of the voxel file
	 * @return the path, or null when the file is neither installed nor on the server
	 */
	public String getVoxFile(String fileName)
	{
		// The installed copy takes precedence over both the temp copy and the server.
		File file = RxTools.findClientFile(IBaseProxy.FOLDER_IMPLANT + fileName);
		if (file != null && file.isFile())
			return file.getAbsolutePath();

		// A temp file left by an earlier call is reused as it is, so the server is asked at most
		// once per file name while that file exists.
		File temp = new File(FileTools.getTempDir(), fileName);
		if (temp.isFile())
			return temp.getAbsolutePath();
		if (m_BaseProxy == null)
			return null;
		try
		{
			byte[] data = m_BaseProxy.getSysFile(IBaseProxy.FOLDER_IMPLANT, fileName);
			// No data means the server has no such file.
			if (data == null)
				return null;
			// If the folder cannot be made, the FileOutputStream throws, and the catch below
			// returns null.
			temp.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(temp))
			{
				out.write(data);
			}
			return temp.getAbsolutePath();
		}
		catch (Exception ex)
		{
			RxLogWriter.writeLogMsg("DatabaseController: getVoxFile " + fileName + ": " + ex);
			return null;
		}
	}
}
