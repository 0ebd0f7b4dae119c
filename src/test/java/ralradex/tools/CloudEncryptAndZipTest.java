package ralradex.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cloud package's encryption and encrypted zip, each with its reverse.
 */
class CloudEncryptAndZipTest
{
	@TempDir
	Path m_Dir;

	@Test
	void encryptedStreamAndTextDecryptBack()
	{
		byte[] data = new byte[5000];
		// A fixed seed keeps the data the same on each run.
		new Random(3).nextBytes(data);
		CloudEncryptAndZip cez = new CloudEncryptAndZip();

		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		cez.encryptFile(new ByteArrayInputStream(data), encrypted, "case password");
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		cez.decryptFile(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, "case password");

		// A differing size shows the input was not copied through unchanged.
		assertNotEquals(data.length, encrypted.size());
		assertArrayEquals(data, decrypted.toByteArray());

		String hex = cez.encryptString("notes of the case", "pw");
		assertEquals("notes of the case", CloudEncryptAndZip.decryptString(hex, "pw"));
		// A wrong password gives null, not an exception or garbled text.
		assertEquals(null, CloudEncryptAndZip.decryptString(hex, "other pw"));
	}

	@Test
	void emptyStreamEncryptsAndDecryptsBack()
	{
		CloudEncryptAndZip cez = new CloudEncryptAndZip();
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// Empty input has to succeed both ways and come back empty, not fail on a zero-length
		// read.
		assertTrue(cez.encryptFile(new ByteArrayInputStream(new byte[0]), encrypted, "case password"));
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		assertTrue(cez.decryptFile(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, "case password"));
		assertEquals(0, decrypted.size());
	}

	@Test
	void zippedFolderExtractsOnlyWithItsPassword() throws Exception
	{
		Path src = Files.createDirectories(m_Dir.resolve("case"));
		Files.write(src.resolve("content.xml"), "<case/>".getBytes("UTF-8"));
		Files.createDirectories(src.resolve("images"));
		byte[] image = new byte[3000];
		new Random(5).nextBytes(image);
		// A file in a subfolder checks that nested paths survive the zip.
		Files.write(src.resolve("images").resolve("1.dcm"), image);
		String zip = m_Dir.resolve("case.zip").toString();

		CloudEncryptAndZip cez = new CloudEncryptAndZip();
		assertTrue(cez.zipFolderAtOnce(src.toString(), zip, "secret"));
		assertTrue(CloudEncryptAndZip.isZipPWEncrypted(zip));

		// The failed attempt gets its own folder so nothing it leaves behind can mix with the good
		// extraction.
		assertFalse(cez.extractZip(zip, m_Dir.resolve("wrong").toString(), "guess"));

		File out = m_Dir.resolve("out").toFile();
		assertTrue(cez.extractZip(zip, out.getPath(), "secret"));
		assertArrayEquals("<case/>".getBytes("UTF-8"), Files.readAllBytes(new File(out, "content.xml").toPath()));
		// java.io.File also accepts "/" as a separator on Windows, so this path works on both.
		assertArrayEquals(image, Files.readAllBytes(new File(out, "images/1.dcm").toPath()));
	}
}
