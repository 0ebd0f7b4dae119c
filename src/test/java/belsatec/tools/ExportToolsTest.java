package belsatec.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * The image info file of an export gives back the image's diagnose when it is imported again,
 * also when the findings follow it in the file.
 */
class ExportToolsTest
{
	@TempDir
	File m_Folder;

	@Test
	void diagnoseReadBackAsWritten() throws Exception
	{
		StringBuilder longText = new StringBuilder();
		// The loop makes the text longer than 250 characters, and it must come back whole.
		while (longText.length() <= 250)
			longText.append("Periapical lesion at 36, follow up in six months. ");
		assertEquals(longText.toString(), roundTrip(longText.toString()));
		// A diagnose holding "=" must also come back unchanged.
		assertEquals("Bone level = 2 mm below the crest", roundTrip("Bone level = 2 mm below the crest"));
	}

	private String roundTrip(String _diagnose) throws Exception
	{
		Person person = new Person();
		person.setLastName("Sample");
		person.setFirstName("Patient");
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_PAN);
		info.setImageFormat("png");
		CImage image = new CImage(info, null);
		image.setDiagnose(_diagnose);
		// The findings are written after the diagnose, so reading must stop the diagnose where the
		// findings start.
		image.setRadiologicalFindings("Caries at 46");
		File file = new File(m_Folder, "image.txt");
		ExportTools.writeImageInfoFile(image, new CPatient(person, null), null, file.getPath(), false);

		// A fresh image with empty info, so its diagnose can only come from the file.
		CImage imported = new CImage(new ImageInfo(), null);
		ExportTools.updateInfoFromFile(file.getPath(), imported, null);
		return imported.getDiagnose();
	}
}
