package sytavio.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sytavio.enums.AcceptType;
import sytavio.enums.ActionType;
import sytavio.menueditor.XMLInputStream;
import sytavio.menueditor.XMLOutputStream;

/**
 * Menus of the clinical content are saved as the content editor saves them and read back as the
 * dental record reads them.
 */
class DentalMenuItemTest
{
	@Test
	void emptyRejectListIsReadBackEmpty()
	{
		DentalMenuItem item = new DentalMenuItem(1, "Sealant");
		// The list is empty, not null. It must come back empty rather than filled with some
		// default.
		item.setRejectCollection(new LinkedList<AcceptType>());

		DentalMenuItem read = read(write(item));

		assertTrue(read.getRejectCollection().isEmpty(), "the saved item rejects " + read.getRejectCollection());
	}

	@Test
	void itemInTheOldFormatWithAnObsoleteAttributeIsRead()
	{
		DentalMenuItem menu = new DentalMenuItem(1, "Caries");
		menu.add(new DentalMenuItem(2, "caries"));
		// a content saved by an older version: the item's attributes in the old "type=method"
		// form, one of them a type this version no longer has
		String xml = write(menu).replace("menuid = \"2\"",
				"menuid = \"2\" attributes = \"MESIAL=ASK_USER;OBSOLETE_SIZE=ASK_USER\"");

		// The replace above depends on the writer spacing attributes as menuid = "2". If that
		// changes, the replace does nothing and this reads a plain item.
		DentalMenuItem read = read(xml);

		// MESIAL is a known type and OBSOLETE_SIZE is not. The unknown entry must be skipped
		// without losing the item.
		assertNotNull(read, "the content is not read");
		assertEquals(1, read.getChildren().size(), "the menu lost its item");
		// Id 2 shows the child read is the one written, not some other item.
		assertEquals(2, read.getChildren().get(0).getID());
	}

	@Test
	void itemWithNamesThisVersionDoesNotKnowIsSavedAgain()
	{
		// a content saved by another version, with an action and an accept entry unknown here
		String xml = write(new DentalMenuItem(1, "Extraction")).replace("menuid = \"1\"",
				"menuid = \"1\" action = \"NO_SUCH_ACTION\" accept = \"ALWAYS;NO_SUCH_ACCEPT\"");
		// The same dependence on the writer's spacing holds for menuid = "1".
		DentalMenuItem read = read(xml);

		// Unknown names must not stop the item being written again: the action falls back to NONE,
		// the unknown accept entry is dropped and ALWAYS stays.
		DentalMenuItem saved = read(write(read));

		assertEquals(ActionType.NONE, saved.getActionType());
		assertEquals(1, saved.getAcceptCollection().size());
		assertEquals(AcceptType.ALWAYS, saved.getAcceptCollection().get(0));
	}

	private static String write(DentalMenuItem item)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XMLOutputStream.writeToStream(bytes, item);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static DentalMenuItem read(String xml)
	{
		return (DentalMenuItem) XMLInputStream.readFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				DentalMenuItem.class);
	}
}
