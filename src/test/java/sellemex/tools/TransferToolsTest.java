package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

class TransferToolsTest
{
	/**
	 * JUnit creates and removes this directory for each test.
	 */
	@TempDir
	Path m_Dir;

	@Test
	void exportsToAGivenXmlFile()
	{
		// an image without 3D views, written to a path that already names the xml file
		File xml = m_Dir.resolve("view.xml").toFile();
		// The path names the file itself. The length check shows the export wrote to that file.
		assertTrue(TransferTools.exportCImageValues(new CImage(new ImageInfo(), null), xml.getPath()));
		assertTrue(xml.length() > 0);
	}
}
