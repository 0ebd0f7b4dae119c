package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import belsatec.printing.RomexisHeader;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import renvitec.tools.ImagePaintTools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxSettings;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImage;
import sellemex.types.CImplant;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
	protected double m_PageWidth = 297.0; // (mm)
	protected double m_PageHeight = 210.0; // (mm) default A4 dimensions
	double m_PointInMM = 0.3527;  // 1 pt in mm.
	protected double m_TopMargin = 10.0; // (mm)
	protected double m_BottomMargin = 10.0;
	protected double m_LeftMargin = 10.0;
	protected double m_RightMargin = 10.0;
	protected double m_HeaderHeight = 25.4;  // 1 inch
	protected double m_FooterHeight = 25.4;
	protected boolean m_ShowHeader = true;
	protected boolean m_ShowFooter = true;
	protected boolean m_DICOMMode = false;
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	
	private Color m_PageBackground; // color for the page background
	LayoutObject m_Selected;
	JCheckBox m_ShowTextBox;	

	private STLSplitter m_STLSplitter;
	
	class EditorPane extends JPanel implements TableModelListener
	{
		volatile boolean m_Printing;
		volatile boolean m_SmallPrinting;
		int m_PrintWidth;
		int m_PrintHeight;
		double m_Scale;
		int m_TranslateX;
		int m_TranslateY;
		public volatile boolean m_Painting = false;
		
		public void paintInner(Graphics g)
		{
			m_Painting = true;
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if(m_Printing && !m_SmallPrinting)
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			else
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setColor(Color.BLACK);
			g2.getStroke();
			float dash[] = { 1.0f, 2.0f };
			g2.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, dash, 0.0f));
			double panelWidth = m_Printing ? m_PrintWidth : getWidth();
			double panelHeight = m_Printing ? m_PrintHeight : getHeight();
			double scale = 1.0;
			//determine the scale such that the whole page fits the pane
			scale = Math.min(panelWidth / m_PageWidth, panelHeight / m_PageHeight);
			m_Scale = scale;
			Rectangle ed = new Rectangle(0, 0, (int)(m_PageWidth * scale), (int)(m_PageHeight * scale));
			m_TranslateX = (int)((panelWidth - ed.width) / 2.0);
			m_TranslateY = (int)((panelHeight - ed.height) / 2.0);
			g2.translate(m_TranslateX, m_TranslateY);
			if(m_PageBackground == null)
			{
				if(m_DICOMMode)
					g2.setColor(Color.BLACK);
				else
					g2.setColor(Color.WHITE);
			}
			else
				g2.setColor(m_PageBackground);
			g2.fillRect(0, 0, ed.width, ed.height);
			g2.setColor(Color.GRAY);
			if(!m_Printing)
			{
				//paint the margin area
				g2.drawRect((int)(m_LeftMargin * scale + .5), (int)(m_TopMargin * scale + .5), (int)((m_PageWidth - m_LeftMargin - m_RightMargin) * scale + .5), (int)((m_PageHeight - m_TopMargin - m_BottomMargin) * scale + .5));
				if(m_ShowHeader && m_HeaderHeight > 0)
				{
					if(m_DICOMMode)
						g2.setColor(Color.LIGHT_GRAY);
					else 
						g2.setColor(Color.DARK_GRAY);
					g2.drawLine(0, (int)((m_HeaderHeight + m_TopMargin)* scale + 0.5), (int)(m_PageWidth * scale + 0.5), (int)((m_HeaderHeight + m_TopMargin)* scale + 0.5));
				}
				if(m_ShowFooter && m_FooterHeight > 0)
				{
					if(m_DICOMMode)
						g2.setColor(Color.LIGHT_GRAY);
					else
						g2.setColor(Color.DARK_GRAY);
					g2.drawLine(0, (int)((m_PageHeight - m_FooterHeight - m_BottomMargin)* scale + 0.5), (int)(m_PageWidth * scale + 0.5), (int)((m_PageHeight - m_FooterHeight - m_BottomMargin)* scale + 0.5));
				}
			}		
			g2.setStroke(new BasicStroke(2.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{2.0f,1.0f}, 0.0f));
			for(LayoutObject obj : m_Layout)
			{
				if(!obj.m_Visible)
					continue;
				double width, height;
				if (obj.m_Image != null)
				{
					// Images are sized from their pixel size in mm; other objects use m_Width and
					// m_Height in mm. Both are then multiplied by the object scale and the page
					// scale.
					width = obj.m_PixelSize_mm * obj.m_Image.getWidth() * obj.m_Scale * scale;
					height = obj.m_PixelSize_mm * obj.m_Image.getHeight() * obj.m_Scale * scale;
				}
				else
				{
					width = obj.m_Width * obj.m_Scale * scale;
					height = obj.m_Height * obj.m_Scale * scale;
				}
				int x = (int)(obj.m_X * scale + 0.5);
				int y = (int)(obj.m_Y * scale + 0.5);
				int w = (int)(width + 0.5);
				int h = (int)(height + 0.5);
				// Objects that round to zero or negative size are logged and skipped, since the
				// buffers created below need positive dimensions.
				if(w <= 0 || h <= 0)
				{
					System.out.println("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:" + w +":h:" + h);
					continue;
				}
				if (obj.m_Image != null)
				{
					if (obj.m_PaintedImage == null)
					{
					}
					// The cached screen image is rebuilt only when missing or when the on-page
					// size in pixels changes, so repaints at the same zoom reuse it.
					if(obj.m_ScreenImage == null || obj.m_ScreenImage.getWidth(null) != w || obj.m_ScreenImage.getHeight(null) != h)
					{
						int fontSize = RxSettings.getGN(203, 12);
						if (fontSize < 1)
							fontSize = 12; //a font size below 1 falls back to 12
						// Font size for the burned-in annotations, in image pixels: points are
						// converted to mm and divided by the mm one image pixel covers at the
						// object's scale, so the text keeps its point size on paper.
						double fontScale = (fontSize * m_PointInMM /(obj.m_PixelSize_mm * obj.m_Scale));
						// During small printing an already painted image is reused, which skips
						// repainting the annotations.
						if (m_SmallPrinting == false || obj.m_PaintedImage == null)
						{
							ImageView view = new ImageView(obj.m_Image);
							view.setShowAnnotationsMode(obj.m_ShowAnnotations);
							view.setShowMeasurementsMode(obj.m_ShowMeasurements);
							CImage ci = obj.m_Image.getCImage();
							LinkedList<CImplant> implants = ci.getImplants();
							if (implants.size() > 0)
							{
								Vector<ImplantShape2D> shapes = new Vector<ImplantShape2D>();
								double scale2 = ci.getCalibScale();
								// implants was already dereferenced above, so this check can only
								// be reached with a non-null list.
								if(implants != null)
								{
									for (CImplant implant : implants)
									{
										if(implant.isDeleted())
											continue;
										ImplantShape2D shape2d = new ImplantShape2D(implant, scale2);
										String file = implant.getImplant().getSourceFile();
										// Voxel data is attached only when the implant has a
										// source file.
										if(file != null)
											shape2d.setVoxelBytes(m_STLSplitter.getVoxelBytes(file));
										shapes.add(shape2d);
									}
								}
								view.updateImplants(shapes);
							}
							obj.m_PaintedImage = ImagePaintTools.getPaintedImage(obj.m_Image, view, -1.0, (int)(fontScale + .5), false, false, m_DICOMMode == false, false);
						}
						// The screen copy is pre-scaled to exactly w x h for drawing at 1:1; when
						// printing the full-resolution painted image is kept and scaled by
						// drawImage instead.
						if(!(m_Printing || m_SmallPrinting))
						{
							obj.m_ScreenImage = new BufferedImage(w, h, ((BufferedImage)obj.m_PaintedImage).getType());
							Graphics2D g2d = (Graphics2D) obj.m_ScreenImage.getGraphics();
							// This branch only runs when not printing, so the bilinear hint is
							// always the one chosen here.
							if(m_Printing && m_SmallPrinting == false) 
								g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
							else
								g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							g2d.drawImage(obj.m_PaintedImage, 0, 0, w, h, null);
							g2d.dispose();
						}
						else
						{
							obj.m_ScreenImage = obj.m_PaintedImage;
						}
					}
				
					if (obj.m_CropRec != null)
					{
						g2.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{2.0f,1.0f}, 0.0f));
						double imgWidth = obj.m_PixelSize_mm * obj.m_CropRec.getWidth() * obj.m_Scale * scale;
						double imgHeight = obj.m_PixelSize_mm * obj.m_CropRec.getHeight() * obj.m_Scale * scale;
						double cropX = obj.m_PixelSize_mm * obj.m_CropRec.getX() * obj.m_Scale * scale;
						double cropY = obj.m_PixelSize_mm * obj.m_CropRec.getY() * obj.m_Scale * scale;

						int x1 = (int)(((obj.m_X * scale) + cropX) + 0.5);
						int y1 = (int)(((obj.m_Y * scale) + cropY) + 0.5);
						int w1 = (int)(imgWidth + 0.5);
						int h1 = (int)(imgHeight + 0.5);
						// In crop mode on screen the whole image is shown with the area outside
						// the crop darkened and corner handles drawn; otherwise only the cropped
						// part is drawn, at the object's position.
						if (obj.m_CropMode && (!m_Printing || m_SmallPrinting))
						{
							if(m_SmallPrinting)
								g.drawImage(obj.m_ScreenImage, x, y, w, h, null);
							else
								g.drawImage(obj.m_ScreenImage, x, y, null);
							Composite save = g2.getComposite();
							g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f));
							g2.setColor(Color.BLACK);
							if (y1 - y > 0)
								g2.fillRect(x, y, w, y1 - y);
							if(y + h - (y1 + h1) > 0)
								g2.fillRect(x, y1 + h1, w, y + h - (y1 + h1));
							if(x1 - x > 0)
								g2.fillRect(x, y1, x1 - x, h1);
							if(x + w - (x1 + w1) > 0)
								g2.fillRect(x1 + w1, y1, x + w - (x1 + w1), h1);
							g2.setComposite(save);
							g.setColor(Color.BLUE.brighter());
							g.drawRect(x1, y1, w1, h1);
							g.setColor(Color.GRAY);
							g.fillRect(x1 - 2, y1 - 2, 5, 5);
							g.fillRect(x1 + w1 - 3, y1 - 2, 5, 5);
							g.fillRect(x1 + w1 - 3, y1 + h1 - 3, 5, 5);
							g.fillRect(x1 - 2, y1 + h1 - 3,5, 5);
						}
						else
						{
							// The border and any selection frame then follow the cropped size, not
							// the full image.
							w = w1;
							h = h1;
							drawBorder(g, obj, x, y, w, h);
							if(obj.m_ScreenImage != null)
							{
								if(m_Printing || m_SmallPrinting)
								{
									// When printing, m_ScreenImage is the full-size painted image,
									// so the crop rectangle in page pixels is mapped back to
									// source pixels by the image width over its on-page width.
									double f = obj.m_Image.getWidth() / width;
									g.drawImage(obj.m_ScreenImage, x, y, x + w1,y + h1, (int)(cropX * f), (int)(cropY * f),(int)((cropX + w1) * f), (int)((cropY + h1) * f), null);
								}
								else
									g.drawImage(obj.m_ScreenImage, x, y, x + w1, y + h1, (int)cropX, (int)cropY, (int)cropX + w1, (int)cropY + h1, null);
							}
						}
					}
					else
					{
						drawBorder(g, obj, x, y, w, h);
						if(obj.m_ScreenImage != null)
						{
							if(m_Printing || m_SmallPrinting)
								g.drawImage(obj.m_ScreenImage, x, y, w, h, null);
							else
								g.drawImage(obj.m_ScreenImage, x, y, null);
						}
					}
				}
				else
				{
					// On screen, empty image slots show a placeholder label and a dotted frame;
					// this is left out of printing.
					if (obj.m_PureTextBox == false && obj.m_ImageType != 0 && m_Printing == false)
					{
						drawBorder(g, obj, x, y, w, h);
						String txt = getImageRefText(obj);
						if(m_PageBackground == null)
						{
							if(m_DICOMMode)
								g.setColor(Color.WHITE);
							else
								g.setColor(Color.BLACK);
						}
						else
							g.setColor(new Color(255 - m_PageBackground.getRed(), 255 - m_PageBackground.getGreen(), 255 - m_PageBackground.getBlue()));
						g.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 16));
						int tWidth = (int) ((Graphics2D)g).getFontMetrics().stringWidth(txt);
						int tHeight = (int) g.getFontMetrics().getHeight();
						g.drawString(txt, x + w / 2 - tWidth / 2, y + h / 2 - tHeight / 2);
						g2.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{1.0f,2.0f}, 0.0f));
						g2.drawRect(x, y, w, h);
					}
					else
						drawBorder(g, obj, x, y, w, h);
				}
				// Not read in this method.
				double mmToPixel = m_PageHeight / ed.height;
				if (obj.m_TextBoxContents != null && obj.m_TextBoxContents.length > 0 && obj.m_ShowTextBox)
				{
					Composite save = g2.getComposite();
					if (obj.m_TextBoxAlpha < 1.0)
						g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, (float)obj.m_TextBoxAlpha));
					int fontSize = obj.m_Font.getSize();
					if (fontSize < 1)
						fontSize = 6;
					// Text boxes keep their point size on paper: a 12 pt font with m_Scale 3 px/mm
					// becomes about 12.7 px.
					double fontScale = (fontSize * m_PointInMM * m_Scale);
					obj.m_DisplayFont = obj.m_Font.deriveFont((float) fontScale);
					g.setFont(obj.m_DisplayFont);
					int lineSpacing = (int)g.getFontMetrics().getHeight();
					// Text boxes are laid out per anchor position 0..12 around or inside the
					// object; each item is placed by its m_TextBoxPos, and position 2 keeps the
					// object's top-left corner.
					for (int ix = 0; ix < 13; ix++)
					{
						int lineInc = lineSpacing + 2;
						LinkedList<String> textLines = new LinkedList<String>();
						int cnt = obj.m_TextBoxContents.length;
						int numLines = 0;
						String line = "";
						int highLine = -1;
						int cnt2 = 0;
						int logoHeight = 0;
						int logoWidth = 0;
						int logLine = -1;
						Image logo = null;
						for (int i = 0; i < cnt; i++)
						{
							if (obj.m_TextBoxPos[i] != ix)
								continue;
							cnt2++;
							if (obj.m_TextBoxContents[i] == 15)
							{
								logo = RomexisHeader.getClientLogo();
								if(logo != null)
								{
									logoHeight = logo.getHeight(null);
									logoWidth = logo.getWidth(null);
									logLine = numLines;
								}
							}
							if (obj.m_TextBoxContents[i] == 14)
							{
								logo = RomexisHeader.getRomexisLogo();
								if(logo != null)
								{
									logoHeight = logo.getHeight(null);
									logoWidth = logo.getWidth(null);
									logLine = numLines;
								}
							}
							if (obj.m_TextBoxContents[i] == 16)
							{
								logo = RomexisHeader.getFooter();
								if(logo != null)
								{
									logoHeight = logo.getHeight(null);
									logoWidth = logo.getWidth(null);
									logLine = numLines;
								}
							}
							// Item 10 can produce several lines; all but the last are emitted as
							// is, and the last one stays open so following items join it.
							if (obj.m_TextBoxContents[i] == 10)
							{
								String newPar = addPar("", obj.m_TextBoxContents[i], obj);
								if (newPar.trim().length() > 0)
								{
									String newLines[] = newPar.split("\n");
									textLines.add(line + newLines[0]);
									String last = "";
									numLines++;
									for (int i2 = 1; i2 < newLines.length - 1; i2++)
									{
										textLines.add(newLines[i2]);
										numLines++;
									}
									if (newLines.length > 1)
										last = newLines[newLines.length - 1];
									if(obj.m_CustomTexts[i] != null)
										last += obj.m_CustomTexts[i];
									line = last + " ";
								}
							}
							else
							{
								int len = line.length();
								line = addPar(line, obj.m_TextBoxContents[i], obj);
								// Custom text is appended only when the item produced text, or
								// always for item 0.
								if (len != line.length() || obj.m_TextBoxContents[i] == 0)
								{
									if (obj.m_PureTextBox)
									{
										if (obj.m_CustomTexts[i].trim().length() > 0)
										{
											String txt[] = obj.m_CustomTexts[i].split("\n");
											for (String txt2 : txt)
											{
												String txtLines[] = lineWrap(txt2, g, w - 10, true);
												for (String txt3 : txtLines)
												{
													textLines.add(line + txt3);
													line = "";
													numLines++;
												}
											}
										}
									}
									else
									{
										if(obj.m_CustomTexts[i] != null)
											line += obj.m_CustomTexts[i];
									}
									line += " ";
								}
							}
							if (obj.m_TextBoxContents[i] == 17)
								highLine = numLines;
							// A line break after the last item is skipped, since the final line is
							// added after the loop anyway.
							if (obj.m_TextBoxLineBreaks[i] == true && i < cnt - 1)
							{
								textLines.add(line);
								line = "";
								numLines++;
							}
						}
						if (cnt2 != 0)
						{
							//add the last line as well
							textLines.add(line);
							boolean allEmpty = true;
							for (String l : textLines)
							{
								if (l.trim().length() > 0)
								{
									allEmpty = false;
									break;
								}
							}
							// A position that holds only empty text and no logo draws nothing; a
							// logo alone gets no extra line increment.
							if (!allEmpty || logo != null)
							{
								if (allEmpty)
									lineInc = 0;
								if(logo != null)
								{
									// Scales the logo so it fits inside the object's box: a
									// 400x100 logo in a 200x300 box gives s = max(100/300,
									// 400/200) = 2, so it is drawn 200x50. A logo smaller than the
									// box is enlarged the same way.
									double s = Math.max((double) logoHeight / h, (double) logoWidth / w);
									logoWidth /= s;
									logoHeight /= s;
								}
								String lastLine = "";
								int tHeight;
								if (obj.m_PureTextBox == false)
								{
									//calculate height
									tHeight = lineInc + numLines * (lineSpacing + 2) + logoHeight;
								}
								else
									tHeight = lineInc + numLines * lineSpacing + logoHeight;
								
								// Box width is at least 10 px, or the logo width, widened to the
								// longest rendered line plus 4 px of padding.
								int tWidth = logoWidth > 0 ? logoWidth : 10;
								for (String l : textLines)
								{
									//get rendered size of string
									int sWidth = (int)g.getFontMetrics().getStringBounds(l, g).getWidth() + 4;
									if(sWidth > tWidth)
										tWidth = sWidth;
								}
								
								int tx = x;
								int ty = y;
								
								switch (ix)
								{
								case 0:
									tx = x - tWidth;
									break;

								case 1:
									ty = y - tHeight;
									break;

								case 3:
									tx = x + w;
									break;

								case 4:
									tx = x + w - tWidth;
									break;

								case 5:
									tx = x + w - tWidth;
									ty = y - tHeight;
									break;

								case 6:
									tx = x + w;
									ty = y + h - tHeight;
									break;

								case 7:
									tx = x + w - tWidth;
									ty = y + h;
									break;

								case 8:
									tx = x + w - tWidth;
									ty = y + h - tHeight;
									break;

								case 9:
									tx = x - tWidth;
									ty = y + h - tHeight;
									break;

								case 10:
									ty = y + h - tHeight;
									break;

								case 11:
									ty = y + h;
									break;

								case 12:
									tx = x + w / 2 - tWidth / 2;
									ty = y + h / 2 - tHeight / 2;
									break;

								default:
									break;
								}
								if (allEmpty == false && obj.m_Background != null)
								{
									g.setColor(obj.m_Background);
									g.fillRect(tx, ty, tWidth, tHeight);
								}
								if (obj.m_Foreground != null)
									g.setColor(obj.m_Foreground);
								int textOffset = g.getFontMetrics().getLeading() + g.getFontMetrics().getAscent();
								int ty1 = ty + textOffset;
								int cnt3 = 0;
								for (String l : textLines)
								{
									if (l.trim().length() > 0)
									{
										if (l.indexOf("\t") >= 0)
										{
											//tab stops are placed every 3.5 maximum character advances
											double sChars = g.getFontMetrics().getMaxAdvance() * 3.5;
											String segs[] = l.split("\t");
											int tx1 = tx + 4;
											for (String s2 : segs)
											{
												int maxWidth = 0;
												if (s2.indexOf("\u2588") >= 0) //a hex color value follows this character
												{
													String splt[] = s2.split("\u2588");
													int splWidth = 0;
													if(splt != null && splt.length > 0)
													{
														g.drawString(splt[0], tx1, ty1);
													}
													if (splt != null && splt.length > 1)
													{
														splWidth = g.getFontMetrics().stringWidth(splt[0]);
														Color rem = g.getColor();
														int colorVal = 0;
														try
														{
															// The last character of the text after the marker is
															// dropped before the hex is parsed; a parse failure
															// is printed and leaves the color at 0, so the
															// swatch is drawn black.
															colorVal = (int)Long.parseLong(new String(splt[1].substring(0,splt[1].length() - 1)), 16);
														}
														catch (NumberFormatException nfe)
														{
															nfe.printStackTrace(System.out);
														}
														String  colorStr = Integer.toHexString(colorVal);
														g.setColor(new Color(colorVal));
														g.drawString("\u2588", tx1 + splWidth, ty1);
														splWidth += g.getFontMetrics().stringWidth("\u2588 ");
														g.setColor(rem);
														// The remaining text starts after the hex digits
														// plus one character, using the length of the
														// re-formatted value; leading zeros in the source
														// would make this offset differ from the parsed
														// text.
														String remStr = splt[1].substring(colorStr.length() + 1, splt[1].length());
														g.drawString(remStr, tx1 + splWidth, ty1);
														splWidth += g.getFontMetrics().stringWidth(remStr);
													}
													maxWidth = splWidth;
												}
												else
												{
													g.drawString(s2, tx1, ty1);
													maxWidth = g.getFontMetrics().stringWidth(s2);
												}
												// Advances to the next tab stop past the drawn
												// segment: with sChars 35 and a 50 px segment,
												// 50/35+1 truncates to 2, so the next segment starts
												// 70 px further; even an empty segment moves one
												// full stop.
												tx1 += (int)(sChars * (int)(maxWidth / sChars + 1));
											}
										}
										else
											g.drawString(l, tx + 4, ty1);
									}
									if (cnt3 == highLine)
									{
										if (m_Printing && m_SmallPrinting == false)
											g2.setStroke(new BasicStroke(4.0f));
										else
											g2.setStroke(new BasicStroke(1.0f));
										int ly = ty1 + 4;
										g2.drawLine(x, ly, x + w - 1, ly);
										g2.drawLine(x, ly, x, ly - lineSpacing / 4);
										g2.drawLine(x + w - 1, ly, x + w - 1, ly - lineSpacing / 4);
										double tickDist = 10.0;
										if (obj.m_Image != null)
										{
											double imgWidthMm = obj.m_PixelSize_mm * obj.m_Image.getWidth();
											// With an image the pixel size cancels out, leaving
											// m_Scale * scale * 10, the on-screen length of 10 mm
											// of the image at its print scale.
											tickDist = obj.m_PixelSize_mm * obj.m_Scale * scale * obj.m_Image.getWidth() / imgWidthMm * 10.0;
										}
										// Computed but not read below; the tick loop steps by
										// tickDist directly.
										int step = (int)(w / (int)(tickDist + 0.5));
										int y3 = 0;
										int i = 0;
										// Draws a tick every tickDist pixels, skipping position 0
										// and stopping before the right end, which already has an
										// end tick.
										while (true)
										{
											if (y3 > 0)
												g2.drawLine(x + y3, ly - 1, x + y3, ly - lineSpacing / 8 - 1);
											i++;
											y3 = (int)(i * tickDist + 0.5);
											if (y3 >= w - 1)
												break;
										}
									}
									if(cnt3 == logLine && logo != null)
									{
										g2.drawImage(logo, tx, ty1 - textOffset, logoWidth, logoHeight, null);
										ty1 += logoHeight;
									}
									else
									{
										if(obj.m_PureTextBox)
											ty1 += lineSpacing;
										else
											ty1 += (lineSpacing + 2);
									}
									cnt3++;
								}
							}
						}
					}
					g2.setComposite(save);
				}
				// Handle corners are stored here so hit testing uses the geometry last drawn; they
				// are only updated while on screen.
				if(obj == m_Selected && !m_Printing)
				{
					g2.setStroke(new BasicStroke(3.0f));
					obj.m_TopLeft = new Point(x, y);
					obj.m_TopRight = new Point(x + w - 1, y);
					obj.m_BottomLeft = new Point(x, y + h - 1);
					obj.m_BottomRight = new Point(x + w - 1, y + h - 1);
					g.setColor(LAFConstants.BACKGROUND);
					g.drawRoundRect(x, y, w -1, h - 1, 6, 6);
					if(obj.m_CropMode == false)
					{
						g.setColor(Color.GRAY);
						g.fillRect(x - 2, y - 2, 5, 5);
						g.fillRect(x + w - 3, y - 2, 5, 5);
						g.fillRect(x + w - 3, y + h -3, 5, 5);
						g.fillRect(x - 2, y + h -3, 5, 5);
					}
				}
			}	
			// The translation is undone first because the shading is drawn in pane coordinates
			// around the centered page.
			if(!m_Printing)
			{
				//shade the pane area outside the page
				g2.translate(-m_TranslateX, -m_TranslateY);
				g2.setColor(Color.GRAY);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				if(m_TranslateY > 0)
				{
					g2.fillRect(0,  0, (int)panelWidth, m_TranslateY);
					// The bottom strip has the same height as the top one, since centering leaves
					// equal space on both sides.
					g2.fillRect(0, m_TranslateY + ed.height, (int)panelWidth, m_TranslateY);
				}
				if(m_TranslateX > 0)
				{
					g2.fillRect(0,  0, m_TranslateX, (int)panelHeight);
					g2.fillRect(m_TranslateX + ed.width, 0, m_TranslateX, (int)panelHeight);
				}
			}
			m_Painting = false;
		}
		
		private void drawBorder(Graphics g, LayoutObject obj, int x, int y, int w, int h)
		{
			// No border is drawn unless at least one border size is positive.
			if(obj.m_BorderWidth <= 0 && obj.m_BorderHeight <= 0)
				return;
			int bw = (int)(obj.m_BorderWidth * m_Scale + 0.5);
			int bh = (int)(obj.m_BorderHeight * m_Scale + 0.5);
			int rb = (int)(obj.m_BorderRadius * m_Scale + 0.5);
			if(obj.m_BorderFill != null)
			{
				g.setColor(obj.m_BorderFill);
				g.fillRoundRect(x - bw, y - bh, w + 2 * bw, h + 2 * bh, rb, rb); 
			}
			if(obj.m_BorderEdge != null)
			{
				// The edge is 0.75 mm wide; it is drawn inset by half its width less 2 px, never
				// outward, so thick edges stay within the filled area.
				double wd = 0.75 * m_Scale;
				if(m_Printing)
					((Graphics2D)g).setStroke(new BasicStroke((float)wd));
				else
					((Graphics2D)g).setStroke(new BasicStroke((float)wd));
				int width = (int)(wd / 2.0 - 2.0 + 0.5);
				if (width < 0)
					width = 0;
				g.setColor(obj.m_BorderEdge);
				g.drawRoundRect(x - bw + width, y - bh + width, w + 2 * bw - 2 * width, h + 2 * bh - 2 * width, rb, rb);
			}
		}
		
		@Override
		public void tableChanged(TableModelEvent e)
		{
			
		}
	}
	
	class HelpPopup extends JPopupMenu
	{
		String m_Title;
		JLabel m_TitleLabel;
		public HelpPopup(String title)
		{
			super(title);
			m_Title = title;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			// The title is shown as an HTML table header, so the label renders it bold and
			// centered.
			m_TitleLabel = new JLabel("<html><table><th>" + title);
			m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11.0f));
			add(m_TitleLabel);
			setOpaque(false);
		}
		
		public void setText(String text)
		{
			m_TitleLabel.setText("<html><table><th>" + text);
		}
	}

}
