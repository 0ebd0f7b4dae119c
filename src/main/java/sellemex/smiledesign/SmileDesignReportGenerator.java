/*
 * Turns a SmileDesignReportData into a JasperReports print and then shows it in a viewer or writes
 * it as a PDF. loadTemplate fetches the template through the IBaseProxy given to init. It tries
 * the precompiled .jasper file first and compiles the .jrxml file if that fails. generate fills
 * the cached template with the parameters built by fillReport, and exportToPdf and showReport call
 * generate only when no print is cached yet. Call init and setReport first. Because the template
 * and print are cached, later changes to the data appear only after generate is called again. An
 * optional listener receives progress events on the Swing event thread.
 */
package sellemex.smiledesign;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.view.JasperViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.ExtJarLoader;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;

public class SmileDesignReportGenerator {
	private IBaseProxy m_baseProxy;
	private SmileDesignReportData m_data;
	/**
	 * Loaded once by generate and reused; only loadJasperReport or loadJasperReportXml replace it.
	 */
	private JasperReport m_jasperReport;
	/**
	 * Remains null until a fill succeeds. exportToPdf and showReport reuse it instead of filling
	 * again.
	 */
	private JasperPrint m_jasperPrint;
	/**
	 * Read by loadJasperReport, so it has to be set before the template is first loaded.
	 */
	private boolean m_ForceRecompilation;
	private ActionListener m_progressListener;

	/**
	 * Base name of the template; loadTemplate appends .jasper or .jrxml before asking the proxy
	 * for the file.
	 */
	static final String SMILEDESIGN_REPORT = "SmileDesignReport";

	final static String SUFFIX_JASPER = ".jasper";
	final static String SUFFIX_JRXML = ".jrxml";

	/**
	 * Used as the ActionEvent id for each progress tick.
	 */
	public static final int PROGRESS_UPDATE = 1;

	public SmileDesignReportGenerator() {
	}

	/**
	 * Every template fetch goes through this proxy, so init must run before any load, generate or
	 * export.
	 */
	public void init(IBaseProxy baseProxy) {
		m_baseProxy = baseProxy;
	}

	public void setReport(SmileDesignReportData report) {
		m_data = report;
	}

