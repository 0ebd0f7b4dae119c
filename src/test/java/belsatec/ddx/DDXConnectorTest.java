package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxApplication;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.User;

/**
 * The connection settings save a changed key of the user to the server.
 */
class DDXConnectorTest
{
	@Test
	void changedPrivateKeyIsSaved()
	{
		final List<CUser> saved = new ArrayList<CUser>();
		// The server answers only three calls, and any other call fails the test with its name.
		// getUser hands back its argument, and each updateUser is recorded.
		final IResourceProxy server = (IResourceProxy) Proxy.newProxyInstance(IResourceProxy.class.getClassLoader(),
			new Class<?>[] { IResourceProxy.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "getUser":
						return args[0];
					case "getCUser":
						return null;
					case "updateUser":
						saved.add((CUser) args[1]);
						return args[1];
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			});
		// The application gives the connector nothing but that server.
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(IRxApplication.class.getClassLoader(),
			new Class<?>[] { IRxApplication.class }, (proxy, method, args) -> {
				if (method.getName().equals("getResourceProxy"))
					return server;
				throw new UnsupportedOperationException(method.getName());
			});

		CPerson person = new CPerson(new Person(), null, null);
		// A public key is set so the test shows it survives when only the private key changes.
		person.setDDXPublicKey("public-1");
		person.setDDXPrivateKey("private-1");
		person.setAttrib(153, "practice@example.com");
		User user = new User();
		user.setUsername("admin");
		DDXConnector connector = new DDXConnector(app);
		connector.setUser(new CUser(person, user, null, null));

		// Only the private key field is changed before the save.
		connector.m_PrvKeyField.setText("private-2");
		connector.saveOrUpdateChangedCloudValues();

		// Exactly one update, carrying the old public key and the new private key.
		assertEquals(1, saved.size());
		assertEquals("public-1", saved.get(0).getCPerson().getDDXPublicKey());
		assertEquals("private-2", saved.get(0).getCPerson().getDDXPrivateKey());
	}
}
