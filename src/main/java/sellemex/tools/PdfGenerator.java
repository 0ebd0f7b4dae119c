package sellemex.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

/**
 * Builds a PDF from a main and an optional sub report template loaded through the base proxy; the
 * target path set here is kept across calls to generatePDF.
 */
public class PdfGenerator
{
	IBaseProxy m_baseProxy;
	JasperReport mainreport;
	JasperReport subreport;
	String m_targetFilePath;
	static final String SUFFIX_JASPER = ".jasper";
	static final String SUFFIX_JRXML = ".jrxml";

	public PdfGenerator(IBaseProxy baseProxy)
	{
		m_baseProxy = baseProxy;
	}


	/**
	 * Defines target file for the generated report. If not set, a file in the temp-directory is used.
	 * The ".pdf" suffix is appended if missing.
	 *
	 * @param targetFilePath path for target file.
	 */
	public void setTargetFile(String targetFilePath)
	{
		// A null path is stored as is; generatePDF then falls back to the temp directory only if a
		// temp file name is given.
		if (targetFilePath != null && !targetFilePath.toLowerCase().endsWith(".pdf"))
		{
			targetFilePath += ".pdf";
		}
		m_targetFilePath = targetFilePath;
	}

	public boolean loadMainReport(String templateName)
	{
		mainreport = loadTemplate(templateName);
		return mainreport != null;
	}

	public boolean loadSubReport(String templateName)
	{
		subreport = loadTemplate(templateName);
		return subreport != null;
	}

	/**
	 * Loads a jasper report template file via the base proxy.
	 * First tries to load a compiled jasper (.jasper) and if that was unsuccessful, tries to load and compile a jasper-template (.jrxml)
	 *
	 * @param templateName name of the template.
	 * @return JasperReport object or null, if read failed.
	 */
	private JasperReport loadTemplate(String templateName)
	{
		// Each loading stage is wrapped in do/while(false) so a successful load can leave the
		// block with break and skip the remaining checks.
		JasperReport report = null;

		String fileName;
		ByteArrayInputStream bis = null;

		/**
		 * first try to read compiled file (.jasper)
		 */
		do
		{
			try
			{
				fileName = templateName + SUFFIX_JASPER;
				// An empty or null byte array counts as missing, and the compiled .jasper is tried
				// before the .jrxml source.
				byte[] fileData = m_baseProxy.getSysFile(fileName);
				if (fileData != null && fileData.length > 0)
				{
					bis = new ByteArrayInputStream(fileData);
					JasperReport mr = (JasperReport) JRLoader.loadObject(bis);
					if (mr != null)
					{
						report = mr;
						break;
					}
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			catch (JRException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				RxLogWriter.writeLogMsg("pdf main template was not found: " + templateName+SUFFIX_JASPER);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (bis != null)
					{
						bis.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace(System.out);
				}
			}
		}
		while (false);	// just to make "break" possible without jumping by (too long?) if() statement...

		/**
		 * if we did not get the compiled one, then we try to read the template-file (.jrxml)
		 */
		if (report == null)
		{
			do
			{
				try
				{
					fileName = templateName + SUFFIX_JRXML;
					byte[] fileData = m_baseProxy.getSysFile(fileName);
					if (fileData != null && fileData.length > 0)
					{
						bis = new ByteArrayInputStream(fileData);
						JasperReport mr = JasperCompileManager.compileReport(bis);
						if (mr != null)
						{
							report = mr;
						}
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				catch (JRException e)
				{
					e.printStackTrace();
				}
				catch (FileNotFoundException e)
				{
					RxLogWriter.writeLogMsg("pdf main template was not found: " + templateName+SUFFIX_JRXML);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (bis != null)
						{
							bis.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace(System.out);
					}
				}
			}
			while (false);
		}

		return report;
	}

	protected File generatePDF(Map<String, Object> parameters, List<?> beanDataList, String parametrNameForSubreportTemplate, String tempPdfFileName)
	{
		File targetFile = null;

		try
		{
			JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(beanDataList);

			// The sub report is passed to the main report as a parameter under the given name; it
			// is null if loadSubReport was not called or failed.
			parameters.put(parametrNameForSubreportTemplate, subreport);

			Map params = null;

			// Fails with an exception if loadMainReport was not called or returned false, and that
			// exception is caught below, so null is returned.
			JasperPrint jasperPrint = JasperFillManager.fillReport(mainreport, parameters, beanColDataSource);
			// Once set from the temp name, m_targetFilePath is kept, so later calls write to the
			// same file even when they pass a different temp name.
			if ((m_targetFilePath == null || m_targetFilePath.isEmpty()) && tempPdfFileName != null && !tempPdfFileName.isEmpty())
			{
				// Use temp dir and given name for the file if no target file-name is given.
				m_targetFilePath = FileTools.getTempDir() + tempPdfFileName;
			}
			targetFile = new File(m_targetFilePath);

			try
			{
				// getParentFile is null for a bare file name; the resulting exception is caught
				// here and export then goes to the relative path.
				File targetDir = targetFile.getParentFile();
				if (!targetDir.exists())
				{
					targetDir.mkdirs();
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
			}

			JasperExportManager.exportReportToPdfFile(jasperPrint, targetFile.getAbsolutePath());
			System.out.println("PDF created!");
		}
		catch (JRException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Null only if the exception came before the File was created; after a failed fill or
		// export the File is returned even though no PDF was written.
		return targetFile;
	}
}
