/*
 * Picks the color of the image pixel under the mouse and reports it to an ActionListener, while
 * drawing a circle overlay at the cursor. The constructor or register attaches this object to the
 * component's mouse events, sets the drawing cursor and hands a paint listener to the image
 * control handler. The mouse handlers keep the last cursor position and a drawing state in fields
 * that the paint listener reads. On a press, the position is converted to image pixels through the
 * view's offset and zoom, and the pixel's RGB is sent on the event thread.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;

import sellemex.tools.ImageView;

/**
 * Capture the picture color on mouse press
 */
public class PickColorListener extends ImgListener {

    /**
     * Mouse pressed coordinates
     */
    private int m_MousePressedX = -1, m_MousePressedY = -1;

    /**
     * Mouse move coordinates
     */
    private int m_MouseMovedX = -1, m_MouseMovedY = -1;

    /**
     * Listener to be informed when a color was captured
     */
    private ActionListener m_Listener;

    /**
     * Widget to listen for mouse events
     */
    private Component m_Component;


    /**
     * Event id of the ActionEvent sent to the listener; the picked color travels as the packed RGB
     * int in that event's modifiers argument.
     */
    public final static int PICKCOLOR_SELECTED = 1;

    /**
     * Replaced through the paint listener's scale callback and multiplied with DOT_SIZE, so the
     * overlay circles follow the control's scale.
     */
    private double m_ImageScale = 1;
    private double DOT_SIZE = 10;

    /**
     * 0 draws nothing, 1 draws the small cursor circle, and 2 also draws a ring of twice the dot
     * size while a pick is pressed.
     */
    private int m_State = 0;

    private Color color = Color.BLUE;


    /***
     * Painter for the cursor position
     */
    private IImageControlPaintListener m_PaintListener;

    private ImageView m_ImageView;

    private Cursor m_DrawingCursor;

    private ImageControlHandler m_ImageControlHandler;


    /**
     * Constructor
     * @param component
     * @param m_ImageView
     * @param cursor
     * @param m_ImageControlHandler
     */
    public PickColorListener(Component component, ImageView m_ImageView, Cursor cursor, ImageControlHandler m_ImageControlHandler) {
        this.m_ImageView = m_ImageView;
        this.m_DrawingCursor = cursor;
        this.m_ImageControlHandler = m_ImageControlHandler;

        m_Component = component;

        // These are the same steps that register performs, so a new instance is already listening
        // and starts in state 1.
        m_Component.addMouseMotionListener(this);
        m_Component.addMouseListener(this);
        m_Component.setCursor(m_DrawingCursor);

        // Painter for the cursor position
        m_PaintListener = new IImageControlPaintListener() {
            @Override
            public void imageContolPaint(ImageControlPaintData paintData) {
                if (m_State > 0 && paintData.g != null && m_ImageView != null) {
                    Point offset = m_ImageView.getOffset();
                    double zoomFactor = m_ImageView.getZoomFactor();
                    // Converts component pixels to image pixels: mouse x 250 with offset x 50 and
                    // zoom 2.0 gives (250 - 50) / 2 = 100.
                    int circleX = (int) ((m_MouseMovedX - offset.x) / zoomFactor);
                    int circleY = (int) ((m_MouseMovedY - offset.y) / zoomFactor);

                    Graphics2D g = paintData.g;

                    // Saved so the 0.8 alpha set below is undone at the end of the method and does
                    // not change later painting.
                    Composite composite = g.getComposite();
                    Point2D p = new Point2D.Double(circleX, circleY);
                    // With scale 1 and DOT_SIZE 10, the dot is 10 wide and starts 5 up and left of
                    // the point, so it is centered; the ring starts 10 up and left and is 20 wide,
                    // also centered.
                    double scaledDotSize = m_ImageScale * DOT_SIZE;
                    int dotOffset = (int) (m_ImageScale * DOT_SIZE / 2.0);

                    g.setColor(color);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8F));
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // small circle at the cursor, plus a larger ring while the mouse is pressed
                    switch (m_State) {
                        case 1:
                            g.drawOval(circleX - dotOffset, circleY - dotOffset,
                                    (int) scaledDotSize, (int) scaledDotSize);
                            break;
                        case 2:
                            g.drawOval(circleX - dotOffset, circleY - dotOffset,
                                    (int) scaledDotSize, (int) scaledDotSize);
                            g.drawOval((int) (circleX - scaledDotSize), (int) (circleY - scaledDotSize),
                                    (int) scaledDotSize * 2, (int) scaledDotSize * 2);
                            break;
                        default:
                            break;
                    }

                    g.setComposite(composite);
                }
            }

