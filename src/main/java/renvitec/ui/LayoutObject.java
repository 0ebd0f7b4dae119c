/*
 * Holds one item placed on a print page: an optional decoded image with its position and size in
 * millimetres, plus its text boxes, colours, border, crop and display flags. The constructor
 * derives the size from the image's calibration and fills default text boxes. Those defaults
 * depend on whether an image is present and on the editor's m_DICOMMode. getSaveObject and
 * setFromSaveObject move this state to and from an ImgPrintEditorLayout, packing the boolean flags
 * into one options array read back by index. checkPosition keeps the object partly on the page and
 * snaps its edges to page edges, margins, header, footer and other objects, reading page geometry
 * from the shared ImgPrintEditor.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

/**
 * Position, size and border values are in millimetres on the page. m_PE must be non-null, because
 * the constructor and checkPosition read page geometry from it.
 */
public class LayoutObject {
	CDecodedImage	m_Image;				// Image in PE
	double			m_X, m_Y;				// Position of image [mm]
	double			m_Width, m_Height;		// Size of image [mm]
	double			m_Scale;				// Scale of image
	/**
	 * Corner points in screen coordinates. They may stay null; equals and clone treat null for
	 * each point separately.
	 */
	Point			m_TopLeft, m_TopRight;	// size calculation on screen using edit manipulators
	Point			m_BottomLeft, m_BottomRight;
	int				m_CurResizeDir;			// Resize direction mouse button 1
	double			m_PixelSize_mm;			// Pixel size in real world size

	boolean			m_SnapToEdges = true;	// Snap to page edges, margins, header and footer
	boolean			m_SnapToObjects = true;// Snap to other layout objects (others)
	boolean			m_ScaleWithBox = true;	// Scale image when text box is scale
	/**
	 * The constructor builds m_TextBoxPos, m_TextBoxContents, m_TextBoxLineBreaks and
	 * m_CustomTexts with the same length: eight with an image, one without.
	 */
	int[]			m_TextBoxPos;			// position positions of text boxes
	boolean			m_NotCalibrated = false;// no calib information
	int[]			m_TextBoxContents;		// positons of text box contents
	boolean[]		m_TextBoxLineBreaks;	// line breaks inside text box contents
	String[]		m_CustomTexts;			// User Entered custom texts
	Font			m_Font;					// Font (common)
	Color			m_Background, m_Foreground;// Text box colors
	double			m_TextBoxAlpha;			// alpha background of text box colors

	boolean			m_CropMode;				// Flag to indicate currently in crop mode
	boolean			m_ExistingCrop;			// Flag to indicate crop rectangle exists
	Rectangle2D.Double m_CropRec;			// Original uncropped size
	/**
	 * clone shares both cached images with the copy, and equals ignores them.
	 */
	Image			m_ScreenImage;			// Cached image for screen
	Image			m_PaintedImage;			// Scaled (painted) version	

	boolean			m_ShowMeasurements = true;// Flag if measurements are shown
	boolean			m_ShowAnnotations = true;// Flag if annotations are shown

	double			m_BorderWidth;			// Image border width (left-right)
	double			m_BorderHeight;			// Image border width (up-down)
	double			m_BorderRadius;			// Image border corner radius
	Color			m_BorderEdge=Color.GRAY;// Image border edge color
	Color			m_BorderFill=Color.BLACK;// Image border fill color

	boolean			m_ShowTextBox = true;	// Display Text Boxes
	boolean			m_Visible = true;		// Visible in print
	boolean			m_Editable = true;		// Editable in layout

	boolean			m_PureTextBox=false;	// Only text box, no image

	Font			m_DisplayFont;			// Font that is used to display text
	/**
	 * The constructor takes m_ImageType and m_ImageSubType from the image; getSaveObject writes
	 * the stored values only when m_Image is null.
	 */
	int				m_ImageType;			// Image type if no image is used
	int				m_HeaderPos;
	int				m_FooterPos;
	int				m_ImageSubType;			// subtype if no image is used

