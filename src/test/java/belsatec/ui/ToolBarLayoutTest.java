package belsatec.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.onEDT;

import java.lang.reflect.Proxy;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxApplication;

import ralradex.typesg.GlobalSetting;

import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * A user's saved tool bar layout (setting 700) is restored on the tool bars built after login,
 * also on the smile design tool bar, whose main id 100 sets the word's top bit.
 */
class ToolBarLayoutTest {

	@Test
	void savedLayoutOfTheSmileDesignToolBarIsRestored() throws Exception {
		Person person = new Person();
		person.setPersonID(7);
		// Person id 7 matches the int value of the saved setting below, so the layout belongs to
		// this user.
		CUser user = new CUser(new CPerson(person, null, null), null, null, new int[0]);
		// the first button of sub tool bar 1 hidden, as saving the layout writes it
		GlobalSetting saved = new GlobalSetting();
		saved.setSKey(700);
		saved.setIntValue(7);
		// toHexString writes the word unsigned. With the top bit set it has eight digits, which
		// read as a positive number exceeds Integer.MAX_VALUE.
		saved.setStringValue(Integer.toHexString(RomexisToolBar.encodeToolBarButton(RomexisToolBar.TOOLBAR_SMILEDESIGN_TITLE,
				RomexisToolBar.TOOLBAR_SMILEDESIGN_HORIZONTAL_S1, 0)) + ";");
		LinkedList<GlobalSetting> settings = new LinkedList<GlobalSetting>();
		settings.add(saved);
		// the application the tool bars ask only whether the screen is small
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRxApplication.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		buttons.add(new JButton("Teeth"));
		buttons.add(new JButton("Smile"));
		JPanel[] bar = new JPanel[1];
		onEDT(() -> {
			// The user and its settings come first and the main tool bar is registered next, so
			// the sub tool bar built last finds both.
			new RomexisToolBar(app, settings).setUser(user);
			RomexisToolBar.registerMainToolBar(new JPanel(), RomexisToolBar.TOOLBAR_SMILEDESIGN_TITLE, "SmileDesign");
			bar[0] = RomexisToolBar.createToolBarPanel("SmileDesign", buttons, 4, RomexisToolBar.TOOLBAR_SMILEDESIGN_TITLE,
					RomexisToolBar.TOOLBAR_SMILEDESIGN_HORIZONTAL_S1);
		});
		// The first TextButtonPanel found holds the button the saved layout hides.
		assertFalse(find(bar[0], TextButtonPanel.class, t -> true).isVisible(), "the hidden button is shown again");
	}

}
