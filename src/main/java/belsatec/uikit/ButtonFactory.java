package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Button factory class that makes it a bit easier to create Romexis styled buttons (e.g.
 * getting all the icon states correct).
 * 
 */
public class ButtonFactory {

	/**
	 * Creates a new button from given action. A button has the following properties:
	 * <ul>
	 * <li>Button properties from generic action properties</li>
	 * <li>Action short description (used as tooltip)</li>
	 * </ul>
	 * 
	 * @param action
	 *            Action behind the button
	 * @param icon
	 *            Normal icon
	 * @param selectedIcon
	 *            Selected icon including down state
	 * @param rolloverIcon
	 *            Rollover icon
	 * @param shortDescription
	 *            Action short description
	 * @param isToggleButton
	 *            true if toggle button is created.
	 * @param buttonName
	 *            button name
	 * @return Created button
	 */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String shortDescription, boolean isToggleButton, String buttonName) {
		// Assign short description as button tooltip
		action.putValue(Action.SHORT_DESCRIPTION, shortDescription);

		// The action is attached through the constructor, so its text, enabled state and short
		// description carry over to the button.
		AbstractButton retValue = null;
		if (isToggleButton) {
			retValue = new JToggleButton(action);
		}
		else {
			retValue = new JButton(action);
		}
        if (buttonName != null) {
            retValue.setName(buttonName);
        }
		// The selected icon also serves as pressed and rollover-selected icon, so a toggled button
		// keeps one look while the mouse is over it.
		retValue.setIcon(icon);
		retValue.setSelectedIcon(selectedIcon);
		retValue.setPressedIcon(selectedIcon);
		retValue.setRolloverIcon(rolloverIcon);
		retValue.setRolloverSelectedIcon(selectedIcon);
		// Use plain button painting style
		retValue.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		// Button size dimensions are fixed to the icon size.
		Image iconImage = icon.getImage();

		// Get icon dimensions
		int iconWidth = iconImage.getWidth(null);
		// Size comes from the image, not the icon; getWidth(null) returns -1 while the image is
		// still loading, which would give a negative size.
		int iconHeight = iconImage.getHeight(null);

		// Use icon dimensions always also as button size
		retValue.setMinimumSize(new Dimension(iconWidth, iconHeight));
		// Minimum, preferred and maximum are all set so layouts cannot stretch or shrink the
		// button away from the icon size.
		retValue.setPreferredSize(new Dimension(iconWidth, iconHeight));
		retValue.setMaximumSize(new Dimension(iconWidth, iconHeight));

        // Non-opaque so only the icon is painted and the parent background shows around it.
        retValue.setOpaque(false);

		return retValue;
	}

	/**
	 * Creates a plain button without an action.
	 * 
	 * @param icoOff
	 *            Normal icon
	 * @param icoDown
	 *            Selected and pressed icon
	 * @param icoOver
	 *            Rollover icon
	 * @param actionCommand
	 *            Tooltip text, or null for none
	 * @param isSelected
	 *            true if toggle button is created
	 * @return Created button
	 */
	public static AbstractButton createButton(ImageIcon icoOff, ImageIcon icoDown, ImageIcon icoOver, String actionCommand, boolean isSelected) {
		// Here isSelected picks the button type, a JToggleButton when true; it does not set the
		// selected state.
		AbstractButton jb;
		if (isSelected) {
			jb = new JToggleButton();
		}
		else {
			jb = new JButton();
		}
		jb.setAlignmentY(Component.TOP_ALIGNMENT);

		jb.setIcon(icoOff);
		jb.setSelectedIcon(icoDown);
		jb.setPressedIcon(icoDown);
		jb.setRolloverIcon(icoOver);
		jb.setRolloverSelectedIcon(icoDown);

		// Use plain button painting style
		jb.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		// Unlike the action-based factory, sizing here uses the icon's reported width and height.
		LayoutTools.setComponentSize(jb, icoOff.getIconWidth(), icoOff.getIconHeight());

		if (actionCommand != null) {
			jb.setToolTipText(actionCommand);
		}

		return jb;
	}

	/**
	 * Creates a toolbar button from given action.
	 *
     * @param action
	 *            Action behind the button
	 * @param iconOff
	 *            Normal icon
	 * @param iconOver
	 *            Rollover icon, or null to use the selected icon
	 * @param iconOn
	 *            Selected and pressed icon
	 * @param tooltip
	 *            Tooltip text
	 * @param toggleButtonOpt
	 *            true if toggle button is created
	 * @return Created button
	 */
	public static AbstractButton createTbButton(Action action, ImageIcon iconOff, ImageIcon iconOver, ImageIcon iconOn, String tooltip, boolean toggleButtonOpt) {

		// The action is applied first, so the tooltip set below replaces any short description
		// from the action.
		AbstractButton retValue = null;
		
		if (toggleButtonOpt) {
		    retValue = new JToggleButton(action);
		}
		else {
            retValue = new JButton(action);
		}

		// Assign tooltip text
		retValue.setToolTipText(tooltip);

        retValue.setIcon(iconOff);

        // Use plain button painting style
        retValue.putClientProperty("CYREREX_PLAIN_BUTTON", true);

        retValue.setSelectedIcon(iconOn);
        retValue.setPressedIcon(iconOn);

		// Without a rollover icon the selected icon is used on hover, so hovering looks like being
		// pressed.
		if (iconOver != null) {
            retValue.setRolloverIcon(iconOver);
    		// If toggle button is created, then active icon (selected) is used as rollover@selected icon. Otherwise use default
    		// rollover icon as rollover@selected icon also.
			if (toggleButtonOpt) {
                // A selected toggle button keeps its selected look on hover, while a plain button
                // shows the normal hover icon.
                retValue.setRolloverSelectedIcon(iconOn);
			}
			else {
                retValue.setRolloverSelectedIcon(iconOver);
			}
		}
		else {
			// Use active icon as rollover icon and rollover@selected icon
            retValue.setRolloverIcon(iconOn);
            retValue.setRolloverSelectedIcon(iconOn);
		}

		// Button size follows the normal icon size.
		Image iconImage = iconOff.getImage();

		// Get icon dimensions
		int iconWidth = iconImage.getWidth(null);
		// Size follows the normal icon image, so differently sized selected or rollover icons are
		// clipped or padded.
		int iconHeight = iconImage.getHeight(null);

		// Use icon dimensions always also as button size
		retValue.setMinimumSize(new Dimension(iconWidth, iconHeight));
		retValue.setPreferredSize(new Dimension(iconWidth, iconHeight));
		retValue.setMaximumSize(new Dimension(iconWidth, iconHeight));

        retValue.setOpaque(false);

		return retValue;
	}

}