	/**
	 * Set once by the constructor and handed unchanged to every clone.
	 */
	ImgPrintEditor	m_PE;
	
	/**
	 * Null-safe comparison. Two nulls are equal and a single null is not; otherwise the lengths
	 * and then each element must match. For example, {10, 4} equals {10, 4}, but {10} does not
	 * equal {10, 4}.
	 */
	public boolean intArrayEquals(int[] a1, int[] a2) {
		if ((a1 == null) && (a2 != null))
			return false;
		if ((a1 != null) && (a2 == null))
			return false;
		if ((a1 == null) && (a2 == null))
			return true;
		if (a1.length != a2.length)
			return false;
		
		for (int i = 0; i<a1.length; i++) {
			if (a1[i] != a2[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Same rule as intArrayEquals, applied to boolean arrays.
	 */
	public boolean booleanArrayEquals(boolean[] a1, boolean[] a2) {
		if ((a1 == null) && (a2 != null))
			return false;
		if ((a1 != null) && (a2 == null))
			return false;
		if ((a1 == null) && (a2 == null))
			return true;
		if (a1.length != a2.length)
			return false;
		
		for (int i = 0; i<a1.length; i++) {
			if (a1[i] != a2[i])
				return false;
		}
		return true;
	}

	/**
	 * Elements are compared with equals, and a null element matches only another null. For
	 * example, {null, "kV"} equals {null, "kV"}, but {null} does not equal {"kV"}.
	 */
	public boolean objectArrayEquals(Object[] a1, Object[] a2) {
		if ((a1 == null) && (a2 != null))
			return false;
		if ((a1 != null) && (a2 == null))
			return false;
		if ((a1 == null) && (a2 == null))
			return true;
		if (a1.length != a2.length)
			return false;
		
		for (int i = 0; i<a1.length; i++) {
			if ((a1[i] == null) && (a2[i] != null))
				return false;
			if ((a1[i] != null) && (!a1[i].equals(a2[i])))
				return false;
		}
		return true;
	}
	
	/**
	 * Compares field by field and returns false at the first difference. The image, colours and
	 * border colours are compared by identity. Points and the crop rectangle are compared with
	 * equals. m_Font, m_DisplayFont, the cached images and m_PE are not compared.
	 */
	@Override
	public boolean equals(Object _obj) {
		if ((_obj == null) || (!(_obj instanceof LayoutObject)))
			return false;
		LayoutObject obj = (LayoutObject) _obj;
		
		if (obj.m_Image != m_Image)
			return false;
		if (obj.m_X != m_X)
			return false;
		if (obj.m_Y != m_Y)
			return false;
		if (obj.m_Width != m_Width)
			return false;
		if (obj.m_Height != m_Height)
			return false;
		if (obj.m_Scale != m_Scale)
			return false;
		// This is a difference unless both points are null or both are equal points.
		if ((m_TopLeft != null || obj.m_TopLeft!= null) && (m_TopLeft== null || !m_TopLeft.equals(obj.m_TopLeft) ))
			return false;
		if ((m_TopRight != null || obj.m_TopRight!= null) && (m_TopRight== null || !m_TopRight.equals(obj.m_TopRight) ))
			return false;
		if ((m_BottomLeft != null || obj.m_BottomLeft!= null) && (m_BottomLeft== null || !m_BottomLeft.equals(obj.m_BottomLeft)  ))
			return false;
		if ((m_BottomRight != null || obj.m_BottomRight!= null) && (m_BottomRight== null || !m_BottomRight.equals(obj.m_BottomRight) ))
			return false;

		if (obj.m_CurResizeDir != m_CurResizeDir)
			return false;
		if (obj.m_PixelSize_mm != m_PixelSize_mm)
			return false;
		if (obj.m_SnapToEdges != m_SnapToEdges)
			return false;
		if (obj.m_SnapToObjects != m_SnapToObjects)
			return false;
		if (obj.m_ScaleWithBox != m_ScaleWithBox)
			return false;
		if (!intArrayEquals(m_TextBoxPos, obj.m_TextBoxPos))
			return false;
		if (obj.m_NotCalibrated != m_NotCalibrated)
			return false;
		
		if (!intArrayEquals(m_TextBoxContents, obj.m_TextBoxContents))
			return false;
		if (!booleanArrayEquals(m_TextBoxLineBreaks, obj.m_TextBoxLineBreaks))
			return false;
		if (!objectArrayEquals(m_CustomTexts, obj.m_CustomTexts))
			return false;

		if (obj.m_Background != m_Background)
			return false;
		if (obj.m_Foreground != m_Foreground)
			return false;
		if (obj.m_TextBoxAlpha != m_TextBoxAlpha)
			return false;
		if (obj.m_CropMode != m_CropMode)
			return false;
		if (obj.m_ExistingCrop != m_ExistingCrop)
			return false;
		if ((m_CropRec != null || obj.m_CropRec!= null) && (m_CropRec== null || !m_CropRec.equals(obj.m_CropRec) ))
			return false;
		if (obj.m_ShowMeasurements != m_ShowMeasurements)
			return false;
		if (obj.m_ShowAnnotations != m_ShowAnnotations)
			return false;
		if (obj.m_BorderWidth != m_BorderWidth)
			return false;
		if (obj.m_BorderHeight != m_BorderHeight)
			return false;
		if (obj.m_BorderRadius != m_BorderRadius)
			return false;
		if (obj.m_BorderEdge != m_BorderEdge)
			return false;
		if (obj.m_BorderFill != m_BorderFill)
			return false;
		if (obj.m_ShowTextBox != m_ShowTextBox)
			return false;
		if (obj.m_Visible != m_Visible)
			return false;
		if (obj.m_Editable != m_Editable)
			return false;
		if (obj.m_PureTextBox != m_PureTextBox)
			return false;
		if (obj.m_ImageType != m_ImageType)
			return false;
		if (obj.m_ImageSubType != m_ImageSubType)
			return false;
		if (obj.m_HeaderPos != m_HeaderPos)
			return false;
		if (obj.m_FooterPos != m_FooterPos)
			return false;
		
		return true;
	}
	
	/**
	 * Builds the copy through the constructor with a null image, which gives it the
	 * single-text-box defaults, then copies each field. Points, text-box arrays and the crop
	 * rectangle get new instances, so editing them on the copy leaves the original alone. The
	 * image, fonts, colours and cached images are shared. If a source array is null, the copy
	 * keeps the constructor's value, for example m_TextBoxPos {10}.
	 */
	@Override
	public Object clone() {
		LayoutObject obj = new LayoutObject(null, m_PE);
		obj.m_Image = m_Image;
		obj.m_X = m_X;
		obj.m_Y = m_Y;
		obj.m_Width = m_Width;
		obj.m_Height = m_Height;
		obj.m_Scale=m_Scale;
		if (m_TopLeft != null)
			obj.m_TopLeft=(Point) m_TopLeft.clone();
		if (m_TopRight != null)
			obj.m_TopRight=(Point) m_TopRight.clone();
		if (m_BottomLeft != null)
			obj.m_BottomLeft=(Point) m_BottomLeft.clone();
		if (m_BottomRight != null)
			obj.m_BottomRight=(Point) m_BottomRight.clone();
		obj.m_CurResizeDir=m_CurResizeDir;
		obj.m_PixelSize_mm=m_PixelSize_mm;
		obj.m_SnapToEdges=m_SnapToEdges;
		obj.m_SnapToObjects=m_SnapToObjects;
		obj.m_ScaleWithBox=m_ScaleWithBox;
		if (m_TextBoxPos != null)
			obj.m_TextBoxPos=m_TextBoxPos.clone();
		obj.m_NotCalibrated=m_NotCalibrated;
		if (m_TextBoxContents != null)
			obj.m_TextBoxContents=m_TextBoxContents.clone();
		if (m_TextBoxLineBreaks != null)
			obj.m_TextBoxLineBreaks=m_TextBoxLineBreaks.clone();
		if (m_CustomTexts != null)
			obj.m_CustomTexts=m_CustomTexts.clone();		
		obj.m_Font=m_Font;
		obj.m_Background=m_Background;
		obj.m_Foreground=m_Foreground;
		obj.m_TextBoxAlpha=m_TextBoxAlpha;
		obj.m_CropMode=m_CropMode;
		obj.m_ExistingCrop=m_ExistingCrop;
		if (m_CropRec != null) 
			obj.m_CropRec=new Rectangle2D.Double(m_CropRec.getX(), m_CropRec.getY(), m_CropRec.getWidth(), m_CropRec.getHeight());
		obj.m_ScreenImage=m_ScreenImage;
		obj.m_PaintedImage=m_PaintedImage;
		obj.m_ShowMeasurements=m_ShowMeasurements;
		obj.m_ShowAnnotations=m_ShowAnnotations;
		obj.m_BorderWidth=m_BorderWidth;
		obj.m_BorderHeight=m_BorderHeight;
		obj.m_BorderRadius=m_BorderRadius;
		obj.m_BorderEdge=m_BorderEdge;
		obj.m_BorderFill=m_BorderFill;
		obj.m_ShowTextBox=m_ShowTextBox;
		obj.m_Visible=m_Visible;
		obj.m_Editable=m_Editable;
		obj.m_PureTextBox=m_PureTextBox;
		obj.m_DisplayFont=m_DisplayFont;
		obj.m_ImageType=m_ImageType;
		obj.m_ImageSubType=m_ImageSubType;
		obj.m_HeaderPos=m_HeaderPos;
		obj.m_FooterPos=m_FooterPos;
		return obj;
	}
	
	/**
	 * Places the object at the left margin directly below the header, at scale 1.
	 */
	public LayoutObject(CDecodedImage Image, ImgPrintEditor _PE) {
		m_PE = _PE;
		m_Image = Image;
		
		// Default Scale/pos
		m_Scale = 1;
		m_X = m_PE.m_LeftMargin; 
		m_Y= m_PE.m_TopMargin + m_PE.m_HeaderHeight;
		if (Image != null) {
			m_NotCalibrated = !Image.getCImage().isCalibrated();
			m_PixelSize_mm = Image.getCImage().getCalibScale();
			
			// Size in mm follows from calibration. With a pixel size of 0.1 mm and a 1000 by 800
			// pixel image, the box is 100 by 80 mm.
			m_Width = m_PixelSize_mm * m_Image.getWidth() * m_Scale;		
			m_Height = m_PixelSize_mm * m_Image.getHeight() * m_Scale;	
			
			m_ImageType = Image.getImageType();
			m_ImageSubType = Image.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE);
			// A negative snapshot attribute is stored as 0, the same clamp getSaveObject applies.
			if (m_ImageSubType < 0)
				m_ImageSubType = 0;
		} 
		
		// Default Font 
		m_Font = RomexisLookAndFeel.getFont(); 
		// Uses the configured font size, with 12 both as the default and in place of any value
		// below 1.
		int FontSize = RxSettings.getGN(203, 12);
		if (FontSize < 1)
			FontSize = 12;
		// The common font is always bold at the chosen size.
		m_Font = m_Font.deriveFont(Font.BOLD, FontSize);

		// Default TextBoxes and Positions
		if (Image != null) {		
			// Both branches set identical contents, line breaks and labels. In m_DICOMMode the
			// boxes get other positions, full opacity and no background. Otherwise they get a
			// black background at 0.5 alpha.
			if (m_PE.m_DICOMMode) {
				m_TextBoxContents = new int[] {1, 3, 4, 5, 6, 0, 7, 8};	

				m_TextBoxLineBreaks = new boolean[] {false, false, false, false, false, false, false, false};
				// Labels are set for indices 1 to 6; indices 0 and 7 stay null.
				m_CustomTexts = new String[m_TextBoxContents.length];
				m_CustomTexts[1] = "kV";
				m_CustomTexts[2] = "mA";
				m_CustomTexts[3] = "s";
				m_CustomTexts[4] = "mGy×cm²";
				m_CustomTexts[5] = "Scale:";
				m_CustomTexts[6] = "%";

				m_TextBoxPos = new int[]    {11, 11, 11, 11, 11, 5, 5, 1};	
				m_TextBoxAlpha   = 1.0;
				m_Background=null;
				m_Foreground=Color.WHITE;

			} else {
				m_TextBoxContents = new int[] {1, 3, 4, 5, 6, 0, 7, 8};	
				m_TextBoxLineBreaks = new boolean[] {false, false, false, false, false, false, false, false};
				m_CustomTexts = new String[m_TextBoxContents.length];
				m_CustomTexts[1] = "kV";
				m_CustomTexts[2] = "mA";
				m_CustomTexts[3] = "s";
				m_CustomTexts[4] = "mGy×cm²";
				m_CustomTexts[5] = "Scale:";
				m_CustomTexts[6] = "%";

				m_TextBoxPos = new int[]    {10, 10, 10, 10, 10, 4, 4, 2};	
				m_TextBoxAlpha   = 0.5;
				m_Background=Color.BLACK;
				m_Foreground=Color.WHITE;
			}
			
		} else { // If there is no image, there is only the empty user editable text box
			// Without an image there is one box, with content 0 at position 10 and full opacity.
			// Its colours depend on m_DICOMMode.
			m_TextBoxContents = new int[] {0};	
			m_TextBoxLineBreaks = new boolean[] {false};
			m_CustomTexts = new String[m_TextBoxContents.length];
			m_TextBoxPos = new int[]    {10};	
			m_TextBoxAlpha   = 1.0;
			if (m_PE.m_DICOMMode) {
				m_Background=null;
				m_Foreground=Color.WHITE;
			} else {
				m_Background=Color.WHITE;
				m_Foreground=Color.BLACK;
			}

		}
		

	}
	
	/**
	 * Builds a save object from the current state. With an image, type and subtype are read again
	 * from the image, and a negative subtype is clamped to 0. Without an image, the stored fields
	 * are used.
	 */
	public ImgPrintEditorLayout getSaveObject() {
		ImgPrintEditorLayout ret = new ImgPrintEditorLayout();
		ret.setBackground(m_Background);
		ret.setBorderEdge(m_BorderEdge);
		ret.setBorderFill(m_BorderFill);
		ret.setBorderHeight(m_BorderHeight);
		ret.setBorderRadius(m_BorderRadius);
		ret.setBorderWidth(m_BorderWidth);
		ret.setCropRec(m_CropRec);
		ret.setCustomTexts(m_CustomTexts);
		ret.setFont(m_Font);
		ret.setForeground(m_Foreground);
		ret.setHeight(m_Height);
		if (m_Image != null) {
			ret.setImageType(m_Image.getImageType());
			int subtype = m_Image.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE);
			if (subtype < 0)
				subtype = 0;
			ret.setImageSubType(subtype);
		} else {
			ret.setImageType(m_ImageType);
			ret.setImageSubType(m_ImageSubType);
		}
		ret.setScale(m_Scale);
		ret.setTextBoxAlpha(m_TextBoxAlpha);
		ret.setTextBoxContents(m_TextBoxContents);
		ret.setTextBoxLineBreaks(m_TextBoxLineBreaks);
		ret.setTextBoxPos(m_TextBoxPos);
		ret.setWidth(m_Width);
		ret.setX(m_X);
		ret.setY(m_Y);
		ret.setHeaderPos(m_HeaderPos);
		ret.setFooterPos(m_FooterPos);
		// Flags are packed in a fixed order that setFromSaveObject reads back by the same index.
		// Index 8 holds the inverse of m_ScaleWithBox. A new flag must be appended here and read
		// at the matching index there.
		ret.setOptions(new boolean[] {m_SnapToEdges, m_SnapToObjects, m_ShowMeasurements, m_ShowAnnotations, m_ShowTextBox, m_Visible, m_Editable, m_PureTextBox, !m_ScaleWithBox});
		return ret;
	}
	
	/**
	 * Restores the fields written by getSaveObject. m_Image, m_PixelSize_mm, m_NotCalibrated, the
	 * corner points, the crop flags and m_DisplayFont keep their current values.
	 */
	public void setFromSaveObject(ImgPrintEditorLayout SO) {
		m_Background=SO.getBackground();
		m_BorderEdge=SO.getBorderEdge();
		m_BorderFill=SO.getBorderFill();
		m_BorderHeight=SO.getBorderHeight();
		m_BorderRadius=SO.getBorderRadius();
		m_BorderWidth=SO.getBorderWidth();
		m_CropRec=SO.getCropRec();
		m_CustomTexts=SO.getCustomTexts();
		m_Font=SO.getFont();
		m_Foreground=SO.getForeground();
		m_Height=SO.getHeight();
		m_ImageType=SO.getImageType();
		m_ImageSubType=SO.getImageSubType();
		m_Scale=SO.getScale();
		m_TextBoxAlpha=SO.getTextBoxAlpha();
		m_TextBoxContents=SO.getTextBoxContents();
		m_TextBoxLineBreaks=SO.getTextBoxLineBreaks();
		m_TextBoxPos=SO.getTextBoxPos();
		m_Width=SO.getWidth();
		m_X=SO.getX();
		m_Y=SO.getY();
		// Each flag is read only if the options array is long enough, so a shorter array leaves
		// the remaining flags as they are. With length 5, for example, m_Visible, m_Editable,
		// m_PureTextBox and m_ScaleWithBox are untouched.
		if (SO.getOptions().length > 0)
			m_SnapToEdges=SO.getOptions()[0];
		if (SO.getOptions().length > 1)
			m_SnapToObjects=SO.getOptions()[1];
		if (SO.getOptions().length > 2)
			m_ShowMeasurements=SO.getOptions()[2];
		if (SO.getOptions().length > 3)
			m_ShowAnnotations=SO.getOptions()[3];
		if (SO.getOptions().length > 4)
			m_ShowTextBox=SO.getOptions()[4];
		if (SO.getOptions().length > 5)
			m_Visible = SO.getOptions()[5];
		if (SO.getOptions().length > 6)
			m_Editable = SO.getOptions()[6];
		if (SO.getOptions().length > 7)
			m_PureTextBox = SO.getOptions()[7];
		// Read inverted, so true in the array means the image does not scale with the box.
		if (SO.getOptions().length > 8)
			m_ScaleWithBox = !SO.getOptions()[8];
		m_FooterPos = SO.getFooterPos();
		m_HeaderPos= SO.getHeaderPos();
	}
	
	/**
	 * Moves only m_X and m_Y; the size is unchanged. Checks run in sequence, each with a tolerance
	 * of 2 mm on either side. A later check sees the value an earlier one may already have
	 * snapped, and can override it.
	 */
	public void checkPosition(LinkedList<LayoutObject> objects) {
		// Working copies of the size, widened by the border during the second pass.
		double width = m_Width;
		double height = m_Height;
		
		// At least one corner on paper
		if (m_X+width-10 < 0)
			m_X = -width + 10;
		// Together with the horizontal checks, at least 10 mm stays on the page in each direction.
		// With width 50 and m_X = -45, m_X becomes -40. On a 210 mm wide page, m_X = 205 becomes
		// 200.
		if (m_Y+height-10 < 0)
			m_Y = -height + 10;
		if (m_X+10 > m_PE.m_PageWidth)
			m_X = m_PE.m_PageWidth - 10;
		if (m_Y+10 > m_PE.m_PageHeight)
			m_Y = m_PE.m_PageHeight - 10;
		
		// Second pass checks again with the border included
		for (int y=0; y<2; y++) {
			// Pass 1 moves the origin to the outer border corner and widens the box by the border
			// on both sides, so the border's outer edge snaps. With a 3 mm border, m_X 10 and
			// width 50, the box becomes m_X 7 and width 56. The block at the end of the loop
			// undoes this. With no border, pass 1 is skipped.
			if (y == 1) { // inflate by border for the second pass
				if (m_BorderWidth == 0 && m_BorderHeight == 0)
					break;
				m_X -= m_BorderWidth;
				m_Y -= m_BorderHeight;
				width = width + m_BorderWidth * 2;
				height = height + m_BorderHeight * 2;
			}
			
			if (m_SnapToEdges || m_SnapToObjects) {
				// snap to page edges
				if (m_SnapToEdges) {
					// A left or top edge within 2 mm of the page edge snaps to 0. For example, m_X
					// 1.5 becomes 0, while 2.5 stays.
					if (m_X >= -2 && m_X <= 2)
						m_X = 0;
					if (m_Y >= -2 && m_Y <= 2)
						m_Y = 0;			
					if (m_Y >= -2 && m_Y <= 2)
						m_Y = 0;			
					// Right and bottom edges snap by moving the origin, so the far edge lands on
					// the page edge: m_X = PageWidth - width.
					if (m_X + width >= m_PE.m_PageWidth-2 && m_X + width <= m_PE.m_PageWidth+2)
						m_X = m_PE.m_PageWidth-width;			
					if (m_Y + height >= m_PE.m_PageHeight-2 && m_Y + height <= m_PE.m_PageHeight+2)
						m_Y = m_PE.m_PageHeight-height;

					// inside margins
					if (m_X >= m_PE.m_LeftMargin-2 && m_X <= m_PE.m_LeftMargin+2)
						m_X = m_PE.m_LeftMargin;
					if (m_Y >= m_PE.m_TopMargin-2 && m_Y <= m_PE.m_TopMargin+2)
						m_Y = m_PE.m_TopMargin;			
					// The right edge snaps to the right margin line, again by moving m_X by the
					// width.
					if (m_X + width >= m_PE.m_PageWidth-m_PE.m_RightMargin-2 && m_X + width <= m_PE.m_PageWidth-m_PE.m_RightMargin+2)
						m_X = m_PE.m_PageWidth-m_PE.m_RightMargin-width;			
					if (m_Y + height >= m_PE.m_PageHeight-m_PE.m_BottomMargin-2 && m_Y + height <= m_PE.m_PageHeight-m_PE.m_BottomMargin+2)
						m_Y = m_PE.m_PageHeight-m_PE.m_BottomMargin-height;

					// At Header, Footer borders
					if (m_PE.m_ShowHeader && m_PE.m_HeaderHeight > 0) {
						// Runs only when the header is shown with a positive height. The top edge
						// snaps to the line under the header so the object sits just below it, or
						// the bottom edge snaps so it sits just above.
						if (m_Y >= m_PE.m_TopMargin+m_PE.m_HeaderHeight-2 && m_Y <= m_PE.m_TopMargin+m_PE.m_HeaderHeight+2)
							m_Y = m_PE.m_TopMargin + m_PE.m_HeaderHeight;		
						if (m_Y + height >= m_PE.m_TopMargin+m_PE.m_HeaderHeight-2 && m_Y + height <= m_PE.m_TopMargin+m_PE.m_HeaderHeight+2)
							m_Y = m_PE.m_TopMargin+m_PE.m_HeaderHeight-height;
					}
					if (m_PE.m_ShowFooter && m_PE.m_FooterHeight > 0) {
						// Same for the footer's upper line. This line is PageHeight - BottomMargin
						// - FooterHeight.
						if (m_Y >= m_PE.m_PageHeight-m_PE.m_BottomMargin - m_PE.m_FooterHeight - 2 && m_Y <= m_PE.m_PageHeight-m_PE.m_BottomMargin - m_PE.m_FooterHeight + 2)
							m_Y = m_PE.m_PageHeight-m_PE.m_BottomMargin - m_PE.m_FooterHeight;		
						if (m_Y + height >= m_PE.m_PageHeight-m_PE.m_BottomMargin - m_PE.m_FooterHeight - 2 && m_Y + height <= m_PE.m_PageHeight-m_PE.m_BottomMargin- m_PE.m_FooterHeight + 2)
							m_Y = m_PE.m_PageHeight-m_PE.m_BottomMargin- m_PE.m_FooterHeight-height;
					}
				}
				// snap to other objects
				if (m_SnapToObjects) {
					// Hidden or non-editable objects, and this object itself, are never snap
					// targets.
					for (LayoutObject elem : objects) {
						if (!elem.m_Visible || !elem.m_Editable)
							continue;
						if (elem == this)
							continue;
						double otherWidth = elem.m_Width;
						double otherHeight = elem.m_Height;
						// In pass 1 the other object's m_X and m_Y are shifted by its border and
						// restored at the end of that pass, so its stored position ends unchanged.
						// Nothing in between may leave the loop early.
						for (int x = 0; x<2; x++) { // Second pass checks again with the other object's border included
							if (x == 1) { // inflate other object by its border
								if (elem.m_BorderWidth == 0 && elem.m_BorderHeight == 0)
									break;
								elem.m_X -= elem.m_BorderWidth;
								elem.m_Y -= elem.m_BorderHeight;
								otherWidth = otherWidth + elem.m_BorderWidth * 2;
								otherHeight = otherHeight + elem.m_BorderHeight * 2;
							}

							// The left edge snaps to the other object's left or right edge. With
							// the other object at x 50 and width 40, m_X 91 becomes 90, placing
							// this object directly beside it.
							if (m_X >= elem.m_X-2 && m_X <= elem.m_X+2)
								m_X = elem.m_X;
							if (m_X >= elem.m_X+otherWidth-2 && m_X <= elem.m_X+otherWidth+2)
								m_X = elem.m_X+otherWidth;			

							if (m_Y >= elem.m_Y-2 && m_Y <= elem.m_Y+2)
								m_Y = elem.m_Y;			
							if (m_Y >= elem.m_Y+otherHeight-2 && m_Y <= elem.m_Y+otherHeight+2)
								m_Y = elem.m_Y+otherHeight;			


							// The right edge snaps to the other object's edges by moving m_X. With
							// width 30 and the other object at x 50, m_X 21 gives a right edge of
							// 51, so m_X becomes 20.
							if (m_X + width >= elem.m_X-2 && m_X + width <= elem.m_X+2)
								m_X = elem.m_X-width;			
							if (m_X + width >= elem.m_X+otherWidth-2 && m_X + width <= elem.m_X+otherWidth+2)
								m_X = elem.m_X+otherWidth-width;			

							// Vertical counterpart: the bottom edge snaps to the other object's
							// top or bottom edge by moving m_Y.
							if (m_Y + height >= elem.m_Y-2 && m_Y + height <= elem.m_Y+2)
								m_Y = elem.m_Y-height;			
							if (m_Y + height >= elem.m_Y+otherHeight-2 && m_Y + height <= elem.m_Y+otherHeight+2)
								m_Y = elem.m_Y+otherHeight-height;

							if (x == 1) { // restore the other object's unbordered values
								elem.m_X += elem.m_BorderWidth;
								elem.m_Y += elem.m_BorderHeight;
								otherWidth = otherWidth - elem.m_BorderWidth * 2;
								otherHeight = otherHeight - elem.m_BorderHeight * 2;
							}
						}
					}
				}
			}
			if (y == 1) { // remove border again
				m_X += m_BorderWidth;
				m_Y += m_BorderHeight;
				width = width - m_BorderWidth * 2;
				height = height - m_BorderHeight * 2;
			}
		}

	}

}
