package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.RectangularShape;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxTextField;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.Implant;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

	protected ImageView m_ImageView;
	protected ImagePanel m_ImagePanel;
	private JPanel m_AnnotationPanel;
	private RxTextField m_AnnotationWidth;
	private JPanel m_AnnotationColor;
	private CAnnotation m_AnnotationSelection;
	private JPanel m_ToolBarPanel;
	private JToolBar m_ToolBar;
	private AdjustmentDlg m_AdjustmentDlg;
	public MultiImageFrame m_Parent;
	private static final Cursor m_SelectionCursor =
			ResImg.getCursor("c_select_object.gif");
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
	private ImplantActionController m_ActionController;
	/**
	 * This is true while a drag has moved or adjusted something. Every release, click and new drag
	 * event resets it first.
	 */
	private volatile boolean m_AnnotationDragged = false;

	private final class AdjustmentListener extends ImgListener {

		private final Point m_ScrollAnchor = new Point(0, 0);
		private double m_ScaleX;
		private double m_ScaleY;

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				m_ScrollAnchor.x = ev.getX();
				m_ScrollAnchor.y = ev.getY();
				m_ImageView.startScroll();
				// 100 / 2 / (height / 2) reduces to 100 / height. For a 400-pixel-high control
				// that is 0.25 units per pixel, so a drag over half the height gives 50.
				m_ScaleX = 100.0 / 2 / (ImageControl.this.getHeight() / 2.0);
				m_ScaleY = 100.0 / 2 / (ImageControl.this.getHeight() / 2.0);
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			m_AnnotationDragged = false;
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (SwingUtilities.isLeftMouseButton(ev) && m_ImageView != null && m_AdjustmentDlg != null) {
				int changeX = ev.getX() - m_ScrollAnchor.x;
				// Y is subtracted the other way round so that dragging upward gives a positive
				// change.
				int changeY = m_ScrollAnchor.y - ev.getY();

				changeX = (int) (changeX * m_ScaleX);
				changeY = (int) (changeY * m_ScaleY);

				// The anchor moves only when a whole unit of change was sent. Smaller movements,
				// which truncate to 0, keep adding up against the old anchor instead of being
				// lost.
				if (changeX != 0 || changeY != 0) {
					m_AdjustmentDlg.mouseDragged(changeX, changeY);
					m_ScrollAnchor.x = ev.getX();
					m_ScrollAnchor.y = ev.getY();
				}
				m_AnnotationDragged = true;
			}
		}
	}

	private final class AnnotationListener extends ImgListener {

		private final Point m_Anchor = new Point(-1, -1);
		private CAnnotation m_SelectedAnnotation = null;
		private AnnotationVertex m_SelectedVertex = null;
		private boolean m_Dragged = false;
		private boolean m_ShowRightClickMenu = true;

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				if (!m_ImageView.getShowAnnotationsMode()) {
					return;
				}
			}

			m_ShowRightClickMenu = true;


			// A right press while annotations are selected only clears the selection. It also
			// stops the context menu from opening on the matching release.
			if (m_ImageView != null && getSelectedAnnoCount() > 0 && SwingUtilities.isRightMouseButton(ev)) {
				m_ImageView.deselectAnnotations();
				m_ShowRightClickMenu = false;
				return;
			}

			if (m_Parent != null && m_Parent.getMoveListener() != null && SwingUtilities.isRightMouseButton(ev)) {
				// The point is moved into the parent frame's coordinates by adding this control's
				// bounds, its parent's bounds and the toolbar height. It is sent with a click
				// count of 1 and as a popup trigger.
				int x = ev.getX() + ImageControl.this.getBounds().x + ImageControl.this.getParent().getBounds().x;
				int y = ev.getY()
							+ ImageControl.this.getBounds().y
							+ ImageControl.this.getParent().getBounds().y
							+ m_ToolBar.getHeight();
				MouseEvent e = new MouseEvent(
						(Component) ev.getSource(),
						ev.getID(),
						ev.getWhen(),
						ev.getModifiers(),
						x,
						y,
						1,
						true);
				m_Parent.getMoveListener().mousePressed(e);

				return;
			}
			
			if (m_ImageView != null) {
				int x = ev.getX();
				int y = ev.getY();
				m_SelectedVertex = null;
				m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
				
				// A type 9 annotation is selected on its own
				if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==9){
					m_ImageView.deselectAnnotations();
    			m_SelectedAnnotation.setSelected(true);
				}
				
				// Type 51 annotations cannot be selected
				if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==51){
					m_SelectedAnnotation = null;
				}
				
				if (m_SelectedAnnotation != null) {
					m_Anchor.x = x;
					m_Anchor.y = y;
					m_ImagePanel.setCursor(m_HandCursor);
					Point offset = m_ImageView.getOffset();
					if (offset != null) {
						m_SelectedVertex = m_SelectedAnnotation.getVertexAt(x - offset.x, y - offset.y);
					}
				} else {
					// Nothing was hit, so the annotation panel is hidden and the anchor is reset
					// to -1. The press then tries to select an implant instead.
					m_AnnotationPanel.setVisible(false);
					m_AnnotationSelection = null;
					m_Anchor.x = -1;
					m_Anchor.y = -1;
					m_ImageView.selectImplant(ev.getPoint());
					if (m_ActionController != null) {
						m_ActionController.setCurrentImplant(m_ImageView.getImplant());
					}
					repaintFrame();
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
				return;
			}
			// Dragging counts only when the press grabbed an annotation. A drag that starts on
			// empty space moves nothing.
			if (m_SelectedAnnotation != null) {
				m_Dragged = true;
			}
			if (m_SelectedAnnotation != null && m_Dragged) {
				m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, ev.getX(), ev.getY());
				m_Anchor.x = ev.getX();
				m_Anchor.y = ev.getY();
				repaintFrame();
				m_AnnotationDragged = true;
			}
			if (m_ImageView != null && m_ImageView.implantSelected()) {
				m_ImageView.moveImplant(ev.getPoint());
				m_AnnotationDragged = true;
				repaintFrame();
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (m_Parent != null && m_Parent.getMoveListener() != null && SwingUtilities.isRightMouseButton(ev) && m_ShowRightClickMenu) {
				int x = ev.getX() + ImageControl.this.getBounds().x + ImageControl.this.getParent().getBounds().x;
				int y = ev.getY()
							+ ImageControl.this.getBounds().y
							+ ImageControl.this.getParent().getBounds().y
							+ m_ToolBar.getHeight();
				MouseEvent e = new MouseEvent(
						(Component) ev.getSource(),
						ev.getID(),
						ev.getWhen(),
						ev.getModifiers(),
						x,
						y,
						1,
						true);
				m_Parent.getMoveListener().mousePressed(e);
				return;
			}
			if (m_SelectedAnnotation != null && m_Dragged) {
				if (m_ImageView != null) {
					m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, ev.getX(), ev.getY());
					// A moved type 9 annotation changes the rendered image, so the view image is
					// regenerated. This happens once on release, not on every drag step.
					if (m_SelectedAnnotation.getType() == 9) {
						CDecodedImage displayImage = m_ImageView.getViewImage();
						if (displayImage != null) {
							displayImage.regenerateImage();
						}
						m_ImageView.resetDisplayImage();;
					}
				}
				repaintFrame();
			}
			// Per-press state is cleared on every release, whether or not anything moved.
			m_SelectedAnnotation = null;
			m_ImagePanel.setCursor(m_SelectionCursor);
			m_Dragged = false;

			if (m_ImageView != null && m_ImageView.implantSelected()) {
				// An edited implant is sent to the controller as an update. Otherwise it is only
				// made the current implant.
				if (m_ImageView.implantEdited()) {
					if (m_ActionController != null) {
						m_ActionController.updateCurrentImplant(m_ImageView.getImplant().getImplant());
					}
				} else {
					if (m_ActionController != null) {
						m_ActionController.setCurrentImplant(m_ImageView.getImplant());
					}
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (m_ImageView != null) {
				if (!m_ImageView.getShowAnnotationsMode()) {
					return;
				}
			}
			if (m_ImageView != null) {
				if (ev.getClickCount() == 2) {
					int x = ev.getX();
					int y = ev.getY();
					// A double click first tries the hit among selected annotations and then among
					// all of them. Only type 11 annotations open the text editor.
					m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
					if (m_SelectedAnnotation == null) {
						m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, false);
					}
					if (m_SelectedAnnotation != null && m_SelectedAnnotation.getType() == 11) {
						editTextAnnotation(m_SelectedAnnotation);
					}
				} else {
					// A single click is handled only when no annotation is held from a press.
					if (m_SelectedAnnotation == null) {
						CAnnotation selection = m_ImageView.selectAnnotation(ev.getX(), ev.getY(), false);
						if (selection != null) {
							if (selection != null && selection.getType() == 9) {
								m_ImageView.deselectAnnotations(9);
								selection.setSelected(true);
							} else if (selection.isSelected()) {
								m_AnnotationSelection = selection;
								m_AnnotationPanel.setVisible(true);
								m_ToolBarPanel.invalidate();
								// The size is clamped to at least 1.0 and shown divided by 100. A
								// size of 250 shows as 2.5, and anything below 1 shows as 0.01.
								double size = selection.getAnnotation().getAnnotationSize();
								if (size < 1.0) {
									size = 1.0;
								}
								m_AnnotationWidth.setDoubleValue(size / 100.0);
								Color c = selection.getColor();
								// An annotation without a color is shown with a white swatch.
								if (c == null) {
									c = Color.WHITE;
								}
								m_AnnotationColor.setBackground(c);
							} else {
								m_AnnotationPanel.setVisible(false);
								m_AnnotationSelection = null;
							}
						} else {
							m_ImageView.deselectAnnotations(9);
							m_AnnotationPanel.setVisible(false);
							m_AnnotationSelection = null;
						}
						repaintFrame();
					}
				}
			}
			m_SelectedAnnotation = null;
			m_ImagePanel.setCursor(m_SelectionCursor);
		}
	}

	private class ImplantAddListener extends ImgListener {

		private int m_AnnotationType;
		protected boolean m_InAnnotation;
		private CImplantLib m_ImplantLib;

		public void setImplantType(CImplantLib implantLibEntry) {
			this.m_ImplantLib = implantLibEntry;
		}
		private RectangularShape m_ImplantShape;
		private final Point m_Anchor = new Point(-1, -1);
		private CAnnotation m_SelectedAnnotation = null;
		private AnnotationVertex m_SelectedVertex = null;
		private boolean m_Dragged = false;
		private int m_MousePressedX = -1;
		private int m_MousePressedY = -1;
		private boolean m_DoubleClicked = false;

		@Override
		public void mouseExited(MouseEvent ev) {
			// Leaving the panel removes the implant preview and restores the selection cursor.
			if (m_ImageView != null) {
				m_ImageView.removeImplantCursorShape();
				m_ImagePanel.setCursor(m_SelectionCursor);
				m_ImagePanel.repaint();
			}
		}

		@Override
		public void mouseMoved(MouseEvent ev) {
			if (m_ImageView != null) {
				// The cursor is cleared so the implant outline drawn under the pointer is the only
				// indicator.
				m_ImagePanel.setCursor(null);
				m_ImageView.setImplantCursorShape(ev.getPoint(), m_ImplantLib);
				m_ImagePanel.repaint();
			}
		}

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				Implant implant = new Implant();
				// The millisecond clock is cast to int, so only its low 32 bits are kept.
				implant.setImplantID((int) System.currentTimeMillis());
				implant.setImageID(m_ImageView.getCImage().getImageID());
				implant.setName("");
				implant.setModel(m_ImplantLib.getModel());
				implant.setProductLine(m_ImplantLib.getProductLine());
				implant.setManufacturer(m_ImplantLib.getManufacturer());
				implant.setColor(m_ImplantLib.getColor().getRGB());
				implant.setCollarLength(m_ImplantLib.getCollarLength());
				implant.setOcclusalDiam(m_ImplantLib.getOcclusalDiameter());
				implant.setApicalDiam(m_ImplantLib.getApicalDiameter());
				implant.setDisplayDiam(m_ImplantLib.getDisplayDiameter());
				implant.setImplantLibID(m_ImplantLib.getExternalId());
				implant.setSourceFile(m_ImplantLib.getSourceFile());
				double implantLengthPix = m_ImplantLib.getLength();
				implant.setImplantLength(implantLengthPix);
				// The library length is divided by the image calibration scale. For example, a
				// length of 10 with a scale of 0.1 gives 100 image pixels. The apex is then placed
				// that far straight below the occlusal point.
				implantLengthPix = implantLengthPix / m_ImageView.getCImage().getCalibScale();
				Point offset = m_ImageView.getOffset();
				m_ImageView.getImageScale();
				double scale = m_ImageView.getZoomFactor();
				// Screen coordinates become image coordinates by removing the view offset and
				// dividing by zoom. For example, x 300 with offset 100 and zoom 2 gives 100.
				double x = (ev.getX() - offset.x) / scale;
				double y = (ev.getY() - offset.y) / scale;
				implant.setOcclusalX(x);
				implant.setOcclusalY(y);
				implant.setApicalX(x);
				implant.setApicalY(y + implantLengthPix);
				implant.setVisibility(2);
				CImplant cImplant = new CImplant(implant);
				addImplant(cImplant);
			}
		}
	}

	private final class CalibrationListener extends DrawListener {


		private CalibrationListener() {
			super();
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			// Calibration ends on a right click or a double click. It is stored only when the
			// measured line is longer than 0, and otherwise the drawing continues.
			if (SwingUtilities.isRightMouseButton(ev) || ev.getClickCount() == 2) {
				double lineLength = m_ImageView.getCalibrationLenght();
				if (lineLength > 0) {
					addCalibration(lineLength);

					m_ImageView.resetAnnotation();
					m_InAnnotation = false;
				}

			} else {
				// Other releases go on with normal line drawing.
				super.mouseReleased(ev);
				ImageControl.this.repaint();
			}
		}
	}

	private class CephFilterListener extends ImgListener {

		private final Point m_Anchor = new Point(-1, -1);
		private CAnnotation m_SelectedAnnotation = null;
		private boolean m_Dragged = false;

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				int x = ev.getX();
				int y = ev.getY();
				// Any annotation under the press can be grabbed, selected or not, and all
				// selections are then cleared.
				m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, false);
				if (m_SelectedAnnotation != null) {
					m_Anchor.x = x;
					m_Anchor.y = y;
				} else {
					m_Anchor.x = -1;
					m_Anchor.y = -1;
				}
				m_ImageView.deselectAnnotations();
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			if (m_SelectedAnnotation != null) {
				m_Dragged = true;
			}
			// An anchor of -1, set by a press that missed, fails these checks, so the drag is
			// ignored. Only x follows the pointer and y stays fixed, so the annotation slides
			// horizontally.
			if (m_SelectedAnnotation != null && m_Anchor.x > 0
					&& m_Anchor.y > 0 && m_Dragged) {
				m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y,
						ev.getX(), m_Anchor.y);
				m_Anchor.x = ev.getX();
				m_Anchor.y = m_Anchor.y;
				repaintFrame();
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			if (m_AdjustmentDlg != null) {
				// The release position is passed to the adjustment dialog as absolute panel
				// coordinates, not as a difference.
				m_AdjustmentDlg.mouseDragged(ev.getX(), ev.getY());
			}
			if (m_SelectedAnnotation != null && m_Anchor.x > 0
					&& m_Anchor.y > 0 && m_Dragged) {
				m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y,
						ev.getX(), m_Anchor.y);
				repaintFrame();
			}
			m_SelectedAnnotation = null;
			m_Dragged = false;
		}

		@Override
		public void mouseClicked(MouseEvent ev) {
		}
	}
}
