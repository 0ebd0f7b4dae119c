/*
 * Paints a tooth chart through a cached off-screen image, shows hover tooltips describing the
 * tooth area under the mouse, and turns mouse presses into selection changes on the Mouth model.
 * The back buffer m_BImage is built lazily in paint, with the View painting each tooth site into
 * it. It is dropped through clearIBuffer whenever the model or its selection changes, and the
 * perio tooltip crops and magnifies a piece of that same buffer. When the DentalRecord has a
 * selection restriction item and a non-zero highlight mode, paint also probes every tooth and area
 * pair to fill m_AcceptSelection and dims the parts not accepted. A mouse press is offered to
 * toothClick once per tooth site; the View's testClick picks the area hit, and the model's
 * selection mode and the restriction target decide what is toggled.
 */
package sytavio.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.VBlayer.PictureBox;
import sytavio.enums.AcceptType;
import sytavio.enums.AreaType;
import sytavio.enums.CariesType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownStateType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.OverhangType;
import sytavio.enums.RootFillingType;
import sytavio.enums.SelectionItemType;
import sytavio.enums.SelectionMode;
import sytavio.enums.SensitivityType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.PopupDesc;
import sytavio.menueditor.SelectionDesc;
import sytavio.menueditor.SelectionSpecifier;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.view.View;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

public class ToothGraphicsPanel extends JPanel {
	private DentalRecord m_DR;
	private View m_View;
	private Mouth m_Model;
	
	/**
	 * The last tooth and area that got a tooltip let setToolTip return early while the mouse stays
	 * inside one area, so the text and any perio image are not rebuilt on every mouse move.
	 */
	private ToothSiteType m_LastToolTipTooth;
	private AreaType m_LastToolTipArea;
	
	/**
	 * Loaded once for the class and used only as the source of the 4x4 tile for highlight modes 3
	 * and 4.
	 */
	private static Image m_RasterImage=ResDR.loadIcon("i_raster.png").getImage();
	/**
	 * Built lazily on the first restricted paint and then reused.
	 */
	private TexturePaint m_TexturePaint;
	
	/**
	 * Static, so each constructor that reads the setting changes it for every panel; when false,
	 * setToolTipText is never called.
	 */
	private static boolean m_ShowOdontogramTooltips = true;
	
	/**
	 * paint translates by this amount, and both mouse paths subtract it, so hit tests in the View
	 * work in unshifted coordinates.
	 */
	protected int m_drawOffsetY=0;
	private boolean m_showToolTipImages=true;
	
	PlainSelection m_OldSelection=null;
	/**
	 * Null means stale: the next paint rebuilds it. Its size is the panel size minus 6 at the
	 * moment of building.
	 */
	BufferedImage m_BImage=null;
	
	/**
	 * Tooth and area pairs accepted by the current restriction item. It is rebuilt on every paint
	 * and read by toothClick to refuse clicks; it is replaced by an empty selection when no
	 * restriction overlay is drawn.
	 */
	public PlainSelection m_AcceptSelection = null;
	
