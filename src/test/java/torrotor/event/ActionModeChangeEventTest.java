package torrotor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class ActionModeChangeEventTest
{
	/** A key press forwarded by the panoramic view is a key press, not the switch from grid to single view. */
	@Test
	void aKeyPressIsToldApartFromTheGridToSingleSwitch()
	{
		ActionModeChangeEvent pressed = new ActionModeChangeEvent(this, ActionModeChangeEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);

		assertEquals("KEY_PRESSED", pressed.toString());
		assertNotEquals(ActionModeChangeEvent.GRID_TO_SINGLE, pressed.getID());
	}
}
