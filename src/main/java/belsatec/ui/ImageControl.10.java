package belsatec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import belsatec.uikit.RxTextField;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.typesg.AnnotationVertex;

/** <b>UI for viewing Images</b>
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener,
                                                    ActionStateChangeListener, ModelChangeListener
{
    protected ImageView m_ImageView;
    protected ImagePanel m_ImagePanel;

    private JPanel m_AnnotationPanel;
    private RxTextField m_AnnotationWidth;
    private JPanel m_AnnotationColor;

    private CAnnotation m_AnnotationSelection;

    private JPanel m_ToolBarPanel;

    private AdjustmentDlg m_AdjustmentDlg;

    private boolean m_PolyMeasure = false;
    private int m_X;
    private int m_Y;

    public MultiImageFrame m_Parent;
    protected Frame m_ParentFrame;
    private FlashlightSettings m_FlashSettings;

  /** flashlight listener */
  private final class FlashlightListener extends ImgListener {

    /**
    * mouseReleased: a single right click switches to the next filter type
    */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e) && (e.getClickCount() == 1)) {
            // Cycles through six filter types, 0 to 5, wrapping back to 0 after 5.
            m_FlashSettings.setFilterType((m_FlashSettings.getFilterType() + 1) % 6);

            // An open flashlight setup dialog rebuilds its controls so it shows the new filter
            // type.
            if (m_AdjustmentDlg != null && m_AdjustmentDlg instanceof FlashlightSetupDlg) {
                m_AdjustmentDlg.create_GUI();
                repaintFrame(false);
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
    * mouseExited: hides the flashlight
    */
    @Override
    public void mouseExited(MouseEvent e)
    {
        if (m_ImageView != null)
        {
            // -1 coordinates mark the pointer as outside the panel, which hides the flashlight.
            m_X = m_Y = -1;
            repaintFrame(false);
        }
    }

    /**
    * mouseMoved: follows the mouse position
    */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        if (m_ImageView != null)
        {
            m_X = e.getX();
            m_Y = e.getY();
            repaintFrame(false);
        }
    }
  } // class FlashlightListener

  /** magnifier listener */
  private final class MagnifierListener extends ImgListener {

    /** a single right click switches to the next magnifier mode
 */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e) && (e.getClickCount() == 1)) {
            // Cycles through five magnifier modes, 0 to 4.
            m_MaginifierMode++;
            m_MaginifierMode %= 5;

            repaintFrame(false);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
    * mouseExited: hides the magnifier
    */
    @Override
    public void mouseExited(MouseEvent e)
    {
        if (m_ImageView != null)
        {
            // -1 coordinates mark the pointer as outside the panel, which hides the magnifier.
            m_X = m_Y = -1;
            repaintFrame(false);
        }
    }

    /**
    * mouseMoved: follows the mouse position
    */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        if (m_ImageView != null)
        {
            m_X = e.getX();
            m_Y = e.getY();
            repaintFrame(false);
        }
    }
  } // class MagnifierListener

  /** flashlight mouse wheel listener: resizes the flashlight area */
  private final class FlashMouseWheelListener implements MouseWheelListener {
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // The flashlight area is limited to the smaller panel side, with a floor of 80 px; the
        // floor wins when the panel is smaller than 80.
        int area = Math.min(getWidth(), getHeight());
        area = Math.max(0, area);

        // Each wheel step changes the size by 5 px per scroll unit, e.g. 3 units down add 15.
        m_SubImgSize += e.getScrollAmount() * e.getWheelRotation() * 5;

        int max_val = (int) (1.0 * area);

        if (m_SubImgSize >= max_val)
            m_SubImgSize = max_val;

        if (m_SubImgSize < 80)
            m_SubImgSize = 80;

        repaintFrame(false);

        updateOverview();
    }

  } // class FlashMouseWheelListener

  private int m_MaginifierMode = 0;
  /**
   * Starts below the 80 px minimum; the first wheel event clamps it up to 80.
   */
  private int m_SubImgSize = 10;

  private static final Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
            private static Cursor m_HandCursor    = ResImg.getCursor("c_hand.gif");

  /**
   * True only while a drag is moving or extending an annotation; every listener clears it at the
   * start of drag and release.
   */
  private volatile boolean m_AnnotationDragged = false;

  /**
   * Shared by all controls, so the last sketch colour and width are reused for new sketches in
   * every view.
   */
  private static Color  m_SketchColor = null;
  private static double m_SketchWidth = -1;

  /** Draw-Listener: */
  private class DrawListener extends ImgListener
  {
    private int m_AnnotationType;

    protected boolean m_InAnnotation;

    private final Point      m_Anchor              = new Point(-1,-1);
    private       CAnnotation m_SelectedAnnotation = null;
    private       AnnotationVertex m_SelectedVertex  = null;
    private       boolean    m_Dragged             = false;

    private int      m_MousePressedX = -1;
    private int      m_MousePressedY = -1;
    private boolean  m_DoubleClicked = false;

    public void setAnnotationType( int p_Type)
    {
      m_AnnotationType = p_Type;
      m_InAnnotation   = false;
    }

    @Override
    public void mousePressed(MouseEvent p_Event)
      {
        if ( m_ImageView != null )
          {
            // Remembered so the drags that follow a double click can be ignored.
            if ( p_Event.getClickCount() > 1 )
            {
              m_DoubleClicked = true;
            }
            else
             {
               m_DoubleClicked = false ;
            }

            int x = p_Event.getX();
            int y = p_Event.getY();

            m_MousePressedX = x;
            m_MousePressedY = y;

            m_SelectedVertex = null;

            // Pressing on an existing annotation grabs it for moving; pressing on empty space
            // starts or continues drawing.
            m_SelectedAnnotation = m_ImageView.selectAnnotation( x, y, true);

            if ( m_SelectedAnnotation != null )
              {
                m_Anchor.x = x;
                m_Anchor.y = y;

                m_ImagePanel.setCursor( m_HandCursor);

                Point offset=m_ImageView.getOffset();

                if (offset!=null)
                {
                  // The vertex is looked up in panel coordinates minus the view offset; with no
                  // offset the whole annotation moves.
                  m_SelectedVertex=m_SelectedAnnotation.getVertexAt(x-offset.x,y-offset.y);
                }
              }
            else
              {
                m_Anchor.x = -1;
                m_Anchor.y = -1;

                // Types 11, 31 and 41 are placed with a single press and do not enter the
                // open-annotation state.
                if ( m_AnnotationType == 11)
                  {
                    addTextAnnotation( x, y);
                  }
                else if ( m_AnnotationType == 31)
                  {
                    addHorizLineAnnotation( x, y);
                  }
                else if ( m_AnnotationType == 41)
                  {
                    addVertLineAnnotation( x, y);
                  }
                else 
                  {
                    if (!m_InAnnotation)
                    {   
                        // right click or double click ends the selection
                        if ( SwingUtilities.isRightMouseButton( p_Event) || ( p_Event.getClickCount() == 2))
                        {
                            m_ImageView.deselectAnnotations();
              
                            m_AnnotationPanel.setVisible( false);
              
                            m_AnnotationSelection = null;
              
                            repaintFrame();
              
                            return;
                        }
              
                        m_ImageView.startAnnotation( x, y, m_AnnotationType);
              
                        m_InAnnotation = true;
              
                        CAnnotation annotation = m_ImageView.getAnnotation();
              
                        if ( annotation != null )
                        {
                            m_AnnotationSelection = annotation;
                            if (m_AnnotationPanel != null)
                            {
                                m_AnnotationPanel.setVisible( true);
                                m_ToolBarPanel.invalidate();
                            }

                            //--- stored color and line width for sketching ---
                            if ( m_AnnotationType == 53)
                            {
                                // For type 53 the stored sketch colour and width are reapplied;
                                // the width is kept only in the range 0.1 to 50 and stored as
                                // hundredths, e.g. 2.5 becomes 250.
                                if (m_SketchColor!=null)
                                {
                                  m_AnnotationSelection.setColor( m_SketchColor);
                                }
                                if ( m_SketchWidth>=0.1 && m_SketchWidth<=50)
                                {
                                    m_AnnotationSelection.getAnnotation().setAnnotationSize((int)(m_SketchWidth*100.0));
                                }
                            }

                            // Annotation sizes are held in hundredths, so the width field shows
                            // the size divided by 100, with a floor of 1, e.g. 0 shows 0.01 and
                            // 250 shows 2.5.
                            double width = annotation.getAnnotation().getAnnotationSize();
                            if ( width < 1) width = 1;

                            if (m_AnnotationWidth != null) m_AnnotationWidth.setDoubleValue(width/100.0);

                            //--- update color panel ---
                            Color color = annotation.getColor();
                            // An annotation with no colour is shown as white in the colour panel.
                            if ( color == null) color = Color.WHITE;

                            if (m_AnnotationColor != null) m_AnnotationColor.setBackground( color);
                        }

                    }
                  }
              }

          }
      }

    @Override
    public void mouseDragged(MouseEvent p_Event)
      {
        m_AnnotationDragged = false;

        if ((!SwingUtilities.isLeftMouseButton( p_Event)) || (m_ImageView == null))
        {
            return;
        }
        // Drags that follow a double click are ignored so the click that closes a shape cannot
        // also move or extend it.
        if (m_DoubleClicked == true)
        {
            return;
        }

        if ( m_SelectedAnnotation != null)
        {
            m_Dragged = true;

            m_ImageView.moveAnnotation( m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

            m_Anchor.x = p_Event.getX();
            m_Anchor.y = p_Event.getY();

            m_AnnotationDragged = true;

            repaintFrame();
        }
        else {
            // Type 53 adds a vertex on every drag event, so the stroke follows the mouse path
            // instead of stretching one segment.
            if ( m_AnnotationType == 53)
            {
                m_ImageView.addVertex( p_Event.getX(), p_Event.getY());
                m_AnnotationDragged = true;
                repaintFrame();
            }
            else if ( m_ImageView.dragAnnotation( p_Event.getX(), p_Event.getY(), p_Event.isShiftDown()))
            {
                m_AnnotationDragged = true;

                repaintFrame();
            }
        }
      }

    @Override
    public void mouseReleased(MouseEvent p_Event)
      {
        m_AnnotationDragged = false;

        // Anchor coordinates of -1 mean nothing was grabbed at press time; the final move is only
        // applied after a real drag of a selected annotation.
        if ( ( m_SelectedAnnotation != null) && ( m_Anchor.x > 0) && ( m_Anchor.y > 0) && m_Dragged)
          {
            if (m_ImageView != null)
              {
                m_ImageView.moveAnnotation( m_SelectedAnnotation, m_SelectedVertex,
                                            m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

                 // Moving an annotation of type 9 changes the displayed image, so the view image
                 // is regenerated and the display image reset after the move.
                 if ( m_SelectedAnnotation.getType() == 9)
                   {
                     CDecodedImage viewImage = m_ImageView.getViewImage();
                     
                     if ( viewImage != null)
                       {
                         viewImage.regenerateImage();
                       }

                     m_ImageView.resetDisplayImage();
                   }
              }

            repaintFrame();
          }

        m_SelectedAnnotation = null;

        m_ImagePanel.setCursor( m_SelectionCursor);

        m_Dragged = false;

        boolean finish = true;

        if ( m_ImageView != null)
        {
            if ( m_InAnnotation)
            {
                // For annotations that take vertices, a right click or a double click closes the
                // shape, while a single left click adds a vertex and keeps it open.
                if ( CAnnotation.canHaveVertices( m_AnnotationType))
                {
                    int clickCount = p_Event.getClickCount();

                    if (SwingUtilities.isRightMouseButton( p_Event)
                          || ( clickCount >= 2))
                    {
                        finish = true;
                    }
                    else
                    {
                        // a single left click adds a vertex and keeps the annotation open
                        if ( ( p_Event.getX() != m_MousePressedX)
                          || ( p_Event.getY() != m_MousePressedY))
                        {
                            m_ImageView.addVertex( p_Event.getX(), p_Event.getY());
                        }
                        finish = false;
                    }
                }
                // Type 20 without poly measuring finishes only once it has at least two vertices;
                // this overrides the click-based decision above.
                if ( ( m_AnnotationType == 20) && !m_PolyMeasure)
                {
                  int vertexCount = m_ImageView.getVertexCount();
                  System.out.println("ImageControl:mouseReleased:vertexCount:"+vertexCount);
                  finish = vertexCount >= 2;
                }
                // Type 21 finishes only once at least three vertices exist, again overriding the
                // click-based decision.
                if ( ( m_AnnotationType == 21))
                {
                  finish = m_ImageView.getVertexCount() >= 3;
                }
                if ( finish)
                {
                  m_ImageView.finishAnnotation(p_Event.getX(),p_Event.getY(),p_Event.isShiftDown());

                  m_InAnnotation = false;

                  repaintFrame();
                }
            }
        }

      }
  } // class DrawListener

  private class ProfileListener extends ImgListener
  {
    private int m_AnnotationType;

    protected boolean m_InAnnotation;

    private final Point m_Anchor              = new Point(-1,-1);
    private       CAnnotation m_SelectedAnnotation = null;
    private       boolean    m_Dragged             = false;

    public void setAnnotationType( int p_Type)
    {
      m_AnnotationType = p_Type;
      m_InAnnotation   = false;
    }

    @Override
    public void mousePressed(MouseEvent p_Event)
    {
        if ( m_ImageView != null)
          {
            int x = p_Event.getX();
            int y = p_Event.getY();

            // already existing annotation ?
            m_SelectedAnnotation = m_ImageView.selectAnnotation( x, y, true);

            m_Anchor.x = -1;
            m_Anchor.y = -1;

            // only start if not already in annotation
            if ( !m_InAnnotation)
                {
                    m_ImageView.startAnnotation( x, y, m_AnnotationType);
                    m_InAnnotation = true;

                    CAnnotation annotation = m_ImageView.getAnnotation();
                    // Only type 52 annotations go on to update the selection and the width and
                    // colour fields; other types return after being started.
                    if ( annotation != null && annotation.getType() != 52) return;

                    m_AnnotationSelection = annotation;

                    if (annotation != null && annotation.getAnnotation()!=null)
                    {
                        double width = annotation.getAnnotation().getAnnotationSize();

                        if ( width < 1) width = 1;

                        m_AnnotationWidth.setDoubleValue(width/100.0);

                        //--- update color panel ---
                        Color color = annotation.getColor();
                        if ( color == null) color = Color.WHITE;

                        m_AnnotationColor.setBackground( color);
                    }

                } // if not yet in annotation
          }
    }

    @Override
    public void mouseDragged(MouseEvent p_Event)
    {
        m_AnnotationDragged = false;

        if ((!SwingUtilities.isLeftMouseButton( p_Event)) || (m_ImageView == null))
        {
            return;
        }

        if ( m_SelectedAnnotation != null)
          {
            m_Dragged = true;

            if ( ( m_Anchor.x > 0) && ( m_Anchor.y > 0) && m_Dragged)
              {

                m_ImageView.moveAnnotation( m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

                m_Anchor.x = p_Event.getX();
                m_Anchor.y = p_Event.getY();

                m_AnnotationDragged=true;

                repaintFrame();
              }
          }
        else
          {
            if ( m_ImageView.dragAnnotation( p_Event.getX(), p_Event.getY(), p_Event.isShiftDown()))
            {
                m_AnnotationDragged=true;

                repaintFrame();
            }
          }
    }

    @Override
    public void mouseReleased(MouseEvent p_Event)
    {
        m_AnnotationDragged=false;

        if ( m_ImageView != null && m_InAnnotation)
          {
            m_InAnnotation = false;

            repaintFrame();
          }

        // Any open adjustment dialog is disposed before a new profile dialog may replace it, so
        // only one dialog is referenced by m_AdjustmentDlg at a time.
        if (m_AdjustmentDlg!=null)
        {
            m_AdjustmentDlg.dispose();
        }

        CAnnotation annotation = m_ImageView.getAnnotation();
        if (annotation==null) return;
        if (annotation.getType()!=52) return;

        Point off = m_ImageView.getOffset();
        // The end point is converted from panel pixels to image pixels by removing the view offset
        // and dividing by the zoom, e.g. offset 20, zoom 2.0, mouse x 220 gives x2 = 100; the
        // start point is read at scale 1.0 so both ends share image coordinates.
        double factor = m_ImageView.getZoomFactor();

        // start point in image coordinates, end point from the mouse position
        int x1 = (int)(annotation.getX1( 1.0));
        int y1 = (int)(annotation.getY1( 1.0));

        int x2 = (int)( (p_Event.getX() - off.x) / factor);
        int y2 = (int)( (p_Event.getY() - off.y) / factor);

        // A press and release on the same image pixel gives a zero-length line, so no profile is
        // computed and no dialog opens.
        if ((x1==x2) && (y1==y2))
        {
                return;
        }

        BufferedImage img = ImageTools.getProfileFromImage( m_ImageView.getViewImage().getImage(), x1, y1, x2, y2);

        if ( img == null) return;

        m_AdjustmentDlg = new LineProfileDlg( m_ParentFrame, null, ImageControl.this, img, m_ImageView,getActiveROI(), false);

        moveAdjustmentDialog( 1, m_AdjustmentDlg);

        m_AdjustmentDlg.setVisible( true);

    }

  } // class ProfileListener

  private class ROIListener extends ImgListener
  {
    private final Point m_Anchor              = new Point(-1,-1);

    private int         m_AnnotationType;

    protected boolean   m_InAnnotation;

    private CAnnotation m_SelectedROI  = null;

    private boolean     m_Dragged      = false;

    public void setAnnotationType(int p_Type)
      {
        m_AnnotationType = p_Type;
        m_InAnnotation   = false;
      }

    @Override
    public void mousePressed(MouseEvent p_Event)
      {
        // When annotations are hidden, ROI presses are ignored so no invisible ROI is created.
        if ( (m_ImageView != null) && !m_ImageView.getShowAnnotationsMode()) return;

        // A type 9 ROI is refused on stacked controls whose image is a smart pan image; the user
        // gets a warning and no annotation is started.
        if ( m_AnnotationType == 9)
          {
            if ( isStackedControl())
              {
                if (m_ImageView.getViewImage() != null)
                {
                  if (m_ImageView.getViewImage().getCImage().isSmartPanImage())
                    {
                      JOptionPane.showMessageDialog(ImageControl.this, ResImg.T_ROI_NOT_WORKING_WITH_STACKS, ResImg.L_ROI, JOptionPane.WARNING_MESSAGE);

                      return;
                    }
                }
            }
        }

        if (m_ImageView != null)
          {
            int x = p_Event.getX();
            int y = p_Event.getY();

            // A new ROI is started only when none is being drawn and none is selected; otherwise
            // the press just sets the anchor for moving the selected ROI.
            if ( ! m_InAnnotation && ( m_SelectedROI == null))
              {
                m_ImageView.startAnnotation( x, y, m_AnnotationType);

                // Other type 9 annotations are deselected so only the new ROI is selected.
                m_ImageView.deselectAnnotations( 9);

                CAnnotation annotation= m_ImageView.getAnnotation();

                // The ROI is coloured blue and gets its ID from the parent frame, so this step is
                // skipped when there is no parent.
                if ( annotation != null && m_Parent != null)
                  {
                    annotation.setColor( Color.BLUE);
                    annotation.getAnnotation().setAnnotationID( m_Parent.getROI_ID());
                  }
                m_InAnnotation = true;
              }

            m_Anchor.x = x;
            m_Anchor.y = y;
          }
      }

    @Override
    public void mouseDragged(MouseEvent p_Event)
      {
        m_AnnotationDragged = false;

        if ( (m_ImageView != null) && !m_ImageView.getShowAnnotationsMode()) return;

        m_Dragged = true;

        if ( m_SelectedROI != null)
          {
            if ( ( m_Anchor.x > 0) && ( m_Anchor.y > 0) )
              {
                m_ImagePanel.setCursor( m_HandCursor);

                m_ImageView.moveAnnotation( m_SelectedROI, null, m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

                m_Anchor.x = p_Event.getX();
                m_Anchor.y = p_Event.getY();

                m_AnnotationDragged=true;
                repaintFrame();
              }
          }
        else
          {
            if ( SwingUtilities.isLeftMouseButton(p_Event) && (m_ImageView != null) && m_ImageView.dragAnnotation( p_Event.getX(), p_Event.getY()))
            {
                m_AnnotationDragged=true;
                repaintFrame();
            }
          }
      }

    @Override
    public void mouseReleased(MouseEvent p_Event)
      {
        m_AnnotationDragged=false;

        // Only a real drag creates an ROI; a plain click leaves the annotation open and is handled
        // by mouseClicked.
        if ( m_Dragged && (m_SelectedROI == null) && (m_ImageView != null) && m_InAnnotation)
          {
            boolean finish=true;

            CAnnotation annotation = m_ImageView.getAnnotation();

            if ( annotation != null)
              {
                m_SelectedROI = annotation;
                m_SelectedROI.setSelected( true);
              }
            
            if (finish)
              {
                m_ImageView.finishAnnotation( p_Event.getX(), p_Event.getY());
                m_InAnnotation = false;
              }
          }

        // rebuild the displayed image once the ROI is complete
        if ( ! m_InAnnotation)
          {
            CDecodedImage viewImage = m_ImageView.getViewImage();

            if ( viewImage != null)
              {
                viewImage.regenerateImage();
              }

            m_ImageView.resetDisplayImage();
          }

        m_ImagePanel.setCursor( m_SelectionCursor);

        repaintFrame();

        m_Dragged = false;
      }

    /**
     * A click clears the annotation in progress, and only an annotation of type 9 becomes the
     * selected ROI; any other hit is deselected.
     */
    @Override
    public void mouseClicked(MouseEvent p_Event)
      {
        CAnnotation annotation = m_ImageView.selectAnnotation( p_Event.getX(),p_Event.getY(),false);

        m_InAnnotation = false;

        m_ImageView.resetAnnotation();
        m_ImageView.deselectAnnotations();

        if ( annotation == null)
          {
            m_SelectedROI = null;
            repaintFrame();
          }
          else if ( annotation.getType() != 9)
                 {
                   annotation.setSelected( false);
                   repaintFrame();
                 }
                 else
                 {
                   annotation.setSelected( true);
                   m_SelectedROI = annotation;
                   repaintFrame();
                 }
      }

      /**
       * Clears the selected ROI and any annotation in progress, so the next press starts a new
       * ROI.
       */
      public void resetListener ()
      {
        m_SelectedROI = null;
        m_InAnnotation = false;
        m_ImageView.resetAnnotation();
      }
  } // class ROIListener

} // class ImageControl
