package sytavio.medicalhistory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import evronia.typesg.MedHistAttr;

/**
 * A medical history table edits only its added edit rows; the history rows above them stay
 * read-only.
 */
class OverStrikeTableModelTest
{
	@Test
	void onlyTheAddedEditRowIsEditable()
	{
		OverStrikeTableModel model = new OverStrikeTableModel(null, new String[] { "Value" }, new int[] { 3 }, false);
		// two history rows, then one edit row below them
		for (int i = 0; i < 2; i++) {
			MedHistAttr history = new MedHistAttr();
			history.setStringValue("entry " + i);
			model.m_MedHistAttrs.add(new MedHistAttr[] { history });
			model.m_ToolTips.add("entry " + i);
			model.rows++;
		}
		model.addEditRow();

		assertFalse(model.isCellEditable(0, 0), "the first history row is editable");
		assertFalse(model.isCellEditable(1, 0), "the last history row is editable");
		assertTrue(model.isCellEditable(2, 0), "the edit row is not editable");
	}
}
