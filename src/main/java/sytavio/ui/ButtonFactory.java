/*
 * Builds Swing buttons and actions that share one look: a label is split at the "/FULL/" marker
 * into a short HTML caption and a full-name tooltip, an optional icon is loaded as a resource
 * relative to Images, and every button is fixed at 70 by 26 pixels through resizeButton and
 * resizeComponent. The dental-menu createButton also listens to the record's selection. On each
 * selection change it recomputes whether the menu item can run, enables or disables the shared
 * action, and sets an explanatory HTML tooltip when menu tooltips are turned on.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.view.graphics.Images;

public class ButtonFactory {

	/**
	 * Writes the caption, icon and tooltip into the given action. For example,
	 * "Ext/FULL/Extraction" gives the caption "Ext" and the tooltip "Extraction". Without the
	 * marker, the whole text becomes the tooltip.
	 */
	public static void configAction(Action button, String text, String icon) {
		// Text after "/FULL/" is the full name shown as the tooltip.
		int pos = text.indexOf("/FULL/");
		// The offset 6 is the length of "/FULL/", so the tooltip starts right after the marker.
		String toolTip = (pos < 0) ? text : text.substring(pos + 6);
		if (pos >= 0) {
			text = text.substring(0, pos);
		}
		// Text-only captions are centred. With an icon, resizeButton later left-aligns the button
		// content instead.
		String buttonText = (icon != null) ? "<html><small>" + text + "</small></html>"
				: "<html><small><center>" + text + "</center></small></html>";
		ImageIcon imgIcon = null;
	
		if (icon != null) {
			imgIcon = new ImageIcon(Images.class.getResource(icon));
		}
		
		button.putValue(Action.NAME, buttonText);
		button.putValue(Action.SMALL_ICON, imgIcon);
		button.putValue(Action.SHORT_DESCRIPTION, toolTip);
	}
	
	
	/**
	 * When an action is given, the caption, icon and tooltip go into the action itself, so every
	 * component bound to that action shows them. Otherwise a plain button gets the caption and
	 * icon, and no tooltip is set.
	 */
	public static JButton createButton(String text, String icon, Action action) {
		ImageIcon imgIcon = null;
		
		int pos = text.indexOf("/FULL/");
		String toolTip = (pos < 0) ? text : text.substring(pos + 6);
		if (pos >= 0) {
			text = text.substring(0, pos);
		}
		String buttonText = (icon != null) ? "<html><small>" + text + "</small></html>"
				: "<html><small><center>" + text + "</center></small></html>";
		if (icon != null) {
			imgIcon = new ImageIcon(Images.class.getResource(icon));
		}
		
		JButton button = null;
		if (action != null) {
			action.putValue(Action.NAME, buttonText);
			action.putValue(Action.SMALL_ICON, imgIcon);
			action.putValue(Action.SHORT_DESCRIPTION, toolTip);
			button = new JButton(action);
		} else {
			button = new JButton(buttonText, imgIcon);
		}
		resizeButton(button);
		
		return button;
	}

	public static AbstractButton createButton(String text, String icon, DentalRecord dentalRecord, int menuId, int tabId, Action action, final boolean inPlanTab,
			boolean toggle, boolean showKeyCode, boolean inScheduling) {
		ImageIcon img = null;
		final Action actionCopy = action;
		
		try {
			// With tabId 0 there is no menu item, so no selection listener is added. If text is
			// also null, the getButtonText call fails inside the inner catch and the label stays
			// "?".
			final DentalMenuItem m = (tabId == 0) ? null : dentalRecord.getClinicalContent().getMenu(tabId);
			String label = "?";

			if (text == null) {
				try {
					label = m.getButtonText();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				label = text;
			}
			int pos = label.indexOf("/FULL/");
			final String fullname = (pos < 0) ? label : label.substring(pos + 6);
			if (pos >= 0) {
				label = label.substring(0, pos);
			}
	
			String buttonText = label;
			// An empty icon path counts as no icon. A failed load is logged and leaves img null,
			// which gives the centred text-only caption.
			if (icon != null && icon.length() > 0) {
				try {
					img = new ImageIcon(Images.class.getResource(icon));	
				} catch (Exception e) {
					System.out.println("Icon  '" + icon + "' failed to load.");
					e.printStackTrace();
				}
			}		
			buttonText = (img != null) ? "<html><small>" + buttonText + "</small></html>"
					: "<html><small><center>" + buttonText + "</center></small></html>";
			action.putValue(Action.NAME, buttonText);
			action.putValue(Action.SMALL_ICON, img);
	
			// While inScheduling is set, the action stays disabled and the tooltip shows the
			// scheduling hint. Otherwise the reason from whyCannotExecute follows the full name.
			// An enabled item gets a null tooltip, which clears any old one.
			if(m != null) dentalRecord.getModel().getSelection().addListener(new SelectionListener() {
				@Override
				public void selectionChanged(Selection model) {
					Mouth mouth = dentalRecord.getModel();
	
					boolean enabled = false;
					if (!inScheduling) {
						enabled = MenuViewItem.canExecute(dentalRecord, mouth.getSelection().getPlainSelection(), m, inPlanTab, false);
					}
					String test = "";
					String whyNot = "";
	
					if (!enabled) {
						test += "<html><body><table><tr><th>" + fullname;
						test += "</table>";
						if (!inScheduling) {
							whyNot = MenuViewItem.whyCannotExecute(dentalRecord, m, false);
							test += whyNot;
						} else {
							test += "<table><tr><td>Select one of the planned treatments<br>to access the scheduling menus</table>";
						}
					}
	
					if (ProgressMenuView.m_ShowMenuTooltips) {
						action.putValue(Action.SHORT_DESCRIPTION, (test.length() > 0) ? test : null);
					}
					// setEnabled is called only when the state actually changes, so repeated
					// selection events trigger no extra property changes.
					if (action.isEnabled() != enabled) {
						action.setEnabled(enabled);
					}
				}
			});
	
			if (toggle) {
				final JToggleButton button = new JToggleButton(action);
				// Sets the label to the formatted button text.
				button.setText(buttonText);
				// The button clears its own selection after each click, so it never stays pressed
				// down.
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (button.isSelected()) {
							button.setSelected(false);
						}
					}
				});
				resizeButton(button);
				return button;
			} else {
				// The ancestor listener removes itself once it has run, so the action is attached
				// only once, on the first add.
				JButton theButton = new JButton();
				// The action is attached only once the button is added to a container.
				theButton.addAncestorListener(new AncestorListener() {
					@Override
					public void ancestorAdded(AncestorEvent event) {
						((JButton) event.getComponent()).setAction(actionCopy);
						((JButton) event.getComponent()).removeAncestorListener(this);
					}
					@Override
					public void ancestorRemoved(AncestorEvent event) {
					}
					@Override
					public void ancestorMoved(AncestorEvent event) {
					}
				});
				resizeButton(theButton);
				return theButton;
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
			JButton button = new JButton("<error>");
			resizeButton(button);
			return button;
		}
	}
	
	/**
	 * Icon buttons are left-aligned, and text-only buttons are centred. The margin and the zero
	 * icon gap keep content inside the fixed size.
	 */
	public static void resizeButton(AbstractButton button) {
		button.setVerticalAlignment(SwingConstants.CENTER);
		if(button.getIcon() != null) {
			button.setHorizontalAlignment(SwingConstants.LEFT);
		} else {
			button.setHorizontalAlignment(SwingConstants.CENTER);
		}
		button.setMargin(new Insets(2, 4, 2, 2));
		button.setIconTextGap(0);

		resizeComponent(button);
	}

	/**
	 * Minimum, preferred and maximum sizes are set to the same value, so layouts such as BoxLayout
	 * can neither stretch nor shrink the component.
	 */
	public static void resizeComponent(JComponent button) {
		Dimension preferredSize = new Dimension(70, 26);
		button.setMinimumSize(preferredSize);
		button.setPreferredSize(preferredSize);
		button.setMaximumSize(preferredSize);
	}

}
