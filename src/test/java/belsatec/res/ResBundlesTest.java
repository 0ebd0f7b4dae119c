package belsatec.res;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Cursor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

import belsatec.res.img.ResImg;
import torrotor.res.ResImg3D;

class ResBundlesTest {

	/** Every class that fills its texts from a bundle through RxRes. */
	private static final String[] RES_CLASSES = { "belsatec.res.img.ResImg", "torrotor.res.ResImg3D",
			"belsatec.res.AdmText", "belsatec.res.ResLanguage", "vallanix.res.ResResource", "ralradex.res.RxText",
			"jallanex.res.RxText", "jallanex.res.ResDidapi", "belsatec.res.ResBase", "belsatec.res.ResViewer",
			"belsatec.res.ResPermission", "belsatec.res.BaseLabels", "belsatec.res.admin.ResAdmin",
			"belsatec.res.app.ResApp", "belsatec.res.edu.ResEdu", "sytavio.res.DrLabels", "sytavio.res.ResDR",
			"vallanix.res.ResourceLabels", "renvitec.res.ImagingLabels", "valroro.res.DicomRes" };

	/**
	 * Loading a class runs its static block, which throws MissingResourceException when the bundle
	 * is absent; a key absent from the bundle comes back as the lookup's error message.
	 */
	@Test
	void everyResClassFindsItsBundleAndEveryKey() throws Exception {
		for (String name : RES_CLASSES) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				// Only public static fields are read; instance fields would need an object, and
				// private ones are not texts.
				if (!Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) {
					continue;
				}
				// Reading the field loads the class first, which runs its static block.
				Object v = f.get(null);
				// A String array is checked element by element; any other value is checked alone,
				// and non-String values are skipped.
				for (Object s : v instanceof String[] ? (Object[]) v : new Object[] { v }) {
					if (s instanceof String) {
						String what = name + "." + f.getName();
						assertFalse(((String) s).isEmpty(), what);
						// A key missing from the bundle comes back as this error text instead of
						// an exception.
						assertFalse(((String) s).startsWith("Can't find resource"), what + ": " + s);
					}
				}
			}
		}
	}

	@Test
	void iconsAndCursorsLoadFromTheClassPath() {
		assertNotNull(ResImg.loadIcon("i_eye_20.png"));
		assertNotNull(ResImg3D.loadImage("i_view_down.png"));
		// The test counts a default cursor as an image that did not load.
		assertNotEquals(Cursor.getDefaultCursor(), ResImg.getCursor("c_hand.gif"));
		assertNotEquals(Cursor.getDefaultCursor(), ResImg3D.getCursor("pencil.png", new java.awt.Point(1, 30)));
	}
}
