package sytavio.enums;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * FDI tooth numbers map to their sites; a number that names no tooth maps to no tooth.
 */
class ToothSiteTypeTest
{
	@Test
	void numberOfNoToothGivesNone()
	{
		assertSame(ToothSiteType.TOOTH_48, ToothSiteType.fromFDIInt(48));
		assertSame(ToothSiteType.NONE, ToothSiteType.fromFDIInt(0));
		assertSame(ToothSiteType.NONE, ToothSiteType.fromFDIInt(19));
	}
}
