package belsatec.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.onEDT;

import java.awt.Frame;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import belsatec.res.img.ResImg;

import sellemex.types.ImageLayout;

/**
 * The layout chooser opened on the current layout: its custom row layout is the one shown.
 */
class LayoutChooserDlgTest {

	@Test
	void customRowLayoutKeepsRowsOfNineAndTenImages() throws Exception {
		// The array carries the dialog out of the lambda run on the event thread.
		LayoutChooserDlg[] dlg = new LayoutChooserDlg[1];
		// The current layout has rows of 9 and 10 images.
		onEDT(() -> dlg[0] = new LayoutChooserDlg((Frame) null, new ImageLayout(new int[] { 9, 10 }, ImageLayout.ROW_LAYOUT)));
		// the first of the two custom buttons takes the rows from its boxes
		onEDT(() -> find(dlg[0].getContentPane(), JButton.class, b -> ResImg.L_CUSTOM.equals(b.getText())).doClick());
		// The boxes were filled from the current layout, so the custom layout must give both rows
		// back unchanged.
		assertArrayEquals(new int[] { 9, 10 }, dlg[0].getSelectedLayout().getLayout());
	}

}
