package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.DentalRecordTest.clickItem;
import static belsatec.client.DentalRecordTest.openRecord;
import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.importSampleVolume;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxModule;
import belsatec.res.img.ResImg;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.RomexisToolBar;

import obrera.types.FeatureCode;

import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;

import sytavio.enums.NoteTypeType;
import sytavio.menus.DentalRecordServices;
import sytavio.ui.DentalRecord;
import sytavio.ui.ProgressMenuView;

import evronia.iclient.IDentalRecordServices;

import solmetra.types.CPatient;

import torrotor.module.Img3DModule;

/**
 * The dental record of {@link DentalRecordTest} in a client with the radiology feature: a
 * radiological finding recorded from the 3D module's findings on a volume is read back after a new
 * login; after the 2D and the 3D module's findings the record shows its content's buttons again. The
 * client reads that feature as it builds its modules, and the feature hides the record's history and
 * planning pages that DentalRecordTest uses, so this client (of its own JVM) answers it from its
 * start.
 */
public class DentalRecordRadiologyTest {

	@BeforeAll
	public static void radiologyLicensed() {
		// Added before the first loggedIn(), because the client reads its licensed features as it
		// builds its modules. A feature added after that start would not be seen.
		RxClientFixture.ALSO_LICENSED.add(FeatureCode.RX_RADIOLOGY_INTERPRETATION_MODULE);
	}

	@Test
	public void radiologicalFindingOnAVolumeIsReadBackAfterANewLogin() throws Exception {
		RxApplication app = loggedIn();
		// The time suffix gives every run a patient of its own, so notes left on the server by
		// earlier runs cannot match.
		CPatient patient = openNewPatient("Radiology" + System.nanoTime());
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		CImage volume = importSampleVolume(img3d);

		// the module's first "Findings" (in its view tool bar) shows the radiological findings' menu,
		// whose item the user clicks
		AbstractButton findings = findings();
		assertNotNull(findings, "the 3D module offers no findings");
		onEDT(() -> findings.doClick());
		// The height must be above zero: clickItem walks the menu only while y is below its
		// height, so a zero-height menu would yield no item.
		ProgressMenuView menu = inDialog(ProgressMenuView.class, v -> v.isShowing() && v.getHeight() > 0);
		assertNotNull(menu, "the findings show no menu");
		assertNotNull(clickItem(menu, "periapical lesion"), "the findings' menu has no item to click");

		// after a new login the record reads the finding on the volume back from the server
		onEDT(() -> app.logout());
		loggedIn();
		onEDT(() -> app.setActivePatient(patient));
		DentalRecord dr = ((DentalRecordServices) app.getServiceProvider(IDentalRecordServices.class)).getDentalRecord();
		// Matched on both the note type and the volume's image ID, so only this finding on this
		// volume counts.
		assertTrue(waitFor(() -> dr.getDentalNotesMgr().getDentalNotes().stream().anyMatch(n -> n.getNoteType() == NoteTypeType.RADIOLOGICAL_FINDING
				&& n.getImageID() == volume.getImageID())), "the radiological finding is not read back after a new login");
	}

	@Test
	public void recordShowsItsButtonsAfterThe2DAnd3DFindings() throws Exception {
		RxApplication app = loggedIn();
		openNewPatient("Buttons" + System.nanoTime());
		importSampleVolume((Img3DModule) app.getServiceProvider(I3DImagingServices.class));

		// the 2D module's "Radiology" (below its maximized browse box) shows its findings, then the 3D
		// module's "Findings" its own
		onEDT(() -> app.setSelectedModule(IRxModule.CMD_XRAY, false));
		click(find(app.getMainFrame(), JLabel.class, l -> ResImg.L_BROWSE_DATA.equals(l.getText())));
		// Panels without a title label are passed over rather than read.
		click(find(app.getMainFrame(), PseudoButtonPanel.class, p -> p.m_TitleLabel != null && ResImg.L_RADIOLOGY.equals(p.m_TitleLabel.getText())));
		onEDT(() -> app.setSelectedModule(IRxModule.CMD_IMG3D, false));
		onEDT(() -> findings().doClick());

		// back in the record, its content's tab shows the content's buttons
		DentalRecord dr = openRecord(app);
		for (String name : new String[] { "Caries", "Filling", "Radiology" })
			assertNotNull(waitFor(() -> find(dr.getMenuButtonsPanel(), AbstractButton.class,
					b -> b.isShowing() && String.valueOf(b.getText()).contains(">" + name + "<"))), "the record shows no " + name + " button");
	}

	/** The 3D module's "Findings" in its view tool bar, or null. */
	private static AbstractButton findings() {
		// Buttons are matched by their name, not their text. The first match in the horizontal 3D
		// tool bar wins.
		return RomexisToolBar.m_SubToolBars.get(RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL).stream()
				.flatMap(t -> t.buttons.stream()).filter(b -> ResImg.L_FINDINGS.equals(b.getName())).findFirst().orElse(null);
	}

	private static void click(Component c) throws Exception {
		// A single button-1 click at (5, 5) inside the component, dispatched directly on the event
		// thread.
		onEDT(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}
}