	/**
	 * Returns the compiled template, or null if neither file could be read. With forceRecompile
	 * true, the .jasper step is skipped and the .jrxml file is always compiled. Each attempt
	 * closes its stream in finally. It sends one progress tick on entry and one after loading.
	 */
	private JasperReport loadTemplate(String templateName,
			boolean forceRecompile) {

		updateProgress();

		ByteArrayInputStream bis = null;
		ByteArrayInputStream bisR = null;

		JasperReport report = null;

		boolean loadedR = false;
		boolean loadedM = false;

		if (forceRecompile == false) {
			try {
				String templateNameR = templateName + ".jasper";
				byte[] mainBuffer = m_baseProxy.getSysFile(templateNameR);
				if (mainBuffer != null) {
					// A missing or empty .jasper buffer leaves report null, so the code falls
					// through to compiling the .jrxml file.
					if (mainBuffer.length > 0) {
						bis = new ByteArrayInputStream(mainBuffer);

						// JRLoader deserializes a template that was compiled earlier, which skips
						// the cost of compiling the XML.
						JasperReport _report = (JasperReport) JRLoader
								.loadObject((InputStream) bis);

						if (_report != null) {
							report = _report;
							System.out.println("Loaded smildesign compiled report: "
									+ templateNameR);
							loadedM = true;
						}
					}
				}
			} catch (Exception e) {
				// A failed .jasper load is only logged; the .jrxml attempt below still runs.
				RxLogWriter.writeLogMsg("pdf main template was not found: "
						+ templateName + SUFFIX_JASPER + " error: "
						+ e.getMessage());
				System.out.println("pdf main template was not found: "
						+ templateName + SUFFIX_JASPER + " error: "
						+ e.getMessage());
			} finally {
				try {
					if (bis != null)
						bis.close();
				} catch (IOException e2) {
					e2.printStackTrace(System.out);
				}
			}
		}

		// try to load jrxml, if we have not loaded jasper or we want to
		// recompile
		if (report == null) {
			try {
				String templateNameJxl = templateName + ".jrxml";
				byte[] mainBufferJr = m_baseProxy.getSysFile(templateNameJxl);
				if (mainBufferJr != null) {
					if (mainBufferJr.length > 0) {
						bisR = new ByteArrayInputStream(mainBufferJr);
						// Compiles the XML template in memory; compile errors are caught below and
						// leave report null.
						JasperReport _report = JasperCompileManager
								.compileReport((InputStream) bisR);
						if (_report != null) {
							report = _report;
							loadedR = true;
							System.out.println("Loaded smildesign XML report: "
									+ templateNameJxl);
						}
					}
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("exception: " + e);
				System.out.println("pdf main template was not found: "
						+ templateName + SUFFIX_JRXML + " error: "
						+ e.getMessage());
			} finally {
				try {
					if (bisR != null)
						bisR.close();
				} catch (IOException e2) {
					e2.printStackTrace(System.out);
				}
			}
		}

		updateProgress();

		// A dialog appears only when both attempts failed. In that case loadedR is false, so the
		// message names the .jrxml file.
		if (!loadedR && !loadedM) {

			if (!loadedR) {
				JOptionPane.showMessageDialog(null, new String("Can't load "
						+ templateName + SUFFIX_JRXML));
			} else {
				JOptionPane.showMessageDialog(null, new String("Can't load "
						+ templateName + SUFFIX_JASPER));
			}
		}
		return report;
	}

	/**
	 * Builds the parameter map for the template. Each key must match a parameter name declared in
	 * the template. Values go in as the getters return them, so null captions and images stay
	 * null.
	 */
	public Map<String, Object> fillReport(SmileDesignReportData data) {
		Map<String, Object> parameters = new HashMap<String, Object>();

		// DATE
		Calendar calendar = data.getDocumentDate();
		// Calendar.getTime turns the date into a java.util.Date; if no date is set, documentDate
		// is left out of the map entirely.
		if (calendar != null) {
			Date reportDate = calendar.getTime();
			parameters.put("documentDate", reportDate);
		}

		String baseReport = new String();

		System.out.println("Creating report: " + data.getDocumentTitle());

		parameters.put("imageLogo", data.getLogoImage());
		parameters.put("documentTitle", data.getDocumentTitle());

		parameters.put("labelPatientInformation",
				data.getLabelPatientInformation());
		parameters.put("labelClinicInformation",
				data.getLabelClinicInformation());
		parameters.put("labelComments", data.getLabelComments());
		parameters.put("labelReferringClinic", data.getLabelRefferingClinic());
		parameters.put("labelContactEmail", data.getLabelContactEmail());
		parameters.put("labelContactName", data.getLabelContactName());
		parameters.put("labelPatientName", data.getLabelPatientName());
		parameters.put("labelPatientId", data.getLabelPatientId());
		parameters.put("labelPatientAge", data.getLabelPatientAge());
		parameters.put("labelPatientGender", data.getLabelPatientGender());

		parameters.put("referringClinic", data.getReferringClinic());
		parameters.put("contactEmail", data.getContactEmail());
		parameters.put("contactName", data.getContactName());
		parameters.put("patientName", data.getPatientName());
		parameters.put("patientId", data.getPatientId());
		parameters.put("patientAge", data.getPatientAge());
		parameters.put("patientGender", data.getPatientGender());

		parameters.put("labelBeforeAfterImages", data.getLabelBeforeAfter());
		parameters.put("labelSmileDesign", data.getLabelSmileDesign());
		parameters
				.put("labelToothMeasurements", data.getLabelToothMeasurements());
		parameters.put("labelAnnotations", data.getLabelAnnotations());

		parameters.put("imageBefore", data.getBeforeImage());
		parameters.put("imageAfter", data.getAfterImage());
		parameters.put("imageSmile", data.getSmileImage());
		parameters.put("imageTeeth", data.getTeethImage());
		parameters.put("imageAnnotations", data.getAnnotationsImage());
		// The intraoral image goes under the key imageIO, not under a name matching its getter.
		parameters.put("imageIO", data.getIntraOralImage());
		parameters.put("comments", data.getDocumentComments());

		// The measurement collection is passed as one parameter, because the report's only data
		// source is an empty one.
		parameters.put("toothMeasurements", data.getToothMeasurements());
		
		// LABELS
		parameters.put("labelToothNumber", data.getLabelToothNumber());
		parameters.put("labelToothRatio", data.getLabelToothRatio());
		parameters.put("labelToothLength", data.getLabelToothLength());
		parameters.put("labelToothWidth", data.getLabelToothWidth());
		parameters.put("labelToothShade", data.getLabelToothShade());

		// REPORT_LOCALE is the JasperReports parameter that sets the locale used for formatting
		// inside the report.
		parameters.put("REPORT_LOCALE", RxRes.getLocale());
		return parameters;
	}

	/**
	 * Loads the template if none is cached and rebuilds m_jasperPrint from the current m_data. A
	 * JRException is printed, and any earlier print is left in place.
	 */
	public void generate() {
		try {
			int progressOneQuataSteps = 10;
			if (m_jasperReport == null) {
				loadJasperReport();
			}

			updateProgress();

			if (m_jasperReport != null) {
				Map<String, Object> parameters = fillReport(m_data);

				// JREmptyDataSource(1) supplies a single record with no fields, so the detail band
				// prints once and every value comes from the parameters.
				m_jasperPrint = JasperFillManager.fillReport(m_jasperReport,
						parameters, new JREmptyDataSource(1));

				// The image.dpi property is set after filling, on both the template and the print.
				m_jasperReport.setProperty("image.dpi", "600");
				m_jasperPrint.setProperty("image.dpi", "600");
				
				// Stores the language code of the current locale, for example "de", on the print.
				m_jasperPrint.setLocaleCode(RxRes.getLocale().getLanguage());
			}
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets PDF font files and UTF-8 encoding on styles named reportStyle and turns off
	 * blank-when-null; a style named reportBoldStyle gets the bold font. A null array is ignored.
	 */
	public void addPdfFontsToStyles(JRStyle[] styles) {
		if (styles == null) {
			return;
		}
		for (JRStyle style : styles) {
			if (style.getName().equals("reportStyle")) {
				style.setPdfEncoding("UTF-8");
				style.setPdfFontName("/com/yourcompany/fonts/times.ttf");
				style.setBlankWhenNull(false);
			}
			if (style.getName().equals("reportBoldStyle")) {
				style.setPdfFontName("/com/yourcompany/fonts/timesbd.ttf");
				style.setBlankWhenNull(false);
			}

		}
	}

	/**
	 * Writes the cached print, generating it if needed, to path. Returns the File on success.
	 * Returns null when generation produced no print or the export threw a JRException.
	 */
	public File exportToPdf(String path) {
		// file to export the report into
		File pdffile = new File(path);
		try {
			if (m_jasperPrint == null) {
				generate();
			}
			updateProgress();
			if (m_jasperPrint != null) {
				m_jasperPrint.setLocaleCode(RxRes.getLocale().getLanguage());
				JRPdfExporter exporter = new JRPdfExporter();
				exporter.setExporterInput(new SimpleExporterInput(m_jasperPrint));
				exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(
						pdffile.getAbsolutePath()));

				// These values become the PDF document properties for author, creator, subject and
				// title.
				SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
				configuration.setMetadataAuthor("ExampleVendor");
				configuration.setMetadataCreator("ExampleVendor Smile Design");
				configuration.setMetadataSubject("ExampleVendor Smile Design");
				configuration.setMetadataTitle("ExampleVendor Smile Design Report");

				exporter.setConfiguration(configuration);

				exporter.exportReport();
				System.out.println("SmileDesign report expored to pdf: "+path);
			} else
				pdffile = null;
		} catch (JRException e) {
			e.printStackTrace();
			pdffile = null;
		}
		return pdffile;
	}

	/**
	 * If generation fails, m_jasperPrint stays null and no viewer is shown.
	 */
	public void showReport() {

		if (m_jasperPrint == null) {
			generate();
		}
		if (m_jasperPrint != null) {
			// Passing false means closing the viewer window does not exit the JVM.
			JasperViewer.viewReport(m_jasperPrint, false);
		}

	}

	public void loadJasperReport() {
		m_jasperReport = loadTemplate(SMILEDESIGN_REPORT, m_ForceRecompilation);
	}

	/**
	 * Unlike loadJasperReport, this ignores m_ForceRecompilation and always compiles the .jrxml
	 * template.
	 */
	public void loadJasperReportXml() {
		m_jasperReport = loadTemplate(SMILEDESIGN_REPORT, true);
	}

	/**
	 * Fills sample data and runs generate; it neither shows nor exports the result.
	 */
	public static void main(String[] args) {
		SmileDesignReportGenerator _generator = new SmileDesignReportGenerator();

		SmileDesignReportData report = new SmileDesignReportData();
		report.setTestData();
		_generator.setReport(report);

		_generator.generate();
	}

	/**
	 * Takes effect only on the next template load; a template that is already cached is not
	 * reloaded.
	 */
	public void forceRecompilation(boolean forceRecompile) {
		m_ForceRecompilation = forceRecompile;
	}

	public void setProgressListener(ActionListener l) {
		m_progressListener = l;
	}

	/**
	 * Posts the event with invokeLater, so the listener runs later on the Swing event thread. Its
	 * source is the anonymous Runnable, and no amount of progress is sent.
	 */
	private void updateProgress() {
		if (m_progressListener == null) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ActionEvent event = new ActionEvent(
						this, PROGRESS_UPDATE,
						"progress_update");
				m_progressListener.actionPerformed(event);
			}
		});
	}
	
	/**
	 * Adds the JasperReports and HTML component jars through ExtJarLoader. Any Throwable is
	 * printed and swallowed, so the caller goes on even if a jar failed to load.
	 */
	public static void loadJars() {
		try {
			ExtJarLoader.addFile("jasperreports-6.0.0.jar");
			ExtJarLoader.addFile("jasperreports-fonts-6.0.0.jar");
			ExtJarLoader.addFile("htmlcomponent.jar");
		} catch (Throwable th) {
			th.printStackTrace(System.out);
		}
	}	

	/**
	 * Loads the jars and then exports to the given path, and does not return until the export has
	 * finished.
	 */
	public void exportToPdfAsync(final String abolutePath) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				loadJars();
				SmileDesignReportGenerator.this.exportToPdf(abolutePath);
			}
		};

		Thread thread = new Thread(runnable);
		// Thread.run executes the runnable directly on the calling thread, so the export has
		// finished before join is reached.
		thread.run();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
}
