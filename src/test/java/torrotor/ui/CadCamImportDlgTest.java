package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import solmetra.iserver.IResourceProxy;

/**
 * A new patient for a CAD/CAM case that the server fails to insert is not handed on as created.
 */
class CadCamImportDlgTest
{
	@Test
	void failedInsertGivesNoPatient() throws Exception
	{
		IResourceProxy resource = (IResourceProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IResourceProxy.class }, (proxy, method, args) -> {
					// No person matches, so a new one must be inserted; every other call, the
					// insert too, throws.
					if (method.getName().equals("selectPerson"))
						return new LinkedList<Object>();
					throw new RemoteException("insert failed");
				});
		// Null: the patient is not handed back when the insert failed.
		assertNull(CadCamImportDlg.createNewPatient(null, resource, "Anna", "Case", "C-17"));
	}
}
