package belsatec.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import solmetra.typesg.User;

/**
 * The password check of the login: hashing the typed password with the stored hash as salt gives
 * the stored hash only for the right password.
 */
class RxCrTest
{
	@Test
	void storedHashMatchesOnlyTheRightPassword()
	{
		String stored = RxCr.crypt("Secret1");
		// The hash must fit the stored password field.
		assertTrue(stored.length() <= User.LEN_Password);
		assertEquals(stored, RxCr.crypt(stored, "Secret1"));
		// Only the case of one letter differs, and the hash must change.
		assertNotEquals(stored, RxCr.crypt(stored, "secret1"));
	}
}
