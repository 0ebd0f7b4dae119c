package renvitec.smiledesign.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

/**
 * The teeth library list as the smile design screen opens it.
 */
class TeethLibraryUITest {

	@Test
	void teethSetOfTheDesignIsSelectedInTheList() {
		TeethLibraryUI library = new TeethLibraryUI();
		TeethSelectionListDialog dialog = (TeethSelectionListDialog) library.createTeethListDialog();
		JList<?> list = (JList<?>) dialog.getScrollPanel().getViewport().getView();
		// The third entry's shape id; selecting by id must select that same index.
		String shapeId = ((TeethLibraryUI.TeethLibraryElement) list.getModel().getElementAt(2)).getShapeId();

		library.setSelectedItem(shapeId);
		assertEquals(2, list.getSelectedIndex());
		dialog.dispose();
	}
}
