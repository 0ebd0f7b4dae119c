package sytavio.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;

import org.junit.jupiter.api.Test;

import sytavio.enums.AreaType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.ToothSiteType;

/**
 * Areas and teeth selected into a note's selection are kept per tooth in AreaSets and read back
 * through the selection, its text and the stored attribute forms.
 */
class AreaSetSelectionTest
{
	@Test
	void surfacesSelectedOnTeethAreReadBack()
	{
		PlainSelection sel = new PlainSelection();
		sel.add(false, ToothSiteType.TOOTH_21, AreaType.CROWN_BUCCAL);
		sel.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_DISTAL);
		sel.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_MESIAL);
		sel.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_OCCLUSAL);
		// Mesial is added a second time. The duplicate must leave the areas of tooth 16 unchanged.
		sel.add(false, ToothSiteType.TOOTH_16, AreaType.CROWN_MESIAL);

		// Areas are bit flags, so a tooth's surfaces are their OR.
		assertEquals(AreaType.CROWN_MESIAL.intValue() | AreaType.CROWN_OCCLUSAL.intValue()
				| AreaType.CROWN_DISTAL.intValue(), sel.getSurfacesOnTooth(ToothSiteType.TOOTH_16));
		assertTrue(sel.hasManySurfacesOnCrown(ToothSiteType.TOOTH_16));
		assertFalse(sel.hasManySurfacesOnCrown(ToothSiteType.TOOTH_21));
		// Teeth are listed in ascending order, though 21 was added first. The letters come out as
		// M, O, D whatever the order they were added in.
		assertEquals("16 MOD,21 B", sel.asString(false));

		// removing the last area of a tooth drops the tooth
		sel.remove(false, ToothSiteType.TOOTH_21, AreaType.CROWN_BUCCAL);
		assertFalse(sel.contains(ToothSiteType.TOOTH_21));

		// the selection attribute of a note stores the areas as an int and reads them back
		SelectionEntry entry = sel.iterator().next();
		// The int form must hold every area, so the AreaSet read back equals the one stored.
		AreaSet stored = new AreaSet(entry.getAreas().asInt());
		assertEquals(entry.getAreas(), stored);
		assertTrue(stored.contains(AreaType.CROWN_OCCLUSAL));
		assertFalse(stored.contains(AreaType.CROWN_BUCCAL));
	}

	@Test
	void mucosalAndExtraoralAreasShareTheStoredString()
	{
		MucosalAreaSet mucosal = new MucosalAreaSet(MucosalAreaType.BUCCAL_MUCOSA_L, new Point(3, 4));
		ExtraoralAreaSet exo = new ExtraoralAreaSet().add(ExtraoralAreaType.NOSE_L, new Point(10, 20))
				.add(ExtraoralAreaType.SCALP_R, null);
		// Both sets share one stored string, mucosal first, separated by ':'. Each reader must
		// take only its own half.
		String stored = mucosal.asByteString() + ":" + exo.asByteString();

		ExtraoralAreaSet read = new ExtraoralAreaSet(stored);
		assertEquals(exo, read);
		// NOSE_L keeps its point. SCALP_R was added with none.
		assertEquals(new Point(10, 20), read.getPoint(ExtraoralAreaType.NOSE_L.intValue()));
		assertTrue(new MucosalAreaSet(stored).contains(MucosalAreaType.BUCCAL_MUCOSA_L));
		// a note without extraoral areas stores "mucosal:null"
		assertTrue(new ExtraoralAreaSet(mucosal.asByteString() + ":" + null).isEmpty());
	}

	@Test
	void removingAMucosalAreaKeepsThePointsOfTheOthers()
	{
		// the mucosal areas of a stored note, read back as the note reads them
		PlainSelection sel = new PlainSelection();
		// Two comma-terminated entries as a note stores them. Removing one area must leave the
		// other entry exactly as stored, trailing comma included.
		sel.add(new SelectionEntry(new MucosalAreaSet("4.3.4,5.7.8,")));
		sel.remove(MucosalAreaType.LABIAL_MUCOSA_U);

		// the note stores the areas left with their points
		assertEquals("4.3.4,", sel.iterator().next().getMucosalAreas().asByteString());
	}
}
