package belsatec.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * One-way hashing of user passwords, in the manner of crypt(3): a hash starts with a two-character
 * salt, and hashing a password again with a stored hash as the salt source gives that same stored
 * hash when the password is right. A hash is 24 characters: the salt and 22 characters of the
 * SHA-256 digest of salt and password.
 */
public final class RxCr
{
	private static final String SALT_CHARS =
		"./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final SecureRandom m_Random = new SecureRandom();

	private RxCr()
	{
	}

	/**
	 * Hashes a new password with a fresh random salt.
	 *
	 * @param password the password in plain text
	 * @return the hash to store
	 */
	public static String crypt(String password)
	{
		// Two characters out of 64 give 4096 possible salts.
		String salt = "" + SALT_CHARS.charAt(m_Random.nextInt(SALT_CHARS.length()))
			+ SALT_CHARS.charAt(m_Random.nextInt(SALT_CHARS.length()));
		return crypt(salt, password);
	}

	/**
	 * Hashes a password with the salt taken from the first two characters of saltSource, which may
	 * be a stored hash.
	 *
	 * @param saltSource a stored hash, or a two-character salt
	 * @param password the password in plain text
	 * @return the hash; equal to a stored hash given as saltSource when the password matches
	 */
	public static String crypt(String saltSource, String password)
	{
		// A short source is padded with dots: "a" becomes "a." and "" becomes "..". A null source
		// becomes "nu" by string concatenation.
		String salt = (saltSource + "..").substring(0, 2);
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest((salt + password).getBytes(StandardCharsets.UTF_8));
			String encoded = Base64.getEncoder().withoutPadding().encodeToString(digest)
				.replace('+', '.');
			// The 32-byte digest encodes to 43 characters; the first 22 are kept, so a hash is
			// always 24 characters long.
			return salt + encoded.substring(0, 22);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
