package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

class TransferToolsTest
{
	@TempDir
	Path m_Dir;

	@Test
	void exportsToAGivenXmlFile()
	{
		// an image without 3D views, written to a path that already names the xml file
		File xml = m_Dir.resolve("view.xml").toFile();
		assertTrue(TransferTools.exportCImageValues(new CImage(new ImageInfo(), null), xml.getPath()));
		assertTrue(xml.length() > 0);
	}

	@Test
	void importsTheExportedFileButNoneWithAnotherClass() throws Exception
	{
		CImage image = new CImage(new ImageInfo(), null);
		image.replaceAttribute(CImage.AT_CADCAM_CASENAME, "Case 7");
		File xml = m_Dir.resolve("view.xml").toFile();
		assertTrue(TransferTools.exportCImageValues(image, xml.getPath()));
		CImage read = new CImage(new ImageInfo(), null);
		TransferTools.importCImageValues(read, xml.getPath());
		assertEquals("Case 7", read.getStringAttrib(CImage.AT_CADCAM_CASENAME));

		// the same file holding one more object, of a class the export never writes, is not read
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		Files.write(xml.toPath(), text.replace("</java>", "<object class=\"javax.swing.JButton\"/></java>").getBytes(StandardCharsets.UTF_8));
		read = new CImage(new ImageInfo(), null);
		TransferTools.importCImageValues(read, xml.getPath());
		assertNull(read.getStringAttrib(CImage.AT_CADCAM_CASENAME));
	}
}
