/*
 * Lets the user lay a curved guide line over an image, splits the image into boxes laid out by the
 * chosen study template, and saves each box as its own image. The three draggable curve points are
 * kept in image pixels. The mouse handlers on the inner panel move them, and every change to
 * points, sliders, template or the move-template box runs recalculateBoxes, which rebuilds the
 * sampled curve and the box list before a repaint. paintComponent draws each box tilted by the
 * local curve angle and stores that angle, and onOK uses the stored angle to crop the box
 * straightened. Slider values and points can be saved as local settings and are read back after
 * the dialog is built.
 */
package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector2d;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxSimpleImagePanel;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The constructor's handlers and the inner panel share this state. The boxes, their template slots
 * and their rotations are three index-aligned lists, and all geometry is in source image pixels,
 * converted to and from the panel by the display scale and offset.
 */
public class PartitionDialog extends RxDialog {
   /**
    * Curve y at each parameter step: entry 0 is the start point, and entry i is the curve at t = i
    * * m_SmileStep. recalculateBoxes reads it to raise or lower boxes.
    */
   double[] m_SmileY;
   /**
    * Signed angle in radians of each polyline segment between consecutive samples; paintComponent
    * averages a window of these for each box.
    */
   double[] m_SmileAngles;
   /**
    * Parameter step along the curve, set to 0.01 by calcSmileLine; array lengths and sample
    * lookups divide by it.
    */
   double m_SmileStep;
   /**
    * Polyline through the curve samples, drawn by the panel.
    */
   GeneralPath m_SmilePath;
   /**
    * Template slot for each box, in the same order as m_Boxes. onOK pairs them by index, so each
    * box needs a matching non-void slot in its line.
    */
   LinkedList<CTemplateImage> m_Templates;
   /**
    * Box rectangles in image pixels before rotation, rebuilt on every recalculateBoxes call.
    */
   LinkedList<Rectangle2D.Double> m_Boxes;
   /**
    * Rotation in radians for each box, in the same order as m_Boxes. recalculateBoxes fills in
    * placeholders, paintComponent overwrites them with the averaged curve angle, and onOK crops by
    * whatever value is stored.
    */
   LinkedList<Double> m_BoxRot;
   /**
    * Fraction of the image width (the next field: height) that the box group spans before overlap;
    * the zoom sliders set it from 1 to 120 percent.
    */
   double m_XBoxScale = 0.8;
   double m_YBoxScale = 0.8;
   /**
    * Fraction of a box's width or height by which neighbours overlap; negative values from the
    * sliders leave gaps instead.
    */
   double m_XOverlap = 0.2;
   double m_YOverlap = 0.2;
   /**
    * When true, recalculateBoxes shifts each box to follow the curve.
    */
   boolean m_SmileLink;
   PartitionDialog.SmileIntraOffsetPanel m_ImagePanel;
   CDecodedImage m_Image;
   /**
    * Study whose template defines the layout; it is replaced when another study is picked, and
    * onOK stores the newly inserted study record in it.
    */
   CStudy m_Study;
   /**
    * Curve start point in image pixels; the curve runs from here to m_EndPoint and passes through
    * m_ControlPoint.
    */
   Point2D.Double m_StartPoint;
   Point2D.Double m_EndPoint;
   /**
    * Point the curve passes through between start and end; its x also sets the sideways shift
    * applied when boxes follow the curve.
    */
   Point2D.Double m_ControlPoint;
   CPatient m_CPatient;
   CUser m_CUser;
   IImagingProxy m_ImagingProxy;
   IRxApplication m_App;
   int m_ClientWsID;
   /**
    * Images created by onOK, in box order; null until onOK reaches the image loop.
    */
   LinkedList<CDecodedImage> m_SavedImages;

   /**
    * Fits a parabola P(t) = A*t^2 + B*t + start with P(0) = start, P(1) = end and P(controlT) =
    * control. It samples the parabola every m_SmileStep and rebuilds m_SmileY, m_SmileAngles and
    * m_SmilePath. It needs the panel's display image and returns early, keeping the previous
    * samples, while there is none.
    */
   private void calcSmileLine() {
      int imageWidth = this.m_Image.getWidth();
      this.m_Image.getHeight();
      BufferedImage displayImage = this.m_ImagePanel.getDisplayImage();
      if (displayImage == null) {
         return;
      } else {
         int displayWidth = displayImage.getWidth();
         displayImage.getHeight();
         double scale = (double)displayWidth / (double)imageWidth;
         Point2D.Double start = new Point2D.Double(this.m_StartPoint.x, this.m_StartPoint.y);
         Point2D.Double end = new Point2D.Double(this.m_EndPoint.x, this.m_EndPoint.y);
         Point2D.Double control = new Point2D.Double(this.m_ControlPoint.x, this.m_ControlPoint.y);
         Point2D.Double origin = new Point2D.Double(start.x, start.y);
         // parabola a*t^2 + b*t + origin passing through start (t=0), control and end (t=1)
         double controlT = (control.x - start.x) / (end.x - start.x);
         // Substituting B = end - start - A into P(controlT) = control gives A = (control - start
         // - controlT*(end - start)) / (controlT*(controlT - 1)). A.x is zero up to rounding, so x
         // moves linearly with t. Example: start (10,150), control (500,350), end (990,150) give
         // controlT = 0.5 and A.y = 200 / -0.25 = -800.
         Point2D.Double coefA = new Point2D.Double((control.x - start.x - controlT * (end.x - start.x)) / (controlT * (controlT - 1.0D)), (control.y - start.y - controlT * (end.y - start.y)) / (controlT * (controlT - 1.0D)));
         // B follows from P(1) = end. In the example B.y = 0 + 800 = 800, so y(0.5) = -200 + 400 +
         // 150 = 350, the control point's y.
         Point2D.Double coefB = new Point2D.Double(end.x - start.x - coefA.x, end.y - start.y - coefA.y);
         this.m_SmileStep = 0.01D;
         // One angle per step; with a 0.01 step the arrays hold 100 entries.
         this.m_SmileAngles = new double[(int)(1.0D / this.m_SmileStep)];
         this.m_SmileY = new double[this.m_SmileAngles.length];
         this.m_SmilePath = new GeneralPath();
         this.m_SmilePath.moveTo(start.x, start.y);
         double lastX = start.x;
         double lastY = start.y;
         int angleIndex = 0;
         Vector2d xAxis = new Vector2d(1.0D, 0.0D);
         // Sample 0 is the start point, so curve samples fill from index 1 while angles fill from
         // index 0. Each angle describes the segment ending at the sample written in the same loop
         // pass.
         int yIndex = 1;
         this.m_SmileY[0] = start.y;
         double t = this.m_SmileStep;

         // t accumulates the step in floating point, so the loop stops just below 1 and the end
         // point is appended after it instead of being sampled.
         while(t < 1.0D) {
            double curveX = coefA.x * t * t + coefB.x * t + origin.x;
            double curveY = coefA.y * t * t + coefB.y * t + origin.y;
            this.m_SmileY[yIndex] = curveY;
            this.m_SmilePath.lineTo(curveX, curveY);
            double dx = curveX - lastX;
            double dy = curveY - lastY;
            Vector2d segment = new Vector2d(dx, dy);
            // Vector2d.angle gives an unsigned angle from 0 to pi against the x axis. The sign
            // comes from dy, so a segment rising on screen (y decreasing) gets a negative angle,
            // the same direction Graphics2D.rotate uses in y-down coordinates.
            this.m_SmileAngles[angleIndex] = segment.angle(xAxis);
            if (dy < 0.0D) {
               this.m_SmileAngles[angleIndex] = -this.m_SmileAngles[angleIndex];
            }

            lastX = curveX;
            lastY = curveY;
            t += this.m_SmileStep;
            ++angleIndex;
            ++yIndex;
         }

         // Closing segment to the exact end point, since the last sample falls short of t = 1.
         this.m_SmilePath.lineTo(end.x, end.y);
         return;
      }
   }

