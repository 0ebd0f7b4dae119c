package renvitec.axceph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvitec.tools.AxCephXMLHandler;

/**
 * The session files as MainImageFrame writes them are read back as IntegrationController reads
 * them.
 */
class IntegrationXMLTest {

	@TempDir
	Path m_Dir;

	@Test
	void integrationFilesRoundTrip() {
		// as MainImageFrame builds integration.xml
		AxCephRomexisXML xml = new AxCephRomexisXML();
		AxCeph axCeph = new AxCeph();
		axCeph.setAction(new AxAction("open", "12_superimposition.acxs"));
		AxDocument doc = new AxDocument();
		doc.setId("12");
		doc.setDocType("analysis");
		doc.addFile(new AxFile("12_analysis.acx", "analysis", "20240101", ""));
		AxFile image = new AxFile("ceph.png", "image", "20240102", "12");
		image.setStageID("3");
		image.setCalibration("0.1");
		doc.addFile(image);
		axCeph.addDocument(doc);
		// The null document has to be dropped: the read-back list holds only the analysis
		// document.
		axCeph.addDocument(null);
		xml.setComID(AxCephRomexisXML.GeneratePassPhrase());
		xml.setLanguage("en");
		xml.setPatient(new AxPatient("P-7", "Doe Jane", 19800102, "F", ""));
		xml.setAxCeph(axCeph);
		xml.setRomexis(new Romexis());
		String path = m_Dir.resolve("integration.xml").toString();
		assertTrue(AxCephXMLHandler.writeXml(path, xml));
		String resultPath = m_Dir.resolve("result.xml").toString();
		assertTrue(AxCephXMLHandler.writeXml(resultPath, new AxCephResultXML()));
		// Taken just before the status file is written; the status value is compared with it in
		// milliseconds.
		long before = System.currentTimeMillis();
		String statusPath = m_Dir.resolve("status.xml").toString();
		assertTrue(AxCephXMLHandler.writeXml(statusPath, new RxStatusXML()));

		// as IntegrationController reads them
		AxCephRomexisXML read = AxCephXMLHandler.readAxCephRomexisXml(path);
		assertNotNull(read);
		assertEquals("P-7", read.getPatient().getPIDOutside());
		assertEquals("Doe Jane", read.getPatient().getNameOfPatient());
		@SuppressWarnings("unchecked")
		LinkedList<AxDocument> returned = (LinkedList<AxDocument>) read.getRomexis().getDocuments().clone();
		assertTrue(returned.isEmpty());
		LinkedList<AxDocument> docs = read.getAxCeph().getDocuments();
		assertEquals(1, docs.size());
		AxDocument d = docs.get(0);
		assertEquals("analysis", d.getDocType());
		// The suffix comes from the file name 12_analysis.acx.
		assertEquals("acx", d.getFilesByFileType("analysis").get(0).getFileTypeSuffix());
		// Written as "image" and looked up as "IMAGE", so the lookup ignores case.
		AxFile f = d.getFilesByFileType("IMAGE").get(0);
		assertEquals("12", f.getRefID());
		assertEquals("3", f.getStageID());
		assertEquals("open", read.getAxCeph().getAction().getAction());

		// A result written fresh reads back as running.
		assertEquals(AxCephResultXML.STATUS_RUNNING, AxCephXMLHandler.readResultXml(resultPath).getResultStatus());
		// The status time may be at most 3 s older than the time taken before writing it.
		assertTrue(before - AxCephXMLHandler.readStatusXml(statusPath).getStatusValue() < 3000L);
		// A missing file gives null rather than an exception.
		assertEquals(null, AxCephXMLHandler.readResultXml(new File(m_Dir.toFile(), "missing.xml").getPath()));
	}
}
