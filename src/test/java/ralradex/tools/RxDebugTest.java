package ralradex.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RxDebugTest {

	@Test
	void intBufferIsReadBackWhole(@TempDir File dir) {
		String fileName = new File(dir, "buffer.bin").getPath();
		int[] values = { 300, -5, 70000, 7 };
		RxDebug.writeToFile(fileName, values);
		int[] read = new int[values.length];
		RxDebug.readFromFile(fileName, read);
		assertArrayEquals(values, read);
	}
}
