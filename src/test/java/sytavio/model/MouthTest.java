package sytavio.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import sytavio.enums.ToothSiteType;

/**
 * Teeth of the first and fourth quadrant are on the patient's right, in both jaws.
 */
class MouthTest
{
	@Test
	void rightSideIsFirstAndFourthQuadrant()
	{
		assertTrue(Mouth.onRightSide(ToothSiteType.TOOTH_16));
		assertFalse(Mouth.onRightSide(ToothSiteType.TOOTH_26));
		assertFalse(Mouth.onRightSide(ToothSiteType.TOOTH_36));
		assertTrue(Mouth.onRightSide(ToothSiteType.TOOTH_46));
	}
}
