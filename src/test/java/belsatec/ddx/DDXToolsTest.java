package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The files of a case response keep their own creation date and originator, also when a file
 * leaves one of them out or has an empty name.
 */
class DDXToolsTest
{
	@Test
	void filesOfCaseKeepTheirOwnValues() throws Exception
	{
		// The first file has no created element and the third has an empty src, each next to a
		// file that has them.
		String xml = "<response><files>"
			+ "<file><src>scan.stl</src><originator>lab</originator></file>"
			+ "<file><src>photo.jpg</src><created>2024-01-02</created><originator>practice</originator></file>"
			+ "<file><src></src><created>2024-01-03</created><originator>practice</originator></file>"
			+ "</files></response>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		ArrayList<CaseFileXML> files = DDXTools.getFilesOfCase(doc);
		assertEquals(3, files.size());
		// "scan.stl|" means the created value is an empty string, as null would be joined as
		// "null"; it is not taken from the next file.
		assertEquals("scan.stl|", files.get(0).getImage_name() + "|" + files.get(0).getImage_created());
		assertEquals("lab", files.get(0).getImage_originator());
		assertEquals("photo.jpg|2024-01-02", files.get(1).getImage_name() + "|" + files.get(1).getImage_created());
		// An empty name stays empty, and the file keeps its own date.
		assertEquals("|2024-01-03", files.get(2).getImage_name() + "|" + files.get(2).getImage_created());
	}
}
