package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The slice thickness field reads what the user types. */
public class SlicePanelToolPopupTest
{
	@Test
	public void thicknessWithDecimalCommaKeepsItsFraction()
	{
		// A comma used as the decimal separator has to give 4.5, not 4 or 45.
		assertEquals(4.5, SlicePanelToolPopup.getDoubleValue("4,5").doubleValue(), 0.0);
	}
}