	public ToothGraphicsPanel(DentalRecord dr,View view,Mouth model) {
		super();
		
		m_DR=dr;
		
		setAlignmentX(0.5f);
		setAlignmentY(0);
		m_View=view;
		m_Model=model;
		
		
		try {
			// Any non-zero value enables tooltips; if reading fails, the earlier value, initially
			// true, stays.
			m_ShowOdontogramTooltips = RxSettings.getGN(331,1) != 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				setToolTip(e);
			}
		});
		
		
		// Every tooth site is offered each press, and toothClick returns at once for sites whose
		// testClick gives NONE.
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				Point p=e.getPoint();
				for(ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next())
					toothClick(i,e);
			}
		});
		
		// A model change makes the cached chart stale, so the buffer is dropped before the repaint
		// rebuilds it.
		model.addModelListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				clearIBuffer();
				repaint();
			}
		});
		
		// Only drops the buffer; the redraw happens on the next repaint, whatever triggers it.
		model.getSelection().addListener(new SelectionListener() {
			public void selectionChanged(Selection sel) {
				clearIBuffer(); // force new backbuffer
			}
		});
		
		// Showing, hiding or reparenting the panel invalidates the model and repaints it.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				m_Model.invalidate();
				repaint();
			}
		});
	}
	
	public void setDrawOffsetY(int y) {
		m_drawOffsetY=y;
	}
	
	/**
	 * When false, the perio area gets a plain text tooltip instead of a magnified crop.
	 */
	public void showToolTipImages(boolean b) {
		m_showToolTipImages=b;
	}
	
	/**
	 * Builds the tooltip for one tooth site and area. The text starts with the tooth name,
	 * followed by whole-tooth findings, then the surface or root name, and then per-area findings.
	 */
	private void setToolTip(ToothSiteType site, AreaType position) {
		
		if (site==m_LastToolTipTooth && m_LastToolTipArea==position) {
			return;
		}
		
		m_LastToolTipTooth=site;
		m_LastToolTipArea=position;
		
		try {
			
			Tooth t=m_Model.getTooth(site);
			
			String number = DentalRecord.toothName(site,t.isPrimary());
			String s=number+" ";
			
			// Resets any image left from an earlier perio tooltip, so text tooltips do not carry a
			// stale picture.
			putClientProperty("CYREREX_TOOLTIP_IMAGE",null);
			

			// For a perio area with data and images enabled, the tooltip becomes a doubled crop of
			// the back buffer with only the tooth name as text. Otherwise the text "<name> perio"
			// falls through to the final setToolTipText.
			if (position==AreaType.PERIO) {
				//
				// The position is the perio area
				//
				
				s+="perio";
				
				Perio perio=t.getPerio();
				
				String info="";
				
				if (perio.containsData()) {
					if (m_showToolTipImages) {
						// The last site and area were already recorded, so with no buffer yet no
						// tooltip is set for this area until the mouse enters another one.
						if (m_BImage==null) return;
						
						Image bigImage=m_BImage;
						
						
						// creating the popup image
						PictureBox tbox=m_View.getToothBox(site);
						
						// The crop starts at the tooth box's x and at its top plus
						// View.m_PerioMinY minus 2, with the box width and a height of 46.
						int x=tbox.getRX();
						int y=tbox.getRY()+View.m_PerioMinY-2;
						int w=tbox.getWidth();
						int h=46;
						
						// Larger region for the lower jaw and for the large perio display
						if (Mouth.getQuadrant(m_LastToolTipTooth)==3||Mouth.getQuadrant(m_LastToolTipTooth)==4) {
							h+=2;
							y-=3;
						}
						if (DentalRecord.m_ShowLargePerio && m_Model.PerioMode()) {
							h=77;
							if (Mouth.getQuadrant(m_LastToolTipTooth)==3||Mouth.getQuadrant(m_LastToolTipTooth)==4) {
								y-=9;
							}
						}
						
						// Only the lower bounds are clamped; a rectangle reaching past the buffer
						// makes getSubimage throw RasterFormatException, which the outer catch
						// logs.
						if (x<0) x=0;
						if (y<0) y=0;
						if (w<0) w=1;
						if (h<0) h=1;
						
						bigImage=m_BImage.getSubimage(x,y,w,h);
						
						// The crop is drawn at twice its width and height with bicubic
						// interpolation; a 40x46 crop becomes 80x92.
						Image subimage=createImage(bigImage.getWidth(null)*2,bigImage.getHeight(null)*2);
						Graphics2D g=(Graphics2D)subimage.getGraphics();
						
						g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						
						g.drawImage(bigImage,0,0,subimage.getWidth(null),subimage.getHeight(null),null);
						g.dispose();
						bigImage=subimage;	
						
						putClientProperty("CYREREX_TOOLTIP_IMAGE",bigImage);
						
						if (m_ShowOdontogramTooltips) setToolTipText(number);
						return;
					}	
				}
			}
			else {
				//
				// The position is not the perio area
				//
				
				String info="";
				if (t.getApexState()!=null) {
					info=t.getApexState().asString().toLowerCase();
				}
				
				// A blank apex state lets a missing crown be reported instead; a non-blank state
				// is reported as-is.
				if (info.trim().length()==0) {
					if (t.getCrownState()==CrownStateType.MISSING) {
						s+="crown missing ";
					}
				}
				else {
					s+=info+" ";
				}
							
				// Each match overwrites the previous one, so when several crown kinds hold, the
				// last in this list wins; a tooth that is both CERAMIC and TELESCOPIC shows
				// "telescopic".
				info=null;
				if (t.isCrown(CrownKindType.RESIN_BONDED)) info="resin bonded";
				if (t.isCrown(CrownKindType.METAL_CERAMIC)) info="metal ceramic";
				if (t.isCrown(CrownKindType.FULL_CAST)) info="full cast";
				if (t.isCrown(CrownKindType.CERAMIC)) info="ceramic";
				if (t.isCrown(CrownKindType.TEMPORARY)) info="provisional";
				if (t.isCrown(CrownKindType.PREFABRICATED_METAL)) info="prefabricated metal";
				if (t.isCrown(CrownKindType.VENEER))info="veneer";
				if (t.isCrown(CrownKindType.RESIN_VENEER))info="resin veneer";
				if (t.isCrown(CrownKindType.RESIN_COMPOSITE))info="resin composite";
				if (t.isCrown(CrownKindType.QUARTER))info="quarter";
				if (t.isCrown(CrownKindType.DENTURE)) info="denture";
				if (t.isCrown(CrownKindType.TELESCOPIC)) info="telescopic";
				
				if (info!=null) {
					s+=info+" ";
				}
				
				info=null;
				if (t.hasFissureSealing()) info="fissure sealing";
				
				if (info!=null) {
					s+=info+" ";
				}
				
				info=null;
				if (t.isMesialDrift()) info="mesial drift";
				
				if (info!=null) {
					s+=info+" ";
				}
				
				info=null;
				// Only the twelve sites listed are called incisal on the occlusal area; all others
				// are occlusal. Crown and soft-tissue areas share the same direction names.
				if (m_LastToolTipArea==AreaType.CROWN_OCCLUSAL) {
					if (m_LastToolTipTooth==ToothSiteType.TOOTH_11
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_12
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_13
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_21
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_22
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_23
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_31
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_32
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_33
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_41
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_42
						|| m_LastToolTipTooth==ToothSiteType.TOOTH_43) {
						info="incisal";	
					}
					else {
						info="occlusal";
					}
				}
				else if (m_LastToolTipArea==AreaType.CROWN_BUCCAL || m_LastToolTipArea==AreaType.SOFT_TISSUE_BUCCAL) {
					info="buccal";
				}
				else if (m_LastToolTipArea==AreaType.CROWN_LINGUAL || m_LastToolTipArea==AreaType.SOFT_TISSUE_LINGUAL) {
					info="lingual";
				}
				else if (m_LastToolTipArea==AreaType.CROWN_MESIAL || m_LastToolTipArea==AreaType.SOFT_TISSUE_MESIAL) {
					info="mesial";
				}
				else if (m_LastToolTipArea==AreaType.CROWN_DISTAL || m_LastToolTipArea==AreaType.SOFT_TISSUE_DISTAL) {
					info="distal";
				}
				
				
				// Root surface or root area
				if (m_LastToolTipArea!=null && ((m_LastToolTipArea.intValue()>=AreaType.ROOT_SURFACE_MESIAL.intValue() && m_LastToolTipArea.intValue()<=AreaType.ROOT_SURFACE_LINGUAL.intValue()) || (m_LastToolTipArea.intValue()>=AreaType.ROOT_MESIAL.intValue() && m_LastToolTipArea.intValue()<=AreaType.ROOT_LINGUAL.intValue()))) {
					boolean fisSurface=false;
					
					// Root text replaces any surface name set above. For example, ROOT_MESIAL on a
					// tooth with pulpitis and a full root filling yields "root pulpitis -
					// mesial,root filling".
					if (m_LastToolTipArea.intValue()>=AreaType.ROOT_SURFACE_MESIAL.intValue() && m_LastToolTipArea.intValue()<=AreaType.ROOT_SURFACE_LINGUAL.intValue()) {
						info="root surface";
						fisSurface=true;
					}
					else
						info="root";
					
					if (t.hasRootFracture()) {	
						info=info+" root fracture";
					}
					
					if (t.hasPostAndCore()) {
						info=info+" post and core";
					}
					
					if (t.hasPulpitis()) {
						info=info+" pulpitis";
					}
					
					if (t.hasPulpNecrosis()) {
						info=info+" pulp necrosis";
					}
					
					if (t.hasSensitivity(SensitivityType.HYPER)) {
						info=info+" hyper sensibility";
					}
					
					if (t.hasSensitivity(SensitivityType.MINUS)) {
						info=info+" sensitivity negative";
					}
					
					if (t.hasSensitivity(SensitivityType.PLUS)) {
						info=info+" sensitivity positive";
					}
					
					info=info+" -";
					
					if (m_LastToolTipArea==AreaType.ROOT_SURFACE_BUCCAL) {
						info+=" buccal";
					}
					if (m_LastToolTipArea==AreaType.ROOT_SURFACE_LINGUAL) {
						info+=" lingual";
					}
					if (m_LastToolTipArea==AreaType.ROOT_SURFACE_MESIAL) {
						info+=" mesial";
					}
					if (m_LastToolTipArea==AreaType.ROOT_SURFACE_DISTAL) {
						info+=" distal";
					}
					
					if (m_LastToolTipArea==AreaType.ROOT_BUCCAL) {
						info+=" buccal";
					}
					if (m_LastToolTipArea==AreaType.ROOT_LINGUAL) {
						info+=" lingual";
					}
					if (m_LastToolTipArea==AreaType.ROOT_MESIAL) {
						info+=" mesial";
					}
					if (m_LastToolTipArea==AreaType.ROOT_DISTAL) {
						info+=" distal";
					}
					
					// Resection, apical findings and root canal fillings are queried for the
					// hovered root area, so root surfaces skip them.
					if (fisSurface==false) {
						
						if (t.isRootResected(m_LastToolTipArea)) {
							info+=",resected";
						}
												
						if (t.hasAcuteApic(m_LastToolTipArea)) {
							info+=",acute apic";
						}
						
						if (t.hasChronicApic(m_LastToolTipArea)) {
							info+=",chronic apic";
						}
						
						if (t.hasRootCanalTreatment(RootFillingType.FULL_ROOT_CANAL,m_LastToolTipArea)) {
							info+=",root filling";
						}
						
						if (t.hasRootCanalTreatment(RootFillingType.HALF_ROOT_CANAL,m_LastToolTipArea)) {
							info+=",short root filling";
						}
						
						if (t.hasRootCanalTreatment(RootFillingType.OVER_APEX_ROOT_CANAL,m_LastToolTipArea)) {
							info+=",over apex root canal";
						}
						
						if (t.hasRootCanalTreatment(RootFillingType.TEMPORARY,m_LastToolTipArea)) {
							info+=",temporary root filling";
						}
						
					}
				}
				
				t=m_Model.getTooth(site);
				
				// Per-area findings are added only when the hovered area got a name above. For
				// example, "<name> - occlusal,enamel caries,composite filling".
				if (info!=null) {
					s+="- "+info;
					
					CariesType caries=t.getCaries(m_LastToolTipArea);
					info=null;
					if (caries==CariesType.CARIES_ARRESTED) info="arrested caries";
					if (caries==CariesType.CARIES_DENTIN) info="dentin caries";
					if (caries==CariesType.CARIES_ENAMEL) info="enamel caries";
					if (caries==CariesType.CARIES_INCIPIENT_1) info="incipient caries 1";
					if (caries==CariesType.CARIES_INCIPIENT_2) info="incipient caries 2";
					if (caries==CariesType.CARIES_PULPAL) info="pulpal caries";
					if (caries==CariesType.CARIES_RESTORABLE) info="restorable caries";
					if (caries==CariesType.CARIES_SICCA) info="caries sicca";
						
					if (info!=null) {
						s+=","+info;
					}
					
					FillingType filling=t.getFilling(m_LastToolTipArea);
					info=null;
					if (filling==FillingType.AMALGAM) info="amalgam filling";
					if (filling==FillingType.CERAMIC_INLAY) info="ceramic inlay";
					if (filling==FillingType.CERAMIC_ONLAY) info="ceramic onlay";
					if (filling==FillingType.COMPOSITE) info="composite filling";
					if (filling==FillingType.PREVENTIVE_RESIN) info="preventive resin filling";
					if (filling==FillingType.GLASIONOMER) info="glasionomer filling";
					if (filling==FillingType.INLAY) info="inlay";
					if (filling==FillingType.ONLAY) info="onlay";
					if (filling==FillingType.RESIN_COMPOSITE_INLAY) info="resin composite inlay";
					if (filling==FillingType.RESIN_COMPOSITE_ONLAY) info="resin composite onlay";
					if (filling==FillingType.TEMPORARY) info="temporary filling";
					if (info!=null) {
						s+=","+info;
					}
					
					DefectType defect=t.getDefectType(m_LastToolTipArea);
					info=null;
					if (defect==DefectType.MARGINAL) info="marginal defect";
					if (defect==DefectType.PROFYLACTIC) info="profylactic defect";
					if (defect==DefectType.NONSPECIFIC) info="defect";
					if (info!=null) {
						s+=","+info;
					}
					
					OverhangType overhang=t.getOverhang(m_LastToolTipArea);
					info=null;
					// MARGINAL reads as an open margin; any other value except NONE is reported as
					// an overhang.
					if (overhang==OverhangType.MARGINAL) info="open margin";
					else if(overhang!=OverhangType.NONE) info="overhang";
					if (info!=null) {
						s+=","+info;
					}
					
				}
			}
			
			// The text is only replaced when it changed; with tooltips switched off, the old text
			// stays.
			if(!s.equals(getToolTipText())) {// if different from last tooltip set new tooltip message
				if (m_ShowOdontogramTooltips) this.setToolTipText(s);
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("ToothGraphicsPanel: setToolTip: ", ex);
			RxLogWriter.writeAllStackTraces();
		}
	}
	
	/**
	 * Hit-tests the mouse position against each site in order; the first site with a non-NONE area
	 * gets the tooltip. When nothing is hit, the previous tooltip stays.
	 */
	private void setToolTip(MouseEvent e) {
		Point point=e.getPoint();
		point.y-=m_drawOffsetY;
		
		for(ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
			AreaType j=m_View.testClick(i,point);
			
			if (j!=AreaType.NONE) {
				setToolTip(i,j);
				
				break;
			}
		}
	}
	
	/**
	 * Flushing frees the image's cached resources, and null forces the next paint to rebuild. No
	 * repaint is requested here.
	 */
	public void clearIBuffer() {
		if (m_BImage!=null) {
			m_BImage.flush();
		}
		m_BImage=null;
	}
	
	
	
	/**
	 * Draw order matters: the base chart goes first at (4,3), and the restriction overlay is then
	 * painted over it using the same translated Graphics and a matching translate.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		
		if (m_drawOffsetY!=0) g.translate(0,m_drawOffsetY);
		
		try {
			
			if (m_BImage==null) {
				// A panel 6 pixels or smaller in either direction makes the BufferedImage
				// constructor throw IllegalArgumentException, which is printed below.
				m_BImage=new BufferedImage(getWidth()-6,getHeight()-6,BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2=m_BImage.createGraphics();
				
				g2.setColor(DRColors.BackgroundGray);
				// The fill leaves the rightmost column and the bottom 24 rows unpainted, so those
				// stay transparent in the ARGB buffer.
				g2.fillRect(0,0,m_BImage.getWidth()-1,m_BImage.getHeight()-24);
				
				for(ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
					m_View.paintItem(g2,i);
				}
				g2.dispose();
				
				g.drawImage(m_BImage,4,3,null);
			}
			
			else {
				g.drawImage(m_BImage,4,3,null);
			}
		}
		catch (Exception e) {
			System.out.println("ToothGraphicsPanel:paint:"+e);
			for(StackTraceElement ste:e.getStackTrace()) {
				System.out.println(ste);
			}
		}
		
		
		
		
		DentalMenuItem mi=m_DR.getSelectionRestrictionItem();
		// The overlay runs only with a restriction item, a highlight mode above 0 and guidance
		// enabled; otherwise the else branch clears illumination.
		if (mi!=null && m_DR.m_HighlightMode>0 && mi.isDisableGuidance()==false) {
			//
			// Compute accepted selections
			//
			
			m_AcceptSelection = new PlainSelection();
			
			// Each site and area pair is tested on its own one-entry selection, so every paint
			// costs one canExecute call per pair, plus a second for each rejected pair.
			for(ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
				for(AreaType j=AreaType.FIRST;j!=AreaType.END;j=(AreaType)j.next()) {
					PlainSelection psel = new PlainSelection();
					psel.add(m_Model.getTooth(i).isPrimary(),i,j);
					
					boolean isAccepted=false;
					
					boolean canExecute=MenuViewItem.canExecute(m_DR,psel,mi,false,true);
					
					//
					// Check whether the item accepts image entries and/or other entries
					//
					
					boolean acceptsImage=false;
					boolean acceptsOther=false;
					
					// An item counts as image-only when every accept type is an image type. A
					// custom selection containing an IMAGE specifier marks every accept type as
					// image.
					for(AcceptType at:(LinkedList<AcceptType>)mi.getAcceptCollection()) {
						boolean hasEntries=MenuViewItem.countEntries(m_DR,psel,at)>0;
						boolean isImage=at==AcceptType.IMAGE_SELECTED
								|| at==AcceptType.ONE_OR_MORE_IMAGES_SELECTED
								|| at==AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED
								|| at==AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED
								|| at==AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED;
						
						if (mi.getCustomSelection()!=null && mi.getCustomSelection().trim().length()>0) {
							SelectionDesc sd=m_DR.getClinicalContent().getSelectionRoot().getSelection(mi.getCustomSelection());
							if (sd!=null) {
								for(SelectionSpecifier spec:sd.getExpression()) {
									if (spec!=null && spec.getSelectionItemType()==SelectionItemType.IMAGE) {
										isImage=true;
										hasEntries=MenuViewItem.customSelectionRestrictionAllows(m_DR,psel,mi,true);
									}
								}
							}
						}
						
						if (isImage) acceptsImage=true;
						else acceptsOther=true;
					}
					
					// A pair is accepted when the item can execute on it and is not image-only.
					// With only IMAGE_SELECTED accepted, no pair is ever accepted; an empty accept
					// collection does not block acceptance.
					if (canExecute) {
						if (!acceptsImage || acceptsOther) {
							isAccepted=true;
						}
					}
					else {
						//
						// Special handling only for spec: toothsite abutment2tooth needs 2 teeth selected, tested here, factor out any...
						//
						
						boolean oldAdditionMode=m_Model.isInAdditionSelectionMode();
						
						// Retries with the addition selection mode flipped and then restores the
						// old mode, so the probe leaves the model's mode as it found it.
						m_Model.setAdditionSelectionMode(!oldAdditionMode);
						
						psel = new PlainSelection();
						psel.add(m_Model.getTooth(i).isPrimary(),i,j);
						
						if (MenuViewItem.canExecute(m_DR,psel,mi,false,true) && (!acceptsImage || acceptsOther)) {
							isAccepted=true;
						}
						
						m_Model.setAdditionSelectionMode(oldAdditionMode);
					}
					
					if (isAccepted) {
						m_AcceptSelection.add(psel);
					}
				}
			}
			
			if (m_AcceptSelection.isEmpty()==false) {
			}
			
			
			
			
			Graphics2D g2=(Graphics2D)g;
			
			// Mode 2 draws at 46% opacity, while modes 1, 3 and 4 use 70%. Modes 3 and 4 paint
			// with the raster texture, and the others with the Graphics' current color.
			float alpha=0.7f;
			if (m_DR.m_HighlightMode==2) alpha=0.46f;
			if (m_DR.m_HighlightMode==4) alpha=0.7f;
			
			AlphaComposite composite=AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha);
			
			if (m_TexturePaint==null) {
				// The 4x4 tile is cut from the top-left of the raster image, and TexturePaint
				// repeats it across every filled rectangle.
				BufferedImage bi=new BufferedImage(4,4,BufferedImage.TYPE_INT_ARGB);
				Graphics bg=bi.getGraphics();
				bg.drawImage(m_RasterImage,0,0,null);
				m_TexturePaint=new TexturePaint(bi,new Rectangle(4,4));
			}
			
			if (m_DR.m_HighlightMode==3 || m_DR.m_HighlightMode==4) g2.setPaint(m_TexturePaint);
			
			g2.setComposite(composite);
			
			// Aligns the overlay rectangles with the buffer, which was drawn at (4,3).
			g2.translate(4,3);
			
			boolean allAccepted=true;
			
			for(ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
				Rectangle pictureBoxRect=m_View.getGrayItemRec(g,i,true);
				
				// A site with no accepted area has its soft tissue and root surfaces hidden. Modes
				// 1 and 4 clear its illumination, and only mode 4 also dims the whole box; modes 2
				// and 3 dim the box.
				if (m_AcceptSelection.contains(i)==false) {
					m_Model.setShowSoftTissue(i,false);
					m_Model.setShowRootSurfaces(i,false);
					
					if (m_DR.m_HighlightMode==1 || m_DR.m_HighlightMode==4) {
						// erase old illuminated info
						m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT);
						m_Model.getTooth(i).setIlluminated(false,AreaType.CROWN);
						m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT_SURFACE);
						m_Model.getTooth(i).setIlluminated(false,AreaType.SOFT_TISSUE);
						
						if (m_DR.m_HighlightMode==4) {
							g2.fillRect(pictureBoxRect.x,pictureBoxRect.y,pictureBoxRect.width,pictureBoxRect.height);
						}
					}
					else {
						g2.fillRect(pictureBoxRect.x,pictureBoxRect.y,pictureBoxRect.width,pictureBoxRect.height);
					}
					allAccepted=false;
				}
				else {
					//
					// Special case: Only soft tissue and root surface selection
					//
					
					if (mi.getTarget()==TargetType.SOFT_TISSUE_SURFACE) {
						m_Model.setShowSoftTissue(i,true);
						m_Model.setShowRootSurfaces(i,false);
					}
					else if (mi.getTarget()==TargetType.ROOT_SURFACE) {
						m_Model.setShowSoftTissue(i,false);
						m_Model.setShowRootSurfaces(i,true);
					}
					else {
						m_Model.setShowSoftTissue(i,false);
						m_Model.setShowRootSurfaces(i,false);
					}
					
					
					// Each flag becomes true when any of its sub-areas is accepted for this site.
					boolean root=true;
					boolean crown=true;
					boolean rootSurface=true;
					boolean softTissue=true;
				
					if (m_AcceptSelection.contains(i,AreaType.ROOT)==false
							&& m_AcceptSelection.contains(i,AreaType.ROOT_BUCCAL)==false
							&& m_AcceptSelection.contains(i,AreaType.ROOT_DISTAL)==false
							&& m_AcceptSelection.contains(i,AreaType.ROOT_LINGUAL)==false
							&& m_AcceptSelection.contains(i,AreaType.ROOT_MESIAL)==false) {
						root=false;
					}
					
					if (m_AcceptSelection.contains(i,AreaType.ROOT_SURFACE_BUCCAL)==false
							&& m_AcceptSelection.contains(i,AreaType.ROOT_SURFACE_DISTAL)==false
							&& m_AcceptSelection.contains(i,AreaType.ROOT_SURFACE_LINGUAL)==false
							&& m_AcceptSelection.contains(i,AreaType.ROOT_SURFACE_MESIAL)==false) {
						rootSurface=false;
					}
					
					if (m_AcceptSelection.contains(i,AreaType.SOFT_TISSUE_BUCCAL)==false
							&& m_AcceptSelection.contains(i,AreaType.SOFT_TISSUE_DISTAL)==false
							&& m_AcceptSelection.contains(i,AreaType.SOFT_TISSUE_LINGUAL)==false
							&& m_AcceptSelection.contains(i,AreaType.SOFT_TISSUE_MESIAL)==false) {
						softTissue=false;
					}
					
					
					// Root and apex targets highlight the root alone, whatever else was accepted.
					if (mi.getTarget()==TargetType.ROOT || mi.getTarget()==TargetType.APEX) {
						crown=false;
						softTissue=false;
						rootSurface=false;
					}
					else {
						if (m_AcceptSelection.contains(i,AreaType.CROWN)==false
								&& m_AcceptSelection.contains(i,AreaType.CROWN_BUCCAL)==false
								&& m_AcceptSelection.contains(i,AreaType.CROWN_DISTAL)==false
								&& m_AcceptSelection.contains(i,AreaType.CROWN_LINGUAL)==false
								&& m_AcceptSelection.contains(i,AreaType.CROWN_MESIAL)==false
								&& m_AcceptSelection.contains(i,AreaType.CROWN_OCCLUSAL)==false) {
							crown=false;
						}
					}
					
					// jaw selection: the root is not highlighted
					if (mi.getTarget()==TargetType.MAX_MAND) {
						root=false;
					}
					
					// Modes 1 and 4 mark the accepted parts on the tooth model and repaint this
					// tooth straight onto the screen. Mode 1 stops there, with no overlay
					// rectangles.
					if (m_DR.m_HighlightMode==1 || m_DR.m_HighlightMode==4) {
						m_Model.getTooth(i).setIlluminated(root,AreaType.ROOT);
						m_Model.getTooth(i).setIlluminated(crown,AreaType.CROWN);
						m_Model.getTooth(i).setIlluminated(rootSurface,AreaType.ROOT_SURFACE);
						m_Model.getTooth(i).setIlluminated(softTissue,AreaType.SOFT_TISSUE);
						m_View.paintItem(g,i);
						if (m_DR.m_HighlightMode==1) continue;
					}
					
					// A root surface that is not shown cannot shorten the root overlay.
					if (m_Model.showRootSurfaces(i)==false) rootSurface=false;
					
					if (root!=true || crown!=true) {
						allAccepted=false;
						
						// Quadrants 3 and 4 draw the crown at the top, at 0 to 49, and the root
						// below it; quadrants 1 and 2 mirror this, with the crown in the bottom 49
						// rows and the root from 44. For example, a lower box 200 high with the
						// root rejected and no root surface shown is dimmed from y+49 for 107
						// rows.
						if (Mouth.getQuadrant(i)!=1 && Mouth.getQuadrant(i)!=2) {
							if (root==false) {
								if (rootSurface==false) {
									g2.fillRect(pictureBoxRect.x,pictureBoxRect.y+49,pictureBoxRect.width,pictureBoxRect.height-49-44);
								}
								else {
									g2.fillRect(pictureBoxRect.x,pictureBoxRect.y+49+17,pictureBoxRect.width,pictureBoxRect.height-17-49-44);
								}
							}
							else {
								g2.fillRect(pictureBoxRect.x,pictureBoxRect.y+pictureBoxRect.height-58,pictureBoxRect.width,14);
							}
							
							if (crown==false && softTissue==false) {
								g2.fillRect(pictureBoxRect.x,pictureBoxRect.y,pictureBoxRect.width,49);
							}
						}
						else {
							if (root==false) {
								if (rootSurface==false) {
									g2.fillRect(pictureBoxRect.x,pictureBoxRect.y+44,pictureBoxRect.width,pictureBoxRect.height-49-44);
								}
								else {
									g2.fillRect(pictureBoxRect.x,pictureBoxRect.y+44,pictureBoxRect.width,pictureBoxRect.height-17-49-44);
								}
							}
							else {
								g2.fillRect(pictureBoxRect.x,pictureBoxRect.y+44,pictureBoxRect.width,16);
							}
							
							if (crown==false && softTissue==false) {
								g2.fillRect(pictureBoxRect.x,pictureBoxRect.y+pictureBoxRect.height-49,pictureBoxRect.width,49);
							}
						}
						
						
						
						if (
								m_AcceptSelection.contains(i,AreaType.CROWN_BUCCAL)
								&& m_AcceptSelection.contains(i,AreaType.CROWN_DISTAL)
								&& m_AcceptSelection.contains(i,AreaType.CROWN_LINGUAL)
								&& m_AcceptSelection.contains(i,AreaType.CROWN_MESIAL)
								&& m_AcceptSelection.contains(i,AreaType.CROWN_OCCLUSAL)==false
						) {
							
						}
						
					}
				}
			}
			
			// The restriction label is shown while any site is only partly or not at all accepted,
			// and hidden once all are. It is toggled only on a change of state.
			if (allAccepted) {
				if (m_DR.isShowingSelectionRestrictionLabel()==true) {
					m_DR.hideSelectionRestrictionLabel();
				}
			} else if (m_DR.isShowingSelectionRestrictionLabel()==false) {
				m_DR.showSelectionRestrictionLabel();
			}
		}
		else {
			// Without an active overlay the accept set is emptied, and in modes 1 and 4 any
			// illumination left from an earlier restriction is cleared.
			m_AcceptSelection = new PlainSelection();
			for(ToothSiteType i=ToothSiteType.FIRST;i!=ToothSiteType.END;i=(ToothSiteType)i.next()) {
				
				if (m_DR.m_HighlightMode==1 || m_DR.m_HighlightMode==4) {
					m_Model.getTooth(i).setIlluminated(false);
					m_Model.getTooth(i).setIlluminated(false,AreaType.CROWN);
					m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT);
					m_Model.getTooth(i).setIlluminated(false,AreaType.ROOT_SURFACE);
					m_Model.getTooth(i).setIlluminated(false,AreaType.SOFT_TISSUE);
				}
			}
		}
	}
	
	/**
	 * Does nothing for teeth without perio data. Clicking another tooth while in perio mode clears
	 * the selection and moves the active perio entry there; outside perio mode, the model is
	 * invalidated and recession is shown.
	 */
	private void togglePerioMode(ToothSiteType toothSite) {
		//
		// Switch perio mode
		//
		
		Tooth t=m_Model.getTooth(toothSite);
		
		if (t.hasPerio()==false) {
			return;
		}
	
		if (m_Model.PerioMode()) {
			//
			// Hide recession values
			//
			
			m_Model.setShowRecession(false);
		
			
			//
			// Move to perio
			//
			
			if (m_Model.getActivePerioTootNo()!=toothSite) {
				m_Model.clearSelection();
				if (m_Model.getActivePerio()!=null) {
					m_Model.setActivePerioEntry(toothSite);
				}
			}
		}
		else {
			//
			// Switch perio mode on
			//
			m_Model.invalidate();
			m_Model.setShowRecession(true);
			if (m_Model.getActivePerio()!=null) {
				m_Model.setActivePerioEntry(toothSite);
			}
		}
	}
	
	/**
	 * Walks to the neighbouring site in the given direction; a null from Mouth ends the walk.
	 */
	private ToothSiteType nextTooth(ToothSiteType site,boolean left) {
		if (left) {
			return Mouth.nextLeft(site);
		}
		
		return Mouth.nextRight(site);
	}
	
	/**
	 * Returns the nearest site beyond the start, in one direction, that has an ABUTMENT selection.
	 * It returns null when the end of the row is reached first, and the start itself is never
	 * returned.
	 */
	private ToothSiteType findAbutment(ToothSiteType site,boolean left) {
		boolean found=false;
		
		Selection sel=m_Model.getSelection();
		
		while(found==false) {
			site=nextTooth(site,left);
			if (site==null) return null;
			found=sel.contains(site,AreaType.ABUTMENT);
		}
		
		return site;
	}
	
	/**
	 * Every site strictly between the start and the next abutment that can be a pontic gets PONTIC
	 * added. Because addSurface is used, pontics already present are not toggled off; with
	 * abutments at A and D, sites B and C are filled.
	 */
	private void guessPontics(ToothSiteType start,boolean left) {
		
		ToothSiteType site=start;
		
		ToothSiteType abutment=findAbutment(start,left);
		
		if (abutment==null) return;
		
		// cycle until the abutment is reached
		
		while(site!=abutment) {
			if (site!=abutment && site!=start) {
				if (m_Model.getTooth(site).canBePontic()) 
					m_Model.getSelection().addSurface(m_Model,site,AreaType.PONTIC);
			}
			site=nextTooth(site,left);	
		}
	}
	
	private void guessPontics(ToothSiteType site) {
		guessPontics(site,false);
		guessPontics(site,true);
	}
	
	/**
	 * The click point is shifted by 3 on both axes and by the draw offset before hit-testing this
	 * one site.
	 */
	private void toothClick(ToothSiteType tootNo, MouseEvent m) {
		Point p=m.getPoint();
		p.x-=3;
		p.y-=3;
		p.y-=m_drawOffsetY;
		
		AreaType status = m_View.testClick(tootNo,p);
		if (status==AreaType.NONE) {
			return;
		}
		
		// While the bridge popup is open, a click toggles the pontic of a site that already has
		// one or can have one, in addition mode, and skips all other handling.
		if (PopupDesc.m_Popup!=null && PopupDesc.m_Popup.isShowing()==true && PopupDesc.m_BType==SpecialButtonType.BRIDGE_BUTTON) {
			if (m_Model.isInAdditionSelectionMode()==false) {
				m_Model.activateAdditionSelectionMode();
			}
			if(m_Model.getSelection().getPlainSelection().contains(tootNo,AreaType.PONTIC)) {
				m_Model.getSelection().toggleSurface(m_Model,tootNo,AreaType.PONTIC);
				return;
			}

			if(m_Model.getTooth(tootNo).canBePontic()) {
				m_Model.getSelection().toggleSurface(m_Model,tootNo,AreaType.PONTIC);
				return;
			}
		}
		
		if (m_AcceptSelection!=null && m_DR.getSelectionRestrictionItem()!=null) {
			if (m_AcceptSelection.isEmpty()) {
			}
			
			if(m_AcceptSelection.isEmpty()) {
				System.out.println("ToothGraphicsPanel:toothClick:m_AcceptSelection is empty");
			}
			
			// With a restriction item, a click on an area outside the accepted set beeps and is
			// ignored.
			if(!m_AcceptSelection.contains(tootNo,status)) {
				System.out.println("ToothGraphicsPanel:toothClick:Selection not allowed:"+tootNo.asString()+":"+status.asString());
			
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		}
		
		// An open menu switches the model into addition selection mode before the click is
		// applied.
		if (m_DR.getMenuPanel().isMenuOpen()) {
			m_Model.activateAdditionSelectionMode();
		}
		
		
		// A perio area click never changes the selection; it only switches or moves the perio
		// display.
		if(status==AreaType.PERIO) {
			//
			// Click on perio area -> toggle perio mode
			//
			
			togglePerioMode(tootNo);
		}
		else if (m_Model.getSelectionMode()==SelectionMode.SURFACE) {
			//
			// Surface mode
			//
			
			if (m_DR.getSelectionRestrictionItem()!=null) {
				boolean continue_=true;
				TargetType targetType = m_DR.getSelectionRestrictionItem().getTarget();
				// Target NONE keeps the clicked area. Other targets replace it with a fixed area,
				// so clicking a crown under a ROOT target selects the root.
				if (targetType==TargetType.NONE) {
					//status has tooth,root,crown,...
				}
				else {
					if (targetType==TargetType.TOOTH) {
						status=AreaType.TOOTH;
					}
					else if (targetType==TargetType.ABUTMENT) {
						status=AreaType.ABUTMENT;
					}
					else if (targetType==TargetType.ROOT) {
						status=AreaType.ROOT;
					}
					else if (targetType==TargetType.CROWN) {
						status=AreaType.CROWN;
					}
					else if (targetType==TargetType.PONTIC) {
						status=AreaType.PONTIC;
					}
					// special case to select jaw only
					else if (targetType==TargetType.MAX_MAND) {
						// A jaw target rebuilds the whole jaw: for each site of both quadrants it
						// clears the jaw area, toggles the crown and sets the jaw area without
						// broadcasting. A single broadcast follows, and continue_ stops the later
						// toggle.
						continue_=false;
						
						if (Tooth.quadrantNumber(tootNo)==1 || Tooth.quadrantNumber(tootNo)==2) {
							status=AreaType.UPPER_JAW;
							for(ToothSiteType i=ToothSiteType.FIRST_Q1;i!=ToothSiteType.END_Q2;i=(ToothSiteType)i.next()) {
								//Clear CROWN, UPPER_JAW
								m_Model.getSelection().clearSite(i,AreaType.UPPER_JAW);
								m_Model.getSelection().toggleSurface(m_Model,i,AreaType.CROWN,false);
								//Set UPPER_JAW, root will not be set
								m_Model.getSelection().toggleSurface(m_Model, i, AreaType.UPPER_JAW,false);
							}
						}
						
						if (Tooth.quadrantNumber(tootNo)==3 || Tooth.quadrantNumber(tootNo)==4) {
							status=AreaType.LOWER_JAW;
							for(ToothSiteType i=ToothSiteType.FIRST_Q3;i!=ToothSiteType.END_Q4;i=(ToothSiteType)i.next()) {
								//Clear CROWN, LOWER_JAW
								m_Model.getSelection().clearSite(i,AreaType.LOWER_JAW);
								m_Model.getSelection().toggleSurface(m_Model, i, AreaType.CROWN,false);
								//Set LOWER_JAW, root will not be set
								m_Model.getSelection().toggleSurface(m_Model, i, AreaType.LOWER_JAW,false);
							}
						}
						
						m_Model.getSelection().broadcastChange();
					}
				}
				
				// range selection
				if (targetType==TargetType.TOOTH_RANGE) {
					AreaType areaType=AreaType.TOOTH;
					
					if (m_Model.getSelection().isEmpty()) {
						m_Model.getSelection().toggleSurface(m_Model,tootNo,areaType);
					}
					else {
						// range from the current selection to the clicked tooth
						Selection sel=m_Model.getSelection();
						
						// quadrant of clicked tooth
						int quadrant=Tooth.quadrantNumber(tootNo);
						
						// If no selected entry lies in the clicked tooth's jaw, minTootNo stays 33
						// and maxTootNo stays 0, which the check below treats as no range, so only
						// the clicked tooth is toggled.
						int minTootNo=33; //start with a big value
						int maxTootNo=0;
						
						Iterator it=sel.getPlainSelection().iterator();
						while(it.hasNext()) {
							SelectionEntry se=(SelectionEntry)it.next();
							
							int toothno=se.getToothSite().intValue();
							
							// upper/lower jaw not crossed
							int q=Tooth.quadrantNumber(se.getToothSite());
							if (!( ((q==1||q==2) && (quadrant==1 || quadrant==2)) || ((q==3||q==4) && (quadrant==3 || quadrant==4)) )) {
								continue;
							}
							
							if (toothno<minTootNo) minTootNo=toothno;
							if (toothno>maxTootNo) maxTootNo=toothno;
						}
						
						int clickedToothNo=tootNo.intValue();
						// same side of the numbering (teeth up to 16 or above 16)?
						if (minTootNo<33 && maxTootNo>0 && ((maxTootNo<17 && minTootNo<17 && clickedToothNo<17) || (maxTootNo>16 && minTootNo>16 && clickedToothNo>16))) {
							int s=minTootNo;
							int e=maxTootNo;
							
							// lower bound of the range
							if (clickedToothNo<minTootNo) {
								s=clickedToothNo;
							}
							// The bound that is already selected is skipped so toggling does not
							// deselect it. For example, with teeth 5 to 9 selected and tooth 7
							// clicked, s becomes 6.
							if (clickedToothNo>minTootNo) {
								s++;
							}
							
							// upper bound of the range. A click above the maximum starts just past
							// it: with teeth 5 to 7 selected and tooth 10 clicked, s becomes 8 and
							// e becomes 10, so 8 to 10 are toggled.
							if (clickedToothNo>maxTootNo) {
								e=clickedToothNo;
								s=maxTootNo+1;
							}
							// The same rule applies at the upper end: a click below the current
							// maximum leaves the maximum out (teeth 5 to 9 and tooth 7 give e = 8,
							// so 6 to 8 are toggled). A click below the minimum ends just before
							// the minimum (teeth 5 to 7 and tooth 2 toggle 2 to 4).
							if (clickedToothNo<minTootNo) {
								e=minTootNo-1;
							}
							else if (clickedToothNo<maxTootNo) {
								e--;
							}
							
							// Each number from s to e is converted back to a site and toggled, so
							// a site inside the span that was already selected becomes deselected.
							for (int j=s;j<=e;j++) {
								ToothSiteType ts=ToothSiteType.fromInt(j);
								m_Model.getSelection().toggleSurface(m_Model,ts,areaType);
							}
						}
						else {
							m_Model.getSelection().toggleSurface(m_Model,tootNo,areaType);
						}
					}		
				}
				else {
					if (continue_) m_Model.getSelection().toggleSurface(m_Model,tootNo,status);
				}
			}
			else {
				// Without a restriction item, the area that was hit is toggled as-is.
				m_Model.getSelection().toggleSurface(m_Model,tootNo,status);	
			}
		}
		else if(m_Model.getSelectionMode()==SelectionMode.ABUTMENT) {
			// abutment mode
			status=AreaType.ABUTMENT;
			// Pontics are guessed in both directions after every abutment toggle, including one
			// that removed the abutment.
			m_Model.getSelection().toggleSurface(m_Model,tootNo,status);
						
			guessPontics(tootNo);
		}
		else if (m_Model.getSelectionMode()==SelectionMode.PONTIC) {
			// pontic mode
			status=AreaType.PONTIC;
			m_Model.getSelection().toggleSurface(m_Model,tootNo,status);
		}
		
		// In what/where mode the new selection, adjusted to the item's target, is written into the
		// item's provisional note or its treatment plan option. This happens after the selection
		// change above.
		if (m_Model.isInWhatWhereMode()) {
			MenuViewItem currentItem = m_Model.getCurrentMenuViewItem();
			if (currentItem != null) {					
				if (currentItem.m_ProvisionalWW!=null) {
				// Opens the non-modal input dialog at the item's popup position only when none is
				// already open.
				if (!InputDialog.isNonModalOpen())	InputDialog.getNonModalInput(m_DR, m_DR.getParentForInputDialog(),currentItem, currentItem.m_PopupX , currentItem.m_PopupY , false);

				
				
				currentItem.m_ProvisionalWW.setSelection(m_Model.getCurrentSelection().adjustSelection(currentItem.getMenuItem().getTarget()));
				
			   
				// The notes are replayed into the case history first, and then the provisional
				// note is added on top as the last note.
				m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
                
				m_DR.getCaseHistoryPanel().addNote(currentItem.m_ProvisionalWW);
                m_DR.getCaseHistoryPanel().addedLastNote();
                
				// The parent menu gets focus again and closing is enabled only when no input
				// dialog stayed open.
				if (!InputDialog.isNonModalOpen()) {
                	m_Model.getCurrentMenu().setFocusedMenu(currentItem.getFather());
					m_DR.getMenuPanel().getCloseButton().setEnabled(true);
				}
				}else if (currentItem.isInPlanTab()) {
					int fatherID = 0;
					// fatherID stays 0 when the item has no father or the father has no menu item.
					if (currentItem.getFather()!=null && currentItem.getFather().getMenuItem()!=null) fatherID=currentItem.getFather().getMenuItem().getID();
					m_DR.getTreatmentPlanPanel2().updateTreatmentOption(currentItem.getCurrentTreeView(), fatherID, currentItem.getMenuItem().getID(),  m_Model.getCurrentSelection().adjustSelection(currentItem.getMenuItem().getTarget()), true);
					m_Model.getCurrentMenu().setFocusedMenu(currentItem.getFather());
					m_DR.getMenuPanel().getCloseButton().setEnabled(true);
				}
			}
		}
		
	}
	
	
}
