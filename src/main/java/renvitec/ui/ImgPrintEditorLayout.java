/*
 * Serializable bag of settings for one placed image: position, size, scale, crop rectangle,
 * colours, font, border, text-box settings and a set of option flags. Fields are package-private
 * and are reached through plain getters and setters that do no checks or copies. The arrays and
 * the crop rectangle returned by a getter are the very objects stored here, so changing them
 * changes this layout.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public class ImgPrintEditorLayout implements Serializable {
	/**
	 * Set explicitly, so Java serialization does not derive an identifier from the class shape;
	 * older saved data still loads after fields change, with new fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Numeric fields default to 0 and object fields to null until set, and the getters return
	 * those defaults unchanged.
	 */
	int m_ImageType;
	int m_HeaderPos;
	int m_FooterPos;
	int m_ImageSubType;
	double m_X;
    double m_Y;
    double m_Width;
    double m_Height;
    double m_Scale;
    double m_TextBoxAlpha;
    double m_BorderWidth;
	double m_BorderHeight;
	double m_BorderRadius;
    /**
     * The text-box arrays and custom texts start null and are set only through their setters;
     * nothing here checks that their lengths agree.
     */
    int[] m_TextBoxPos;
    int[] m_TextBoxContents;
    boolean[] m_TextBoxLineBreaks;
    String[] m_CustomTexts;
    Font m_Font;
    /**
     * A mutable Rectangle2D.Double that getCropRec returns without copying; null until set.
     */
    Rectangle2D.Double m_CropRec;
    Color m_Background;
    Color m_Foreground;
    Color m_BorderEdge;
    Color m_BorderFill;
	/**
	 * Starts as nine false flags. setOptions puts in the caller's array as it is, of any length or
	 * null, so after that call the array need not have nine entries.
	 */
	boolean[] m_Options = new boolean[9];
	
	public int getImageType() {
		return m_ImageType;
	}
	public void setImageType(int m_ImageType) {
		this.m_ImageType = m_ImageType;
	}
	public int getImageSubType() {
		return m_ImageSubType;
	}
	public void setImageSubType(int m_ImageSubType) {
		this.m_ImageSubType = m_ImageSubType;
	}
	public int getHeaderPos() {
		return m_HeaderPos;
	}
	public void setHeaderPos(int m_HeaderPos) {
		this.m_HeaderPos = m_HeaderPos;
	}
	public int getFooterPos() {
		return m_FooterPos;
	}
	public void setFooterPos(int m_FooterPos) {
		this.m_FooterPos = m_FooterPos;
	}
	public double getX() {
		return m_X;
	}
	public void setX(double m_X) {
		this.m_X = m_X;
	}
	public double getY() {
		return m_Y;
	}
	public void setY(double m_Y) {
		this.m_Y = m_Y;
	}
	public double getWidth() {
		return m_Width;
	}
	public void setWidth(double m_Width) {
		this.m_Width = m_Width;
	}
	public double getHeight() {
		return m_Height;
	}
	public void setHeight(double m_Height) {
		this.m_Height = m_Height;
	}
	public double getScale() {
		return m_Scale;
	}
	public void setScale(double m_Scale) {
		this.m_Scale = m_Scale;
	}
	public double getTextBoxAlpha() {
		return m_TextBoxAlpha;
	}
	public void setTextBoxAlpha(double m_TextBoxAlpha) {
		this.m_TextBoxAlpha = m_TextBoxAlpha;
	}
	public double getBorderWidth() {
		return m_BorderWidth;
	}
	public void setBorderWidth(double m_BorderWidth) {
		this.m_BorderWidth = m_BorderWidth;
	}
	public double getBorderHeight() {
		return m_BorderHeight;
	}
	public void setBorderHeight(double m_BorderHeight) {
		this.m_BorderHeight = m_BorderHeight;
	}
	public double getBorderRadius() {
		return m_BorderRadius;
	}
	public void setBorderRadius(double m_BorderRadius) {
		this.m_BorderRadius = m_BorderRadius;
	}
	public int[] getTextBoxPos() {
		return m_TextBoxPos;
	}
	public void setTextBoxPos(int[] m_TextBoxPos) {
		this.m_TextBoxPos = m_TextBoxPos;
	}
	public int[] getTextBoxContents() {
		return m_TextBoxContents;
	}
	public void setTextBoxContents(int[] m_TextBoxContents) {
		this.m_TextBoxContents = m_TextBoxContents;
	}
	public boolean[] getTextBoxLineBreaks() {
		return m_TextBoxLineBreaks;
	}
	public void setTextBoxLineBreaks(boolean[] m_TextBoxLineBreaks) {
		this.m_TextBoxLineBreaks = m_TextBoxLineBreaks;
	}
	public String[] getCustomTexts() {
		return m_CustomTexts;
	}
	public void setCustomTexts(String[] m_CustomTexts) {
		this.m_CustomTexts = m_CustomTexts;
	}
	public Font getFont() {
		return m_Font;
	}
	public void setFont(Font m_Font) {
		this.m_Font = m_Font;
	}
	public Rectangle2D.Double getCropRec() {
		return m_CropRec;
	}
	public void setCropRec(Rectangle2D.Double m_CropRec) {
		this.m_CropRec = m_CropRec;
	}
	public Color getBackground() {
		return m_Background;
	}
	public void setBackground(Color m_Background) {
		this.m_Background = m_Background;
	}
	public Color getForeground() {
		return m_Foreground;
	}
	public void setForeground(Color m_Foreground) {
		this.m_Foreground = m_Foreground;
	}
	public Color getBorderEdge() {
		return m_BorderEdge;
	}
	public void setBorderEdge(Color m_BorderEdge) {
		this.m_BorderEdge = m_BorderEdge;
	}
	public Color getBorderFill() {
		return m_BorderFill;
	}
	public void setBorderFill(Color m_BorderFill) {
		this.m_BorderFill = m_BorderFill;
	}
	public void setOptions(boolean[] options) {
		m_Options = options;
	}
	public boolean[] getOptions() {
		return m_Options;
	}
}
