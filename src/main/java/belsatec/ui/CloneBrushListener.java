/*
 * Implements an interactive clone-stamp and warp brush over the image held by an ImageView. A
 * right click sets the source point and a right-drag resizes the brush. Left presses and drags
 * either copy soft-edged circular patches from the source offset onto the cursor position or, in
 * warp mode, push pixels along the drag. Every dab is recorded as a Patch, and m_UndoPoints stores
 * the patch count at the end of each stroke, so undo and redo redraw m_BackUp and replay the first
 * N patches through drawPatch. register loads and replays a stored clone annotation (type 64), and
 * unregister writes the kept patches back as one new annotation. A paint listener draws the brush
 * and source outlines, and an options dialog built in the constructor edits size, softness, warp
 * and mirror and offers undo, redo and revert.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.typesg.AnnotationVertex;

/**
 * All pixel edits go to the ImageView's view image, which drawPatch reads and writes as packed int
 * ARGB, so that image must be backed by a DataBufferInt.
 */
public class CloneBrushListener extends ImgListener {
   /**
    * Every dab applied since the current baseline, in order. Type 0 starts a clone stroke, type 1
    * continues it from the stroke's snapshot, and type 2 is a warp step. The first entries are the
    * patches loaded from a stored annotation in register.
    */
   ArrayList<Patch> m_Patches;
   /**
    * Patch counts at the end of each stroke, starting with the count loaded in register. Example:
    * [5, 9, 14] means the loaded annotation had 5 patches and two strokes added 4 and 5 more.
    */
   LinkedList<Integer> m_UndoPoints;
   /**
    * -1 means the image shows every patch, 0 means undo has reached the backup with no patches,
    * and k > 0 means the image shows the first m_UndoPoints.get(k - 1) patches.
    */
   int m_CurrentUndoPoint;
   /**
    * Component coordinates of the last right press, or of any press in warp mode. They stay -1
    * until such a press, and a value >= 0 tells the paint listener and mousePressed that a source
    * exists.
    */
   private int m_MousePressedX;
   private int m_MousePressedY;
   private int m_MousePressedOffsetX;
   private int m_MousePressedOffsetY;
   /**
    * Source point in image pixels, computed as (press - offset) / zoom. Example: a press at 250
    * with offset 50 and zoom 2 gives 100.
    */
   private int m_MousePressedPointX;
   private int m_MousePressedPointY;
   /**
    * Image position of the last drag's source in clone mode, or of the last drag point in warp
    * mode. It is -1 when no stroke is in progress.
    */
   private int m_MousePressedPointDraggingX;
   private int m_MousePressedPointDraggingY;
   /**
    * Latest cursor position in component pixels, which the paint listener converts to image pixels
    * for the brush outline.
    */
   private int m_MouseMovedX;
   private int m_MouseMovedY;
   /**
    * Image position where the current stroke began. Deltas in mouseDragged are measured from it,
    * and a value >= 0 at release shows that a stroke took place.
    */
   private int m_MouseFirstPressedX;
   private int m_MouseFirstPressedY;
   /**
    * m_RightDragging holds only from a right-button drag event to the next drag or release.
    * m_RightPressed keeps a right press from adding an undo point on release.
    */
   private boolean m_RightDragging;
   private boolean m_RightPressed;
   private ActionListener m_Listener;
   private Component m_Component;
   public static final int PICKCOLOR_SELECTED = 1;
   /**
    * Scale from m_DotSize to image pixels, set through imageContolScale. Both the drawn outline
    * and the applied patch use a diameter of m_ImageScale * m_DotSize.
    */
   private double m_ImageScale;
   /**
    * Brush diameter in slider units, kept within m_DotSizeMin..m_DotSizeMax (3..402) by the
    * slider, the wheel handler and the right-drag resize.
    */
   private int m_DotSize;
   private int m_DotSizeMax;
   private int m_DotSizeMin;
   /**
    * Softness 1..100. A value of 50 gives a linear falloff from centre to rim, lower values a
    * harder edge, and higher values blend even the centre with the destination.
    */
   private int m_Softness;
   /**
    * 1 while the cursor is over the component and 0 after it leaves. The brush circle is drawn
    * only for positive states.
    */
   private int m_State;
   private Color color;
   /**
    * m_DotSize at the start of a right press; the resize adds the drag delta to this value.
    */
   private int m_PressedDotSize;
   private boolean m_WarpMode;
   private boolean m_MirrorMode;
   private JLabel m_SizeLabel;
   private JSlider m_SizeSlider;
   private IImageControlPaintListener m_PaintListener;
   private ImageView m_ImageView;
   private Cursor m_DrawingCursor;
   private ImageControlHandler m_ImageControlHandler;
   /**
    * m_BackUp is copied in register before stored patches are replayed, and undo, redo and revert
    * draw it over the view image. m_TempBackUp is the snapshot taken at each clone press, from
    * which the stroke's type 1 dabs copy.
    */
   private BufferedImage m_BackUp;
   private BufferedImage m_TempBackUp;
   private RxDialog m_OptionsDialog;
   private JButton m_UndoButton;
   /**
    * Non-null exactly while installed with the focus manager, so register adds it once and
    * unregister removes it.
    */
   private KeyEventDispatcher m_KED;
   /**
    * Scratch buffers shared by every drawPatch call: the size-by-size patch image and, for
    * warping, its channels in separate arrays. Because they are static, drawPatch calls must not
    * overlap, across all instances.
    */
   static BufferedImage patch_cache;
   static int[] patch_data_red;
   static int[] patch_data_green;
   static int[] patch_data_blue;
   /**
    * Pool for the warp bands, created on the first warp with one thread per available processor.
    */
   public static ExecutorService m_ThreadPool;

