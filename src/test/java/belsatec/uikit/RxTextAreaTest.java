package belsatec.uikit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/**
 * A text area in the decimal format takes digits and one decimal point.
 */
class RxTextAreaTest {

	/** Typed key by key, "1.5." keeps only its first point. */
	@Test
	void decimalAreaRefusesASecondPointTypedLater() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			RxTextArea area = new RxTextArea(5);
			Document doc = area.getDocument();
			try {
				for (String key : new String[] { "1", ".", "5", "." })
					doc.insertString(doc.getLength(), key, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			assertEquals("1.5", area.getText());
		});
	}
}
