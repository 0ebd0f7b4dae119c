package vallanix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralradex.types.RxSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * An STL file of a case is imported under its file name, with the tooth numbers it holds turned
 * from universal (ADA) numbers into FDI codes, and gets its CAD file type attribute.
 */
class CadCamImporterTest
{
	@Test
	void stlImportedUnderNameWithFdiToothNumbers(@TempDir File dir) throws Exception
	{
		File stl = new File(dir, "bridge 3-5.stl");
		// An ASCII STL with no facets; only the file name matters to this test.
		Files.write(stl.toPath(), "solid bridge\nendsolid bridge\n".getBytes("US-ASCII"));
		// Global setting 100 is fixed at 0, so a value left by another test cannot change the
		// result.
		RxSettings.replaceGN(100, 0);

		ImageInfo caseInfo = new ImageInfo();
		caseInfo.setImageID(41);
		CImage caseImage = new CImage(caseInfo, new byte[0]);
		CImage imported = new CImage(new ImageInfo(), new byte[0]);
		List<Object> names = new ArrayList<Object>();
		List<ImageAttrib> attribs = new ArrayList<ImageAttrib>();

		I3DImagingServices imaging = (I3DImagingServices) Proxy.newProxyInstance(
			I3DImagingServices.class.getClassLoader(), new Class<?>[] { I3DImagingServices.class },
			(p, m, a) -> {
				// Only the nine-argument importSTLFile overload is answered: argument 4 is the
				// name, argument 6 the case image's ID.
				if (m.getName().equals("importSTLFile") && a.length == 9) {
					names.add(a[4]);
					assertEquals(41, a[6]);
					return imported;
				}
				throw new UnsupportedOperationException(m.getName());
			});
		IImagingProxy server = (IImagingProxy) Proxy.newProxyInstance(
			IImagingProxy.class.getClassLoader(), new Class<?>[] { IImagingProxy.class },
			(p, m, a) -> {
				if (m.getName().equals("updateImageAttrib")) {
					attribs.add((ImageAttrib) a[1]);
					return a[1];
				}
				throw new UnsupportedOperationException(m.getName());
			});

		CImage res = CadCamImporter.importStl(imaging, server, caseImage, null, null, stl, stl.getName(), 2,
			"A1", CadCamImporter.RUN_MODE_NEW);

		assertSame(imported, res);
		// Universal teeth 3 and 5 are FDI 16 and 14, so "bridge 3-5" becomes "Bridge 16-14", with
		// the first letter capitalised.
		assertEquals(List.of("Bridge 16-14"), names);
		assertEquals(1100, attribs.get(0).getAttribType());
		// The attribute's value is the 2 passed to importStl.
		assertEquals(2, attribs.get(0).getIntValue());
	}
}
