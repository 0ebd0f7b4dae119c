package tallelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MATTest
{
	/** find on all-zero input gives an empty result whose length is 0, whatever the input's shape. */
	@Test
	void findOfZerosIsEmpty()
	{
		MAT none = MAT.find(MAT.zeros(3, 3));
		assertEquals(0, MAT.length(none));
		assertEquals(0, MAT.columns(none));
		assertEquals(0, MAT.length(MAT.find(MAT.zeros(3, 1))));
		assertEquals(0, MAT.length(MAT.find(MAT.zeros(1, 3))));
	}
}
