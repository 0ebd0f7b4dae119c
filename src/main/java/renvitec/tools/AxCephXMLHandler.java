/*
 * Writes integration data as a UTF-8 XML file and reads three XML document types back through the
 * Simple XML Persister. None of the methods lets an exception escape from file or parse errors.
 * Instead they log or print the error, and then writeXml returns false and the readers return
 * null, so callers must check the result.
 */
package renvitec.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.core.Persister;

import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.IIntegrationXML;
import renvitec.axceph.RxStatusXML;

import ralradex.tools.RxLogWriter;

public class AxCephXMLHandler {

	/**
	 * The encoding used for the writer in writeXml. The readers hand a raw byte stream to the
	 * Persister instead.
	 */
	public static final String DEFAULT_CHARSET = "UTF-8"; 
	
	/* Write IIntegrationXML to a file as defined by dest path */ 
	public static boolean writeXml(String destPath, IIntegrationXML xmlData) {
		
		File dest  = new File(destPath);
		OutputStreamWriter writer = null;
		
		// Opening a FileOutputStream creates or truncates the file. If opening fails, the error is
		// printed and writer stays null, and the check below turns that into a logged error and
		// false.
		try {
			writer = new OutputStreamWriter(new FileOutputStream(dest), DEFAULT_CHARSET);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException fileNotFound) {
			fileNotFound.printStackTrace();
		}

		if (writer != null) {

			String stringData = xmlData.generateXML();

			try {
				// The inner finally closes the writer even when write or flush fails. The outer
				// catches turn any failure, including one from close, into false.
				try {
					writer.write(stringData);
					writer.flush();
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
				return false;
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return false;
			}

		} else {
			RxLogWriter.writeLogMsg("Error creating xml file.", true);
			return false;
		}
		
		return true;
	}
	
	/* Read result xml data from a given path */
	public static AxCephResultXML readResultXml(String sourcePath) {

		// Stays null on any failure, and null is what the caller receives.
		AxCephResultXML axCephResultXML = null;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(sourcePath);
			Persister persister = new Persister();
			// The Persister maps the XML onto the annotated AxCephResultXML class. Its read method
			// declares Exception, so the catches below go from specific to general.
			axCephResultXML = persister.read(AxCephResultXML.class, fis);

		} catch (FileNotFoundException e) {
			RxLogWriter.writeLogMsg("Result xml file was not found.", true);
		} catch (XMLStreamException xmlError) {
			// A malformed document is logged with a readable message. Other parse or mapping
			// errors only print a stack trace.
			RxLogWriter.writeLogMsg("Result xml file was corrupted.", true);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				// Closing in finally releases the file handle whether or not the read succeeded.
				if (fis != null) fis.close();
				fis = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return axCephResultXML;
	}
	
	/* Read status xml data from a given path */
	public static RxStatusXML readStatusXml(String sourcePath) {
		
		RxStatusXML statusXML = null;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(sourcePath);
			Persister persister = new Persister();
			// Follows the same pattern as readResultXml, but maps the file onto RxStatusXML.
			statusXML = persister.read(RxStatusXML.class, fis);

		} catch (FileNotFoundException e) {
			RxLogWriter.writeLogMsg("Status xml file was not found.", true);
		} catch (XMLStreamException xmlError) {
			RxLogWriter.writeLogMsg("Status xml file was corrupted.", true);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				if (fis != null) fis.close();
				fis = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return statusXML;
	}
	
	/* Read integration xml data from a given path */
	public static AxCephRomexisXML readAxCephRomexisXml(String sourcePath) {
		
		System.out.println("Trying to read "+sourcePath);
		
		AxCephRomexisXML axCephRomexisXML = null;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(sourcePath);
			Persister persister = new Persister();
			// Follows the same pattern again, mapping the file onto AxCephRomexisXML. Here close
			// failures are also printed to System.out.
			axCephRomexisXML = persister.read(AxCephRomexisXML.class, fis);

		} catch (FileNotFoundException e) {
			RxLogWriter.writeLogMsg("Integration xml file was not found.", true);
		} catch (XMLStreamException xmlError) {
			RxLogWriter.writeLogMsg("Integration xml file was corrupted.", true);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				if (fis != null) fis.close();
				fis = null;
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		
		return axCephRomexisXML;
	}
	
}
