package ralradex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TxtEncrypterTest
{
	@Test
	void cloudUserPasswordRoundTrip()
	{
		String encrypted = CloudTools.encryptCloudUserPassword("s3cret pw");
		assertNotEquals("s3cret pw", encrypted);
		assertEquals("s3cret pw", CloudTools.decryptCloudUserPassword(encrypted));
	}

	@Test
	void casePasswordRoundTripWithGeneratedKeys()
	{
		// A fresh key pair each run, so the round trip does not depend on any stored key.
		KeysGenerator keys = new KeysGenerator();
		keys.createKeys();
		String encrypted = CloudTools.encryptPassword("case-0042", keys.getPublicKey());
		assertNotEquals("case-0042", encrypted);
		assertEquals("case-0042", CloudTools.decryptPassword(encrypted, keys.getPrivateKey()));
	}

	@Test
	void passwordStringAndFileRoundTrip(@TempDir Path dir) throws Exception
	{
		assertEquals("x", CloudTools.decryptString(new TxtEncrypter("pw").encrypt("x"), "pw", 2));
		// A wrong password gives null rather than throwing.
		assertNull(new TxtEncrypter("other").decrypt(new TxtEncrypter("pw").encrypt("case text")));

		File plain = dir.resolve("plain.bin").toFile();
		Files.write(plain.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
		File crypted = dir.resolve("crypted.bin").toFile();
		new TxtEncrypter("pw").encrypt(new FileInputStream(plain), new java.io.FileOutputStream(crypted));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A new instance with the same password decrypts, so nothing held in the encrypting
		// instance is needed.
		new TxtEncrypter("pw").decrypt(new FileInputStream(crypted), out);
		assertEquals("file content", out.toString(StandardCharsets.UTF_8));
	}
}
