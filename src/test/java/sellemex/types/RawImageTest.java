package sellemex.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RawImageTest
{
	@Test
	void shortReconstructionFileKeepsTheFramesItHolds(@TempDir Path dir) throws Exception
	{
		// 2 frames of 2 x 2 samples, each sample 100 (big-endian), for a volume of 3 frames
		File rec = dir.resolve("short.rec").toFile();
		// 2 frames of 2 x 2 samples at 2 bytes each make 16 bytes.
		byte[] frames = new byte[2 * 2 * 2 * 2];
		// In big-endian order the odd bytes are the low bytes, so each sample reads 100.
		for (int i = 1; i < frames.length; i += 2)
			frames[i] = 100;
		try (FileOutputStream out = new FileOutputStream(rec))
		{
			out.write(frames);
		}

		// The volume is asked for 3 frames but the file holds 2. The image must keep the 2 read
		// rather than fail or add a frame.
		RawImage image = RawImage.readRawImage(rec.getPath(), false, 2, 2, 3, false);

		assertEquals(2, image.getNumFrames());
		for (int f = 0; f < image.getNumFrames(); f++)
			for (short v : image.getData16()[f])
				assertEquals(100, v);
	}
}