   /**
    * Builds and shows the options dialog next to parent, then calls register. parent must be
    * showing, since getLocationOnScreen throws IllegalComponentStateException otherwise.
    */
   public CloneBrushListener(Component parent, ImageView iview, Cursor drawingCursor, ImageControlHandler icontrol) {
      this.m_Patches = new ArrayList<>();
      this.m_UndoPoints = new LinkedList<>();
      this.m_CurrentUndoPoint = -1;
      this.m_MousePressedX = -1;
      this.m_MousePressedY = -1;
      this.m_MousePressedOffsetX = -1;
      this.m_MousePressedOffsetY = -1;
      this.m_MousePressedPointX = -1;
      this.m_MousePressedPointY = -1;
      this.m_MousePressedPointDraggingX = -1;
      this.m_MousePressedPointDraggingY = -1;
      this.m_MouseMovedX = -1;
      this.m_MouseMovedY = -1;
      this.m_MouseFirstPressedX = -1;
      this.m_MouseFirstPressedY = -1;
      this.m_RightDragging = false;
      this.m_RightPressed = false;
      this.m_ImageScale = 1.0D;
      this.m_DotSize = 20;
      this.m_DotSizeMax = 402;
      this.m_DotSizeMin = 3;
      this.m_Softness = 50;
      this.m_State = 0;
      this.color = Color.CYAN;
      this.m_PressedDotSize = 20;
      this.m_WarpMode = false;
      this.m_MirrorMode = false;
      this.m_DrawingCursor = drawingCursor;
      this.m_ImageControlHandler = icontrol;
      this.m_Component = parent;
      // register hands this listener to the ImageControlHandler. Coordinates are converted from
      // component pixels to image pixels, and stroke widths and dash lengths are divided by zoom,
      // so lines stay about one screen pixel wide at any zoom.
      this.m_PaintListener = new IImageControlPaintListener() {
         public void imageContolPaint(IImageControlPaintListener.ImageControlPaintData dat) {
            if (CloneBrushListener.this.m_State >= 0 && dat.g != null && CloneBrushListener.this.m_ImageView != null) {
               Point offset = CloneBrushListener.this.m_ImageView.getOffset();
               double zoom = CloneBrushListener.this.m_ImageView.getZoomFactor();
               int zx = (int)((CloneBrushListener.this.m_MouseMovedX - offset.x) / zoom);
               int zy = (int)((CloneBrushListener.this.m_MouseMovedY - offset.y) / zoom);
               Graphics2D g = dat.g;
               Composite oldComp = g.getComposite();
               // Brush diameter in image pixels, and half of it as the offset from the centre to
               // the oval's corner. Example: scale 1 and size 20 give dsize 20 and dsdiv2 10, so
               // the oval spans zx-10..zx+10.
               double dsize = CloneBrushListener.this.m_ImageScale * (double)CloneBrushListener.this.m_DotSize;
               int dsdiv2 = (int)(CloneBrushListener.this.m_ImageScale * (double)CloneBrushListener.this.m_DotSize / 2.0D);
               g.setColor(CloneBrushListener.this.color);
               // The outline is drawn at 80% opacity.
               g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8F));
               g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
               g.setStroke(new BasicStroke((float)(1.0D / zoom)));
               // A right-drag in clone mode hides the circle at the cursor. In warp mode the
               // right-drag pins the circle to the press point, so the size change shows there.
               if (!CloneBrushListener.this.m_RightDragging || CloneBrushListener.this.m_WarpMode) {
                  if (CloneBrushListener.this.m_WarpMode && CloneBrushListener.this.m_RightDragging) {
                     zx = CloneBrushListener.this.m_MousePressedPointX;
                     zy = CloneBrushListener.this.m_MousePressedPointY;
                  }

                  if (CloneBrushListener.this.m_WarpMode) {
                     if (CloneBrushListener.this.m_State > 0) {
                        // dashed white/black circle so the brush is visible on any background
                        float[] dashes = new float[]{2.0F / (float)zoom};
                        g.setStroke(new BasicStroke((float)(1.0D / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0F, dashes, 0.0F));
                        g.setColor(Color.WHITE);
                        g.drawOval(zx - dsdiv2, zy - dsdiv2, (int)dsize, (int)dsize);
                        // The same oval is drawn again in black with the dash phase shifted by one
                        // dash length, so black fills the white pass's gaps and the outline
                        // alternates.
                        g.setStroke(new BasicStroke((float)(1.0D / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0F, dashes, 2.0F / (float)zoom));
                        g.setColor(Color.BLACK);
                        g.drawOval(zx - dsdiv2, zy - dsdiv2, (int)dsize, (int)dsize);
                     }
                  } else {
                     // In clone mode state 1 draws one oval and state 2 adds a circle of twice the
                     // diameter around the same centre; state 0 draws neither.
                     switch(CloneBrushListener.this.m_State) {
                     case 1:
                        g.drawOval(zx - dsdiv2, zy - dsdiv2, (int)dsize, (int)dsize);
                        break;
                     case 2:
                        g.drawOval(zx - dsdiv2, zy - dsdiv2, (int)dsize, (int)dsize);
                        g.drawOval((int)((double)zx - dsize), (int)((double)zy - dsize), (int)dsize * 2, (int)dsize * 2);
                        break;
                     default:
                        break;
                     }
                  }
               }

               // Clone mode only: the source point set by the last right press, and during a drag
               // the moving source position.
               if (!CloneBrushListener.this.m_WarpMode) {
                  g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6F));
                  if (CloneBrushListener.this.m_MousePressedX >= 0) {
                     int x1 = CloneBrushListener.this.m_MousePressedPointX;
                     int y1 = CloneBrushListener.this.m_MousePressedPointY;
                     float[] dashes = new float[]{2.0F / (float)zoom};
                     g.setStroke(new BasicStroke((float)(1.0D / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0F, dashes, 0.0F));
                     g.setColor(Color.WHITE);
                     g.drawOval(x1 - dsdiv2, y1 - dsdiv2, (int)dsize, (int)dsize);
                     g.setStroke(new BasicStroke((float)(1.0D / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0F, dashes, 2.0F / (float)zoom));
                     g.setColor(Color.BLACK);
                     g.drawOval(x1 - dsdiv2, y1 - dsdiv2, (int)dsize, (int)dsize);
                  }

                  // This point is -1 outside a stroke, so this marker shows only while dragging.
                  // It is a single dashed pass in the colour set just above.
                  if (CloneBrushListener.this.m_MousePressedPointDraggingX >= 0) {
                     int x1 = CloneBrushListener.this.m_MousePressedPointDraggingX;
                     int y1 = CloneBrushListener.this.m_MousePressedPointDraggingY;
                     float[] dashes = new float[]{2.0F / (float)zoom};
                     g.setStroke(new BasicStroke((float)(1.0D / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0F, dashes, 0.0F));
                     g.drawOval(x1 - dsdiv2, y1 - dsdiv2, (int)dsize, (int)dsize);
                  }
               }

               if (CloneBrushListener.this.m_RightDragging) {
                  // resize markers at the top-left and bottom-right of the brush
                  int px = CloneBrushListener.this.m_MousePressedPointX;
                  int py = CloneBrushListener.this.m_MousePressedPointY;
                  // Marker arm length and inset are 10 and 5 screen pixels, converted to image
                  // units.
                  int len = (int)(10.0D / zoom);
                  int tick = (int)(5.0D / zoom);
                  float[] dashes = new float[]{2.0F / (float)zoom};
                  g.setStroke(new BasicStroke((float)(1.0D / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0F, dashes, 0.0F));
                  g.setColor(Color.WHITE);
                  int tlx = px - len;
                  int tly = py - len;
                  g.drawLine(tlx - dsdiv2, tly - dsdiv2 + tick, tlx - dsdiv2 + len, tly - dsdiv2 + tick);
                  int brx = tlx + len * 2;
                  int bry = tly + len * 2;
                  g.drawLine(brx - dsdiv2 + (int)dsize - len, bry - dsdiv2 + (int)dsize - tick, brx - dsdiv2 + (int)dsize, bry - dsdiv2 + (int)dsize - tick);
                  g.drawLine(brx - dsdiv2 + (int)dsize - tick, bry - dsdiv2 + (int)dsize - len, brx - dsdiv2 + (int)dsize - tick, bry - dsdiv2 + (int)dsize);
                  g.setStroke(new BasicStroke((float)(1.0D / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4.0F, dashes, 2.0F / (float)zoom));
                  g.setColor(Color.BLACK);
                  // tlx and tly return to px - len and py - len, so the black pass repeats the
                  // white geometry with the shifted dash phase.
                  tlx = brx - len * 2;
                  tly = bry - len * 2;
                  g.drawLine(tlx - dsdiv2, tly - dsdiv2 + tick, tlx - dsdiv2 + len, tly - dsdiv2 + tick);
                  brx = tlx + len * 2;
                  bry = tly + len * 2;
                  g.drawLine(brx - dsdiv2 + (int)dsize - len, bry - dsdiv2 + (int)dsize - tick, brx - dsdiv2 + (int)dsize, bry - dsdiv2 + (int)dsize - tick);
                  g.drawLine(brx - dsdiv2 + (int)dsize - tick, bry - dsdiv2 + (int)dsize - len, brx - dsdiv2 + (int)dsize - tick, bry - dsdiv2 + (int)dsize);
               }

               // Only the composite is restored; colour, stroke and the antialiasing hint keep the
               // values set here.
               g.setComposite(oldComp);
            }
         }

         // Updates the scale applied to m_DotSize by both the outline and the applied patches.
         public void imageContolScale(double scale) {
            CloneBrushListener.this.m_ImageScale = scale;
         }
      };
      Window anchor = SwingUtilities.getWindowAncestor(this.m_Component);
      // Cancel notifies m_Listener with a null event, so that listener must not rely on its
      // argument. OK only disposes the dialog.
      this.m_OptionsDialog = new RxDialog(anchor, "Clone Brush Options", false, false, true) {
         protected void onOK() {
            this.dispose();
            System.out.println("OK:");
         }

         protected void onCancel() {
            super.onCancel();
            System.out.println("CANCEL:");
            if (CloneBrushListener.this.m_Listener != null) {
               CloneBrushListener.this.m_Listener.actionPerformed(null);
            }

         }

         protected int getHelpCode() {
            return -1;
         }
      };
      this.m_OptionsDialog.setResizable(false);
      // A non-focusable window does not take focus when shown, so the main window keeps keyboard
      // focus while the dialog is up.
      this.m_OptionsDialog.setFocusableWindowState(false);
      JPanel panel = new JPanel();
      panel.setOpaque(false);
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      panel.setAlignmentX(Component.LEFT_ALIGNMENT);
      panel.setAlignmentY(Component.TOP_ALIGNMENT);
      // Preview of the current brush falloff. It caches the rendered profile in m_Black and
      // rebuilds it only when size or softness changes.
      final JPanel preview = new JPanel() {
         BufferedImage m_White;
         BufferedImage m_Black;
         int size;
         int smoothness;

         public void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            int w = this.getWidth();
            int ds = CloneBrushListener.this.m_DotSize;
            // rebuild the brush preview only when size or softness changed
            if (this.size != CloneBrushListener.this.m_DotSize || this.smoothness != CloneBrushListener.this.m_Softness) {
               // TYPE_INT_ARGB is what drawPatch needs for its int data buffer. Drawing a
               // white source onto an empty image gives a white-to-black profile showing the
               // current softness falloff.
               this.m_White = new BufferedImage(ds, ds, BufferedImage.TYPE_INT_ARGB);
               Graphics2D wg = this.m_White.createGraphics();
               wg.setColor(Color.WHITE);
               wg.fillRect(0, 0, ds, ds);
               wg.dispose();
               this.m_Black = new BufferedImage(ds, ds, BufferedImage.TYPE_INT_ARGB);
               // Source and destination centres are both the image centre, so the patch lands on
               // itself. drawPatch weights the transparent destination by f and the white copy by
               // 1 - f, and pixels outside the circle stay transparent.
               CloneBrushListener.drawPatch(ds / 2, ds / 2, ds / 2, ds / 2, ds, CloneBrushListener.this.m_Softness, this.m_Black, this.m_White, false, false);
               this.size = ds;
               this.smoothness = CloneBrushListener.this.m_Softness;
            }

            if (this.m_Black != null) {
               int px = 0;
               int py = 0;
               // Centres the profile when it is smaller than the panel; py reuses px because the
               // panel is a fixed 100 by 100. Larger brushes are drawn from the corner and
               // clipped.
               if (ds < w) {
                  px = (w - ds) / 2;
                  py = px;
               }

               graphics.drawImage(this.m_Black, px, py, null);
            }
         }
      };
      preview.setOpaque(false);
      preview.setLayout(new BoxLayout(preview, BoxLayout.X_AXIS));
      preview.setAlignmentX(Component.LEFT_ALIGNMENT);
      preview.setAlignmentY(Component.TOP_ALIGNMENT);
      Dimension size = new Dimension(100, 100);
      preview.setMinimumSize(size);
      preview.setPreferredSize(size);
      preview.setMaximumSize(size);
      preview.setSize(size);
      JPanel sizepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      sizepanel.setOpaque(false);
      // The label shows m_DotSize - 2, so the slider range 3..402 reads as 1..400.
      this.m_SizeLabel = new JLabel(this.m_DotSize - 2 + "");
      this.m_SizeSlider = new JSlider(JSlider.HORIZONTAL, this.m_DotSizeMin, this.m_DotSizeMax, this.m_DotSize);
      PanelFactory.setDockedLookAndFeel(this.m_SizeLabel);
      this.m_SizeSlider.setOpaque(false);
      JLabel label = new JLabel("Size ");
      PanelFactory.setDockedLookAndFeel(label);
      sizepanel.add(label);
      sizepanel.add(Box.createHorizontalStrut(8));
      sizepanel.add(this.m_SizeSlider);
      sizepanel.add(Box.createHorizontalStrut(8));
      sizepanel.add(this.m_SizeLabel);
      this.m_SizeSlider.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            // Size changes from the slider, the wheel and right-drag resizing all end up here
            // through setValue, which updates m_DotSize, the label, the preview and the canvas
            // outline.
            CloneBrushListener.this.m_DotSize = CloneBrushListener.this.m_SizeSlider.getValue();
            CloneBrushListener.this.m_SizeLabel.setText(CloneBrushListener.this.m_DotSize - 2 + "");
            preview.repaint();
            CloneBrushListener.this.updateComponent();
         }
      });
      this.m_SizeSlider.addMouseWheelListener(new MouseAdapter() {
         public void mouseWheelMoved(MouseWheelEvent e) {
            // One wheel notch changes the size by one. The clamp keeps setValue within the
            // slider's own range.
            int val = CloneBrushListener.this.m_SizeSlider.getValue() + e.getWheelRotation();
            if (val < CloneBrushListener.this.m_DotSizeMin) {
               val = CloneBrushListener.this.m_DotSizeMin;
            }

            if (val > CloneBrushListener.this.m_DotSizeMax) {
               val = CloneBrushListener.this.m_DotSizeMax;
            }

            CloneBrushListener.this.m_SizeSlider.setValue(val);
         }
      });
      final JPanel smooth = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      smooth.setOpaque(false);
      final JLabel smooth_label = new JLabel(this.m_Softness + "");
      PanelFactory.setDockedLookAndFeel(smooth_label);
      // Softness is limited to 1..100, matching the falloff arithmetic in drawPatch.
      final JSlider smooth_slider = new JSlider(JSlider.HORIZONTAL, 1, 100, this.m_Softness);
      smooth_slider.setOpaque(false);
      JLabel label2 = new JLabel("Softness ");
      PanelFactory.setDockedLookAndFeel(label2);
      smooth.add(label2);
      smooth.add(Box.createHorizontalStrut(8));
      smooth.add(smooth_slider);
      smooth.add(Box.createHorizontalStrut(8));
      smooth.add(smooth_label);
      smooth_slider.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            CloneBrushListener.this.m_Softness = smooth_slider.getValue();
            smooth_label.setText(CloneBrushListener.this.m_Softness + "");
            preview.repaint();
            CloneBrushListener.this.updateComponent();
         }
      });
      smooth_slider.addMouseWheelListener(new MouseAdapter() {
         public void mouseWheelMoved(MouseWheelEvent e) {
            int val = smooth_slider.getValue() + e.getWheelRotation();
            if (val < 1) {
               val = 1;
            }

            if (val > 100) {
               val = 100;
            }

            smooth_slider.setValue(val);
         }
      });
      // Both sliders get a preferred width of 100 and keep the softness slider's natural height.
      Dimension sliderdim = smooth_slider.getPreferredSize();
      sliderdim.width = 100;
      this.m_SizeSlider.setPreferredSize(sliderdim);
      smooth_slider.setPreferredSize(sliderdim);
      JPanel toppanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      toppanel.setOpaque(false);
      JPanel controls = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      controls.setOpaque(false);
      controls.add(Box.createVerticalGlue());
      controls.add(sizepanel);
      controls.add(smooth);
      final JCheckBox warp_mode = new JCheckBox("Warp Brush");
      final JCheckBox mirror_mode = new JCheckBox("Mirror");
      if (this.m_WarpMode) {
         warp_mode.setSelected(true);
         mirror_mode.setEnabled(false);
      }

      warp_mode.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Warp mode clears and disables mirroring, since drawPatch's warp path ignores the
            // mirror flag.
            CloneBrushListener.this.m_WarpMode = warp_mode.isSelected();
            if (CloneBrushListener.this.m_WarpMode) {
               mirror_mode.setEnabled(false);
               mirror_mode.setSelected(false);
            } else {
               mirror_mode.setEnabled(true);
            }

            CloneBrushListener.this.updateComponent();
         }
      });
      PanelFactory.setDockedLookAndFeel(warp_mode);
      warp_mode.setAlignmentX(Component.LEFT_ALIGNMENT);
      warp_mode.setAlignmentY(Component.TOP_ALIGNMENT);
      if (this.m_MirrorMode) {
         mirror_mode.setSelected(true);
      }

      mirror_mode.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            CloneBrushListener.this.m_MirrorMode = mirror_mode.isSelected();
            CloneBrushListener.this.updateComponent();
         }
      });
      PanelFactory.setDockedLookAndFeel(mirror_mode);
      mirror_mode.setAlignmentX(Component.LEFT_ALIGNMENT);
      mirror_mode.setAlignmentY(Component.TOP_ALIGNMENT);
      JPanel hpane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      hpane.setOpaque(false);
      hpane.add(warp_mode);
      hpane.add(mirror_mode);
      controls.add(hpane);
      controls.add(Box.createVerticalGlue());
      toppanel.add(controls);
      toppanel.add(Box.createHorizontalStrut(8));
      toppanel.add(preview);
      panel.add(toppanel);
      JPanel bottom = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      bottom.setOpaque(false);
      JButton b_clear = new JButton(ResImg.L_EDIT_REVERT, ResImg.loadIcon("i_revert_to_original_20_w.png"));
      b_clear.setOpaque(false);
      PanelFactory.createRoundShadedBorder(b_clear, false);
      b_clear.putClientProperty("CYREREX_PLAIN_BUTTON", true);
      // Revert shows the backup with no patches and sets the undo position to 0. The history stays
      // available for redo, but the next stroke's cutUndoHistory discards all of it, including the
      // loaded patches.
      b_clear.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            CloneBrushListener.this.revertToBackUp();
            CloneBrushListener.this.m_ImageView.makeScaledImage(true);
            CloneBrushListener.this.updateComponent();
            CloneBrushListener.this.m_CurrentUndoPoint = 0;
         }
      });
      Dimension buttonSize = new Dimension(83, 30);
      b_clear.setMaximumSize(buttonSize);
      b_clear.setPreferredSize(buttonSize);
      this.m_UndoButton = new JButton(ResImg.L_EDIT_UNDO, ResImg.loadIcon("i_edit_undo_20_w.png"));
      this.m_UndoButton.setOpaque(false);
      this.m_UndoButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // The wait cursor is shown while the replay runs.
            CloneBrushListener.this.m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            CloneBrushListener.this.undoAction();
            CloneBrushListener.this.m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
         }
      });
      PanelFactory.createRoundShadedBorder(this.m_UndoButton, false);
      this.m_UndoButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
      this.m_UndoButton.setMaximumSize(buttonSize);
      this.m_UndoButton.setPreferredSize(buttonSize);
      JButton b_redo = new JButton(ResImg.L_EDIT_REDO, ResImg.loadIcon("i_edit_redo_20_w.png"));
      b_redo.setOpaque(false);
      b_redo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            CloneBrushListener.this.m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            CloneBrushListener.this.redoAction();
            CloneBrushListener.this.m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
         }
      });
      PanelFactory.createRoundShadedBorder(b_redo, false);
      b_redo.putClientProperty("CYREREX_PLAIN_BUTTON", true);
      b_redo.setMaximumSize(buttonSize);
      b_redo.setPreferredSize(buttonSize);
      bottom.add(Box.createHorizontalStrut(4));
      bottom.add(this.m_UndoButton);
      bottom.add(Box.createHorizontalGlue());
      bottom.add(b_redo);
      bottom.add(Box.createHorizontalGlue());
      bottom.add(b_clear);
      bottom.add(Box.createHorizontalStrut(4));
      panel.add(Box.createVerticalStrut(8));
      panel.add(bottom);
      this.m_OptionsDialog.m_OutermostPanel.add(panel);
      this.m_OptionsDialog.pack();
      Point loc = this.m_Component.getLocationOnScreen();
      Dimension cdim = this.m_Component.getSize();
      Dimension dlgdim = this.m_OptionsDialog.getSize();
      // Right-aligns the dialog with the component and places it 24 pixels below the component's
      // top edge.
      this.m_OptionsDialog.setLocation(loc.x + cdim.width - dlgdim.width, loc.y + 24);
      this.m_OptionsDialog.setVisible(true);
      // m_ImageView is still null here, so register treats a non-null iview as an image change and
      // loads its annotations.
      this.register(iview, icontrol);
   }

   /**
    * Steps the undo position back one and rebuilds the image from m_BackUp. Example with points
    * [5, 9, 14]: undo from -1 gives position 2 and replays 9 patches, the next undo gives 1 and 5
    * patches, and the next gives 0, the bare backup. Later undos stay at 0.
    */
   private void undoAction() {
      if (this.m_UndoPoints.size() > 0) {
         this.revertToBackUp();
         if (this.m_CurrentUndoPoint < 0) {
            this.m_CurrentUndoPoint = this.m_UndoPoints.size() - 1;
         } else {
            --this.m_CurrentUndoPoint;
         }

         if (this.m_CurrentUndoPoint > 0) {
            this.replayUpToUndoPoint(this.m_CurrentUndoPoint);
         } else {
            this.m_CurrentUndoPoint = 0;
            this.m_ImageView.makeScaledImage(true);
            this.updateComponent();
         }
      }

   }

   /**
    * Works only after an undo (position >= 0). It steps forward, capped at the list size, where
    * the replay covers all patches. Example with [5, 9, 14] at position 0: successive redos replay
    * 5, 9, then 14 patches. The image is reset to m_BackUp first because replay draws over what is
    * already there.
    */
   private void redoAction() {
      if (this.m_UndoPoints.size() > 0) {
         if (this.m_CurrentUndoPoint >= 0) {
            this.revertToBackUp();
            ++this.m_CurrentUndoPoint;
            if (this.m_CurrentUndoPoint > this.m_UndoPoints.size()) {
               this.m_CurrentUndoPoint = this.m_UndoPoints.size();
            }

            this.replayUpToUndoPoint(this.m_CurrentUndoPoint);
         }

      }
   }

   /**
    * Draws m_BackUp over the view image in place. It does not rebuild the scaled display, so
    * callers follow with makeScaledImage or a replay.
    */
   private void revertToBackUp() {
      BufferedImage img = this.m_ImageView.getViewImage().getImage();
      Graphics2D g = img.createGraphics();
      g.drawImage(this.m_BackUp, 0, 0, null);
      g.dispose();
   }

   /**
    * Callers pass 1..size. The entry just before the position holds the patch count to replay.
    */
   private void replayUpToUndoPoint(int undoPoint) {
      if (undoPoint >= 0 && undoPoint <= this.m_UndoPoints.size()) {
         int replaydepth = this.m_UndoPoints.get(undoPoint - 1);
         System.out.println("CloneBrushListener:replayUpToUndoPoint:" + undoPoint + ":" + replaydepth);
         BufferedImage img = this.m_ImageView.getViewImage().getImage();
         replayUpToUndoPoint(replaydepth, img, this.m_Patches);
         this.m_ImageView.makeScaledImage(true);
         this.updateComponent();
      } else {
         System.out.println("CloneBrushListener:replayUpToUndoPoint:" + undoPoint + ":can't replay from list size:" + this.m_UndoPoints.size());
      }
   }

   /**
    * Redraws the first replaydepth patches onto img in order, since each patch reads pixels
    * written by earlier ones. A type 0 patch snapshots img before drawing, and the type 1 patches
    * after it copy from that snapshot, as a live stroke does with m_TempBackUp. Other types warp
    * img in place. A type 1 patch with no earlier type 0 has a null source, and drawPatch skips
    * it.
    */
   private static void replayUpToUndoPoint(int replaydepth, BufferedImage img, ArrayList<Patch> patches) {
      BufferedImage src = null;

      for(int i = 0; i < replaydepth; ++i) {
         Patch p = patches.get(i);
         if (p.type == 0) {
            src = ImageTools.createCopy(img);
            drawPatch(p.x1, p.y1, p.x2, p.y2, p.size, p.softness, img, img, false, p.mirrored);
         } else if (p.type == 1) {
            drawPatch(p.x1, p.y1, p.x2, p.y2, p.size, p.softness, img, src, false, p.mirrored);
         } else {
            drawPatch(p.x1, p.y1, p.x2, p.y2, p.size, p.softness, img, img, true, p.mirrored);
         }
      }

   }

   /**
    * Drops the references the brush holds. Afterwards register and unregister fail because
    * m_Component is null, while updateComponent does nothing.
    */
   public void clear() {
      this.m_PaintListener = null;
      this.m_ImageView = null;
      this.m_DrawingCursor = null;
      this.m_ImageControlHandler = null;
      this.m_BackUp = null;
      this.m_TempBackUp = null;
      this.m_Component = null;
      this.m_Listener = null;
   }

   /**
    * Attaches the mouse listeners, the drawing cursor and the paint listener, sets state 1, and
    * shows the dialog when icontrol is non-null. Each call adds the mouse listeners once more, so
    * calls should pair with unregister.
    */
   public void register(ImageView iview, ImageControlHandler icontrol) {
      boolean imagechange = false;
      if (iview != this.m_ImageView) {
         imagechange = true;
      }

      System.out.println("CloneBrushListener:register:imagechange:" + imagechange);
      this.m_ImageView = iview;
      this.m_ImageControlHandler = icontrol;
      this.m_Component.addMouseMotionListener(this);
      this.m_Component.addMouseListener(this);
      this.m_Component.setCursor(this.m_DrawingCursor);
      if (this.m_ImageControlHandler != null) {
         this.m_ImageControlHandler.registerPaintListener(this.m_PaintListener, 0);
      } else {
         System.out.println("CloneBrushListener:register:m_ImageControlHandler == null");
      }

      this.m_State = 1;
      if (this.m_OptionsDialog != null && icontrol != null) {
         this.m_OptionsDialog.setVisible(true);
      }

      // For a new view, the backup is copied before replayAnnotations draws the stored patches, so
      // undo can go back past the loaded ones. The first undo point is the loaded patch count.
      if (imagechange) {
         if (this.m_ImageView != null && this.m_ImageView.getViewImage() != null) {
            this.m_ImageView.getViewImage().regenerateImage();
            this.m_BackUp = ImageTools.createCopy(this.m_ImageView.getViewImage().getDisplayImage(false));
         }

         this.m_UndoPoints = new LinkedList();
         this.m_Patches = new ArrayList();
         this.m_CurrentUndoPoint = -1;
         this.m_Patches = replayAnnotations(this.m_ImageView.getViewImage());
         this.m_UndoPoints.add(this.m_Patches.size());
      }

      if (this.m_KED == null) {
         // Ctrl+Z / Ctrl+Y for undo and redo while the component is showing
         this.m_KED = new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
               // Returning true consumes the key, so Ctrl+Z/Ctrl+Y act on the brush only while the
               // component is showing.
               if (CloneBrushListener.this.m_Component.isShowing()) {
                  // Only KEY_PRESSED with Ctrl held counts, so a held key repeats the step while
                  // releases and typed events pass through.
                  if (e.getKeyCode() == KeyEvent.VK_Z && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 && e.getID() == KeyEvent.KEY_PRESSED) {
                     CloneBrushListener.this.undoAction();
                     return true;
                  }

                  if (e.getKeyCode() == KeyEvent.VK_Y && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 && e.getID() == KeyEvent.KEY_PRESSED) {
                     CloneBrushListener.this.redoAction();
                     return true;
                  }
               }

               return false;
            }
         };
         KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
         kfm.addKeyEventDispatcher(this.m_KED);
      }

   }

   /**
    * Builds the patch list from the first active (status 1) annotation of type 64 and redraws
    * those patches onto the image. Later active annotations of that type, and a matching one with
    * no vertices, are marked deleted. Each vertex stores X, Y as the source, Z, Dx as the
    * destination, Dy as size and Dz as softness. The patch type is the low byte of the vertex
    * type, and any bit in 0xFF00 means mirrored, the inverse of unregister.
    */
   public static ArrayList<Patch> replayAnnotations(CDecodedImage img) {
      ArrayList<Patch> patches = new ArrayList();
      LinkedList<CAnnotation> annotations = img.getCImage().getCAnnotations();
      if (annotations != null && annotations.size() >= 1) {
         boolean found = false;
         Iterator annoIter = annotations.iterator();

         // The nested loops skip annotations until one is active and of type 64. When the iterator
         // runs out, the collected patches are replayed and returned.
         while(true) {
            CAnnotation a;
            do {
               do {
                  if (!annoIter.hasNext()) {
                     if (patches.size() > 0) {
                        replayUpToUndoPoint(patches.size(), img.getImage(), patches);
                     }

                     return patches;
                  }

                  a = (CAnnotation)annoIter.next();
               } while(a.getStatus() != 1);
            } while(a.getType() != 64);

            if (found) {
               System.out.println("CloneBrushListener:register:duplicate clone brush annotation found");
               a.setDeleted();
            } else {
               System.out.println("CloneBrushListener:register:clone brush annotation found");
               found = true;
               LinkedList<AnnotationVertex> vertices = a.getVertices();
               if (vertices != null && vertices.size() > 0) {
                  Iterator vertexIter = vertices.iterator();

                  while(vertexIter.hasNext()) {
                     AnnotationVertex v = (AnnotationVertex)vertexIter.next();
                     patches.add(new Patch(v.getX(), v.getY(), v.getZ(), (int)v.getDx(), (int)v.getDy(), (int)v.getDz(), v.getVertexType() & 255, (v.getVertexType() & 0xff00) != 0));
                  }
               } else {
                  System.out.println("CloneBrushListener:register:clone brush annotation has no vertices!");
                  a.setDeleted();
               }
            }
         }
      } else {
         return patches;
      }
   }

   /**
    * Detaches what register added and disposes the dialog, then saves the kept patches. An
    * existing clone annotation with a positive ID is marked deleted; otherwise it is removed from
    * the list. A new type 64 annotation holding the patches of the current undo position is then
    * added. If that set is empty, no annotation is added and the old one stays deleted or removed.
    */
   public void unregister() {
      this.m_Component.removeMouseMotionListener(this);
      this.m_Component.removeMouseListener(this);
      this.m_Component.setCursor(Cursor.getDefaultCursor());
      if (this.m_ImageControlHandler != null) {
         this.m_ImageControlHandler.unregisterPaintListener(this.m_PaintListener);
      }

      this.m_OptionsDialog.dispose();
      if (this.m_KED != null) {
         KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
         kfm.removeKeyEventDispatcher(this.m_KED);
         this.m_KED = null;
      }

      if (this.m_ImageView != null && this.m_ImageView.getViewImage() != null) {
         LinkedList<CAnnotation> annotations = this.m_ImageView.getViewImage().getCImage().getCAnnotations();
         CAnnotation clone_anno = null;
         if (annotations != null && annotations.size() > 0) {
            Iterator annoIter = annotations.iterator();

            while(annoIter.hasNext()) {
               CAnnotation a = (CAnnotation)annoIter.next();
               if (a.getStatus() == 1 && a.getType() == 64) {
                  clone_anno = a;
                  break;
               }
            }
         }

         if (clone_anno != null) {
            if (clone_anno.getAnnotationID() > 0) {
               System.out.println("CloneBrushListener:unregister:mark old clone anno for deletion");
               clone_anno.setDeleted();
            } else {
               System.out.println("CloneBrushListener:unregister:remove never stored clone anno");
               annotations.remove(clone_anno);
               this.m_ImageView.getViewImage().getCImage().setCAnnotations(annotations);
            }
         }

         // Position -1 keeps all patches, 0 keeps none, and k keeps the first m_UndoPoints.get(k -
         // 1). Example: points [5, 9, 14] at position 2 save 9 patches.
         if (!this.m_Patches.isEmpty()) {
            Object useList;
            if (this.m_CurrentUndoPoint >= 0) {
               useList = new ArrayList();
               if (this.m_CurrentUndoPoint > 0) {
                  int replaydepth = this.m_UndoPoints.get(this.m_CurrentUndoPoint - 1);

                  for(int i = 0; i < replaydepth; ++i) {
                     ((ArrayList)useList).add(this.m_Patches.get(i));
                  }
               }
            } else {
               useList = this.m_Patches;
            }

            if (!((ArrayList)useList).isEmpty()) {
               CAnnotation a = new CAnnotation(this.m_ImageView.getViewImage().getImageID(), 64);
               Iterator patchIter = ((ArrayList)useList).iterator();

               while(patchIter.hasNext()) {
                  Patch p = (Patch)patchIter.next();
                  AnnotationVertex v = new AnnotationVertex();
                  v.setX(p.x1);
                  v.setY(p.y1);
                  v.setZ(p.x2);
                  v.setDx(p.y2);
                  v.setDy(p.size);
                  v.setDz(p.softness);
                  int vt = p.type;
                  if (p.mirrored) {
                     // 65280 is 0xFF00. replayAnnotations reads the type from the low byte and any
                     // set bit here as mirrored, so type 1 mirrored is stored as 0xFF01.
                     vt |= 65280;
                  }

                  v.setVertexType(vt);
                  a.addVertex(v);
               }

               System.out.println("CloneBrushListener:unregister:added clone anno with vertices:" + a.getVertices().size());
               this.m_ImageView.getViewImage().getCImage().addAnnotation(a);
            } else {
               System.out.println("CloneBrushListener:unregister:no clone brushe annos to add");
            }
         }
      }

   }

   public void setListener(ActionListener l) {
      this.m_Listener = l;
   }

   /**
    * Runs when a new stroke starts, so editing after an undo drops the redo branch. At position 0
    * the whole history goes, including loaded patches. At k > 0 the first k undo points and their
    * patches stay: [5, 9, 14] at position 2 becomes [5, 9] with 9 patches. Position -1 leaves
    * everything as is, and the position is -1 afterwards.
    */
   private void cutUndoHistory() {
      LinkedList newlist;
      if (this.m_CurrentUndoPoint == 0) {
         this.m_UndoPoints = new LinkedList();
         this.m_Patches = new ArrayList();
         this.m_CurrentUndoPoint = -1;
      } else if (this.m_CurrentUndoPoint > 0) {
         newlist = new LinkedList();
         int last = 0;

         int i;
         for(i = 0; i < this.m_CurrentUndoPoint; ++i) {
            last = this.m_UndoPoints.get(i);
            newlist.add(last);
         }

         this.m_UndoPoints = newlist;
         ArrayList newpatches = new ArrayList();

         for(i = 0; i < last; ++i) {
            newpatches.add(this.m_Patches.get(i));
         }

         this.m_Patches = newpatches;
         this.m_CurrentUndoPoint = -1;
      }

   }

   /**
    * A right press, or any press in warp mode, records the press point as the clone source or the
    * warp start, and the current size for resizing. A left press in clone mode with a source set
    * begins a stroke: it snapshots the image and stamps the first dab as type 0.
    */
   public void mousePressed(MouseEvent e) {
      if (this.m_ImageView != null && this.m_ImageView.getViewImage() != null) {
         Point offset = this.m_ImageView.getOffset();
         double zoom = this.m_ImageView.getZoomFactor();
         int x = e.getX();
         int y = e.getY();
         if (SwingUtilities.isRightMouseButton(e) || this.m_WarpMode) {
            if (SwingUtilities.isRightMouseButton(e)) {
               this.m_RightPressed = true;
            }

            this.m_MousePressedX = x;
            this.m_MousePressedY = y;
            this.m_MousePressedOffsetX = offset.x;
            this.m_MousePressedOffsetY = offset.y;
            this.m_MousePressedPointX = (int)((double)(this.m_MousePressedX - this.m_MousePressedOffsetX) / zoom);
            this.m_MousePressedPointY = (int)((double)(this.m_MousePressedY - this.m_MousePressedOffsetY) / zoom);
            int zx = (int)((double)(e.getX() - offset.x) / zoom);
            int zy = (int)((double)(e.getY() - offset.y) / zoom);
            this.m_MouseFirstPressedX = zx;
            this.m_MouseFirstPressedY = zy;
            this.m_PressedDotSize = this.m_DotSize;
            // A warp stroke edits the image, so it drops the redo branch as a clone stroke does. A
            // right press only sets size or source and keeps the history.
            if (this.m_WarpMode && SwingUtilities.isLeftMouseButton(e)) {
               this.cutUndoHistory();
            }

            this.updateComponent();
         } else {
            this.cutUndoHistory();
            this.m_MouseMovedX = x;
            this.m_MouseMovedY = y;
            // Without a source no dab is drawn and m_MouseFirstPressedX stays -1, so the release
            // adds no undo point.
            if (this.m_MousePressedX < 0) {
               this.updateComponent();
            } else {
               if (this.m_ImageView != null && this.m_ImageView.getViewImage() != null) {
                  int zx = (int)((double)(e.getX() - offset.x) / zoom);
                  int zy = (int)((double)(e.getY() - offset.y) / zoom);
                  // mouseDragged measures the stroke's deltas from this point.
                  if (this.m_MouseFirstPressedX < 0) {
                     this.m_MouseFirstPressedX = zx;
                     this.m_MouseFirstPressedY = zy;
                  }

                  int sx = this.m_MousePressedPointX;
                  int sy = this.m_MousePressedPointY;
                  if (!this.m_WarpMode) {
                     double dsize = this.m_ImageScale * (double)this.m_DotSize;
                     int dsdiv2 = (int)(this.m_ImageScale * (double)this.m_DotSize / 2.0D);
                     BufferedImage img = this.m_ImageView.getViewImage().getImage();
                     // The snapshot is taken before the first dab. The stroke's later dabs copy
                     // from it, so they read unedited source pixels even where the stroke has
                     // already painted.
                     this.m_TempBackUp = ImageTools.createCopy(img);
                     // The dab is applied only when the destination centre lies inside the image.
                     // Patch pixels that fall outside are skipped inside drawPatch.
                     if (img != null && zx >= 0 && zx < img.getWidth() && zy >= 0 && zy < img.getHeight()) {
                        if (drawPatch(sx, sy, zx, zy, (int)dsize, this.m_Softness, img, img, false, this.m_MirrorMode)) {
                           this.addPatch(sx, sy, zx, zy, (int)dsize, this.m_Softness, 0, this.m_MirrorMode);
                        }

                        // Rebuilds the scaled view only in a square of side 4 times half the size
                        // around the destination, twice the brush diameter.
                        this.m_ImageView.makeScaledImage(true, new Rectangle(zx - dsdiv2 * 2, zy - dsdiv2 * 2, dsdiv2 * 4, dsdiv2 * 4));
                     }
                  }
               }

               this.updateComponent();
            }
         }

      }
   }

   private void addPatch(int x1, int y1, int x2, int y2, int size, int softness, int type, boolean mirrored) {
      this.m_Patches.add(new Patch(x1, y1, x2, y2, size, softness, type, mirrored));
   }

   /**
    * Catmull-Rom bicubic sample at (x, y) of a row-major int grid with row width maxx, using xx as
    * four-entry scratch. The cast truncates, so x and y must be non-negative. The 4x4
    * neighbourhood from (ix-1, iy-1) to (ix+2, iy+2) must lie in the grid, which drawPatch ensures
    * by keeping coordinates in [2, size-3).
    */
   public static double interpBI2(double x, double y, int[] arr, int maxx, double[] xx) {
      int ix = (int)x;
      int iy = (int)y;
      x -= (double)ix;
      y -= (double)iy;
      int a = iy * maxx + ix;
      // cubic interpolation along y for each of the four columns, then along x
      double p00 = (double)arr[a - (maxx + 1)];
      double p01 = (double)arr[a - 1];
      double p02 = (double)arr[a - (-maxx + 1)];
      double p03 = (double)arr[a - (-maxx - maxx + 1)];
      xx[0] = p01 + 0.5D * y * (p02 - p00 + y * (2.0D * p00 - 5.0D * p01 + 4.0D * p02 - p03 + y * (3.0D * (p01 - p02) + p03 - p00)));
      double p10 = (double)arr[a - maxx];
      double p11 = (double)arr[a - 0];
      double p12 = (double)arr[a - -maxx];
      double p13 = (double)arr[a - (-maxx - maxx)];
      xx[1] = p11 + 0.5D * y * (p12 - p10 + y * (2.0D * p10 - 5.0D * p11 + 4.0D * p12 - p13 + y * (3.0D * (p11 - p12) + p13 - p10)));
      double p20 = (double)arr[a - (maxx - 1)];
      double p21 = (double)arr[a - -1];
      double p22 = (double)arr[a - (-maxx - 1)];
      double p23 = (double)arr[a - (-maxx - maxx - 1)];
      xx[2] = p21 + 0.5D * y * (p22 - p20 + y * (2.0D * p20 - 5.0D * p21 + 4.0D * p22 - p23 + y * (3.0D * (p21 - p22) + p23 - p20)));
      double p30 = (double)arr[a - (maxx - 2)];
      double p31 = (double)arr[a - -2];
      double p32 = (double)arr[a - (-maxx - 2)];
      double p33 = (double)arr[a - (-maxx - maxx - 2)];
      xx[3] = p31 + 0.5D * y * (p32 - p30 + y * (2.0D * p30 - 5.0D * p31 + 4.0D * p32 - p33 + y * (3.0D * (p31 - p32) + p33 - p30)));
      // The cubic returns p1 at fraction 0 and p2 at fraction 1, so grid points come back
      // unchanged. Example: the values 0, 0, 10, 10 at fraction 0.5 give 5.
      return xx[1] + 0.5D * x * (xx[2] - xx[0] + x * (2.0D * xx[0] - 5.0D * xx[1] + 4.0D * xx[2] - xx[3] + x * (3.0D * (xx[1] - xx[2]) + xx[3] - xx[0])));
   }

   /**
    * Gives the same sample through BicubicInterpolator, where tmp[i][j] is column ix-1+i and row
    * iy-1+j. The bounds rules of interpBI2 apply, and tmp must be at least 4x4.
    */
   public static double interpBI(double x, double y, int[] arr, int maxx, BicubicInterpolator bi, double[][] tmp) {
      int ix = (int)x;
      int iy = (int)y;
      x -= (double)ix;
      y -= (double)iy;

      for(int i = 0; i < 4; ++i) {
         for(int j = 0; j < 4; ++j) {
            tmp[i][j] = (double)arr[(iy - 1 + j) * maxx + (ix - 1 + i)];
         }
      }

      return bi.getValue(tmp, x, y);
   }

   /**
    * Copies a circular patch of diameter size centred at source (x, y) in src onto img centred at
    * (xx, yy), blending by distance from the centre. With warp set, it instead displaces pixels of
    * img around (x, y) by the vector to (xx, yy). img must be int-backed or the cast below throws.
    * Returns false for a null image or a zero-length warp and true otherwise; callers record a
    * patch only on true.
    */
   private static boolean drawPatch(int x, int y, int xx, int yy, int size, int softness, BufferedImage img, BufferedImage src, boolean warp, boolean mirrored) {
      if (src == null) {
         System.out.println("CloneBrushListener:drawPatch:src == null");
         return false;
      } else if (img == null) {
         System.out.println("CloneBrushListener:drawPatch:img == null");
         return false;
      } else {
         // The cache is reused while the size stays the same, and the channel arrays are
         // reallocated along with it.
         if (patch_cache == null || patch_cache.getWidth() != size) {
            patch_cache = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            patch_data_red = new int[size * size];
            patch_data_green = new int[size * size];
            patch_data_blue = new int[size * size];
         }

         int cx = size / 2;
         int cy = size / 2;
         // The offset (cx - x, cy - y) places source pixel (x, y) at the cache centre, so cache
         // pixel (j, i) is source (x - cx + j, y - cy + i).
         ImageTools.drawSubImageOnImage(src, patch_cache, -(x - cx), -(y - cy), false);
         // Inside radius mindist the patch fully replaces the destination; from there to radius cx
         // the destination weight f rises linearly to 1. Example: size 20 and softness 25 give cx
         // 10, mindist 5 and remainingdist 5, so a pixel at distance 7.5 gets f 0.5. Softness 100
         // gives mindist -10 and f 0.5 even at the centre.
         double mindist = (1.0D - (double)softness / 50.0D) * (double)cx;
         double remainingdist = (double)cx - mindist;
         final int[] data = ((DataBufferInt)patch_cache.getRaster().getDataBuffer()).getData();
         final int[] img_data = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
         final int ow = img.getWidth();
         final int oh = img.getHeight();
         int i;
         if (warp) {
            if (x == xx && y == yy) {
               System.out.println("CloneBrushListener:drawPatch:nothing to warp");
               return false;
            }

            // The cache is split into channels so interpBI2 can sample each one. Alpha is dropped
            // and written back as opaque.
            for(i = 0; i < data.length; ++i) {
               patch_data_red[i] = (data[i] & 16711680) >> 16;
               patch_data_green[i] = (data[i] & 0xff00) >> 8;
               patch_data_blue[i] = data[i] & 255;
            }

            int num_threads = Runtime.getRuntime().availableProcessors();
            if (m_ThreadPool == null) {
               m_ThreadPool = Executors.newFixedThreadPool(num_threads);
            }

            // split the patch rows into bands, one per thread
            int threadsize = size / num_threads;
            if (threadsize < 1) {
               threadsize = 1;
            }

            // Example: size 20 on 8 processors gives bands of 2 rows, with the last band covering
            // rows 14..19. Size 5 gives threadsize 1 and cuts num_threads to 5, so no band is
            // empty.
            if (threadsize * num_threads > size) {
               num_threads = size / threadsize;
               if (num_threads <= 0) {
                  num_threads = 1;
               }
            }

            // Displacement from the previous warp point to the current one, in image pixels.
            Future[] f = new Future[num_threads];
            final double orig_dx = (double)(xx - x);
            final double orig_dy = (double)(yy - y);

            for(int t = 0; t < num_threads; ++t) {
               final int threadIndex = t;
               final int ystart = threadsize * t;
               final int ystop = t == num_threads - 1 ? size : threadsize * (t + 1);
               // Each task gets its own scratch array and uses row threadIndex, so bands share no
               // interpolation scratch.
               final double[][] tmp = new double[num_threads][4];
               Runnable r = new Runnable() {
                  public void run() {
                     int ix;
                     for(ix = ystart; ix < ystop; ++ix) {
                        for(int iix = 0; iix < size; ++iix) {
                           // The warp writes around the source point (x, y), not around (xx, yy).
                           int gyy = ix + y - cy;
                           int gxx = iix + x - cx;
                           if (gyy >= 0 && gyy < oh && gxx >= 0 && gxx < ow) {
                              int orig_xxx = iix - cx;
                              int orig_yyy = ix - cy;
                              double orig_dist = Math.sqrt((double)(orig_xxx * orig_xxx + orig_yyy * orig_yyy));
                              if (!(orig_dist > (double)cx)) {
                                 double f = (orig_dist - mindist) / remainingdist;
                                 if (f < 0.0D) {
                                    f = 0.0D;
                                 }

                                 if (f > 1.0D) {
                                    f = 1.0D;
                                 }

                                 // Each output pixel takes its colour from (1 - f) times the
                                 // displacement behind it in the cache, so the centre moves by the
                                 // full drag vector and the rim stays put. Example: a 4-pixel drag
                                 // to the right makes a centre pixel copy the cache pixel 4 to its
                                 // left.
                                 double _1mf = 1.0D - f;
                                 double zz = (double)ix - _1mf * orig_dy;
                                 double xxx = (double)iix - _1mf * orig_dx;
                                 // Samples whose 4x4 neighbourhood would leave the cache are
                                 // skipped, and those image pixels stay as they were.
                                 if (xxx >= 2.0D && zz >= 2.0D && xxx < (double)(size - 3) && zz < (double)(size - 3)) {
                                    // Adding 0.5 before truncation rounds non-negative values to
                                    // nearest. The clamps below handle cubic overshoot below 0 and
                                    // above 255.
                                    int r = (int)(CloneBrushListener.interpBI2(xxx, zz, CloneBrushListener.patch_data_red, size, tmp[threadIndex]) + 0.5D);
                                    int g = (int)(CloneBrushListener.interpBI2(xxx, zz, CloneBrushListener.patch_data_green, size, tmp[threadIndex]) + 0.5D);
                                    int b = (int)(CloneBrushListener.interpBI2(xxx, zz, CloneBrushListener.patch_data_blue, size, tmp[threadIndex]) + 0.5D);
                                    if (r < 0) {
                                       r = 0;
                                    }

                                    if (g < 0) {
                                       g = 0;
                                    }

                                    if (b < 0) {
                                       b = 0;
                                    }

                                    if (r > 255) {
                                       r = 255;
                                    }

                                    if (g > 255) {
                                       g = 255;
                                    }

                                    if (b > 255) {
                                       b = 255;
                                    }

                                    // Each band writes distinct image rows, so no two tasks write
                                    // the same pixel.
                                    int p = gyy * ow + gxx;
                                    img_data[p] = -16777216 | r << 16 | g << 8 | b;
                                 }
                              }
                           }
                        }
                     }

                  }
               };
               f[t] = m_ThreadPool.submit(r);
            }

            // get blocks until each band is done. A task's exception is caught and not reported,
            // and the method still returns true.
            for(i = 0; i < num_threads; ++i) {
               try {
                  f[i].get();
               } catch (Exception e) {
               }
            }

            return true;
         } else {
            // Clone blend: cache pixel (j, i) lands at (xx - cx + j, yy - cy + i). Pixels outside
            // the image or the circle are left as they are.
            for(i = 0; i < size; ++i) {
               for(int j = 0; j < size; ++j) {
                  int gyy = i + yy - cy;
                  int gxx = j + xx - cx;
                  if (gyy >= 0 && gyy < oh && gxx >= 0 && gxx < ow) {
                     int orig_xxx = j - cx;
                     int orig_yyy = i - cy;
                     double orig_dist = Math.sqrt((double)(orig_xxx * orig_xxx + orig_yyy * orig_yyy));
                     if (!(orig_dist > (double)cx)) {
                        double f = (orig_dist - mindist) / remainingdist;
                        if (f < 0.0D) {
                           f = 0.0D;
                        }

                        if (f > 1.0D) {
                           f = 1.0D;
                        }

                        int p = gyy * ow + gxx;
                        int r = (img_data[p] & 16711680) >> 16;
                        int g = (img_data[p] & 0xff00) >> 8;
                        int b = img_data[p] & 255;
                        // With mirrored set, each cache row is read right to left, which flips the
                        // patch horizontally about its centre.
                        int ppp = i * size + j;
                        if (mirrored) {
                           ppp = i * size + size - 1 - j;
                        }

                        int rr = (data[ppp] & 16711680) >> 16;
                        int gg = (data[ppp] & 0xff00) >> 8;
                        int bb = data[ppp] & 255;
                        double _1mf = 1.0D - f;
                        // f weights the existing destination and 1 - f the patch. With both in
                        // 0..255 and f in 0..1 the result stays in range, and the clamps guard the
                        // top end. The pixel is written with full alpha.
                        r = (int)(f * (double)r + _1mf * (double)rr);
                        g = (int)(f * (double)g + _1mf * (double)gg);
                        b = (int)(f * (double)b + _1mf * (double)bb);
                        if (r > 255) {
                           r = 255;
                        }

                        if (g > 255) {
                           g = 255;
                        }

                        if (b > 255) {
                           b = 255;
                        }

                        img_data[p] = -16777216 | r << 16 | g << 8 | b;
                     }
                  }
               }
            }

            return true;
         }
      }
   }

   /**
    * Each drag event either resizes the brush (right button) or applies one dab. Clone dabs are
    * type 1 and copy from m_TempBackUp; warp steps are type 2 and run from the previous drag point
    * to the current one.
    */
   public void mouseDragged(MouseEvent e) {
      // Cleared first, so the resize markers show only while a right-button drag is in progress.
      this.m_RightDragging = false;
      if (this.m_ImageView != null && this.m_ImageView.getViewImage() != null) {
         Point offset = this.m_ImageView.getOffset();
         double zoom = this.m_ImageView.getZoomFactor();
         int x = e.getX();
         int y = e.getY();
         this.m_MouseMovedX = x;
         this.m_MouseMovedY = y;
         if ((this.m_MousePressedX >= 0 || this.m_WarpMode) && this.m_ImageView != null && this.m_ImageView.getViewImage() != null) {
            int zx = (int)((double)(e.getX() - offset.x) / zoom);
            int zy = (int)((double)(e.getY() - offset.y) / zoom);
            int delta_x = zx - this.m_MouseFirstPressedX;
            int delta_y = zy - this.m_MouseFirstPressedY;
            if (SwingUtilities.isRightMouseButton(e)) {
               // The resize uses whichever axis moved further from the first press, sign included.
               // Example: pressed size 20 with dx 15 and dy -30 picks -30, which gives -10,
               // clamped to 3.
               int delta = delta_y;
               if (Math.abs(delta_x) > Math.abs(delta_y)) {
                  delta = delta_x;
               }

               this.m_DotSize = this.m_PressedDotSize + delta;
               if (this.m_DotSize > this.m_DotSizeMax) {
                  this.m_DotSize = this.m_DotSizeMax;
               }

               if (this.m_DotSize < this.m_DotSizeMin) {
                  this.m_DotSize = this.m_DotSizeMin;
               }

               // setValue fires the slider listener, which sets m_DotSize again and updates the
               // label and the preview.
               this.m_SizeSlider.setValue(this.m_DotSize);
               this.m_RightDragging = true;
               this.updateComponent();
               return;
            }

            // The clone source follows the cursor by the same delta, mirrored in x in mirror mode.
            // Example: source (100, 50), stroke begun at (300, 60), cursor at (310, 70) gives
            // source (110, 60), or (90, 60) mirrored.
            int sx = this.m_MousePressedPointX + (this.m_MirrorMode ? -delta_x : delta_x);
            int sy = this.m_MousePressedPointY + delta_y;
            if (this.m_WarpMode) {
               // Warp: the first drag event runs from the press point to the press point plus the
               // delta. Later events run from the previous drag point to the current cursor, and
               // the current point is stored for the next event.
               if (this.m_MousePressedPointDraggingX < 0) {
                  sx = this.m_MousePressedPointX;
                  sy = this.m_MousePressedPointY;
                  zx = this.m_MousePressedPointX + delta_x;
                  zy = this.m_MousePressedPointY + delta_y;
               } else {
                  sx = this.m_MousePressedPointDraggingX;
                  sy = this.m_MousePressedPointDraggingY;
               }

               this.m_MousePressedPointDraggingX = zx;
               this.m_MousePressedPointDraggingY = zy;
            } else {
               // In clone mode the stored point is the moving source, which the paint listener
               // draws.
               this.m_MousePressedPointDraggingX = sx;
               this.m_MousePressedPointDraggingY = sy;
            }

            double dsize = this.m_ImageScale * (double)this.m_DotSize;
            int dsdiv2 = (int)(this.m_ImageScale * (double)this.m_DotSize / 2.0D);
            BufferedImage img = this.m_ImageView.getViewImage().getImage();
            // Both the source and destination centres must lie inside the image.
            if (img != null && zx >= 0 && zx < img.getWidth() && zy >= 0 && zy < img.getHeight() && sx >= 0 && sx < img.getWidth() && sy >= 0 && sy < img.getHeight()) {
               // Clone dabs read the stroke's snapshot and write the live image; a warp reads and
               // writes the live image.
               if (drawPatch(sx, sy, zx, zy, (int)dsize, this.m_Softness, img, this.m_WarpMode ? img : this.m_TempBackUp, this.m_WarpMode, this.m_MirrorMode)) {
                  this.addPatch(sx, sy, zx, zy, (int)dsize, this.m_Softness, this.m_WarpMode ? 2 : 1, this.m_MirrorMode);
               }

               this.m_ImageView.makeScaledImage(true, new Rectangle(zx - dsdiv2 * 2, zy - dsdiv2 * 2, dsdiv2 * 4, dsdiv2 * 4));
            }
         }

         this.updateComponent();
      }
   }

   /**
    * Ends a stroke by adding an undo point with the current patch count, unless the press was a
    * right press or no stroke began. It then clears the per-stroke points, while the source point
    * stays set for later strokes.
    */
   public void mouseReleased(MouseEvent e) {
      this.m_RightDragging = false;
      if (this.m_MouseFirstPressedX >= 0 && !this.m_RightPressed) {
         this.m_UndoPoints.add(this.m_Patches.size());
      }

      this.m_RightPressed = false;
      this.m_State = 1;
      this.m_MouseFirstPressedX = -1;
      this.m_MouseFirstPressedY = -1;
      this.m_MousePressedPointDraggingX = -1;
      this.m_MousePressedPointDraggingY = -1;
      // The snapshot is released so the next clone press takes a new one. The copy runs only when
      // both buffers have the same length.
      if (this.m_TempBackUp != null) {
         int[] dp = ((DataBufferInt)this.m_ImageView.getViewImage().getImage().getRaster().getDataBuffer()).getData();
         int[] after = ((DataBufferInt)this.m_TempBackUp.getRaster().getDataBuffer()).getData();
         if (dp.length == after.length) {
            System.arraycopy(dp, 0, after, 0, dp.length);
         }

         this.m_TempBackUp = null;
      }

      this.updateComponent();
   }

   /**
    * Tracks the cursor for the brush outline and marks the pointer as over the component.
    */
   public void mouseMoved(MouseEvent e) {
      int x = e.getX();
      int y = e.getY();
      this.m_MouseMovedX = x;
      this.m_MouseMovedY = y;
      this.m_State = 1;
      this.updateComponent();
   }

   public void mouseEntered(MouseEvent e) {
      int x = e.getX();
      int y = e.getY();
      this.m_MouseMovedX = x;
      this.m_MouseMovedY = y;
      this.m_State = 1;
      this.updateComponent();
   }

   /**
    * State 0 hides the brush circle, while the source markers still draw.
    */
   public void mouseExited(MouseEvent e) {
      this.m_State = 0;
      this.updateComponent();
   }

   /**
    * Requests a repaint of the canvas; after clear it does nothing.
    */
   private void updateComponent() {
      if (this.m_Component != null) {
         this.m_Component.repaint();
      }

   }

   /**
    * Interpolates each of the four columns p[0..3] along y, then the four results along x. The arr
    * field is shared scratch, so one instance must not be used by two threads at once.
    */
   class BicubicInterpolator extends CubicInterpolator {
      private double[] arr = new double[4];

      public double getValue(double[][] p, double x, double y) {
         this.arr[0] = getValue(p[0], y);
         this.arr[1] = getValue(p[1], y);
         this.arr[2] = getValue(p[2], y);
         this.arr[3] = getValue(p[3], y);
         return getValue(this.arr, x);
      }
   }

   static class CubicInterpolator {
      CubicInterpolator() {
      }

      /**
       * Catmull-Rom cubic through p[0..3] at fraction x between p[1] and p[2]. Example: p = {0,
       * 10, 20, 30} and x = 0.5 give 15, since linear data comes back linear.
       */
      public static double getValue(double[] p, double x) {
         return p[1] + 0.5D * x * (p[2] - p[0] + x * (2.0D * p[0] - 5.0D * p[1] + 4.0D * p[2] - p[3] + x * (3.0D * (p[1] - p[2]) + p[3] - p[0])));
      }
   }
}
