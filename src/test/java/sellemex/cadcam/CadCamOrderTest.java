package sellemex.cadcam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.res.img.ResImg;
import belsatec.uikit.DateComboBox;

import sellemex.iclient.ICadCamServices;

import torrotor.module.ImgCadCamModule;
import torrotor.res.ResImg3D;
import torrotor.ui.CadCamOrderForm;

/**
 * The order form's Close button asks to discard changes only when the open order was changed:
 * not for an order opened again and left as it was, but for one whose order date was changed. The
 * CAD/CAM module reads a saved order back from its XML. A save whose upload fails says so and
 * leaves no temp file of the order behind.
 */
class CadCamOrderTest {

	@Test
	void closeAsksToDiscardOnlyAfterAChange() throws Exception {
		JFrame owner = new JFrame();
		ICadCamServices module = (ICadCamServices) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICadCamServices.class }, (p, m, a) -> null);
		CadCamOrder order = new CadCamOrder();
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.MARCH, 5, 9, 30, 0);
		order.setOrderDate(day);
		// the first session fills the order from the form; its prompt is answered with discard
		close(form(owner, module, order));

		assertFalse(close(form(owner, module, order)), "an unchanged order asks to discard changes");

		CadCamOrderForm changed = form(owner, module, order);
		SwingUtilities.invokeAndWait(() -> {
			Calendar other = Calendar.getInstance();
			other.set(2024, Calendar.MARCH, 8);
			find(changed, DateComboBox.class, x -> true).setDate(other);
		});
		assertTrue(close(changed), "a changed order date does not ask to discard changes");
		SwingUtilities.invokeAndWait(owner::dispose);
	}

	@Test
	void moduleReadsASavedOrderButNoneWithAnotherClass() {
		CadCamOrder order = new CadCamOrder();
		order.setOrderName("Crown 11");
		order.setOrderDate(Calendar.getInstance());
		OrderRestoration restoration = new OrderRestoration();
		restoration.setSelectedShade(new Shade("A2", Color.WHITE));
		order.getRestorations().add(restoration);
		// written as the order form saves it
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(order);
		encoder.close();
		ImgCadCamModule module = new ImgCadCamModule();
		CadCamOrder read = module.populateOrderObjFromXml(out.toByteArray());
		assertEquals("Crown 11", read.getOrderName());
		assertEquals("A2", read.getRestorations().get(0).getSelectedShade().getName());

		// the same order holding one more object, of a class the form never writes, is not read
		String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertNull(module.populateOrderObjFromXml(xml.replace("</java>", "<object class=\"javax.swing.JButton\"/></java>")
				.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void failedUploadIsToldAndLeavesNoTempFile() throws Exception {
		JFrame owner = new JFrame();
		File[] sent = new File[1];
		ICadCamServices module = (ICadCamServices) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICadCamServices.class }, (p, m, a) -> {
					if (!m.getName().equals("saveCadCamOrder"))
						return null;
					sent[0] = (File) a[4];
					throw new IllegalStateException("connection lost");
				});
		CadCamOrderForm form = form(owner, module, new CadCamOrder());
		AbstractButton save = find(form, AbstractButton.class, b -> ResImg3D.L_SAVE.equals(b.getText()));
		SwingUtilities.invokeLater(save::doClick);
		// other notes of the save (a missing PDF template here) are closed as the user does
		JOptionPane told = null;
		for (JOptionPane pane; told == null && (pane = inDialog(JOptionPane.class, x -> true)) != null;) {
			if (String.valueOf(pane.getMessage()).contains("connection lost"))
				told = pane;
			SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(pane)::dispose);
		}
		assertNotNull(told, "the failed upload is not told");
		assertTrue(sent[0] != null && !sent[0].exists(), "the order's temp file is left behind");
		SwingUtilities.invokeAndWait(owner::dispose);
	}

	private static CadCamOrderForm form(JFrame owner, ICadCamServices module, CadCamOrder order) throws Exception {
		CadCamOrderForm[] f = new CadCamOrderForm[1];
		SwingUtilities.invokeAndWait(() -> f[0] = new CadCamOrderForm(owner, module, null, null, null, null, null, true, false,
				order, null, null));
		return f[0];
	}

	/** Clicks Close; answers a discard question with its first option. Returns whether one was asked. */
	private static boolean close(CadCamOrderForm form) throws Exception {
		AbstractButton button = find(form, AbstractButton.class, b -> ResImg.L_CLOSE.equals(b.getText()));
		SwingUtilities.invokeLater(button::doClick);
		boolean asked = false;
		for (int i = 0; i < 100 && form.isDisplayable(); i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class, x -> true) : null;
				if (pane != null) {
					asked = true;
					SwingUtilities.invokeAndWait(() -> find(pane, AbstractButton.class,
							b -> ResImg.M_DISCARD_CHANGES.equals(b.getText())).doClick());
				}
			}
			if (!asked)
				SwingUtilities.invokeAndWait(() -> { });
		}
		assertFalse(form.isDisplayable(), "the form does not close");
		return asked;
	}

	@Test
	void serializesWithAToothAreaImage() throws Exception {
		CadCamOrder order = new CadCamOrder();
		order.setOrderName("Crown 11");
		order.insertToothAreaImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(order);
		}
		CadCamOrder read = (CadCamOrder) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Crown 11", read.getOrderName());
	}
}
