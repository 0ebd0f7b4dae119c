package renvitec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import belsatec.client.RxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.TextButtonPanel;

import renvitec.module.XRayModule;

import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import telravex.tools.ViewerImporterTest;

/**
 * The 2D module's print editor, in the full client: a text box added from its tool bar keeps the
 * text typed into it once the user clicks outside the box.
 */
public class ImgPrintEditorTest {

	@Test
	public void textBoxKeepsTypedText() throws Exception {
		RxApplication app = openImage();
		ImgPrintEditor editor = openEditor(app);

		// the editor's text box button, and the first entry of its menu
		TextButtonPanel add = waitFor(() -> find(editor, TextButtonPanel.class,
				b -> String.valueOf(b.getToolTipText()).contains(ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX)));
		click(add, 5, 5, 1);
		JMenuItem text = waitFor(() -> Arrays.stream(Window.getWindows()).map(w -> find(w, JMenuItem.class,
				i -> i.isShowing() && ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX.equals(i.getText()))).filter(i -> i != null).findFirst().orElse(null));
		onEDT(() -> text.doClick());
		LayoutObject box = editor.m_Selected;
		assertTrue(box != null && box.m_PureTextBox, "no text box is added");

		// a double click in the box opens its editor; the text typed replaces the selected placeholder
		ImgPrintEditor.EditorPane pane = editor.editorPane;
		int x = (int) ((box.m_X + box.m_Width / 2) * pane.m_Scale) + pane.m_TranslateX;
		int y = (int) ((box.m_Y + box.m_Height / 2) * pane.m_Scale) + pane.m_TranslateY;
		post(new MouseEvent(pane, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
		click(pane, x, y, 1);
		click(pane, x, y, 2);
		JTextArea area = waitFor(() -> pane.m_EditorPaneOpen ? pane.m_EditorArea : null);
		assertNotNull(area, "a double click opens no editor");
		onEDT(() -> area.replaceSelection("W42 print: check 36 apex"));

		// a click outside the box
		click(pane, 5, 5, 1);
		assertEquals("W42 print: check 36 apex", box.m_CustomTexts[0]);
		onEDT(() -> editor.dispose());
	}

	@Test
	public void readsStoredLayoutsButNoneWithAnotherClass() throws Exception {
		RxApplication app = openImage();
		ImgPrintEditorDocument document = new ImgPrintEditorDocument();
		document.setName("Two bitewings");
		document.setPages(new LinkedList<>(Arrays.asList(new ImgPrintEditorPage())));
		// written as the editor saves its layouts
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(new LinkedList<>(Arrays.asList(document)));
		encoder.close();
		app.getBaseProxy().saveSysFile("print_layouts.xml", out.toByteArray());
		ImgPrintEditor editor = openEditor(app);
		assertEquals("Two bitewings", editor.m_Documents.getFirst().getName());
		onEDT(() -> editor.dispose());

		// the same file holding one more object, of a class the editor never writes, is not read
		String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
		app.getBaseProxy().saveSysFile("print_layouts.xml",
				xml.replace("</java>", "<object class=\"javax.swing.JButton\"/></java>").getBytes(StandardCharsets.UTF_8));
		ImgPrintEditor again = openEditor(app);
		assertTrue(again.m_Documents.isEmpty());
		onEDT(() -> again.dispose());
	}

	/** Logs in and opens an image of a new patient in the 2D module, as the print editor prints the open images. */
	private static RxApplication openImage() throws Exception {
		RxApplication app = loggedIn();
		openNewPatient("Print" + System.nanoTime());
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		onEDT(() -> app.selectModule(xray, false));
		File pan = ViewerImporterTest.writeSampleData()[0];
		onEDT(() -> xray.importImage(ResImg.L_IMPORT, pan, false, new ImageInfo(), true, CImage.TYPE_PAN, null, -1.0,
				false, false, false, null));
		assertNotNull(waitFor(() -> xray.getOpenImages(true).isEmpty() ? null : Boolean.TRUE), "the image is not open");
		return app;
	}

	/** Opens the print editor with the tool bar's button (a label panel); the module builds its tool bars when first shown. */
	private static ImgPrintEditor openEditor(RxApplication app) throws Exception {
		TextButtonPanel open = waitFor(() -> find(app.getMainFrame(), TextButtonPanel.class,
				b -> String.valueOf(b.getToolTipText()).contains(ResImg.TIP_PRINT_EDITOR)));
		click(open, 5, 5, 1);
		ImgPrintEditor editor = showing(ImgPrintEditor.class);
		assertNotNull(editor, "the print editor does not open");
		return editor;
	}

	/** A left click at x, y of the component, the click count-th of a series. */
	private static void click(Component c, int x, int y, int count) throws Exception {
		post(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, count, false,
				MouseEvent.BUTTON1));
		post(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, count, false, MouseEvent.BUTTON1));
		post(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, count, false, MouseEvent.BUTTON1));
	}

	/** Posts a mouse event to the event queue, as the window system does, and waits for it. */
	private static void post(MouseEvent e) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		onEDT(() -> {
		});
	}
}
