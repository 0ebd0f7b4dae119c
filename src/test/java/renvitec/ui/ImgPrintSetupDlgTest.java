package renvitec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import static belsatec.client.RxClientFixture.find;

import java.lang.reflect.Proxy;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

/**
 * The 2D module's print setup: OK with a margin left as a lone decimal point (the field takes only
 * digits, one point and one minus sign, a comma typed becomes a point).
 */
class ImgPrintSetupDlgTest {

	@Test
	void okWithUnfinishedMarginSavesTheOtherSettingsAndCloses() throws Exception {
		// the server stores each local setting as it is given
		IBaseProxy proxy = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBaseProxy.class },
				(p, m, a) -> m.getName().equals("insertLocalSetting") ? a[0] : m.getName().equals("updateLocalSetting") ? a[1] : null);
		CLocalSettings settings = new CLocalSettings(new LinkedList<LocalSetting>());
		SwingUtilities.invokeAndWait(() -> {
			ImgPrintSetupDlg dlg = new ImgPrintSetupDlg(null, null, new Device(), proxy, settings, false);
			RxTextField top = find(dlg, RxTextField.class, f -> true);
			RxTextField bottom = find(dlg, RxTextField.class, f -> f != top);
			top.setText("1.5");
			bottom.setText(".");
			find(dlg, JCheckBox.class, b -> "Shrink To Fit To Page".equals(b.getText())).setSelected(false);
			dlg.onOK();
			assertFalse(dlg.isDisplayable(), "OK does not close the dialog");
		});
		assertEquals(1.5, CLocalSettings.getDoubleValue(72, -1));
		assertEquals(-1, CLocalSettings.getDoubleValue(73, -1));
		assertEquals(0, CLocalSettings.getIntVal(76, 1));
	}
}
