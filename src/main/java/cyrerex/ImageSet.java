package cyrerex;

import java.awt.Image;

import javax.swing.ButtonModel;

/**
 * The images of one control in its states, loaded from the icon folder as name + state suffix +
 * extension (for example "checkbox_selected_pressed.gif"). A state without its own image falls back
 * to the nearest simpler state and finally to the plain image, so a set may be incomplete.
 */
public class ImageSet {

	/**
	 * Index = base + state. Selected (4) plus pressed (1) gives 5, which is "_selected_pressed".
	 * The order must match the constants below.
	 */
	private static final String[] SUFFIXES = { "", "_pressed", "_rollover", "_disabled", "_selected",
			"_selected_pressed", "_selected_rollover", "_selected_disabled" };

	private static final int NORMAL = 0;
	private static final int PRESSED = 1;
	private static final int ROLLOVER = 2;
	private static final int DISABLED = 3;
	private static final int SELECTED = 4;

	private final String m_Name;
	private final String m_Extension;
	private final Image[] m_Images = new Image[SUFFIXES.length];
	private final boolean[] m_Loaded = new boolean[SUFFIXES.length];

	/**
	 * @param name base name of the image files
	 * @param extension file extension with its dot, e.g. ".gif"
	 */
	public ImageSet(String name, String extension) {
		m_Name = name;
		m_Extension = extension;
	}

	/**
	 * Returns the image for the state of the model (selected, disabled, pressed, rollover), or
	 * null if not even the plain image exists.
	 */
	public Image getImage(ButtonModel model) {
		int base = model.isSelected() ? SELECTED : NORMAL;
		int state;
		if (!model.isEnabled()) {
			state = DISABLED;
		} else if (model.isPressed() && model.isArmed()) {
			state = PRESSED;
		} else if (model.isRollover()) {
			state = ROLLOVER;
		} else {
			state = NORMAL;
		}
		// The fallback runs from the exact state to the base, then the plain state, then the
		// normal image. For example, selected rollover (6) falls back to 4, then 2, then 0.
		Image img = get(base + state);
		if (img == null && base != NORMAL) {
			img = get(base);
		}
		if (img == null) {
			img = get(state);
		}
		if (img == null) {
			img = get(NORMAL);
		}
		return img;
	}

	/**
	 * Returns the image of the given index, loading it on first use.
	 */
	private synchronized Image get(int index) {
		// The attempt is recorded even when loading returns null, so a missing image is not looked
		// up again on every paint.
		if (!m_Loaded[index]) {
			m_Loaded[index] = true;
			m_Images[index] = ImageFactory.loadImage(m_Name + SUFFIXES[index] + m_Extension);
		}
		return m_Images[index];
	}
}