            @Override
            public void imageContolScale(double scale) {
                m_ImageScale = scale;
            }
        };

        if (this.m_ImageControlHandler != null)
            this.m_ImageControlHandler.registerPaintListener(m_PaintListener, 1);

        m_State = 1;
    }

    public void register() {
        m_Component.addMouseMotionListener(this);
        m_Component.addMouseListener(this);
        m_Component.setCursor(m_DrawingCursor);

        if (this.m_ImageControlHandler != null)
            this.m_ImageControlHandler.registerPaintListener(m_PaintListener, 1);

        m_State = 1;
    }

    /**
     * Reverses register by detaching both mouse listeners, restoring the default cursor and
     * removing the overlay; m_State is left alone, and register sets it back to 1.
     */
    public void unregister() {
        m_Component.removeMouseMotionListener(this);
        m_Component.removeMouseListener(this);
        m_Component.setCursor(Cursor.getDefaultCursor());

        if (this.m_ImageControlHandler != null)
            this.m_ImageControlHandler.unregisterPaintListener(m_PaintListener);
    }

    public void setListener(ActionListener listener) {
        m_Listener = listener;
    }


    public void mousePressed(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();

        m_MousePressedX = x;
        m_MousePressedY = y;

        // The overlay is drawn at the moved position, so it is moved to the press point here.
        m_MouseMovedX = x;
        m_MouseMovedY = y;

        // capture color
        if (m_Listener != null && m_ImageView != null) {
            // The ring appears only when a pick can happen, that is, when both a listener and an
            // image view are set.
            m_State = 2;

            Point offset = m_ImageView.getOffset();
            double zoomFactor = m_ImageView.getZoomFactor();
            int imageX = (int) ((evt.getX() - offset.x) / zoomFactor);
            int imageY = (int) ((evt.getY() - offset.y) / zoomFactor);

            if (m_ImageView != null && m_ImageView.getViewImage() != null) {
                BufferedImage image = m_ImageView.getViewImage().getImage();

                if (image != null) {
                    // A click outside the image bounds sends no event, but the ring and the cursor
                    // change below still apply.
                    if ((imageX > -1) && (imageX < image.getWidth())
                            && (imageY > -1) && (imageY < image.getHeight())) {
                        Color rgbColor = new Color(image.getRGB(imageX, imageY));

                        System.out.println("RGB IMAGE PICK COLOR: " + rgbColor.getRed() + ","
                                + rgbColor.getGreen() + ","
                                + rgbColor.getBlue());

                        // The listener runs later on the event dispatch thread through
                        // invokeLater, after this handler has returned.
                        final ActionEvent action = new ActionEvent(this,
                                PICKCOLOR_SELECTED, null, rgbColor.getRGB());
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                m_Listener.actionPerformed(action);
                            }
                        });
                    }
                }

                // The cursor reverts to the default after any press while the view has an image,
                // whether or not the point was inside it.
                m_Component.setCursor(Cursor.getDefaultCursor());
            }
        }

        updateComponent();
    }

    public void mouseReleased(MouseEvent evt) {
        // Dropping back to state 1 removes the ring and keeps the small circle.
        m_State = 1;
        updateComponent();
    }

    public void mouseMoved(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();
        m_MouseMovedX = x;
        m_MouseMovedY = y;
        // Moving also clears state 2, so the ring never outlives a move.
        m_State = 1;

        updateComponent();
    }

    public void mouseEntered(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();
        m_MouseMovedX = x;
        m_MouseMovedY = y;

        m_State = 1;
        updateComponent();
    }

    public void mouseExited(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();
        // State 0 hides the overlay; the coordinates are reset to 0 and set again on the next
        // enter or move.
        m_MouseMovedX = 0;
        m_MouseMovedY = 0;

        m_State = 0;
        updateComponent();
    }

    /**
     * Every handler ends here, so the overlay is redrawn with the new state and position.
     */
    private void updateComponent() {
        if (m_Component != null) {
            m_Component.repaint();
        }
    }
}
