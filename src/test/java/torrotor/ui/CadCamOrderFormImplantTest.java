package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.client.RxClientFixture;
import sellemex.cadcam.Indication;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.Tooth;
import sellemex.typesg.ImplantLib;
import torrotor.res.ResImg3D;

/**
 * Done in the implant dialog keeps a saved implant order that the implant library doesn't list.
 */
class CadCamOrderFormImplantTest
{
	@Test
	void doneKeepsSavedImplantMissingFromLibrary() throws Exception
	{
		Indication indication = new Indication(1, "Crown", Color.GRAY, "i_crown.png");
		// Maker, line and model all differ from the library's only entry.
		indication.setOrderImplant(new OrderImplant("Maker A", "Line B", "Model C", "narrow"));
		ImplantLib lib = new ImplantLib();
		lib.setManufacturer("Maker X");
		lib.setProductLine("Line Y");
		lib.setModel("Model Z");
		LinkedList<ImplantLib> library = new LinkedList<ImplantLib>();
		library.add(lib);
		// The dialog is built and clicked on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> {
			CadCamOrderFormImplant dlg = new CadCamOrderFormImplant(null, new Tooth(null, 11, 0, 0), indication, library);
			// Done is pressed with no selection changed; the saved order must not be replaced by
			// the library entry or cleared.
			RxClientFixture.find(dlg.getContentPane(), JButton.class, b -> ResImg3D.L_DONE.equals(b.getText())).doClick();
		});
		OrderImplant saved = indication.getOrderImplant();
		assertEquals("Maker A", saved.getImplantManufacturer());
		assertEquals("Line B", saved.getImplantProductline());
		assertEquals("Model C", saved.getImplantModel());
		assertEquals("narrow", saved.getImplantDescription());
	}
}
