package sytavio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import sytavio.res.ResDR;

import evronia.iserver.IDentalRecordProxy;

/**
 * The materials page of the dental record's admin module tells the user when the server does not
 * store a new material.
 */
class MaterialsManagementPanelTest {

	@Test
	void newMaterialTheServerFailsToStoreIsTold() throws Exception {
		IDentalRecordProxy server = (IDentalRecordProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDentalRecordProxy.class }, (p, m, a) -> {
					if (m.getName().equals("selectMaterials"))
						return new LinkedList<>();
					throw new RemoteException("connection lost");
				});
		JFrame owner = new JFrame();
		MaterialsManagementPanel[] panel = new MaterialsManagementPanel[1];
		onEDT(() -> {
			panel[0] = new MaterialsManagementPanel(owner, server);
			owner.add(panel[0]);
			find(panel[0], JList.class, l -> true).setSelectedIndex(0);
		});

		// the user enters a new material in the group
		JButton add = find(panel[0], JButton.class, b -> ResDR.L_NEW_MATERIAL.equals(b.getText()));
		SwingUtilities.invokeLater(add::doClick);
		MaterialEntryDialog entry = showing(MaterialEntryDialog.class);
		assertNotNull(entry, "the new button shows no material dialog");
		onEDT(() -> {
			find(entry, RxTextField.class, f -> true).setText("Composite A2");
			find(entry, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
		});
		assertEquals(Boolean.TRUE, waitFor(() -> !entry.isShowing()), "the material dialog does not close");

		JOptionPane told = inDialog(JOptionPane.class, x -> String.valueOf(x.getMessage()).contains("connection lost"));
		assertNotNull(told, "the failed insert is not told");
		assertEquals(JOptionPane.ERROR_MESSAGE, told.getMessageType());
		onEDT(() -> {
			SwingUtilities.getWindowAncestor(told).dispose();
			owner.dispose();
		});
	}
}
