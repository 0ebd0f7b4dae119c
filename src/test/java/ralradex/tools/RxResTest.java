package ralradex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RxResTest {

	@Test
	void bundleFromQuotedAltPathIsReadAndTrimmed(@TempDir File dir) throws Exception {
		// Properties files keep trailing spaces of a value, so "Okay" shows that getResString
		// trims them.
		Files.writeString(new File(dir, "TestTexts_en.properties").toPath(), "L_OK = Okay  \n");
		// The quotes must be stripped by setAltPath for the folder to be found.
		RxRes.setAltPath("\"" + dir.getPath() + "\"");
		ResourceBundle bundle = RxRes.getResBundle("TestTexts");
		assertEquals("Okay", RxRes.getResString(bundle, "L_OK"));
		assertEquals("fallback", RxRes.getResString(bundle, "L_MISSING", "fallback"));
		// A null bundle gives the default instead of throwing.
		assertEquals("fallback", RxRes.getResString(null, "L_OK", "fallback"));
	}
}
