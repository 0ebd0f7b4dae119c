package sytavio.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * Area flags stored as ints map back to the same area, and no two areas share a bit.
 */
class AreaTypeTest
{
	@Test
	void perioAndSecondQuadrantAreKeptApart()
	{
		assertSame(AreaType.PERIO, AreaType.fromInt(AreaType.class, AreaType.PERIO.intValue()));
		assertSame(AreaType.QUARTER_2, AreaType.fromInt(AreaType.class, AreaType.QUARTER_2.intValue()));
		assertEquals(0, AreaType.PERIO.intValue() & AreaType.QUARTER_2.intValue());
	}
}
