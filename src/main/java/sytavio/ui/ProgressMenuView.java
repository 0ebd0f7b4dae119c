/*
 * Draws a dental procedure menu as an indented tree of MenuViewItem rows and turns mouse clicks on
 * those rows into actions on the DentalRecord. One recursive walk, traverse, works out each
 * visible row's y position and height and passes them to a TreeTraverser callback. Painting, mouse
 * hit-testing and height measurement all use that walk, so they agree on the layout.
 * setCurrentMenu builds the row tree from a DentalMenuItem, then refreshes enablement and height.
 * Moving the mouse picks a candidate row, which a 50 ms one-shot timer commits as the item under
 * the mouse; a release then acts on that item according to its state and the tab mode.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JViewport;
import javax.swing.Timer;

import sytavio.enums.AcceptType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.res.ResDR;

import vallanix.res.ResResource;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.RomexisButtonUI;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

public class ProgressMenuView extends JComponent {

	/**
	 * Font metrics of the bold font, refreshed at the start of every public traverse call; each
	 * row is leading + ascent + descent + 3 pixels tall.
	 */
	private int m_Leading;

	private int m_Ascent;

	private int m_Descent;

	private static ImageIcon m_CloseIcon;
	static {
		m_CloseIcon = ResDR.loadIcon("i_image_close_16.png");
	}

	private static ImageIcon m_ExpandedIcon;
	static {
		m_ExpandedIcon = ResResource.loadIcon("i_mv_expanded.gif");
	}

	private static ImageIcon m_NonExpandedIcon;
	static {
		m_NonExpandedIcon = ResResource.loadIcon("i_mv_not_expanded.gif");
	}

	private static ImageIcon m_ExpandedDisabledIcon;
	static {
		m_ExpandedDisabledIcon = ResResource.loadIcon("i_mv_expanded_disabled.gif");
	}

	private static ImageIcon m_NonExpandedDisabledIcon;
	static {
		m_NonExpandedDisabledIcon = ResResource.loadIcon("i_mv_not_expanded_disabled.gif");
	}

	private static ImageIcon m_CheckedIcon;
	static {
		m_CheckedIcon = ResDR.loadIcon("i_mv_checked.gif");
	}

	private static ImageIcon m_PlussedIcon;
	static {
		m_PlussedIcon = ResDR.loadIcon("i_mv_plussed.gif");
	}

	private static ImageIcon m_UncheckedIcon;
	static {
		m_UncheckedIcon = ResDR.loadIcon("i_mv_unchecked.gif");
	}

	private static Font m_Font;
	static {
		m_Font = RomexisLookAndFeel.getFont();
	}

	private static Font m_BoldFont;
	static {
		m_BoldFont = RomexisLookAndFeel.getFont().deriveFont(Font.BOLD);
	}

	private static Color m_BackGroundColor;
	static {
		m_BackGroundColor = new Color(222, 227, 239);
	}

	private static Color m_HiliteColor;
	static {
		m_HiliteColor = Color.white;
	}

	private static Color m_DisabledColor;
	static {
		m_DisabledColor = new Color(128, 128, 128);
	}

	private static Color m_HiliteBgColor;
	static {
		m_HiliteBgColor = LAFConstants.COMPONENT_BACKGROUND;
	}

	private MenuViewItem m_TreeTopItem;

	/**
	 * Focused menu row. Progress-note clicks, closing what-where mode, focusOnMenu and
	 * setFocusedMenu set it; recalcHeight records its y in m_InMenuY.
	 */
	private MenuViewItem m_InMenu;

	private DentalRecord m_DR;

	private JComponent m_PMV;

	/**
	 * Row committed as hovered by the switch listener; paint draws it with the rollover image, and
	 * mouseReleased acts on it.
	 */
	private MenuViewItem m_ItemUnderMouse;

	/**
	 * Candidate hovered row chosen in trackMouse; it only becomes m_ItemUnderMouse when the
	 * delayed switch listener runs.
	 */
	private MenuViewItem m_ItemUnderMousePre;

	/**
	 * Last row that paint drew as hovered; it keeps an enabled or disabled button background until
	 * trackMouse or the switch listener clears it.
	 */
	private MenuViewItem m_ItemSelection;

	/**
	 * Row that is currently blinking after a click on an enabled leaf; null when no blink is
	 * running.
	 */
	private MenuViewItem m_BlinkItem;

	private boolean m_MousePressed;

	/**
	 * Y position and height of the row found by the last hit test in trackMouse; itemClicked
	 * receives the y with m_ScrollOffset subtracted.
	 */
	private int m_ItemUnderMouseY;

	private int m_ItemUnderMouseH;

	private boolean m_HasMouse;

	private static boolean m_ShowMenuNumbers;

	public static boolean m_ShowMenuTooltips;

	public static boolean m_ShowMenuGuidance;

	static {
		// Each flag defaults to true. The settings reads below use a default of 1, and any nonzero
		// value turns the flag on. If a read throws, the stack trace is printed and the remaining
		// flags keep their defaults.
		m_ShowMenuNumbers = true;
		m_ShowMenuTooltips = true;
		m_ShowMenuGuidance = true;

		// Get config data.
		try {
			m_ShowMenuNumbers = RxSettings.getGN(300, 1) != 0;
			m_ShowMenuTooltips = RxSettings.getGN(330, 1) != 0;
			m_ShowMenuGuidance = RxSettings.getGN(332, 1) != 0;
		} catch (Exception ex) {
			ex.printStackTrace (); 
		}
	}

	private boolean m_DoAntiAlias = true;

	public MenuViewItem getItemUnderMouse() {
		return m_ItemUnderMouse;
	};

	private ActionListener m_CloseAction;

	private boolean m_InPlanTab;

	private boolean m_HighLevel;

	private boolean m_InScheduling;

	public void setCloseAction(ActionListener closeAction) {
		m_CloseAction = closeAction;
	}

	public ActionListener getCloseAction() {
		return m_CloseAction;
	}

	public boolean inPlanTab() {
		return m_InPlanTab;
	}

	private SpecialButtonType m_ButtonType;

	public SpecialButtonType getButtonType() {
		return m_ButtonType;
	}

	public void setButtonType(SpecialButtonType buttonType) {
		m_ButtonType = buttonType;
	}

	private Timer m_Timer;

	private Graphics m_Gr = null;

	/**
	 * Stores the record and the three mode flags, then builds the guidance popup and installs the
	 * mouse handlers. inPlanTab, highLevel and inScheduling decide which menu items buildMenu
	 * keeps and how clicks auto-close the view.
	 */
	public ProgressMenuView(DentalRecord dr, boolean inPlanTab,
			boolean highLevel, boolean inScheduling) {

		m_DR = dr;
		m_PMV = this;

		m_InPlanTab = inPlanTab;
		m_HighLevel = highLevel;
		m_InScheduling = inScheduling;

		RomexisLookAndFeel.setFont(this);

		// The popup's radio items write m_DR.m_HighlightMode: 0 means off, and 1 to 4 are the
		// darken and fade variants named in their labels.
		final JPopupMenu popUp = new JPopupMenu();
		AbstractAction darkenValid = new AbstractAction(
				"Guidance - Darken Valid Site BG") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Darken Valid Site Only.
				m_DR.m_HighlightMode = 1;
			}
		};

		AbstractAction darkenInvalid = new AbstractAction(
				"Guidance - Darken InValid Site") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The loop runs from FIRST up to, but not including, END. It clears illumination
				// on the whole tooth and on its crown, root, root surface and soft tissue, so
				// sites lit under the old mode are not left lit before the new mode is set.
				for (ToothSiteType type = ToothSiteType.FIRST; type != ToothSiteType.END; type = (ToothSiteType) type.next()) {
					m_DR.getModel().getTooth(type).setIlluminated(false);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.CROWN);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.SOFT_TISSUE);
				}
				// Darken InValid Sites Only.
				m_DR.m_HighlightMode = 2;
			}
		};

		AbstractAction fadeInvalid = new AbstractAction(
				"Guidance - Fade InValid Site") {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (ToothSiteType type = ToothSiteType.FIRST; type != ToothSiteType.END; type = (ToothSiteType) type.next()) {
					m_DR.getModel().getTooth(type).setIlluminated(false);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.CROWN);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.SOFT_TISSUE);
				}
				// Fade InValid Sites Only.
				m_DR.m_HighlightMode = 3;
			}
		};

		AbstractAction darkenFade = new AbstractAction(
				"Guidance - Darken Valid BG + Fade InValid Site") {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (ToothSiteType type = ToothSiteType.FIRST; type != ToothSiteType.END; type = (ToothSiteType) type.next()) {
					m_DR.getModel().getTooth(type).setIlluminated(false);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.CROWN);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.SOFT_TISSUE);
				}
				// Darken Valid Site and Fade InValid Sites.
				m_DR.m_HighlightMode = 4;
			}
		};

		AbstractAction guidanceOff = new AbstractAction("Guidance - OFF") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Remove all highlights.
				for (ToothSiteType type = ToothSiteType.FIRST; type != ToothSiteType.END; type = (ToothSiteType) type.next()) {
					m_DR.getModel().getTooth(type).setIlluminated(false);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.CROWN);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.ROOT_SURFACE);
					m_DR.getModel().getTooth(type).setIlluminated(false,
							AreaType.SOFT_TISSUE);
				}
				// Turn off guidance.
				m_DR.m_HighlightMode = 0;
			}
		};

		// When the settings turn guidance off, the record's mode is forced to 0 whatever value it
		// held before.
		if (!m_ShowMenuGuidance) {
			m_DR.m_HighlightMode = 0;
		}

		ButtonGroup bg = new ButtonGroup();
		JRadioButtonMenuItem jrbmiDarkenValid = new JRadioButtonMenuItem(
				darkenValid);
		JRadioButtonMenuItem jrbmiDarkenInValid = new JRadioButtonMenuItem(
				darkenInvalid);
		JRadioButtonMenuItem jrbmiFadeInValid = new JRadioButtonMenuItem(
				fadeInvalid);
		JRadioButtonMenuItem jrbmiDarkenAndFade = new JRadioButtonMenuItem(
				darkenFade);
		JRadioButtonMenuItem jrbmiGuidanceOff = new JRadioButtonMenuItem(
				guidanceOff);
		// setSelected only marks the radio button; it does not fire the action, so m_HighlightMode
		// is not changed here.
		jrbmiDarkenAndFade.setSelected(true);
		bg.add(jrbmiDarkenValid);
		bg.add(jrbmiDarkenInValid);
		bg.add(jrbmiFadeInValid);
		bg.add(jrbmiDarkenAndFade);
		bg.add(jrbmiGuidanceOff);
		popUp.add(jrbmiDarkenValid);
		popUp.add(jrbmiDarkenInValid);
		popUp.add(jrbmiFadeInValid);
		popUp.add(jrbmiDarkenAndFade);
		popUp.add(jrbmiGuidanceOff);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The pressed flag makes paint draw the hovered enabled row with the selected
				// image instead of the rollover image.
				m_MousePressed = true;
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				m_MousePressed = false;
				// Runs the switch listener at once, so a click commits the row under the mouse
				// without waiting for the 50 ms hover timer.
				if (m_SwitchMenu != null) {
					m_SwitchMenu.actionPerformed(new ActionEvent(this, 0, null));
				}
				// In what-where mode, a release between 16 and 4 pixels from the right edge counts
				// as a hit on the close icon that paint draws at width - iconWidth - 2 on the
				// model's current row.
				if (m_DR.getModel().isInWhatWhereMode()
						&& e.getX() >= getWidth() - 16
						&& e.getX() <= getWidth() - 4) {

					// Hack: the close button is displayed.
					// it has to close the WW mode.

					MenuViewItem item = m_DR.getModel()
							.getCurrentMenuViewItem();
					// Closing what-where mode clears the provisional value and replays the notes.
					// It moves focus to the item's father, drops the current item, restores and
					// re-marks the initial selection, re-enables the panel's close button and
					// closes any open non-modal input dialog. The return keeps the release from
					// also counting as a click on a row.
					if (item != null) {
						item.m_ProvisionalWW = null;
						m_DR.getDentalNotesMgr().replayNotes(
								m_DR.getCaseHistoryPanel());

						m_InMenu = item.getFather();
						m_DR.getModel().setCurrentMenuViewItem(null);
						m_DR.getModel().restoreInitialSelection(true);

						// Revalidate initial selection
						PlainSelection sel = m_DR.getModel()
								.getInitialSelection();
						m_DR.getModel().markSelection(sel, true);

						m_DR.getMenuPanel().getCloseButton().setEnabled(true);

						if (InputDialog.m_NonModalOpen) {
							InputDialog.closeNonModal();
						}

						repaint();
						return;
					}
				}

				if (m_ItemUnderMouse != null) {
					// This branch handles a disabled row that has children. Outside the plan tab,
					// its menu item becomes the record's selection restriction item only if it has
					// an accept or reject collection or a non-blank custom precondition; otherwise
					// the restriction is cleared.
					if (!m_ItemUnderMouse.isEnabled()
							&& m_ItemUnderMouse.hasChildren()) {

						if (!m_InPlanTab
								&& (m_ItemUnderMouse.getMenuItem()
										.getAcceptCollection() != null
										|| m_ItemUnderMouse.getMenuItem()
												.getRejectCollection() != null || m_ItemUnderMouse
										.getMenuItem().getCustomPreconditon()
										.trim().length() > 0)) {
							m_DR.setSelectionRestrictionItem(m_ItemUnderMouse
									.getMenuItem());
						} else {
							m_DR.setSelectionRestrictionItem(null);
						}

						// A disabled parent still takes the click while it is expanded; a
						// collapsed one only beeps.
						if (m_ItemUnderMouse.hasChildren()
								&& m_ItemUnderMouse.isExpanded()) {
							m_ItemUnderMouse.itemClicked(ProgressMenuView.this,
									m_ItemUnderMouseH, m_ItemUnderMouseY
											- m_ScrollOffset);
						} else {
							Toolkit.getDefaultToolkit().beep();
						}
					} else {
						// An enabled leaf blinks: the count starts at 7, and each 100 ms tick
						// lowers it and repaints. paint switches the background on odd counts, and
						// the timer stops and clears m_BlinkItem when the count reaches 0, about
						// 700 ms later.
						if (m_ItemUnderMouse.isEnabled()
								&& !m_ItemUnderMouse.hasChildren()) {
							m_BlinkItem = m_ItemUnderMouse;
							m_BlinkItem.setBlinkCount(7);
							m_Timer = new Timer(100, new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									if (m_BlinkItem == null)
										return;
									m_BlinkItem.decreaseBlinkCount();
									if (m_BlinkItem.getBlinkCount() <= 0) {
										m_Timer.stop();
										m_BlinkItem = null;
										repaint();
									} else {
										repaint();
									}
								}
							});
							// Paints once straight away, so the first blink frame shows before the
							// timer's first tick.
							Dimension dim = m_PMV.getSize();
							m_PMV.getGraphics().setClip(0, 0, dim.width - 1,
									dim.height - 1);
							paint(m_PMV.getGraphics());
							m_Timer.start();
						} else {
							// If the note type is progress note, then set the
							// InPlan menu reference.
							if (m_DR.getMenuPanel().getNoteType() == NoteTypeType.PROGRESS_NOTE) {
								m_InMenu = m_ItemUnderMouse;
								if (!m_ItemUnderMouse.hasChildren()) {
									m_DR.setSelectionRestrictionItem(m_ItemUnderMouse
											.getMenuItem());
								}
							}
						}
						m_ItemUnderMouse.itemClicked(ProgressMenuView.this,
								m_ItemUnderMouseH, m_ItemUnderMouseY
										- m_ScrollOffset);
						// After a click on a leaf outside what-where mode, the restriction is
						// cleared and soft tissue and root surfaces are hidden on every tooth.
						// Illumination is also cleared on every tooth, but only in highlight modes
						// 1 and 4.
						if (m_ItemUnderMouse != null
								&& !m_ItemUnderMouse.hasChildren()
								&& !m_DR.getModel().isInWhatWhereMode()) {
							m_DR.setSelectionRestrictionItem(null);
							for (ToothSiteType type = ToothSiteType.FIRST; type != ToothSiteType.END; type = (ToothSiteType) type
									.next()) {
								m_DR.getModel().setShowSoftTissue(type, false);
								m_DR.getModel()
										.setShowRootSurfaces(type, false);
								if (m_DR.m_HighlightMode == 1
										|| m_DR.m_HighlightMode == 4) {
									m_DR.getModel().getTooth(type)
											.setIlluminated(false);
									m_DR.getModel().getTooth(type)
											.setIlluminated(false,
													AreaType.CROWN);
									m_DR.getModel().getTooth(type)
											.setIlluminated(false, AreaType.ROOT);
									m_DR.getModel()
											.getTooth(type)
											.setIlluminated(false,
													AreaType.ROOT_SURFACE);
									m_DR.getModel()
											.getTooth(type)
											.setIlluminated(false,
													AreaType.SOFT_TISSUE);
								}
							}
						}

						// In the plan tab outside scheduling, an item marked to auto-execute at
						// the current level (high or low) fires m_CloseAction. setCloseAction must
						// therefore have been called before such a click.
						if (m_ItemUnderMouse != null && m_InPlanTab
								&& !m_InScheduling) {
							if (m_HighLevel) {
								if (m_ItemUnderMouse.getMenuItem()
										.isAutoExecuteHTx()) {
									m_CloseAction
											.actionPerformed(new ActionEvent(
													this, 0, null));
								}
							} else {
								if (m_ItemUnderMouse.getMenuItem()
										.isAutoExecuteLTx()) {
									m_CloseAction
											.actionPerformed(new ActionEvent(
													this, 0, null));
								}
							}
						}
					}

					// Every click on a row recomputes enablement from the tree top, then
					// recalculates the height, which may scroll the viewport.
					updateEnableStatus(m_DR);
					recalcHeight();
				}
			}

			public void mouseEntered(MouseEvent e) {
				trackMouse(e);
				m_HasMouse = true;
			}

			public void mouseExited(MouseEvent e) {
				m_HasMouse = false;
				// Stops a pending hover commit, so leaving the view does not switch the hovered
				// row afterwards.
				if (m_CurrentTimer != null) {
					m_CurrentTimer.stop();
				}
				repaint();
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				trackMouse(e);
			}

			public void mouseMoved(MouseEvent e) {
				trackMouse(e);
			}
		});
	}

	public DentalRecord getDR() {
		return m_DR;
	}

	private Timer m_CurrentTimer;

	private ActionListener m_SwitchMenu;

	private MenuViewItem m_TempItem;

	Timer m_Scroller;

	int m_ScrollCount;

	/**
	 * Hit-tests the pointer against every visible row. A row matches when y falls in [itemY, itemY
	 * + height), and a later row in traversal order overrides an earlier one. When no row matches,
	 * m_TempItem keeps its previous value. The hit test runs only while the mouse is inside and x
	 * lies within the width.
	 */
	private void trackMouse(final MouseEvent e) {
		if (m_HasMouse && e.getX() >= 0 && e.getX() < getWidth()) {
			traverse(getGraphics(), new TreeTraverser() {
				public void traverse(Graphics gr, MenuViewItem parent,
						MenuViewItem parentPrewSibling, MenuViewItem item,
						int indent, int itemY, int itemHeight, int depth) {
					if (e.getY() >= itemY
							&& e.getY() < itemY + itemHeight) {
						m_TempItem = item;
						m_ItemUnderMouseY = itemY;
						m_ItemUnderMouseH = itemHeight;
					}
				}
			});
		}
		if (m_TempItem != m_ItemUnderMouse) {
			// A row that is not focused never becomes a candidate; the tooltip is cleared and the
			// hovered row stays as it was.
			if (!m_TempItem.isFocused(this)) {
				if (m_ShowMenuTooltips) {
					setToolTipText(null);
				}
				return;
			} else {
				m_ItemSelection = null;
				m_ItemUnderMousePre = m_TempItem;
				// The switch listener is created once and reused by every hover timer. When it
				// fires, it commits the row now under the pointer if that row differs from the
				// candidate and is focused. It clears the hovered row if that row is unfocused,
				// and otherwise commits the candidate.
				if (m_SwitchMenu == null) {
					m_SwitchMenu = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if (!m_HasMouse) {
								return;
							}
							m_ItemSelection = null;

							if (m_ItemUnderMousePre == null) {
								return;
							}

							if (m_TempItem != null
									&& m_TempItem != m_ItemUnderMousePre) {
								if (!m_TempItem.isFocused(ProgressMenuView.this)) {
									m_ItemUnderMouse = null;
									return;
								} else {
									m_ItemUnderMouse = m_TempItem;
								}
							} else {
								m_ItemUnderMouse = m_ItemUnderMousePre;
							}

							DentalMenuItem mit = m_ItemUnderMouse.getMenuItem();
							if (mit != null) {
								if (!mit.isDisableGuidance()) {
								}
								m_DR.setSelectionRestrictionItem(null);
								repaint();
							}
						}
					};
				}
				if (m_ItemUnderMousePre != null) {
					if (m_CurrentTimer != null && m_CurrentTimer.isRunning()) {
						m_CurrentTimer.stop();
					}
					// Each new candidate replaces the running 50 ms one-shot timer, so fast
					// movement across rows commits only the row where the pointer stops.
					m_CurrentTimer = new Timer(50, m_SwitchMenu);
					m_CurrentTimer.setRepeats(false);
					m_CurrentTimer.start();

					// For a disabled row, the tooltip is an HTML table whose header is the row's
					// text with its tags stripped, followed by the reason whyCannotExecute
					// returns. An enabled row gets no tooltip.
					String toolTipText = "<html><body><table><tr><th>";
					DentalMenuItem dmi = m_ItemUnderMousePre.getMenuItem();

					String post = "</table>";
					if (!m_ItemUnderMousePre.isEnabled()) {
						// Remove all element / tags to avoid elements to cross
						// the <tr><th> barrier.
						String name = StrTools.stripTags(m_ItemUnderMousePre
								.toStriGng());
						toolTipText += name;
						toolTipText += post;

						toolTipText += MenuViewItem.whyCannotExecute(m_DR, dmi,
								false);
					} else {
						toolTipText = null;
					}

					if (m_ShowMenuTooltips) {
						setToolTipText(toolTipText);
					}

					repaint();
				}
			}
		}
	}

	/**
	 * Y of the focused row, as found by recalcHeight. It is absolute unless recalcHeight got past
	 * its early returns, in which case it is made relative to the top of the view.
	 */
	int m_InMenuY;

	/**
	 * The parent must be a JViewport, since it is cast without a check.
	 */
	public void scrollToInMenu() {
		final JViewport vp = (JViewport) getParent();
		Point pt = vp.getViewPosition();
		pt.y = m_InMenuY;
		vp.setViewPosition(pt);
	}

	/**
	 * Walks the tree to get the new content height and the focused row's y, then sets a preferred
	 * size of 100 by that height. It scrolls down only when the content grew and no longer fits
	 * the viewport. Example: current 300, viewport 400, new 600 gives d1 = 200 and d2 = 300, so
	 * delta = 200. With the focused row 150 px below the view top, delta is capped to 130 and then
	 * rounded to 120.
	 */
	public void recalcHeight() {
		Container c = getParent();
		final int curHeight = getPreferredSize().height;
		final int maxHeight = c.getHeight();

		int newHeight = traverse(getGraphics(), new TreeTraverser() {
			public void traverse(Graphics gr, MenuViewItem parent,
					MenuViewItem parentPrewSibling, MenuViewItem item,
					int indent, int itemY, int itemHeight, int depth) {
				if (item.equals(m_InMenu)) {
					m_InMenuY = itemY;
				}
			}
		});
		setPreferredSize(new Dimension(100, newHeight));
		revalidate();
		repaint();

		if (curHeight >= newHeight || maxHeight <= 0 || newHeight <= maxHeight) {
			return;
		}

		JViewport vp = (JViewport) c;
		Point pt = vp.getViewPosition();

		int d1 = newHeight - maxHeight;
		int d2 = newHeight - curHeight;
		int delta = Math.min(d1, d2);

		// The scroll never exceeds the growth, the viewport height minus 40, or the focused row's
		// offset minus 20, which keeps that row at least 20 px below the top.
		if (delta > (maxHeight - 40))
			delta = maxHeight - 40;

		m_InMenuY = m_InMenuY - pt.y;

		if (delta > m_InMenuY - 20)
			delta = m_InMenuY - 20;

		// Integer division rounds toward zero to a multiple of 20; a negative delta, when the
		// focused row is above the view, scrolls up.
		delta = (delta / 20) * 20;
		if (delta == 0) {
			return;
		}

		pt = vp.getViewPosition();
		pt.y += delta;
		vp.setViewPosition(pt);
	}

	/**
	 * Pixels per depth level, and the gap between the arrow icon's x and the number and label
	 * columns.
	 */
	static final int INDENT = 16;

	/**
	 * Returns the y just below the last visible row. Depth 0 (the tree top) is never shown, and
	 * depth-1 rows always are. Deeper rows show only when they are checked, inside an expanded
	 * menu, or have expanded or checked children. Indent is (depth - 1) * 16, so depth 2 is
	 * indented 16 px.
	 */
	private int traverse(Graphics gr, MenuViewItem parent,
			MenuViewItem parentPrewSibling, MenuViewItem item, int indent,
			int itemY, int depth, TreeTraverser tt) {
		if (item == null) {
			return itemY;
		}
		if (item != null) {
			int itemHeight = m_Leading + m_Ascent + m_Descent + 3;

			boolean visible = (depth == 1 || item.isChecked()
					|| item.inExpandedMenu() || item.hasExpandedChildren() || item
					.hasCheckedChildren())
					&& depth > 0;
			if (visible) {
				tt.traverse(gr, parent, parentPrewSibling, item, indent,
						itemY, itemHeight, depth);

				// In the plan tab, a TxHidden item still reaches the callback but takes no
				// vertical space, and its children keep its depth, so they line up where it would
				// have been.
				if (m_InPlanTab) {
					if (!item.getMenuItem().isTxHidden()) {
						itemY += itemHeight;
					}
				} else {
					itemY += itemHeight;
				}
			}
			int curDepth = depth + 1;
			MenuViewItem prewSibling = null;
			if (m_InPlanTab
					&& (item.getMenuItem()).isTxHidden()) {
				curDepth--;
			}
			ListIterator iter = item.getChildren().listIterator();
			while (iter.hasNext()) {
				MenuViewItem i = (MenuViewItem) iter.next();
				// The previous sibling passed down here is what the callback receives as
				// parentPrewSibling.
				itemY = traverse(gr, item, prewSibling, i,
						(curDepth - 1) * INDENT, itemY, curDepth, tt);
				prewSibling = i;
			}
		}
		return itemY;
	}

	/**
	 * Callback for each visible row in top-to-bottom order, with its indent, top y, height and
	 * depth.
	 */
	interface TreeTraverser {
		public void traverse(Graphics gr, MenuViewItem parent,
				MenuViewItem parentPrewSibling, MenuViewItem item, int indent,
				int itemY, int itemHeight, int depth);
	}

	/**
	 * Reads the metrics from the bold font, so every row has the same height whether it is drawn
	 * bold or not, then starts at the tree top with depth 0 and y = 1. Example: leading 0, ascent
	 * 12 and descent 3 give 18 px rows at y = 1, 19, 37 and so on.
	 */
	public int traverse(Graphics gr, TreeTraverser tt) {
		FontMetrics fmb = getFontMetrics(m_BoldFont);

		m_Leading = fmb.getLeading();
		m_Descent = fmb.getDescent();
		m_Ascent = fmb.getAscent();

		int y = traverse(gr, null, null, m_TreeTopItem, 0, 1, 0, tt);

		return y;
	}

	/**
	 * Draws the number column, which is 14 px wide. The integer part is right-aligned to its right
	 * edge, and the decimal is drawn from there with a leading dot. A decimal of "0" is dropped.
	 * The integer part is left out when it matches the previous sibling's, so 3.1 then 3.2 draws
	 * "3.1" then ".2".
	 */
	private void paintMenuNumber(Graphics gr, MenuViewItem parent,
			MenuViewItem parentPrewSibling, MenuViewItem item, int indent,
			int baseLineY) {
		final int NUMBER_WIDTH = 14;

		indent += NUMBER_WIDTH;

		String intPart = item.getIntegerPart();
		intPart = item.getIntegerPart();
		String decimal = item.getDecimalPart();

		if ("0".equals(decimal)) //$NON-NLS-1$
			decimal = null;

		if (parentPrewSibling != null && decimal != null && intPart != null
				&& intPart.equals(parentPrewSibling.getIntegerPart())) {
			intPart = null;
		}

		if (intPart != null) {
			// Integer is right aligned, decimal is left aligned.
			gr.drawString(intPart,
					indent
							- gr.getFontMetrics().stringWidth(
									intPart), baseLineY);
		}
		if (decimal != null) {
			// Integer is right aligned, decimal is left aligned.
			gr.drawString('.' + decimal, indent, baseLineY);
		}
	}

	/**
	 * Draws every visible row through the traverse walk, first the background, then the text color
	 * and font, the arrow or plus icon, the number and the label. Button images are stretched to
	 * the full width and a height of itemHeight + 3, and drawn 2 px above the row.
	 */
	public void paint(Graphics gr) {
		super.paint(gr);

		m_Gr = gr;

		Graphics2D g2d = (Graphics2D) gr;

		if (m_DoAntiAlias) {
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RomexisLookAndFeel.getTextAntialias());
		}
		gr.setColor(Color.black);
		traverse(gr, new TreeTraverser() {
			public void traverse(Graphics gr, MenuViewItem parent,
					MenuViewItem parentPrewSibling, MenuViewItem item,
					int indent, int itemY, int itemHeight, int depth) {
				Image imageBg = null;
				ImageIcon image = null;

				// In the plan tab, TxHidden rows draw nothing, matching the zero height traverse
				// gives them.
				if (m_InPlanTab
						&& (item.getMenuItem()).isTxHidden()) {
					return;
				}

				Color bg = item.isFocused(ProgressMenuView.this) ? m_HiliteColor
						: m_BackGroundColor;
				if (item == m_BlinkItem) {
					Image blinkImage = RomexisButtonUI.m_Rollover;
					// Odd blink counts use the selected image and even counts the rollover image,
					// which makes the row flash.
					if (m_BlinkItem.getBlinkCount() % 2 == 1) {
						blinkImage = RomexisButtonUI.m_Selected;
					}
					gr.drawImage(ImageFactory.strechImage(blinkImage, 4, 4, 4,
							4, getWidth(), itemHeight + 3, true, null, null),
							0, itemY - 2, null);

				} else {
					if (item == m_ItemUnderMouse) {

						// A hovered row that is focused and enabled gets the rollover image, or
						// the selected image while the button is held. Any other hovered row gets
						// the disabled image, or the selected image plus the close icon if it is
						// the model's current item. Either way the row is remembered in
						// m_ItemSelection.
						if (item.isFocused(ProgressMenuView.this)
								&& item.isEnabled()) {
							imageBg = RomexisButtonUI.m_Rollover;
							if (m_MousePressed) {
								imageBg = RomexisButtonUI.m_Selected;
							}
							gr.drawImage(ImageFactory.strechImage(imageBg, 4, 4, 4,
									4, getWidth(), itemHeight + 3, true, null, null),
									0, itemY - 2, null);
							m_ItemSelection = item;
						} else {
							imageBg = RomexisButtonUI.m_Disabled;
							if (m_DR.getModel().getCurrentMenuViewItem() == item) {
								imageBg = RomexisButtonUI.m_Selected;
							}
							gr.drawImage(ImageFactory.strechImage(imageBg, 4, 4, 4,
									4, getWidth(), itemHeight + 3, true, null, null),
									0, itemY - 2, null);

							// Add the close button accordingly.
							if (m_DR.getModel().getCurrentMenuViewItem() == item) {
								gr.drawImage(m_CloseIcon.getImage(), getWidth()
										- m_CloseIcon.getIconWidth() - 2,
										itemY + 1, null);
							}

							m_ItemSelection = item;
						}

					} else if (item == m_ItemSelection) {
						imageBg = RomexisButtonUI.m_Enabled;
						if (!item.isEnabled()) {
							imageBg = RomexisButtonUI.m_Disabled;
						}
						gr.drawImage(ImageFactory.strechImage(imageBg, 4, 4, 4,
								4, getWidth(), itemHeight + 3, true, null, null),
								0, itemY - 2, null);
					} else {
						// Rows with no special state get a flat fill, white when focused and the
						// pale blue-grey background otherwise.
						gr.setColor(bg);
						gr.fillRect(0, itemY, 1000, itemHeight);
					}
				}

				// Outside progress notes, text is black only for rows that are both focused and
				// enabled, and bold when checked. In progress notes, any focused row is black, and
				// a focused but disabled row is italic instead.
				if (m_DR.getMenuPanel().getNoteType() != NoteTypeType.PROGRESS_NOTE) {
					gr.setColor(item.isFocused(ProgressMenuView.this)
							&& item.isEnabled() ? Color.black : m_DisabledColor);
					gr.setFont(item.isChecked() ? m_BoldFont : m_Font);
				} else {
					gr.setColor(item.isFocused(ProgressMenuView.this) ? Color.black
							: m_DisabledColor);

					if (item.isFocused(ProgressMenuView.this)
							&& !item.isEnabled()) {
						gr.setFont(gr.getFont().deriveFont(Font.ITALIC));
					} else {
						gr.setFont(item.isChecked() ? m_BoldFont : m_Font);
					}
				}
				// The plus icon for items that allow multiple uses takes precedence over the
				// expand arrow, and leaves get no icon.
				if (item.getMenuItem().allowMultiple()) {
					image = m_PlussedIcon;
				} else if (item.hasChildren()) {
					if (item.isExpanded()) {
						if (item.isFocused(ProgressMenuView.this)
								&& item.isEnabled()) {
							image = m_ExpandedIcon;
						} else {
							image = m_ExpandedDisabledIcon;
						}
					} else {
						if (item.isFocused(ProgressMenuView.this)
								&& item.isEnabled()) {
							image = m_NonExpandedIcon;
						} else {
							image = m_NonExpandedDisabledIcon;
						}
					}
				} else {
					image = null;
				}

				if (image != null) {
					gr.drawImage(image.getImage(), indent + 3, itemY + 2, null);
				}
				// The label is the item's description with "[n]" and the width, height, length,
				// size, decimal and integer attribute tags each replaced by "...". The tags are
				// then stripped and any remaining <a> and </a> are removed.
				final String itemName = StrTools
						.stripTags(ADentalNote
								.plugin(
										ADentalNote
												.plugin(
														ADentalNote
																.plugin(
																		ADentalNote
																				.plugin(
																						ADentalNote
																								.plugin(
																										ADentalNote
																												.plugin(
																														ADentalNote
																																.plugin(
																																		item
																																				.getDescription(m_DR),
																																		"[n]", "..."), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
																														AttributeType
																																.getTag(AttributeType.WIDTH),
																														"..."), //$NON-NLS-1$
																										AttributeType
																												.getTag(AttributeType.HEIGHT),
																										"..."), //$NON-NLS-1$
																						AttributeType
																								.getTag(AttributeType.LENGTH),
																						"..."), //$NON-NLS-1$
																		AttributeType
																				.getTag(AttributeType.SIZE),
																		"..."), //$NON-NLS-1$
														AttributeType
																.getTag(AttributeType.DECIMAL),
														"..."), //$NON-NLS-1$
										AttributeType
												.getTag(AttributeType.INTEGER),
										"..."))//$NON-NLS-1$
						.replace("<a>", "").replace("</a>", ""); //$NON-NLS-1$
				if (m_ShowMenuNumbers) {
					paintMenuNumber(gr, parent, parentPrewSibling, item,
							indent + INDENT, itemY + m_Leading + m_Ascent + 1);
				}
				// The label starts 16 px past the indent, plus 34 more when numbers are shown, on
				// a baseline at itemY + leading + ascent + 1.
				gr.drawString(itemName, indent + INDENT
						+ (m_ShowMenuNumbers ? 34 : 0), itemY + m_Leading
						+ m_Ascent + 1);

				if (item.hasChildren()) {
					FontMetrics fm = gr.getFontMetrics();
					int sw = (int) fm
							.getStringBounds(itemName, gr).getWidth();
				}
			}
		});
	}

	public MenuViewItem getTreeTopItem() {
		return m_TreeTopItem;
	}

	public void focusOnMenu(MenuViewItem item) {
		m_InMenu = item;
	}

	public MenuViewItem getFocusedMenu() {
		return m_InMenu;
	}

	public void setFocusedMenu(MenuViewItem item) {
		m_InMenu = item;
		repaint();
	}

	/**
	 * A null item empties the view. Otherwise the path starts with menuNum and then menuSeq, and
	 * each of them is added only when nonzero.
	 */
	private void setActiveProgressMenu(int menuNum, int menuSeq,
			DentalMenuItem dmi) {
		if (dmi == null) {
			m_TreeTopItem = null;
			m_InMenu = null;
			return;
		}

		MenuPath path = new MenuPath();
		if (menuNum != 0) {
			path.addToMenuPath(menuNum);
		}
		if (menuSeq != 0) {
			path.addToMenuPath(menuSeq);
		}

		m_TreeTopItem = buildMenu(getDR().getModel(), null, path, dmi);
		m_InMenu = m_TreeTopItem;
	}

	private int m_ScrollOffset = 0;

	/**
	 * The offset is subtracted from the hit-tested row y before it is passed to itemClicked.
	 */
	public void setScrollOffset(int dy) {
		m_ScrollOffset = dy;
	}

	/**
	 * Does nothing while no tree is built.
	 */
	public void updateEnableStatus(DentalRecord dr) {
		if (m_TreeTopItem != null) {
			m_TreeTopItem.updateEnableStatus(dr, m_TreeTopItem);
			repaint();
		}
	}

	/**
	 * Builds the view item tree for the given menu item and its children.
	 */
	public MenuViewItem buildMenu(Mouth dentalModel, MenuViewItem parentItem,
			MenuPath path, DentalMenuItem dmi) {
		// Works on a clone, so the INHERITED collections replaced below are set on the view's copy
		// and not on the passed item.
		DentalMenuItem dmic = (DentalMenuItem) dmi.clone();

		// An INHERITED marker takes the parent's collections. The parent was built first, so its
		// own inherited values are already resolved; at the root the marker stays.
		if (dmic.getAcceptCollection().contains(AcceptType.INHERITED)
				&& parentItem != null) {
			dmic
					.setAcceptCollection(parentItem
							.getMenuItem().getAcceptCollection());
		}

		if (dmic.getRejectCollection().contains(AcceptType.INHERITED)
				&& parentItem != null) {
			dmic
					.setRejectCollection(parentItem
							.getMenuItem().getRejectCollection());
		}

		// Items not shown in the current mode are dropped with their whole subtree, and the parent
		// is returned instead. For the root call that return value is null, which leaves the view
		// empty.
		if (m_InPlanTab) {
			if (m_InScheduling) {
				if (!dmic.m_ShowInScheduling) {
					return parentItem;
				}
			} else {
				if (m_HighLevel) {
					if (!dmic.m_ShowInHighLevel) {
						return parentItem;
					}
				} else {
					if (!dmic.m_ShowInLowLevel) {
						return parentItem;
					}
				}
			}
		} else {
			if (!dmic.m_ShowInProgress) {
				return parentItem;
			}
		}
		// Hidden items do not add their ID to the path their children receive.
		if (!dmic.isHidden()) {
			path = new MenuPath(path, dmic.getID());
		}

		MenuViewItem viewItem = new MenuViewItem(m_DR, parentItem, dmic, path);

		viewItem.setInPlanTab(m_InPlanTab);

		if (dmic.isDefaultChecked()) {
			viewItem.setChecked(true);
		}
		// In the plan tab every kept item starts expanded; elsewhere only auto-expand items do.
		if (dmic.isAutoExpand() || m_InPlanTab) {
			viewItem.setExpanded(true);
		}

		for (int idx = 0; idx < dmic.getChildCount(); idx++) {
			buildMenu(dentalModel, viewItem, path, (DentalMenuItem) dmic
					.getChildAt(null, idx));
		}

		// Numbers are adjusted only after all children are built, with each child receiving its
		// index among the kept children.
		for (int i = 0; i < viewItem.getChildren().size(); i++) {
			MenuViewItem check = viewItem.getChildAt(i);
			check.addjustNumbers(viewItem, i);
		}

		return viewItem;
	}

	/**
	 * The order matters: enablement needs the new tree, and the height and focus y depend on the
	 * enable states the walk will show.
	 */
	public void setCurrentMenu(int menuNum, int menuSeq, DentalMenuItem dmi) {
		setActiveProgressMenu(menuNum, menuSeq, dmi);
		updateEnableStatus(m_DR);
		recalcHeight();
	}

}
