package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TexturizedRangeDataTest
{
	/** A range file that isn't there is reported when the data is made, not as a crash when the geometry is asked for later. */
	@Test
	void missingFileIsReported(@TempDir Path dir)
	{
		String name = new File(dir.toFile(), "range.txt").getPath();
		assertThrows(IllegalArgumentException.class, () -> new TexturizedRangeData(name).getGeometryInfo(false));
	}
}
