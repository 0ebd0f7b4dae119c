/*
 * Extends an image panel to draw a green vertical line on intra images at the left offset
 * attribute, stored as a percentage of the width between the side margins, and lets the user drag
 * that line horizontally. An inner listener switches to a crosshair cursor when the pointer is
 * within a few pixels of the line. Only a press made while the crosshair is showing starts a drag.
 * Dragging writes the new percentage into the image's attribute and repaints, and paintComponent
 * reads it back through getOffsetX.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import belsatec.uikit.RxSimpleImagePanel;

import sellemex.types.CImage;

/**
 * panel that displays CD intra image with possibility to change intra image offset
 */

public class IntraOffsetPanel extends RxSimpleImagePanel
{
  private static final Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  public IntraOffsetPanel()
  {
    super(false, false);
    OffsetListener l = new OffsetListener();
    this.addMouseListener(l);
    this.addMouseMotionListener(l);
  } //IntraOffsetPanel(...)


  private class OffsetListener implements MouseListener, MouseMotionListener  {
  	/**
  	 * Set on press only when the crosshair is showing; cleared on release or click.
  	 */
  	private boolean m_Dragging = false;
  	private Cursor m_CurrentCursor = DEFAULT_CURSOR; 
  	
  	/**
  	 * Inverse of getOffsetX: maps a pixel x to a percentage of the width between the margins; e.g.
  	 * panel width 220, margin 10 gives image width 200, and x = 60 gives 25.
  	 */
  	private int getPosFromPt(int x)
  	{
  		final int imageWidth = getWidth()-2*m_Offset.x;
      return (int)((x - m_Offset.x)*100d/imageWidth);
  	}
  	
    public void mousePressed(MouseEvent e)
    {
      m_Dragging = (m_CurrentCursor == CROSSHAIR_CURSOR);
    }

		public void mouseReleased(MouseEvent e) {
			// Ends any drag and restores the default cursor; m_CurrentCursor is not reset here, so
			// the next mouseMoved resyncs it.
			IntraOffsetPanel.this.setCursor(DEFAULT_CURSOR);
			m_Dragging = false;
		} //mouseReleased(...)

		public void mouseClicked(MouseEvent e) {
			IntraOffsetPanel.this.setCursor(DEFAULT_CURSOR);
			m_Dragging = false;
		} //mouseClicked(...)

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    } //mouseExited(...)

    public void mouseDragged(MouseEvent e) {
      int x = e.getX();
      final int imageWidth = getWidth()/2;
      // Drags are only taken in the left half of the panel, right of the left margin.
      if(m_CDImage != null && m_Dragging && x > m_Offset.x && x < imageWidth) {
      	int newOffset = getPosFromPt(x);
      	if(newOffset > 0 || newOffset < 50) {
	        // attribute 10: offset between images in percent
	        m_CDImage.getCImage().replaceAttribute(CImage.AT_LEFT_OFFSET,newOffset);
	        repaint();
      	}
      }
    }

    public void mouseMoved(MouseEvent e) {
    	int x = e.getX();
      final int imageWidth = getWidth()/2;
      if(m_CDImage != null && x > m_Offset.x && x < imageWidth) {
	  		int imageOffsetX = getOffsetX();
	  		// The cursor becomes a crosshair within 6 px either side of the drawn line (distance
	  		// below 7).
	  		final int deadZone = 7;
	  		boolean offsetActive = Math.abs(x - imageOffsetX) < deadZone; 
	  		
	  		if(offsetActive) {
	  			// The cursor is set only when it changes, not on every motion event.
	  			if(m_CurrentCursor != CROSSHAIR_CURSOR) {
	  				m_CurrentCursor = CROSSHAIR_CURSOR;
	  				IntraOffsetPanel.this.setCursor(m_CurrentCursor);
	  			}
	  		} else {
	  			if(m_CurrentCursor != DEFAULT_CURSOR) {
	  				m_CurrentCursor = DEFAULT_CURSOR;
	  				IntraOffsetPanel.this.setCursor(m_CurrentCursor);
	  			}	
	  		}
  		} else {
  			// Outside the left half, left of the margin, or with no image, the cursor reverts to
  			// default.
  			if(m_CurrentCursor != DEFAULT_CURSOR) {
  				m_CurrentCursor = DEFAULT_CURSOR;
  				IntraOffsetPanel.this.setCursor(m_CurrentCursor);
  			}	
  		}
	  }	
	} //OffsetListener
  
  
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g); 
    if(m_CDImage == null)  {
      return;
    }
    
    // only intra images get the offset line
  	if(m_CDImage.getImageInfo().getImageType() != CImage.TYPE_INTRA) {
  		return;
  	}
    	
    g.setColor(Color.GREEN);
    int imageOffsetX = getOffsetX();
    // The line spans the height between the top and bottom margins.
    g.drawLine(imageOffsetX, m_Offset.y, imageOffsetX, getHeight()-m_Offset.y);
  } //paintComponent(...)


  private int getOffsetX() {
    int offsetPercent = m_CDImage.getCImage().getIntAttrib(CImage.AT_LEFT_OFFSET);
    // Negative stored offsets are drawn at the left margin. With margin 10, width 220 and 25 %, x
    // = 10 + 200*25/100 = 60.
    if(offsetPercent < 0) {
      offsetPercent = 0;
    }
    final int imageWidth = getWidth()-2*m_Offset.x;
    return m_Offset.x + (int)(imageWidth*offsetPercent/100d);
  }

} //IntraOffsetPanel
