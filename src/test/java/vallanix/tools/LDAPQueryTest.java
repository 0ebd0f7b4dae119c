package vallanix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.spi.LoginModule;

import org.junit.jupiter.api.Test;

class LDAPQueryTest
{
	/** Signs on with a ticket of the user; the login files name it in the working folder. */
	public static class TicketModule implements LoginModule
	{
		private Subject subject;

		public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options)
		{
			this.subject = subject;
		}

		public boolean login()
		{
			return true;
		}

		public boolean commit()
		{
			subject.getPrincipals().add(new KerberosPrincipal("JSmith@CORP.EXAMPLE.COM"));
			return true;
		}

		public boolean abort()
		{
			return true;
		}

		public boolean logout()
		{
			return true;
		}
	}

	/** The ticket's user is read from the sign-on and accepted whatever the case of name and domain, while another user is still refused. */
	@Test
	void signedOnUserMatchesTheTicketIgnoringCase() throws Exception
	{
		File krb5 = new File("krb5.ini");
		File login = new File("login.conf");
		assertFalse(krb5.exists() || login.exists(), "login files already in the working folder");
		try {
			Files.writeString(krb5.toPath(), "");
			Files.writeString(login.toPath(), "SignedOnUserLoginContext { " + TicketModule.class.getName() + " required; };\n");
			LDAPQuery query = new LDAPQuery("127.0.0.1", "JSmith@CORP.EXAMPLE.COM");

			assertEquals("jsmith@corp.example.com", LDAPQuery.GetTicketPrincipalName());
			assertTrue(query.AuthSignedOnUserForLDAP("jsmith@corp.example.com"));
			assertTrue(query.AuthSignedOnUserForLDAP("JSmith@CORP.EXAMPLE.COM"));
			assertFalse(query.AuthSignedOnUserForLDAP("JDoe@CORP.EXAMPLE.COM"));
		} finally {
			krb5.delete();
			login.delete();
		}
	}
}
