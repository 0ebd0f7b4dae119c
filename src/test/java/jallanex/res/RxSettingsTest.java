package jallanex.res;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Double settings are kept like the int and string ones: a stored value is read back, also after
 * the array grew for a larger key.
 */
class RxSettingsTest
{
	@Test
	void storedDoublesAreReadBackAfterTheArrayGrows()
	{
		RxSettings.replaceGD(RxSettings.KEY_GD_PAN_AUTOLEVEL_GAMMA, 1.4);
		RxSettings.replaceGD(RxSettings.KEY_GD_CBVT_AUTOLEVEL_GAMMA, 0.8);
		assertEquals(1.4, RxSettings.getGD(RxSettings.KEY_GD_PAN_AUTOLEVEL_GAMMA, 1.0));
		assertEquals(0.8, RxSettings.getGD(RxSettings.KEY_GD_CBVT_AUTOLEVEL_GAMMA, 1.0));
	}
}