   /**
    * Builds the image panel and controls and seeds the three points from the image size. It defers
    * box calculation and settings loading to later event-queue passes, because calcSmileLine does
    * nothing until the panel has a display image.
    */
   public PartitionDialog(Frame frame, CStudy m_Study, CDecodedImage image, StudySelectionDlg studySelectionDlg, CPatient m_CPatient, CUser m_CUser, IImagingProxy m_ImagingProxy, int m_ClientWsID, IRxApplication m_App) {
      super(frame, ResImg.L_PARTITION_IMAGE, true, true);
      this.m_Image = image;
      this.m_Study = m_Study;
      this.m_CPatient = m_CPatient;
      this.m_CUser = m_CUser;
      this.m_ImagingProxy = m_ImagingProxy;
      this.m_ClientWsID = m_ClientWsID;
      this.m_App = m_App;
      final int imageWidth = image.getWidth();
      final int imageHeight = image.getHeight();
      // Default curve: start and end sit 10 pixels inside the left and right edges, 100 pixels
      // above the middle, with the control point centered 100 pixels below the middle, so the
      // curve sags downward. For a 1000 by 500 image the points are (10,150), (500,350) and
      // (990,150).
      this.m_StartPoint = new Point2D.Double(10.0D, (double)imageHeight / 2.0D - 100.0D);
      this.m_EndPoint = new Point2D.Double((double)(imageWidth - 10), (double)imageHeight / 2.0D - 100.0D);
      this.m_ControlPoint = new Point2D.Double((double)(imageWidth / 2), (double)imageHeight / 2.0D + 100.0D);
      JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      this.m_ImagePanel = this.new SmileIntraOffsetPanel();
      this.m_ImagePanel.addMouseListener(new MouseAdapter() {
         // Records the press position and picks the handle under the cursor. The panel position is
         // mapped to image pixels by removing the panel offset, dividing by the display scale and
         // rounding.
         public void mousePressed(MouseEvent event) {
            PartitionDialog.this.m_ImagePanel.lastx = event.getX();
            PartitionDialog.this.m_ImagePanel.lasty = event.getY();
            int x = event.getX();
            int y = event.getY();
            int width = image.getWidth();
            double scale = (double)PartitionDialog.this.m_ImagePanel.getDisplayImage().getWidth() / (double)width;
            // For example, offset 20, scale 0.5 and click x 270 give image x (270 - 20) / 0.5 =
            // 500.
            int imageX = (int)(((double)x - PartitionDialog.this.m_ImagePanel.getOffset().x) / scale + 0.5D);
            int imageY = (int)(((double)y - PartitionDialog.this.m_ImagePanel.getOffset().y) / scale + 0.5D);
            int dx = (int)PartitionDialog.this.m_ControlPoint.x - imageX;
            int dy = (int)PartitionDialog.this.m_ControlPoint.y - imageY;
            // A 10 screen pixel grab radius converted to image pixels: at scale 0.5 it is 20 image
            // pixels. The checks run control, start, end, so where handles overlap the last match
            // wins.
            int tolerance = (int)(10.0D / scale);
            if (dx > -tolerance && dx < tolerance && dy > -tolerance && dy < tolerance) {
               PartitionDialog.this.m_ImagePanel.dragpoint = 1;
               // m_OldControlPoint holds the grabbed point's press-time position, whichever of the
               // three points is chosen; drags move relative to it.
               PartitionDialog.this.m_ImagePanel.m_OldControlPoint = new Point2D.Double(PartitionDialog.this.m_ControlPoint.x, PartitionDialog.this.m_ControlPoint.y);
            }

            dx = (int)PartitionDialog.this.m_StartPoint.x - imageX;
            dy = (int)PartitionDialog.this.m_StartPoint.y - imageY;
            if (dx > -tolerance && dx < tolerance && dy > -tolerance && dy < tolerance) {
               PartitionDialog.this.m_ImagePanel.dragpoint = 2;
               PartitionDialog.this.m_ImagePanel.m_OldControlPoint = new Point2D.Double(PartitionDialog.this.m_StartPoint.x, PartitionDialog.this.m_StartPoint.y);
            }

            dx = (int)PartitionDialog.this.m_EndPoint.x - imageX;
            dy = (int)PartitionDialog.this.m_EndPoint.y - imageY;
            if (dx > -tolerance && dx < tolerance && dy > -tolerance && dy < tolerance) {
               PartitionDialog.this.m_ImagePanel.dragpoint = 3;
               PartitionDialog.this.m_ImagePanel.m_OldControlPoint = new Point2D.Double(PartitionDialog.this.m_EndPoint.x, PartitionDialog.this.m_EndPoint.y);
            }

         }

         // Clears the drag, so further motion moves nothing until a new press lands on a handle.
         public void mouseReleased(MouseEvent event) {
            PartitionDialog.this.m_ImagePanel.lastx = -1;
            PartitionDialog.this.m_ImagePanel.lasty = -1;
            PartitionDialog.this.m_ImagePanel.dragpoint = -1;
            PartitionDialog.this.m_ImagePanel.m_OldControlPoint = null;
         }
      });
      this.m_ImagePanel.addMouseMotionListener(new MouseMotionAdapter() {
         // Sets the grabbed point to its press-time position plus the total mouse travel since the
         // press, in image pixels, so repeated events do not build up rounding. At scale 0.5,
         // dragging 30 screen pixels right moves the point 60 image pixels right. The point is
         // then clamped to the image, and the boxes are rebuilt and repainted.
         public void mouseDragged(MouseEvent event) {
            if (SwingUtilities.isLeftMouseButton(event)) {
               if (PartitionDialog.this.m_ImagePanel.m_OldControlPoint != null) {
                  int x = event.getX();
                  int y = event.getY();
                  int width = image.getWidth();
                  int height = image.getHeight();
                  BufferedImage displayImage = PartitionDialog.this.m_ImagePanel.getDisplayImage();
                  int displayWidth = displayImage.getWidth();
                  displayImage.getHeight();
                  double scale = (double)displayWidth / (double)width;
                  double moveX = (double)(PartitionDialog.this.m_ImagePanel.lastx - x) / scale;
                  double moveY = (double)(PartitionDialog.this.m_ImagePanel.lasty - y) / scale;
                  if (PartitionDialog.this.m_ImagePanel.dragpoint == 1) {
                     PartitionDialog.this.m_ControlPoint.x = PartitionDialog.this.m_ImagePanel.m_OldControlPoint.x - moveX;
                     PartitionDialog.this.m_ControlPoint.y = PartitionDialog.this.m_ImagePanel.m_OldControlPoint.y - moveY;
                     PartitionDialog.this.checkRange(width, height, PartitionDialog.this.m_ControlPoint);
                  }

                  if (PartitionDialog.this.m_ImagePanel.dragpoint == 2) {
                     PartitionDialog.this.m_StartPoint.x = PartitionDialog.this.m_ImagePanel.m_OldControlPoint.x - moveX;
                     PartitionDialog.this.m_StartPoint.y = PartitionDialog.this.m_ImagePanel.m_OldControlPoint.y - moveY;
                     PartitionDialog.this.checkRange(width, height, PartitionDialog.this.m_StartPoint);
                  }

                  if (PartitionDialog.this.m_ImagePanel.dragpoint == 3) {
                     PartitionDialog.this.m_EndPoint.x = PartitionDialog.this.m_ImagePanel.m_OldControlPoint.x - moveX;
                     PartitionDialog.this.m_EndPoint.y = PartitionDialog.this.m_ImagePanel.m_OldControlPoint.y - moveY;
                     PartitionDialog.this.checkRange(width, height, PartitionDialog.this.m_EndPoint);
                  }

                  PartitionDialog.this.recalculateBoxes();
                  PartitionDialog.this.m_ImagePanel.repaint();
               }

            }
         }
      });
      this.m_ImagePanel.setImage(image);
      mainPanel.add(Box.createHorizontalGlue());
      mainPanel.add(this.m_ImagePanel);
      mainPanel.add(Box.createHorizontalGlue());
      // Panel size in screen pixels, chosen from the parent frame's width.
      if (frame.getWidth() > 1024) {
         LayoutTools.setComponentSize(this.m_ImagePanel, 1000, 500);
      } else {
         LayoutTools.setComponentSize(this.m_ImagePanel, 760, 380);
      }

      JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      JPanel templatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      JButton selectButton = new JButton(ResImg.L_SELECT_TEMPLATE);
      final JLabel selectLabel = new JLabel("No Template selection");
      selectButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Shows the selection dialog and reads its result afterwards; only an IDOK result
            // replaces the study, whose template then drives the layout.
            studySelectionDlg.setVisible(true);
            if (studySelectionDlg.getReturnValue() == IDOK) {
               PartitionDialog.this.m_Study = studySelectionDlg.getSelectedStudy();
               selectLabel.setText(PartitionDialog.this.m_Study.getCTemplate().getDescription());
               PartitionDialog.this.recalculateBoxes();
               PartitionDialog.this.repaint();
            }

         }
      });
      templatePanel.add(selectButton);
      templatePanel.add(Box.createHorizontalStrut(8));
      templatePanel.add(selectLabel);
      // Keeps the template row at its preferred width so the vertical BoxLayout does not stretch
      // it sideways.
      templatePanel.setMinimumSize(templatePanel.getPreferredSize());
      templatePanel.setSize(templatePanel.getPreferredSize());
      templatePanel.setMaximumSize(new Dimension((int)templatePanel.getPreferredSize().getWidth(), 9999));
      JPanel zoomPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      final JCheckBox zoomLink = new JCheckBox(ResImg.L_PARTITION_LINK);
      zoomLink.setSelected(false);
      zoomLink.setAlignmentX(Component.LEFT_ALIGNMENT);
      zoomPanel.add(zoomLink);
      final JLabel zoomLabelX = new JLabel(ResImg.L_PARTITION_HZOOM + ": " + (int)(this.m_XBoxScale * 100.0D) + "%");
      final JLabel zoomLabelY = new JLabel(ResImg.L_PARTITION_VZOOM + ": " + (int)(this.m_XBoxScale * 100.0D) + "%");
      zoomLabelX.setAlignmentX(Component.LEFT_ALIGNMENT);
      zoomLabelY.setAlignmentX(Component.LEFT_ALIGNMENT);
      zoomPanel.add(zoomLabelX);
      // The slider range of 1 to 120 percent maps to a box scale of 0.01 to 1.2.
      final JSlider zoomSliderX = new JSlider(JSlider.HORIZONTAL, 1, 120, 80);
      final JSlider zoomSliderY = new JSlider(JSlider.HORIZONTAL, 1, 120, 80);
      zoomSliderX.setAlignmentX(Component.LEFT_ALIGNMENT);
      zoomSliderY.setAlignmentX(Component.LEFT_ALIGNMENT);
      zoomSliderX.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            int value = zoomSliderX.getValue();
            zoomLabelX.setText(ResImg.L_PARTITION_HZOOM + ": " + value + "%");
            PartitionDialog.this.m_XBoxScale = (double)value / 100.0D;
            // With the link box checked, setting the other slider fires its listener, which sets
            // this slider to the value it already has. A JSlider model fires no change for an
            // unchanged value, so the pair does not loop.
            if (zoomLink.isSelected()) {
               zoomLabelY.setText(ResImg.L_PARTITION_VZOOM + ": " + value + "%");
               PartitionDialog.this.m_YBoxScale = (double)value / 100.0D;
               zoomSliderY.setValue(value);
            }

            PartitionDialog.this.recalculateBoxes();
            PartitionDialog.this.repaint();
         }
      });
      zoomPanel.add(zoomSliderX);
      zoomPanel.add(zoomLabelY);
      zoomSliderY.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            int value = zoomSliderY.getValue();
            zoomLabelY.setText(ResImg.L_PARTITION_VZOOM + ": " + value + "%");
            PartitionDialog.this.m_YBoxScale = (double)value / 100.0D;
            if (zoomLink.isSelected()) {
               zoomLabelX.setText(ResImg.L_PARTITION_HZOOM + ": " + value + "%");
               PartitionDialog.this.m_XBoxScale = (double)value / 100.0D;
               zoomSliderX.setValue(value);
            }

            PartitionDialog.this.recalculateBoxes();
            PartitionDialog.this.repaint();
         }
      });
      zoomPanel.add(zoomSliderY);
      zoomPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PARTITION_ZOOM));
      JPanel overlapPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      final JCheckBox overlapLink = new JCheckBox(ResImg.L_PARTITION_LINK);
      overlapLink.setSelected(false);
      overlapLink.setAlignmentX(Component.LEFT_ALIGNMENT);
      overlapPanel.add(overlapLink);
      final JLabel overlapLabelX = new JLabel(ResImg.L_PARTITION_HOVERLAP + ": " + (int)(this.m_XOverlap * 100.0D) + "%");
      final JLabel overlapLabelY = new JLabel(ResImg.L_PARTITION_VOVERLAP + ": " + (int)(this.m_YOverlap * 100.0D) + "%");
      overlapLabelX.setAlignmentX(Component.LEFT_ALIGNMENT);
      overlapLabelY.setAlignmentX(Component.LEFT_ALIGNMENT);
      overlapPanel.add(overlapLabelX);
      // Overlap in percent of a box size, from -50 to 50; negative values space the boxes apart.
      final JSlider overlapSliderX = new JSlider(JSlider.HORIZONTAL, -50, 50, 10);
      final JSlider overlapSliderY = new JSlider(JSlider.HORIZONTAL, -50, 50, 10);
      overlapSliderX.setAlignmentX(Component.LEFT_ALIGNMENT);
      overlapSliderY.setAlignmentX(Component.LEFT_ALIGNMENT);
      overlapSliderX.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            int value = overlapSliderX.getValue();
            overlapLabelX.setText(ResImg.L_PARTITION_HOVERLAP + ": " + value + "%");
            PartitionDialog.this.m_XOverlap = (double)value / 100.0D;
            if (overlapLink.isSelected()) {
               overlapLabelY.setText(ResImg.L_PARTITION_VOVERLAP + ": " + value + "%");
               PartitionDialog.this.m_YOverlap = (double)value / 100.0D;
               overlapSliderY.setValue(value);
            }

            PartitionDialog.this.recalculateBoxes();
            PartitionDialog.this.repaint();
         }
      });
      overlapPanel.add(overlapSliderX);
      overlapPanel.add(overlapLabelY);
      overlapSliderY.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            int value = overlapSliderY.getValue();
            overlapLabelY.setText(ResImg.L_PARTITION_VOVERLAP + ": " + value + "%");
            PartitionDialog.this.m_YOverlap = (double)value / 100.0D;
            if (overlapLink.isSelected()) {
               overlapLabelX.setText(ResImg.L_PARTITION_HOVERLAP + ": " + value + "%");
               PartitionDialog.this.m_XOverlap = (double)value / 100.0D;
               overlapSliderX.setValue(value);
            }

            PartitionDialog.this.recalculateBoxes();
            PartitionDialog.this.repaint();
         }
      });
      overlapPanel.add(overlapSliderY);
      overlapPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PARTITION_OVERLAP));
      JPanel smilePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      final JCheckBox smileLink = new JCheckBox(ResImg.L_PARTITION_MOVE_TEMPLATE);
      smileLink.setAlignmentX(Component.LEFT_ALIGNMENT);
      smilePanel.add(smileLink);
      smileLink.setSelected(true);
      this.m_SmileLink = true;
      smileLink.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            PartitionDialog.this.m_SmileLink = smileLink.isSelected();
            PartitionDialog.this.recalculateBoxes();
            PartitionDialog.this.repaint();
         }
      });
      JButton defaultsButton = new JButton(ResImg.L_PARTITION_SET_DEFAULTS);
      // Stores the current template ID, the move-template flag, both zoom and both overlap slider
      // values, and the three points as six integers joined by ';', each under its own setting ID.
      // The deferred startup code below reads IDs 901 to 906 back.
      defaultsButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            LocalSetting setting = new LocalSetting();
            setting.setIntValue(PartitionDialog.this.m_Study.getCTemplate().getTemplateID());
            PartitionDialog.this.updateSetting(900, setting);
            setting = new LocalSetting();
            setting.setIntValue(smileLink.isSelected() ? 1 : 0);
            PartitionDialog.this.updateSetting(901, setting);
            setting = new LocalSetting();
            setting.setIntValue(zoomSliderX.getValue());
            PartitionDialog.this.updateSetting(902, setting);
            setting = new LocalSetting();
            setting.setIntValue(zoomSliderY.getValue());
            PartitionDialog.this.updateSetting(903, setting);
            setting = new LocalSetting();
            setting.setIntValue(overlapSliderX.getValue());
            PartitionDialog.this.updateSetting(904, setting);
            setting = new LocalSetting();
            setting.setIntValue(overlapSliderY.getValue());
            PartitionDialog.this.updateSetting(905, setting);
            setting = new LocalSetting();
            // Coordinates are truncated to whole pixels, so a start point of (10.7,150.2) is
            // stored as 10;150.
            setting.setStringValue((int)PartitionDialog.this.m_StartPoint.x + ";" + (int)PartitionDialog.this.m_StartPoint.y + ";" + (int)PartitionDialog.this.m_ControlPoint.x + ";" + (int)PartitionDialog.this.m_ControlPoint.y + ";" + (int)PartitionDialog.this.m_EndPoint.x + ";" + (int)PartitionDialog.this.m_EndPoint.y);
            PartitionDialog.this.updateSetting(906, setting);
         }
      });
      controlPanel.add(templatePanel);
      controlPanel.add(Box.createVerticalStrut(8));
      controlPanel.add(smilePanel);
      controlPanel.add(Box.createVerticalStrut(8));
      controlPanel.add(zoomPanel);
      controlPanel.add(Box.createVerticalStrut(8));
      controlPanel.add(overlapPanel);
      controlPanel.add(Box.createVerticalGlue());
      controlPanel.add(defaultsButton);
      Dimension preferredSize = controlPanel.getPreferredSize();
      // The control column keeps its preferred width and may only grow vertically.
      controlPanel.setMaximumSize(new Dimension(preferredSize.width, 9999));
      controlPanel.setMinimumSize(preferredSize);
      controlPanel.setSize(preferredSize);
      Container contentPane = this.getContentPane();
      mainPanel.add(Box.createHorizontalStrut(8));
      mainPanel.add(controlPanel);
      contentPane.add(mainPanel);
      this.setHelpText(ResImg.MSG_PARTITION_IMAGE);
      selectLabel.setText(m_Study.getCTemplate().getDescription());
      this.addOkCancelPanel();
      this.pack();
      if (frame != null) {
         this.setLocationRelativeTo(frame);
      }

      // Runs after the constructor returns. It builds the boxes once the panel can supply a
      // display image, then applies the stored settings. Each setValue that changes a slider fires
      // that slider's listener, which rebuilds the boxes. When no setting exists, zoom defaults to
      // 80 percent and overlap to 20 percent.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            PartitionDialog.this.recalculateBoxes();
            PartitionDialog.this.repaint();
            PartitionDialog.this.m_App.getLocalSettings();
            // The move-template flag defaults to on, and any stored value other than 1 turns it
            // off. setSelected does not fire the action listener, so the field is set alongside
            // it.
            if (CLocalSettings.getIntVal(901, 1) == 1) {
               smileLink.setSelected(true);
               PartitionDialog.this.m_SmileLink = true;
            } else {
               smileLink.setSelected(false);
               PartitionDialog.this.m_SmileLink = false;
            }

            PartitionDialog.this.m_App.getLocalSettings();
            int value = CLocalSettings.getIntVal(902, 80);
            zoomSliderX.setValue(value);
            PartitionDialog.this.m_App.getLocalSettings();
            value = CLocalSettings.getIntVal(903, 80);
            zoomSliderY.setValue(value);
            PartitionDialog.this.m_App.getLocalSettings();
            value = CLocalSettings.getIntVal(904, 20);
            overlapSliderX.setValue(value);
            PartitionDialog.this.m_App.getLocalSettings();
            value = CLocalSettings.getIntVal(905, 20);
            overlapSliderY.setValue(value);
            PartitionDialog.this.m_App.getLocalSettings();
            // start, control and end point coordinates separated by ';'
            String savedPoints = CLocalSettings.getStringVal(906);
            // Points are applied only when the stored string splits into exactly six parts. Each
            // part is parsed as an integer, and the points are clamped to this image, which may
            // differ in size from the one they were saved for. A parse failure is printed, and any
            // points assigned before it keep their new values.
            if (savedPoints != null && savedPoints.length() > 0) {
               String[] parts = savedPoints.split(";");
               if (parts.length == 6) {
                  try {
                     PartitionDialog.this.m_StartPoint.x = (double)Integer.parseInt(parts[0]);
                     PartitionDialog.this.m_StartPoint.y = (double)Integer.parseInt(parts[1]);
                     PartitionDialog.this.m_ControlPoint.x = (double)Integer.parseInt(parts[2]);
                     PartitionDialog.this.m_ControlPoint.y = (double)Integer.parseInt(parts[3]);
                     PartitionDialog.this.m_EndPoint.x = (double)Integer.parseInt(parts[4]);
                     PartitionDialog.this.m_EndPoint.y = (double)Integer.parseInt(parts[5]);
                     PartitionDialog.this.checkRange(imageWidth, imageHeight, PartitionDialog.this.m_StartPoint);
                     PartitionDialog.this.checkRange(imageWidth, imageHeight, PartitionDialog.this.m_ControlPoint);
                     PartitionDialog.this.checkRange(imageWidth, imageHeight, PartitionDialog.this.m_EndPoint);
                  } catch (Exception e) {
                     e.printStackTrace(System.out);
                  }
               }

            }

            // Rebuilds the boxes from the loaded points, which no listener has picked up yet.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  PartitionDialog.this.recalculateBoxes();
                  PartitionDialog.this.repaint();
               }
            });
         }
      });
   }

   /**
    * Clamps a point in place to 0..width-1 and 0..height-1. For a 1000 pixel wide image, x = -5
    * becomes 0 and x = 1000 becomes 999, while 999.5 stays because only values at or beyond the
    * width are pulled in.
    */
   private void checkRange(int width, int height, Point2D.Double point) {
      if (point.x < 0.0D) {
         point.x = 0.0D;
      }

      if (point.x >= (double)width) {
         point.x = (double)(width - 1);
      }

      if (point.y < 0.0D) {
         point.y = 0.0D;
      }

      if (point.y >= (double)height) {
         point.y = (double)(height - 1);
      }

   }

   /**
    * Writes one setting through DbTools for this client's device. A failure is printed and
    * otherwise ignored, so the defaults handler still tries the remaining settings.
    */
   private void updateSetting(int settingID, LocalSetting setting) {
      try {
         DbTools.updateSetting(this.m_App.getBaseProxy(), this.m_App.getLocalSettings(), settingID, this.m_App.getClientWorkstation().getDeviceID(), setting);
      } catch (Throwable e) {
         e.printStackTrace(System.out);
      }

   }

   /**
    * Rebuilds the curve samples, then lays the boxes out line by line from the template's
    * ImageLayout. Layout type 1 stacks its lines as rows down the image, each row holding its
    * count of boxes across; any other type treats lines as columns from left to right. Void slots
    * in a line reduce its box count, sizes come from the image size, the zoom scales and the
    * overlaps, and each box is paired with the next non-void template slot of its line.
    */
   private void recalculateBoxes() {
      this.calcSmileLine();
      double width = (double)this.m_Image.getWidth();
      double height = (double)this.m_Image.getHeight();
      this.m_Boxes = new LinkedList();
      this.m_BoxRot = new LinkedList();
      this.m_Templates = new LinkedList();
      ImageLayout layout = ImageLayout.fromTemplate(this.m_Study.getCTemplate());
      LinkedList templateImages = this.m_Study.getCTemplate().getCTemplateImages();
      int[] counts = layout.getLayout();
      int layoutType = layout.getLayoutType();
      double boxX = 0.0D;
      double boxY = 0.0D;
      double boxWidth = 0.0D;
      double boxHeight = 0.0D;
      double overlapX = 0.0D;
      double overlapY = 0.0D;
      // Margins keep the scaled group centered: at width 1000 and scale 0.8 each side keeps 100
      // pixels.
      double marginX = (width - width * this.m_XBoxScale) / 2.0D;
      double marginY = (height - height * this.m_YBoxScale) / 2.0D;
      if (layoutType == 1) {
         boxHeight = height / (double)counts.length * this.m_YBoxScale;
         overlapY = boxHeight * this.m_YOverlap;
      } else {
         boxWidth = width / (double)counts.length * this.m_XBoxScale;
         overlapX = boxWidth * this.m_XOverlap;
      }

      if (layoutType == 1) {
         // The first line starts half the total overlap further in, because overlapping removes
         // (lines - 1) overlaps from the group's extent. For height 500, two rows, scale 0.8 and
         // overlap 0.2: box height 200, overlap 40, margin 50. The rows start at 70 and 230, so
         // the group spans 70 to 430, centered on 250.
         boxY = marginY + overlapY / 2.0D * (double)(counts.length - 1);
      } else {
         boxX = marginX + overlapX / 2.0D * (double)(counts.length - 1);
      }

      for(int line = 0; line < counts.length; ++line) {
         if (layoutType == 1) {
            int count = counts[line];
            int voidCount = 0;
            Iterator voidIterator = templateImages.iterator();

            while(voidIterator.hasNext()) {
               CTemplateImage templateImage = (CTemplateImage)voidIterator.next();
               if (templateImage.getTemplateImage().getY() - 1 == line && templateImage.getTemplateImage().getIsVoid() != 0) {
                  ++voidCount;
               }
            }

            // The boxes in this line share the remaining width. If every slot in a line is void,
            // count becomes 0, the width becomes infinite and the line adds no boxes.
            count -= voidCount;
            boxWidth = width / (double)count * this.m_XBoxScale;
            overlapX = boxWidth * this.m_XOverlap;
            boxX = marginX + overlapX / 2.0D * (double)(count - 1);

            for(int column = 0; column < count; ++column) {
               this.m_Boxes.add(new Rectangle2D.Double(boxX, boxY, boxWidth, boxHeight));
               // Placeholder rotation in [0,1); the next paint replaces it with the curve angle.
               this.m_BoxRot.add(new Double((new Random(System.nanoTime())).nextDouble()));
               boxX += boxWidth - overlapX;
               // Picks the column-th non-void template of this line, in list order, as this box's
               // slot. If there is none, no template is added for this box.
               int position = 0;
               Iterator templateIterator = templateImages.iterator();

               while(templateIterator.hasNext()) {
                  CTemplateImage templateImage = (CTemplateImage)templateIterator.next();
                  if (templateImage.getTemplateImage().getY() - 1 == line && templateImage.getTemplateImage().getIsVoid() == 0) {
                     if (position == column) {
                        this.m_Templates.add(templateImage);
                        break;
                     }

                     ++position;
                  }
               }
            }

            boxY += boxHeight - overlapY;
         } else {
            // Column layout mirrors the row case with x and y swapped: a line's boxes stack
            // downward and the lines advance to the right.
            int count = counts[line];
            int voidCount = 0;
            Iterator voidIterator = templateImages.iterator();

            while(voidIterator.hasNext()) {
               CTemplateImage templateImage = (CTemplateImage)voidIterator.next();
               if (templateImage.getTemplateImage().getX() - 1 == line && templateImage.getTemplateImage().getIsVoid() != 0) {
                  ++voidCount;
               }
            }

            count -= voidCount;
            boxHeight = height / (double)count * this.m_YBoxScale;
            overlapY = boxHeight * this.m_YOverlap;
            boxY = marginY + overlapY / 2.0D * (double)(count - 1);

            for(int row = 0; row < count; ++row) {
               this.m_Boxes.add(new Rectangle2D.Double(boxX, boxY, boxWidth, boxHeight));
               this.m_BoxRot.add(new Double((new Random(System.nanoTime())).nextDouble()));
               boxY += boxHeight - overlapY;
               int position = 0;
               Iterator templateIterator = templateImages.iterator();

               while(templateIterator.hasNext()) {
                  CTemplateImage templateImage = (CTemplateImage)templateIterator.next();
                  if (templateImage.getTemplateImage().getX() - 1 == line && templateImage.getTemplateImage().getIsVoid() == 0) {
                     if (position == row) {
                        this.m_Templates.add(templateImage);
                        break;
                     }

                     ++position;
                  }
               }
            }

            boxX += boxWidth - overlapX;
         }
      }

      // move the boxes to follow the smile line
      if (this.m_SmileLink && this.m_SmileY != null) {
         Iterator boxIterator = this.m_Boxes.iterator();

         while(boxIterator.hasNext()) {
            Rectangle2D.Double box = (Rectangle2D.Double)boxIterator.next();
            // t is where the box's center x lies between the start and end x. It is clamped to the
            // sampled range and selects the sample at or just before that position.
            double t = (box.x + box.width / 2.0D - this.m_StartPoint.x) / (this.m_EndPoint.x - this.m_StartPoint.x);
            if (t < 0.0D) {
               t = 0.0D;
            }

            if (t >= 1.0D) {
               t = 1.0D - this.m_SmileStep;
            }

            int smileIndex = (int)(t / this.m_SmileStep);
            // Moves the box down by how far the curve sits below the image's middle row: height
            // 500 and curve y 350 give a shift of -100, so box.y grows by 100. Every box also
            // moves sideways by the control point's offset from the center column.
            double shift = height / 2.0D - this.m_SmileY[smileIndex];
            box.y -= shift;
            shift = width / 2.0D - this.m_ControlPoint.x;
            box.x -= shift;
         }

      }
   }

   /**
    * Null until onOK starts saving images; after a failure it holds the images saved before it.
    */
   public LinkedList<CDecodedImage> getSavedImages() {
      return this.m_SavedImages;
   }

   /**
    * Returns the study picked in the dialog; once onOK has inserted the study, it holds the new
    * study record.
    */
   public CStudy getStudy() {
      return this.m_Study;
   }

   /**
    * Saves a new study, then one cropped PNG image per box, each linked to its template slot. The
    * return value is set to IDOK first, and to IDCANCEL when saving an image fails.
    */
   public void onOK() {
      this.m_ReturnValue = IDOK;
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // The chosen study's record gets a new instance UID, the patient, the user and the current
      // date and time, and is then inserted; if that fails, the dialog closes without saving any
      // images.
      Study study = this.m_Study.getStudy();
      Study savedStudy;
      try {
         study.setStudyInstanceUID(DicomTools.generateUID(this.m_CPatient.getPersonID()));
         study.setPatientID(this.m_CPatient.getPersonID());
         study.setUpdatedBy(this.m_CUser.getPersonID());
         RxDateTime now = RxTimeTools.getRxDateTime();
         study.setStudyDate(now.m_Date);
         study.setStudyTime(now.m_Time);
         savedStudy = this.m_ImagingProxy.insertStudy(study);
         this.m_Study.setStudy(savedStudy);
      } catch (Throwable e) {
         e.printStackTrace(System.out);
         String message = "Failed to save study\n" + e;
         JOptionPane.showMessageDialog(this, message, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
         RxLogWriter.writeLogMsg(message, true);
         this.dispose();
         return;
      }

      try {
         double imageWidth = (double)this.m_Image.getWidth();
         double imageHeight = (double)this.m_Image.getHeight();
         Rectangle2D.Double[] boxes = this.m_Boxes.toArray(new Rectangle2D.Double[0]);
         CTemplateImage[] templates = this.m_Templates.toArray(new CTemplateImage[0]);
         Double[] rotations = this.m_BoxRot.toArray(new Double[0]);
         this.m_SavedImages = new LinkedList();
         BufferedImage sourceImage = this.m_Image.getImage();
         // A 16-bit source is copied into a 16-bit gray image with every sample multiplied by 16,
         // so 1000 becomes 16000. The crops are then drawn into 8-bit gray images, and Graphics2D
         // converts the depth. The copy needs the source buffer to hold one sample per pixel in
         // row order.
         boolean is16Bit = false;
         if (ImageTools.getBitDepth(sourceImage) == 16) {
            BufferedImage scaledImage = new BufferedImage((int)imageWidth, (int)imageHeight, BufferedImage.TYPE_USHORT_GRAY);
            short[] sourceData = ((DataBufferUShort)sourceImage.getRaster().getDataBuffer()).getData();
            short[] scaledData = ((DataBufferUShort)scaledImage.getRaster().getDataBuffer()).getData();

            for(int i = 0; i < sourceData.length; ++i) {
               scaledData[i] = (short)(sourceData[i] * 16);
            }

            is16Bit = true;
            sourceImage = scaledImage;
         }

         for(int index = 0; index < boxes.length; ++index) {
            Rectangle2D.Double box = boxes[index];
            BufferedImage cropImage;
            if (is16Bit) {
               cropImage = new BufferedImage((int)box.width, (int)box.height, BufferedImage.TYPE_BYTE_GRAY);
            } else {
               cropImage = ImageTools.createCompatibleImage(sourceImage, (int)box.width, (int)box.height);
            }

            // The transform maps each crop pixel d to the source point box origin + c + R(angle)(d
            // - c), where c is half the box size. The crop therefore shows the rectangle the panel
            // drew tilted by the same angle, turned upright. Bilinear interpolation smooths the
            // resampling.
            Graphics2D graphics = cropImage.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.translate(box.width / 2.0D, box.height / 2.0D);
            graphics.rotate(-rotations[index]);
            graphics.translate(-box.width / 2.0D, -box.height / 2.0D);
            graphics.translate(-box.x, -box.y);
            graphics.drawImage(sourceImage, 0, 0, null);
            graphics.dispose();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ImageIO.write(cropImage, "png", stream);
            byte[] imageData = stream.toByteArray();
            stream.close();
            // Image ID 0 marks a new record; the image type and tooth mask come from the box's
            // template slot, and the depth is set to 8 bits to match the PNG data.
            ImageInfo info = new ImageInfo(this.m_Image.getImageInfo());
            info.setImageSize(imageData.length);
            info.setImageID(0);
            info.setImageFormat("png");
            info.setImageType(templates[index].getImageType());
            info.setToothMask(templates[index].getToothMask());
            info.setBitDepth(8);
            info.setPatientID(this.m_CPatient.getPersonID());
            info.setUpdatedBy(this.m_CUser.getPersonID());
            info.setUpdatedDate(0);
            info.setUpdatedTime(0);
            // Each attribute returned by cloneAttributes gets image ID 0, and attributes of the
            // listed types are removed before the new image is built.
            LinkedList attributes = this.m_Image.getCImage().cloneAttributes();
            LinkedList removedAttributes = new LinkedList();
            Iterator attribIterator = attributes.iterator();

            while(attribIterator.hasNext()) {
               ImageAttrib attrib = (ImageAttrib)attribIterator.next();
               attrib.setImageID(0);
               if (attrib.getAttribType() == 3) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 16) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 6) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 14) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 102) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 103) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 1) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 101) {
                  removedAttributes.add(attrib);
               }

               if (attrib.getAttribType() == 171) {
                  removedAttributes.add(attrib);
               }
            }

            attributes.removeAll(removedAttributes);
            LinkedList imageParams = this.m_Image.getCImage().getImageParams();
            CImage newImage = new CImage(info, imageParams, attributes, null, imageData, null, null, null);
            // The inserted image is decoded and regenerated for its thumbnail, then linked to the
            // new study and to the box's template slot by a StudyImage record. The slot keeps that
            // link, and m_SavedImages collects the image.
            newImage = this.m_ImagingProxy.insertImage(this.m_CPatient, this.m_Study, newImage, imageData, this.m_ClientWsID, true);
            info.setImageID(newImage.getImageID());
            CDecodedImage decodedImage = new CDecodedImage(newImage);
            decodedImage.decode(true);
            decodedImage.regenerateImage();
            decodedImage.setModifiedFlag();
            MainImageFrame.updateThumbnail(decodedImage, this.m_ImagingProxy, null);
            StudyImage studyImage = new StudyImage();
            studyImage.setStudyID(savedStudy.getStudyID());
            studyImage.setTemplateImageID(templates[index].getTemplateImageID());
            studyImage.setImageID(decodedImage.getImageID());
            studyImage.setUpdatedBy(this.m_CUser.getPersonID());
            studyImage = this.m_ImagingProxy.insertStudyImage(studyImage);
            CStudyImage cStudyImage = new CStudyImage(studyImage);
            cStudyImage.setCDecodedImage(decodedImage);
            templates[index].addCStudyImage(cStudyImage);
            this.m_SavedImages.add(decodedImage);
         }
      } catch (Throwable e) {
         e.printStackTrace(System.out);
         this.m_ReturnValue = IDCANCEL;
         String message = "Failed to save images\n" + e;
         JOptionPane.showMessageDialog(this, message, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
         RxLogWriter.writeLogMsg(message, true);
      }

      // Reached after success or after an image failure; the study failure path disposes on its
      // own.
      this.dispose();
   }

   public int getHelpCode() {
      return 0;
   }

   /**
    * Image panel that draws the boxes, the sampled curve and the three handles over the image, and
    * holds the drag state used by the dialog's mouse handlers.
    */
   class SmileIntraOffsetPanel extends RxSimpleImagePanel {
      /**
       * Panel coordinates of the current press, or -1 while no button is held.
       */
      public int lastx = -1;
      public int lasty = -1;
      /**
       * Press-time position of the grabbed point, or null when no drag is active; drags are
       * ignored while it is null.
       */
      public Point2D.Double m_OldControlPoint;
      /**
       * Grabbed point: 1 for control, 2 for start, 3 for end, -1 for none.
       */
      public int dragpoint = -1;

      public SmileIntraOffsetPanel() {
         super(false, false);
      }

      /**
       * Draws in image pixels by translating by the panel offset and scaling by the display scale.
       * Stroke widths are divided by the scale so lines stay 1 or 2 screen pixels wide. Any
       * exception, such as the null display image before one exists, is printed and the overlay is
       * skipped.
       */
      public void paintComponent(Graphics graphics) {
         super.paintComponent(graphics);

         try {
            int imageWidth = this.getImage().getWidth();
            int imageHeight = this.getImage().getHeight();
            BufferedImage displayImage = PartitionDialog.this.m_ImagePanel.getDisplayImage();
            int displayWidth = displayImage.getWidth();
            displayImage.getHeight();
            double scale = (double)displayWidth / (double)imageWidth;
            Point2D.Double start = new Point2D.Double(PartitionDialog.this.m_StartPoint.x, PartitionDialog.this.m_StartPoint.y);
            Point2D.Double end = new Point2D.Double(PartitionDialog.this.m_EndPoint.x, PartitionDialog.this.m_EndPoint.y);
            Point2D.Double control = new Point2D.Double(PartitionDialog.this.m_ControlPoint.x, PartitionDialog.this.m_ControlPoint.y);
            Graphics2D g2 = (Graphics2D)graphics;
            g2.setColor(Color.RED);
            AffineTransform originalTransform = g2.getTransform();
            g2.translate(this.m_Offset.x, this.m_Offset.y);
            g2.scale(scale, scale);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke((float)(1.0D / scale)));
            int boxIndex = 0;
            AffineTransform imageTransform = g2.getTransform();
            int red = 255;
            int green = 0;
            int blue = 0;

            // Boxes start red and lighten, green rising by 5 and blue by 10 per box up to their
            // caps, so neighbouring boxes can be told apart.
            if (PartitionDialog.this.m_Boxes != null && PartitionDialog.this.m_SmileAngles != null) {
               for (Rectangle2D.Double box : PartitionDialog.this.m_Boxes) {
                  g2.setColor(new Color(red, green, blue));
                  new Rectangle2D.Double(box.x, box.y, box.width, box.height);
                  double centerX = box.x + box.width / 2.0D;
                  double centerY = box.y + box.height / 2.0D;
                  double t = (centerX - start.x) / (end.x - start.x);
                  if (t < 0.0D) {
                     t = 0.0D;
                  }

                  if (t >= 1.0D) {
                     t = 1.0D - PartitionDialog.this.m_SmileStep;
                  }

                  // The sample index is kept between 20 and length - 21 so the 41-sample window
                  // below stays inside the array. With 100 angles the center ranges from 20 to 79,
                  // and the window can reach indices 0 to 99.
                  int angleIndex = (int)(t / PartitionDialog.this.m_SmileStep);
                  if (angleIndex < 20) {
                     angleIndex = 20;
                  }

                  if (angleIndex >= PartitionDialog.this.m_SmileAngles.length - 21) {
                     angleIndex = PartitionDialog.this.m_SmileAngles.length - 21;
                  }

                  // average the smile line angle over the neighbouring samples
                  double angleSum = 0.0D;
                  double sampleCount = 0.0D;

                  for(int k = angleIndex - 20; k <= angleIndex + 20; ++k) {
                     angleSum += PartitionDialog.this.m_SmileAngles[k];
                     ++sampleCount;
                  }

                  // The averaged angle tilts the drawn box about its center and is stored in
                  // m_BoxRot for onOK to crop by, so the saved crop matches the last paint.
                  double angle = angleSum / sampleCount;
                  g2.translate(centerX, centerY);
                  g2.rotate(angle);
                  PartitionDialog.this.m_BoxRot.set(boxIndex, angle);
                  g2.translate(-centerX, -centerY);
                  g2.draw(box);
                  // Restoring the image transform stops one box's rotation from compounding onto
                  // the next.
                  g2.setTransform(imageTransform);
                  ++boxIndex;
                  if (blue < 246) {
                     blue += 10;
                  }

                  if (green < 251) {
                     green += 5;
                  }
               }
            }

            g2.setTransform(originalTransform);
            g2.translate(this.m_Offset.x, this.m_Offset.y);
            g2.scale(scale, scale);
            g2.setColor(Color.CYAN);
            g2.setStroke(new BasicStroke((float)(2.0D / scale)));
            QuadCurve2D.Double curve = new QuadCurve2D.Double();
            curve.setCurve(start, new Point2D.Double((double)(imageWidth / 3 * 2), (double)imageHeight / 2.0D + 200.0D), end);
            if (PartitionDialog.this.m_SmilePath != null) {
               g2.draw(PartitionDialog.this.m_SmilePath);
            }

            // Handles are squares reaching 5 screen pixels to each side of a point. Each is drawn
            // with a 2-pixel black stroke and then a 1-pixel red stroke on top, leaving a red
            // outline with a black edge.
            int handleSize = (int)(5.0D / scale);
            Rectangle2D.Double controlHandle = new Rectangle2D.Double(control.x - (double)handleSize, control.y - (double)handleSize, (double)(handleSize * 2), (double)(handleSize * 2));
            Rectangle2D.Double startHandle = new Rectangle2D.Double(start.x - (double)handleSize, start.y - (double)handleSize, (double)(handleSize * 2), (double)(handleSize * 2));
            Rectangle2D.Double endHandle = new Rectangle2D.Double(end.x - (double)handleSize, end.y - (double)handleSize, (double)(handleSize * 2), (double)(handleSize * 2));
            g2.setColor(Color.BLACK);
            g2.draw(controlHandle);
            g2.draw(startHandle);
            g2.draw(endHandle);
            g2.setColor(Color.RED);
            g2.setStroke(new BasicStroke((float)(1.0D / scale)));
            g2.draw(controlHandle);
            g2.draw(startHandle);
            g2.draw(endHandle);
         } catch (Throwable e) {
            e.printStackTrace(System.out);
         }

      }
   }
}
