package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;

class DicomToolsTest
{
	/**
	 * If the padding were a trailing zero, id 5 padded would spell the same digits as id 50. These
	 * two ids keep that apart.
	 */
	@Test
	void idsThatDifferOnlyByATrailingZeroGiveDifferentUids()
	{
		// the root, this date and time and the id 5 make an odd length, so the UID is padded
		assertNotEquals(DicomTools.generateImageInfoUID(imageInfo(5)), DicomTools.generateImageInfoUID(imageInfo(50)));
		assertNotEquals(DicomTools.generateStudySeriesUID(study(5)), DicomTools.generateStudySeriesUID(study(50)));
	}

	private static ImageInfo imageInfo(int id)
	{
		ImageInfo info = new ImageInfo();
		info.setImageDate(20240101);
		info.setImageTime(93000);
		info.setImageID(id);
		return info;
	}

	private static CStudy study(int id)
	{
		Study study = new Study();
		study.setStudyDate(20240101);
		study.setStudyTime(93000);
		study.setStudyID(id);
		return new CStudy(study, null);
	}
}
