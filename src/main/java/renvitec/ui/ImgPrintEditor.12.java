package renvitec.ui;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import ralradex.res.RxText;

/*
 * WINDOW FOR PRINT EDITOR
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
	// Fields
	private RxTextField m_XField, m_YField, m_WField, m_HField;
	private AbstractButton m_ButtonCrop;

	// The page size in mm
	protected double m_PageWidth = 297, m_PageHeight = 210;

	// The page margins in mm
	protected double m_TopMargin = 10, m_BottomMargin = 10;
	protected double m_LeftMargin = 10, m_RightMargin = 10;

	// The height of the header and the footer in mm
	protected double m_HeaderHeight = 25.4,
			m_FooterHeight = 25.4;

	LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	// The layouts of all pages
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();
	private int m_PageNumber;
	private ImgPrintEditorDocument m_Document;
	LayoutObject m_Selected; // The currently selected layout object
	JComboBox m_ScaleCombo;
	JPanel m_PagesPanel;
	ImageList m_PageThumbnails;
	JScrollPane m_PageScroll;
	protected EditorPane editorPane; // The pane for the layout editor
	String[] scale_strings =
			new String[] { "0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0" };
	HelpPopup m_Pop = null;

	/**
	 * A tiny popup window
	 */
	class HelpPopup extends JPopupMenu {
		String m_Title;
		JLabel m_TitleLabel;

		/**
		 * Constructor
		 */
		public HelpPopup(String title) {
			super(title);
			m_Title = title;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			m_TitleLabel = new JLabel("<html><table><th>" + m_Title);
			m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11f));
			add(m_TitleLabel);
			setOpaque(false);
		}

		/**
		 * Changes the title
		 */
		public void setText(String title) {
			m_TitleLabel.setText("<html><table><th>" + title);
		}
	}

	/**
	 * Class for the editor pane Displays the page editor and manages user actions
	 */
	class EditorPane extends JPanel implements TableModelListener {
		int m_MouseX, m_MouseY; // Keeps track of the mouse
		int m_DragStartX, m_DragStartY; // Keeps the location when dragging an object starts
		boolean m_Dragging; // True if an object is being dragged
		boolean m_Dropping; // True if an object is being dropped
		boolean m_CopyDropping; // True if an object is being dropped in copy mode
		int m_DropPage; // The page to drop the dragged object to
		double m_DragObjectX, m_DragObjectY; // The position of the drag object when dragging starts
		double m_DragObjectWidth, m_DragObjectHeight; // The size of the drag object when dragging
														// starts
		double m_Scale; // The scale of the mm representation vs. the pixel representation
		double m_DragScale; // The scale of the object when dragging starts
		LayoutObject m_UnderMouse; // The item under the mouse
		int m_TranslateX, m_TranslateY; // The translation of the window

		boolean m_EditorPaneOpen = false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		LayoutObject m_EditorSelected;

		/**
		 * Constructor
		 */
		public EditorPane() {
			// MOUSEactions of the page editor
			// Mouse listening
			addMouseListener(new MouseAdapter() {
				// The mouse has left the pane
				public void mouseExited(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

				// A mouse button has been released
				public void mouseReleased(MouseEvent e) {
					m_PagesPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					if (m_Pop != null) {
						m_Pop.setVisible(false);
						m_Pop = null;
						if (m_Dropping) {
							// Must re-drop it to the original place
							m_Selected.m_X = m_DragObjectX;
							m_Selected.m_Y = m_DragObjectY;

							m_Dropping = false;
							if (m_CopyDropping) {
								// A copy gets its cached screen image cleared, so the copy does
								// not share the original's cached rendering and builds its own
								// when next painted.
								LayoutObject lay = (LayoutObject) m_Selected.clone();
								lay.m_ScreenImage = null;
								m_Layouts.get(m_DropPage).add(lay);
							} else {
								// A move removes the object from the current page's list before
								// adding it to the target page's list, so the object never sits in
								// two layouts at once.
								m_Layout.remove(m_Selected);
								m_Layouts.get(m_DropPage).add(m_Selected);
							}
							m_Selected = null;
							setSelected();
							repaint();
							// A copy or move changes the target page's content, so the thumbnails
							// are rebuilt to show it.
							setThumbnails(m_Document);
						}
					}
					// Check for popup trigger
					if (e.isPopupTrigger()) {
						if (m_Selected != null) {
							// There is a selected item, make a menu for it
							JPopupMenu pop = new JPopupMenu("Image");

							// Menu item for removing the selected from the list
							AbstractAction action = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									if (JOptionPane.showConfirmDialog(pop,
											ResImg.MSG_PRINT_EDITOR_ARE_YOU_SURE,
											ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT,
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE) == 0) {
										// Must remove this item from the layout
										m_Layout.remove(m_Selected);
										m_Selected = null;
										editorPane.setSelected();
										editorPane.repaint();
									}
								}
							};
							JMenuItem item = new JMenuItem(action);

							// Horizontal / Vertical centering action
							AbstractAction action2 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_CENTER_HORIZONTALLY) {
								@Override
								public void actionPerformed(ActionEvent e) {
									// Centring uses the full page width and ignores the margins.
									m_Selected.m_X = (m_PageWidth - m_Selected.m_Width) / 2.0;
									DecimalFormat df = new DecimalFormat("0.00");
									m_XField.setText(df.format(m_Selected.m_X));
									editorPane.repaint();
								}
							};
							JMenuItem item_hc = new JMenuItem(action2);

							AbstractAction action3 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_CENTER_VERTICALLY) {
								@Override
								public void actionPerformed(ActionEvent e) {
									m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height) / 2.0;
									DecimalFormat df = new DecimalFormat("0.00");
									m_YField.setText(df.format(m_Selected.m_Y));
									editorPane.repaint();
								}
							};
							JMenuItem item_vc = new JMenuItem(action3);

							// Scale to fit action
							AbstractAction action4 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_SCALE_TO_FIT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									// Calculate horizontal and vertical scaling factors
									double f1 =
											(m_PageWidth - m_LeftMargin - m_RightMargin)
													/ (m_Selected.m_CropRec.getWidth()
															* m_Selected.m_PixelSize_mm);
									double f2 =
											(m_PageHeight - m_TopMargin - m_BottomMargin
													- m_FooterHeight - m_HeaderHeight)
													/ (m_Selected.m_CropRec.getHeight()
															* m_Selected.m_PixelSize_mm);
									// Use the smallest factor to scale the image
									m_Selected.m_Scale = Math.min(f1, f2);
									m_Selected.m_Width = m_Selected.m_PixelSize_mm
											* m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
									m_Selected.m_Height = m_Selected.m_PixelSize_mm
											* m_Selected.m_CropRec.getHeight()
											* m_Selected.m_Scale;
									m_Selected.m_X = (m_PageWidth - m_Selected.m_Width) / 2.0;
									m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height) / 2.0;
									editorPane.setSelected();
									editorPane.repaint();
								}
							};
							JMenuItem item_scf = new JMenuItem(action4);

							// Scale menu
							JMenu scale_menu = new JMenu(RxText.L_SCALE);
							for (String scale : scale_strings) {
								AbstractAction action_scale = new AbstractAction(scale) {
									@Override
									public void actionPerformed(ActionEvent e) {
										m_ScaleCombo.setSelectedItem(scale);
									}
								};
								scale_menu.add(new JMenuItem(action_scale));
							}

							// Layering
							AbstractAction action5 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_SEND_TO_BACK) {
								@Override
								public void actionPerformed(ActionEvent e) {
									m_Layout.remove(m_Selected);
									m_Layout.addFirst(m_Selected);
									editorPane.repaint();
								}
							};
							JMenuItem item_b = new JMenuItem(action5);
							AbstractAction action6 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_BRING_TO_FRONT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									m_Layout.remove(m_Selected);
									m_Layout.addLast(m_Selected);
									editorPane.repaint();
								}
							};
							JMenuItem item_f = new JMenuItem(action6);

							// Crop
							AbstractAction action7 =
									new AbstractAction(ResImg.MSG_PRINT_EDITOR_APPLY_CROP) {
										@Override
										public void actionPerformed(ActionEvent e) {
											// First use: the crop rectangle starts as the whole
											// image, and crop mode begins.
											if (m_Selected.m_CropMode == false
													&& m_Selected.m_ExistingCrop == false) {
												// We are now entering the crop mode
												m_Selected.m_ExistingCrop = false;
												m_Selected.m_CropRec.x = 0;
												m_Selected.m_CropRec.y = 0;
												m_Selected.m_CropRec.width =
														m_Selected.m_Image.getWidth();
												m_Selected.m_CropRec.height =
														m_Selected.m_Image.getHeight();
												m_Selected.m_CropMode = true;
												m_ButtonCrop.setSelected(true);
											} else {
												// We are exiting the crop mode
												if (m_Selected.m_CropMode) {
													// We have an existing crop, so fix the position
													m_Selected.m_X += m_Selected.m_CropRec.x
															* m_Selected.m_PixelSize_mm
															* m_Selected.m_Scale;
													m_Selected.m_Y += m_Selected.m_CropRec.y
															* m_Selected.m_PixelSize_mm
															* m_Selected.m_Scale;
													m_Selected.m_CropMode = false;
													m_Selected.m_ExistingCrop = true;
													m_ButtonCrop.setSelected(false);

													editorPane.setSelected();
													editorPane.repaint();
												} else if (m_Selected.m_ExistingCrop) {
													// Must apply the crop
													m_ButtonCrop.setSelected(true);
													onCrop();
												}
											}
										}
									};
							JMenuItem item_crop = new JMenuItem(action7);
							AbstractAction action8 =
									new AbstractAction(ResImg.MSG_PRINT_EDITOR_RESET_CROP) {
										@Override
										public void actionPerformed(ActionEvent e) {
											if (m_Selected.m_ExistingCrop) {
												// Return to the old location
												m_Selected.m_X -= m_Selected.m_CropRec.x
														* m_Selected.m_PixelSize_mm
														* m_Selected.m_Scale;
												m_Selected.m_Y -= m_Selected.m_CropRec.y
														* m_Selected.m_PixelSize_mm
														* m_Selected.m_Scale;
											}
											// Reset crop mode
											m_Selected.m_CropMode = false;
											m_Selected.m_ExistingCrop = false;
											m_Selected.m_CropRec.x = 0;
											m_Selected.m_CropRec.y = 0;
											m_Selected.m_CropRec.width =
													m_Selected.m_Image.getWidth();
											m_Selected.m_CropRec.height =
													m_Selected.m_Image.getHeight();

											m_ButtonCrop.setSelected(false);
											editorPane.setSelected();
											editorPane.repaint();
										}
									};
							JMenuItem item_remove_crop = new JMenuItem(action8);

							// Text related actions
							if (m_Selected.m_PureTextBox) {
								AbstractAction action_edittext = new AbstractAction(
										ResImg.MSG_PRINT_EDITOR_EDIT_TEXT) {
									@Override
									public void actionPerformed(ActionEvent e) {
										editTextBoxText();
									}
								};
								JMenuItem edittext_item = new JMenuItem(action_edittext);
								pop.add(edittext_item);
								pop.addSeparator();
							}

							// Page sending
							JMenu send_menu =
									new JMenu(ResImg.L_PRINT_EDITOR_SEND_TO_PAGE);
							int i = 1;
							for (ImgPrintEditorPage pp : m_Pages) {
								String label = "" + i;
								final int index = i - 1;
								i++;

								AbstractAction action_send = new AbstractAction(label) {
									@Override
									public void actionPerformed(ActionEvent e) {
										m_Layout.remove(m_Selected);
										m_Layouts.get(index).add(m_Selected);
										m_Selected = null;
										editorPane.setSelected();
										editorPane.repaint();
										int[] arr = { m_PageNumber, index };
										updateThumbnails(arr);
									}
								};
								JMenuItem item_send = new JMenuItem(action_send);
								// The current page is disabled as a send or copy target, and both
								// menus are disabled when there is only one page.
								if (index == m_PageNumber)
									item_send.setEnabled(false);
								send_menu.add(item_send);
							}

							// Copy to page
							JMenu copy_menu =
									new JMenu(ResImg.L_PRINT_EDITOR_COPY_TO_PAGE);
							i = 1;
							for (ImgPrintEditorPage pp : m_Pages) {
								String label = "" + i;
								final int index = i - 1;
								i++;

								AbstractAction action_copy = new AbstractAction(label) {
									@Override
									public void actionPerformed(ActionEvent e) {
										LayoutObject lay = (LayoutObject) m_Selected.clone();
										lay.m_ScreenImage = null;
										m_Layouts.get(index).add(lay);
										m_Selected = null;
										editorPane.setSelected();
										editorPane.repaint();
										int[] arr = { index };
										updateThumbnails(arr);
									}
								};
								JMenuItem item_copy = new JMenuItem(action_copy);
								if (index == m_PageNumber)
									item_copy.setEnabled(false);
								copy_menu.add(item_copy);
							}

							// Create the context menu
							pop.add(item_hc);
							pop.add(item_vc);
							pop.add(scale_menu);
							pop.add(item_scf);
							pop.addSeparator();
							pop.add(item_b);
							pop.add(item_f);
							pop.addSeparator();
							pop.add(send_menu);
							pop.add(copy_menu);
							pop.addSeparator();
							pop.add(item_crop);
							pop.add(item_remove_crop);
							pop.addSeparator();
							pop.add(item);

							// Check for cases where some items are not yet active
							if (m_Selected.m_Image == null) {
								scale_menu.setEnabled(false);
								item_scf.setEnabled(false);
								item_crop.setEnabled(false);
								item_remove_crop.setEnabled(false);
							}
							if (m_Pages.size() < 2) {
								send_menu.setEnabled(false);
								copy_menu.setEnabled(false);
							}

							// Show the context menu
							pop.show(editorPane, e.getX(), e.getY());
						}
					} else {
						// No popup trigger: this could mean a crop rectangle has been dropped
						if (SwingUtilities.isLeftMouseButton(e)) {
							if (m_Dragging) {
								if (m_Selected != null) {
									if (m_Selected.m_CropMode
											&& m_Selected.m_ExistingCrop == false) {
										// A new crop rectangle has been dropped
										m_Selected.m_ExistingCrop = true;
									}
									// The scale may have changed so make it into the default
									// one
									if (m_Selected.m_Image == null) {
										// For an object without an image, the scale from a drag is
										// folded into its width and height and the scale goes back
										// to 1.
										m_Selected.m_Width = m_Selected.m_Width
												* m_Selected.m_Scale;
										m_Selected.m_Height = m_Selected.m_Height
												* m_Selected.m_Scale;
										m_Selected.m_Scale = 1;
									}
								}
							}
						}
					}
				}

				// A mouse button has been pressed down
				public void mousePressed(MouseEvent e) {
					// On platforms whose popup trigger comes with the press and not the release,
					// the press is sent on to mouseReleased so the context menu still opens.
					if (e.isPopupTrigger())
						mouseReleased(e);

					if (m_EditorPaneOpen) {
						// A click anywhere outside the inline text editor commits its text into
						// the first custom text slot and closes the editor.
						if (e.getSource() != m_EditorDialog) {
							// Editor pane open and the click came from other component
							if (m_EditorSelected != null
									&& m_EditorSelected.m_CustomTexts != null) {
								// The editor pane has opened for a text field, must get text
								if (m_EditorPane != null)
									m_EditorSelected.m_CustomTexts[0] = m_EditorPane.getText();
							}

							m_EditorPaneOpen = false;
							m_EditorDialog.dispose();
							repaint();
						}
					}

					if (!SwingUtilities.isLeftMouseButton(e))
						return;

					m_MouseX = e.getX() - m_TranslateX;
					m_MouseY = e.getY() - m_TranslateY;

					// First we need to check if the user is dragging a resize handle
					if (m_UnderMouse != null && m_UnderMouse.m_CurResizeDir != 0) {
						m_Selected = m_UnderMouse;
					} else {
						// Check to see if the mouse is over any layout object and if so,
						// set it to be selected
						m_Selected = null;
						// If there are multiple items under the mouse, the topmost item will be used
						for (LayoutObject lay : m_Layout) {
							if (!lay.m_Editable)
								continue;
							double w = lay.m_Width * m_Scale;
							double h = lay.m_Height * m_Scale;
							// In crop mode the hit area spans the whole uncropped image, since the
							// crop rectangle can be redrawn anywhere inside it.
							if (lay.m_CropMode) {
								w = lay.m_PixelSize_mm * lay.m_Image.getWidth() * lay.m_Scale
										* m_Scale;
								h = lay.m_PixelSize_mm * lay.m_Image.getHeight() * lay.m_Scale
										* m_Scale;
							}
							double x = lay.m_X * m_Scale;
							double y = lay.m_Y * m_Scale;
							// The hit area is widened on every side by the object's border, so
							// clicks on the border also select it.
							double hm = lay.m_BorderHeight * m_Scale;
							double wm = lay.m_BorderWidth * m_Scale;
							Rectangle rec = new Rectangle((int) (x - wm), (int) (y - hm),
									(int) (w + 2 * wm), (int) (h + 2 * hm));
							if (rec.contains(m_MouseX, m_MouseY)) {
								m_Selected = lay;
							}
						}
					}
					setSelected();
				}

				// A mouse button has been clicked on an existing object (pressed + released after
				// a very short time)
				public void mouseClicked(MouseEvent e) {
					if (!SwingUtilities.isLeftMouseButton(e))
						return;

					// Use the click count
					if (e.getClickCount() > 1) {
						if (m_UnderMouse != null && m_Selected != null
								&& m_Selected == m_UnderMouse) {
							// Only react to the selected item
							if (m_Selected.m_PureTextBox) {
								// This is a pure textbox, open the text editing window
								// (same method called from contextual menu)
								editTextBoxText();
								return;
							}
						}
					}

					if (m_EditorPaneOpen) {
						if (e.getSource() != m_EditorDialog) {
							// Editor pane open and the click came from other component
							m_EditorSelected.m_CustomTexts[0] = m_EditorPane.getText();
							m_EditorPaneOpen = false;
							m_EditorDialog.dispose();
							repaint();
						}
					}
				}
			});
			// Mouse dragging and moving
			addMouseMotionListener(new MouseMotionAdapter() {
				// The mouse is moved with a button pressed down
				public void mouseDragged(MouseEvent e) {
					if (m_Selected != null && m_Selected.m_CropMode == false
							&& m_Selected.m_CurResizeDir == 0) {
						if (m_Dragging) {
							// A drag operation has started
							if (e.getX() < 0) {
								m_PagesPanel.setCursor(ResImg.getCursor(e.isControlDown()
										? "c_drag_copy.png"
										: "c_drag_move.png"));
								Point pt = new Point(e.getPoint());
								SwingUtilities.convertPoint(EditorPane.this, pt, m_PageThumbnails);
								// The thumbnail index uses the event point shifted by the scroll
								// offset; the converted point worked out just before is not what
								// is used.
								int yOff = m_PageScroll.getVerticalScrollBar().getValue();
								pt = new Point(e.getPoint());
								pt.y += yOff;
								int inx = m_PageThumbnails.locationToIndex(pt);
								if (inx >= 0) {
									if (m_PageThumbnails.getModel().getSize() > 0) {
										// Mouse is over the thumbnails
										String info = (e.isControlDown()
												? ResImg.L_PRINT_EDITOR_COPY_TO_PAGE
												: ResImg.L_PRINT_EDITOR_SEND_TO_PAGE) + " "
												+ (inx + 1);
										if (m_Pop == null) {
											m_Pop = new HelpPopup(info);
										} else {
											m_Pop.setText(info);
										}

										// Show the help window
										Rectangle rec =
												m_PageThumbnails.getCellBounds(inx, inx);
										// If the hovered cell is scrolled partly out of view at
										// the top, the hint popup is clamped to the top of the
										// visible area.
										if (rec.y < yOff)
											rec.y = yOff;
										m_Pop.show(m_PageThumbnails, rec.x + 15, rec.y + 3);
										m_Dropping = true;
										if (e.isControlDown())
											m_CopyDropping = true;
										else
											m_CopyDropping = false;
										m_DropPage = inx;

										// Also have to move it
										m_Selected.m_X = m_DragObjectX;
										m_Selected.m_Y = m_DragObjectY;
										repaint();
										return;
									}
								}
								m_Dropping = false;
								m_CopyDropping = false;
							}
						}
					}

					if (m_Selected != null && m_Selected.m_CropMode == false
							&& m_Selected.m_CurResizeDir == 0) {
						if (m_Dropping) {
							// The object is not over the page thumbnails
							if (m_Pop != null && e.getX() >= 0) {
								m_Pop.setVisible(false);
								m_Pop = null;
								m_Dropping = false;
							}
						}
					}
					m_MouseX = e.getX() - m_TranslateX;
					m_MouseY = e.getY() - m_TranslateY;

					if (m_Selected != null) {
						if (!m_Dragging) {
							// The dragging cursor has just started, memorize the object location and
							// mouse location
							m_DragObjectX = m_Selected.m_X;
							m_DragObjectY = m_Selected.m_Y;
							m_DragObjectWidth = m_Selected.m_Width;
							m_DragObjectHeight = m_Selected.m_Height;
							m_DragScale = m_Selected.m_Scale;
							m_Dragging = true;
						}
						// Calculate position delta
						int pax = m_DragStartX - m_MouseX;
						int pay = m_DragStartY - m_MouseY;
						double adx = (double) pax;
						double ady = (double) pay;
						adx = adx / m_Scale;
						ady = ady / m_Scale;
						if (!m_Selected.m_CropMode) {
							// In resize mode, use the corner on which are we moving to scale the
							// object proportionally
							if (m_Selected.m_CurResizeDir > 0) {
								// We are resizing
								if (m_Selected.m_CurResizeDir == 7) {
									// Top right corner: invert the delta to form a proper scaling vector
									adx = -adx;
								}
								if (m_Selected.m_CurResizeDir == 5) {
									// Bottom right corner: invert the delta to form a proper scaling vector
									ady = -ady;
									adx = -adx;
								}
								if (m_Selected.m_CurResizeDir == 4) {
									// Bottom left corner: invert the delta to form a proper scaling vector
									ady = -ady;
								}
								// Objects other than pure text boxes resize in proportion: both
								// axes take the mean of the two deltas. Example: dx 4 mm and dy 2
								// mm both become 3 mm.
								if (!m_Selected.m_PureTextBox) {
									// NOT a pure text box
									// All resizes are proportional
									// Take the average of the delta vectors to keep things
									// symmetric
									adx = (adx + ady) / 2.0;
									ady = adx;
								}
							}
							// Compute the new object position in mm
							m_Selected.m_X = m_DragObjectX - adx;
							m_Selected.m_Y = m_DragObjectY - ady;

							// Snap with other objects when moving
							if (m_Selected.m_CurResizeDir == 0)
								m_Selected.checkPosition(m_Layout);
							adx = m_DragObjectX - m_Selected.m_X;
							ady = m_DragObjectY - m_Selected.m_Y;
						}

						// While a new crop is being drawn, the dragged screen rectangle is turned
						// into image pixel units: each image pixel takes pixelSize_mm * object
						// scale * view scale screen pixels. It is then clamped so that it stays
						// inside the image and is at least 1 pixel in each direction.
						if (m_Selected.m_CropMode && m_Selected.m_ExistingCrop == false) {
							//// The user is in the middle of creating a crop rectangle
							// Compute the position of the object in pixels
							double xx = m_Selected.m_X * m_Scale;
							double yy = m_Selected.m_Y * m_Scale;
							// Compute the new rectangle in pixels
							int xmin = m_DragStartX;
							int xmax = m_MouseX;
							if (m_MouseX < xmin) {
								xmin = m_MouseX;
								xmax = m_DragStartX;
							}
							int ymin = m_DragStartY;
							int ymax = m_MouseY;
							if (m_MouseY < ymin) {
								ymin = m_MouseY;
								ymax = m_DragStartY;
							}
							double x = (double) (xmin - xx)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double y = (double) (ymin - yy)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double x2 = (double) (xmax - xx)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double y2 = (double) (ymax - yy)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double width = x2 - x;
							double height = y2 - y;
							if (x < 0)
								x = 0;
							// The origin is held at least 2 pixels inside the far edges, so a crop
							// of at least 1 pixel still fits.
							if (x > m_Selected.m_Image.getWidth() - 2)
								x = m_Selected.m_Image.getWidth() - 2;
							if (y < 0)
								y = 0;
							if (y > m_Selected.m_Image.getHeight() - 2)
								y = m_Selected.m_Image.getHeight() - 2;
							if (width < 1)
								width = 1;
							if (width > m_Selected.m_Image.getWidth())
								width = m_Selected.m_Image.getWidth();
							if (width + x > m_Selected.m_Image.getWidth())
								width = m_Selected.m_Image.getWidth() - x;
							if (height < 1)
								height = 1;
							if (height > m_Selected.m_Image.getHeight())
								height = m_Selected.m_Image.getHeight();
							if (height + y > m_Selected.m_Image.getHeight())
								height = m_Selected.m_Image.getHeight() - y;
							m_Selected.m_CropRec.x = x;
							m_Selected.m_CropRec.y = y;
							m_Selected.m_CropRec.width = width;
							m_Selected.m_CropRec.height = height;
						}
						if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode
								&& m_Selected.m_ExistingCrop) {
							// The user is in the middle of resizing a crop rectangle
							// Compute the position of the object in pixels
							double xx = m_Selected.m_X * m_Scale;
							double yy = m_Selected.m_Y * m_Scale;
							// Compute the new rectangle
							double x2 = m_Selected.m_CropRec.x;
							double y2 = m_Selected.m_CropRec.y;
							double x = x2;
							double y = y2;
							double width = m_Selected.m_CropRec.width;
							double height = m_Selected.m_CropRec.height;
							// The resize branches for an existing crop move only the edges next to
							// the dragged corner. The opposite edges come from the stored x2, y2
							// and the old width and height, and the results are clamped to the
							// image.
							if (m_Selected.m_CurResizeDir == 4) {
								// Bottom left corner: move x, the top edge stays
								x = (double) (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (x < 0)
									x = 0;
								if (x > m_Selected.m_Image.getWidth() - 2)
									x = m_Selected.m_Image.getWidth() - 2;
								double bottom = (double) (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (bottom < 0)
									bottom = 0;
								if (bottom > m_Selected.m_Image.getHeight() - 2)
									bottom = m_Selected.m_Image.getHeight() - 2;
								// Compute the new width and height
								width = m_Selected.m_CropRec.width - (x - x2);
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = bottom - y2;
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
								y = y2;
							} else if (m_Selected.m_CurResizeDir == 5) {
								// Bottom right corner: move width and height
								double right = (double) (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (right < 2)
									right = 2;
								if (right > m_Selected.m_Image.getWidth())
									right = m_Selected.m_Image.getWidth();
								double bottom = (double) (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (bottom < 2)
									bottom = 2;
								if (bottom > m_Selected.m_Image.getHeight())
									bottom = m_Selected.m_Image.getHeight();
								// Compute the new width and height
								width = right - x2;
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = bottom - y2;
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
								x = x2;
								y = y2;
							} else if (m_Selected.m_CurResizeDir == 6) {
								// Top left corner: move x / y
								x = (double) (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (x < 0)
									x = 0;
								if (x > m_Selected.m_Image.getWidth() - 2)
									x = m_Selected.m_Image.getWidth() - 2;
								y = (double) (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (y < 0)
									y = 0;
								if (y > m_Selected.m_Image.getHeight() - 2)
									y = m_Selected.m_Image.getHeight() - 2;
								// Compute the new width and height
								width = m_Selected.m_CropRec.width - (x - x2);
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = m_Selected.m_CropRec.height - (y - y2);
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
							} else if (m_Selected.m_CurResizeDir == 7) {
								// Top right corner: move y, the left edge stays
								double right = (double) (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (right < 2)
									right = 2;
								if (right > m_Selected.m_Image.getWidth())
									right = m_Selected.m_Image.getWidth();
								y = (double) (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								// Here the top edge is clamped to the range 2 up to the image
								// height, while the other corners clamp their origin to 0 up to
								// size - 2.
								if (y < 2)
									y = 2;
								if (y > m_Selected.m_Image.getHeight())
									y = m_Selected.m_Image.getHeight();
								// Compute the new width and height
								width = right - x2;
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = m_Selected.m_CropRec.height - (y - y2);
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
								x = x2;
							}
							m_Selected.m_CropRec.x = x;
							m_Selected.m_CropRec.y = y;
							m_Selected.m_CropRec.width = width;
							m_Selected.m_CropRec.height = height;
						}

						// Move the translated delta vector with respect to the scale
						double addX = 0;
						double addY = 0;
						double oscale = m_Selected.m_Scale;
						// The new scale comes from how much the dragged corner grew the content,
						// measured against its size at scale 1. Example: content 100 mm wide, drag
						// scale 1.0, dx 20 mm gives f1 1.2. With f2 1.0 the scale becomes 1.1.
						if (m_Selected.m_CurResizeDir > 0 && !m_Selected.m_CropMode
								&& m_Selected.m_ScaleWithBox) {
							// Currently we are resizing and in normal mode
							double w, h;
							if (m_Selected.m_CropRec != null) {
								// Use the crop rectangle
								w = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth();
								h = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight();
							} else {
								w = m_Selected.m_Width;
								h = m_Selected.m_Height;
							}
							double mw = w * m_DragScale;
							double mh = h * m_DragScale;
							double f1 = (adx + mw) / w;
							double f2 = (ady + mh) / h;
							// Compute the new scale as the average of the 2 scales
							double scale = (f1 + f2) / 2.0;
							// The scale is held between 0.1 and 50.
							if (scale < 0.1)
								scale = 0.1;
							if (scale > 50)
								scale = 50;
							m_Selected.m_Scale = scale;
							if (!m_Selected.m_PureTextBox) {
								// If we are dragging a corner, we can resize proportioanally
								f1 = scale;
								f2 = scale;
							}
							// We have an X / Y translation based on the opposite corner
							if (m_Selected.m_CurResizeDir == 4) {
								// Bottom left corner: the top right corner is fixed
								addY = m_DragObjectY - m_Selected.m_Y;
								m_Selected.m_Y += addY;
								// X axis
								addX = (m_DragObjectX + mw) - (m_Selected.m_X + w * f1);
								m_Selected.m_X += addX;
							}
							if (m_Selected.m_CurResizeDir == 5) {
								// Bottom right corner: the top left corner is fixed
								addY = m_DragObjectY - m_Selected.m_Y;
								m_Selected.m_Y += addY;
								addX = m_DragObjectX - m_Selected.m_X;
								m_Selected.m_X += addX;
							}
							if (m_Selected.m_CurResizeDir == 6) {
								// Top left corner: the bottom right corner is fixed
								// Y axis
								addY = (m_DragObjectY + mh) - (m_Selected.m_Y + h * f2);
								m_Selected.m_Y += addY;
								// X axis
								addX = (m_DragObjectX + mw) - (m_Selected.m_X + w * f1);
								m_Selected.m_X += addX;
							}
							if (m_Selected.m_CurResizeDir == 7) {
								// Top right corner: the bottom left corner is fixed
								// Y axis
								addY = (m_DragObjectY + mh) - (m_Selected.m_Y + h * f2);
								m_Selected.m_Y += addY;
								// X axis
								addX = m_DragObjectX - m_Selected.m_X;
								m_Selected.m_X += addX;
							}
						} else if (!m_Selected.m_CropMode) {
							setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						}

						// For objects that do not scale with their box, any scale change made
						// during the drag is undone.
						if (!m_Selected.m_ScaleWithBox) {
							// An image won't scale with its bounding box, so restore the scale
							// value
							m_Selected.m_Scale = oscale;
						}

						// Change the X / Y values in the entry boxes
						removeActionListeners();
						DecimalFormat df = new DecimalFormat("0.00");
						m_XField.setText(df.format(m_Selected.m_X));
						m_YField.setText(df.format(m_Selected.m_Y));

						// Pure text boxes grow their box and not a scale: the scale is reset to 1
						// and each side is at least 10 mm.
						if (m_Selected.m_CurResizeDir > 0 && !m_Selected.m_CropMode
								&& m_Selected.m_PureTextBox) {
							// In this mode, the Width and Height need to be adjusted
							m_Selected.m_Width = m_DragObjectWidth + adx;
							m_Selected.m_Height = m_DragObjectHeight + ady;
							m_Selected.m_Scale = 1;
							if (m_Selected.m_Width < 10)
								m_Selected.m_Width = 10;
							if (m_Selected.m_Height < 10)
								m_Selected.m_Height = 10;
						}

						// New Width and height based on scale and image representation
						if (m_Selected.m_CropRec != null) {
							m_Selected.m_Width = m_Selected.m_PixelSize_mm
									* m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
							m_Selected.m_Height = m_Selected.m_PixelSize_mm
									* m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
						} else if (m_Selected.m_Image != null) {
							m_Selected.m_Width = m_Selected.m_PixelSize_mm
									* m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
							m_Selected.m_Height = m_Selected.m_PixelSize_mm
									* m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
						}
						m_WField.setText(df.format(m_Selected.m_Width));
						m_HField.setText(df.format(m_Selected.m_Height));
						m_ScaleCombo
								.setSelectedItem(df.format((((double) m_Selected.m_Scale))));

						addActionListeners();
					}
					repaint();
				}

				public void mouseMoved(MouseEvent e) {
					m_MouseX = e.getX() - m_TranslateX;
					m_MouseY = e.getY() - m_TranslateY;
					// Each plain move resets the drag anchor and state, so the next drag measures
					// from where the button went down.
					m_DragStartX = m_MouseX;
					m_DragStartY = m_MouseY;
					m_Dragging = false;
					m_Dropping = false;
					m_UnderMouse = null;

					for (LayoutObject lay : m_Layout) {
						// Only editable objects that scale with their box, or are in crop mode,
						// offer resize handles.
						if (!lay.m_Editable || (!lay.m_ScaleWithBox && !lay.m_CropMode))
							continue;
						double w = lay.m_Width * m_Scale;
						double h = lay.m_Height * m_Scale;
						double x = lay.m_X * m_Scale;
						double y = lay.m_Y * m_Scale;
						Rectangle rec2 = new Rectangle();
						// In crop mode the handles sit on the corners of the crop rectangle,
						// converted from image pixels to screen pixels. Otherwise they sit on the
						// corners of the object.
						if (lay.m_CropRec != null && lay.m_CropMode) {
							rec2.x = (int) (x + lay.m_CropRec.x * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
							rec2.y = (int) (y + lay.m_CropRec.y * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
							rec2.width = (int) (lay.m_CropRec.width * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
							rec2.height = (int) (lay.m_CropRec.height * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
						}
						Rectangle rec = new Rectangle((int) x, (int) y, (int) w, (int) h);
						// Check if the mouse is over the object
						if (rec.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
						}
						// The resize direction of every object checked is cleared, so a stale
						// handle from the last move cannot stay active.
						lay.m_CurResizeDir = 0;
						// Top left handle
						Rectangle rec3;
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x - 10, rec2.y - 10, 20, 20);
						else
							rec3 = new Rectangle((int) x - 10, (int) y - 10, 20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 6;
							break;
						}
						// Bottom left handle
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x - 10, rec2.y + rec2.height - 10,
									20, 20);
						else
							rec3 = new Rectangle((int) x - 10, (int) (y + h - 10), 20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 4;
							break;
						}
						// Top right handle
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x + rec2.width - 10, rec2.y - 10, 20,
									20);
						else
							rec3 = new Rectangle((int) (x + w - 10), (int) (y - 10), 20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 7;
							break;
						}
						// Bottom right handle
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x + rec2.width - 10,
									rec2.y + rec2.height - 10, 20, 20);
						else
							rec3 = new Rectangle((int) (x + w - 10), (int) (y + h - 10),
									20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 5;
							break;
						}
					}
					// The default cursor comes back when no handle is hit. Over a plain object
					// body the cursor is left as it is, to be set on drag.
					if (m_UnderMouse == null
							|| m_UnderMouse.m_CurResizeDir == 0)
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					repaint();
				}
			});
		}

	}

}
