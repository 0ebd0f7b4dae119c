package sellemex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MPREventTest {

	/** Brightness, contrast and reset events come out of a map with their type. */
	@Test
	void levelAndResetTypesAreReadFromAMap() {
		for (MPREvent.MPREventType type : new MPREvent.MPREventType[] { MPREvent.MPREventType.BRIGHTNESS,
				MPREvent.MPREventType.CONTRAST, MPREvent.MPREventType.BRIGHTNESS_CONTRAST, MPREvent.MPREventType.RESET }) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("imageId", 2.0);
			map.put("type", type.name().toLowerCase());
			map.put("moveAmount", 300.0);
			assertEquals(type, new MPREvent(map).getType());
		}
	}
}
