package belsatec.tools;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import sellemex.iserver.IImagingProxy;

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
	 * The local path of a voxel file of an implant or abutment geometry: the client's installed
	 * copy when there is one, else a copy fetched from the server's geometry folder into the temp
	 * folder (fetched once).
	 *
	 * @param fileName name of the voxel file
	 * @return the path, or null when the file is neither installed nor on the server
	 */
	public String getVoxFile(String fileName)
	{
		File file = RxTools.findClientFile(IBaseProxy.FOLDER_IMPLANT + fileName);
		if (file != null && file.isFile())
			return file.getAbsolutePath();

		File temp = new File(FileTools.getTempDir(), fileName);
		if (temp.isFile())
			return temp.getAbsolutePath();
		if (m_BaseProxy == null)
			return null;
		try
		{
			byte[] data = m_BaseProxy.getSysFile(IBaseProxy.FOLDER_IMPLANT, fileName);
			if (data == null)
				return null;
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
