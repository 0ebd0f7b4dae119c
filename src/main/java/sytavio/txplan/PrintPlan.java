/*
 * Lays out a treatment plan for printing with the PF printing classes and ends by opening a print
 * preview. One constructor sets a single plan, whose treatments print() or print2() split into
 * phase tables below an odontogram. The other sets a list of alternative plans, which print()
 * renders as one table per plan with no odontogram. Each print method writes the
 * Created/Approved/Patient block, then for each non-empty phase or plan counts its rows, fits as
 * many as the page allows, and calls addTable or addTable2 once per slice, opening new pages with
 * "Continued..." and page numbers as needed. The line height stored in textHeight drives all that
 * row arithmetic, and the single plan's overall cost estimate is blanked during the run and
 * restored at the end.
 */
package sytavio.txplan;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.LinkedList;

import belsatec.printing.PFDocument;
import belsatec.printing.PFFrame;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFMacro;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.PFVisualComponent;
import belsatec.printing.RomexisHeader;

import sytavio.res.ResDR;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxTimeTools;

import evronia.typesg.TreatmentPlan;

public class PrintPlan {
	
	/**
	 * Main frame taken from the DentalRecord; print previews open with it as their owner.
	 */
	Frame m_Parent;
	/**
	 * Set only by the single-plan constructor; when null, print() switches to alternative-plan
	 * mode, while print2() and addTable2() dereference it unconditionally.
	 */
	Plan m_Plan;
	/**
	 * Set only by the alternative-plans constructor; each entry becomes its own table in print().
	 */
	LinkedList<Plan> m_Plans;
	/**
	 * Searched by addTable to find the visit that holds a treatment, whose completion text fills
	 * the Scheduled column.
	 */
	LinkedList<Visit> m_Visits;
	/**
	 * Source of the plan title, the updater and update date, the status and the patient ID shown
	 * in the header block.
	 */
	TreatmentPlan m_ThePlan;
	
	Component m_Component;
	DentalRecord m_DR;
	/**
	 * Line height measured from the "Created:" paragraph in print()/print2(); every lines-per-page
	 * and page-number position calculation divides or multiplies by it.
	 */
	PFUnit textHeight;
	/**
	 * Printed unchanged beside "Approved:"; a null or empty value comes out as a single space
	 * through getParagraph.
	 */
	String m_Approver;
	
	/**
	 * These inch values match the literal column layout used below: treatment text 0 to 3.9,
	 * prognosis 0.9 wide, estimate 1.3 wide.
	 */
	final double	TREATMENT	= 3.9;
	final double	PROGNOSIS	= 0.9;
	final double	ESTIMATE	= 1.3;

	/**
	 * Single-plan mode; dr must be non-null because its main frame is fetched at once.
	 */
	public PrintPlan(TreatmentPlan thePlan, Plan plan, LinkedList<Visit> visits, Component comp, DentalRecord dr, String approver) {
		m_Parent	= dr.getMainFrame();
		m_Component = comp;
		m_Plan		= plan;
		m_Visits	= visits;
		m_DR		= dr;
		m_ThePlan	= thePlan;
		m_Approver 	= approver;
	}
	
	/**
	 * Alternative-plans mode; m_Plan stays null, which is what print() tests to choose this
	 * layout.
	 */
	public PrintPlan(TreatmentPlan thePlan, LinkedList<Plan> plans, LinkedList<Visit> visits, Component comp, DentalRecord dr, String approver) {
		m_Parent	= dr.getMainFrame();
		m_Component = comp;
		m_Plans		= plans;
		m_Visits	= visits;
		m_DR		= dr;
		m_ThePlan	= thePlan;
		m_Approver 	= approver;
	}
	
	/**
	 * Builds the whole document page by page and ends in a print preview; works for both
	 * constructor modes, choosing headings, row sources and loop bounds by whether m_Plan is null.
	 */
	public void print() {
		PFDocument doc = new PFDocument();
		PFPage page = doc.getPrinterPage();
		PFPageFormat pf = page.getPageFormat();
		
		PFSize size = pf.getPageSize();
		// Half-inch top, left and right margins with no bottom margin; the same format is
		// reapplied to every new page inside the pagination loop.
		pf.setTopMargin(new PFInchUnit(0.50d));
		pf.setBottomMargin(new PFInchUnit(0.0d));
		pf.setLeftMargin(new PFInchUnit(0.5d));
		pf.setRightMargin(new PFInchUnit(0.5d));
		page.setPageFormat(pf);
		
		// Alternative-plan mode keeps this generic title; single-plan mode shows the plan title
		// from m_ThePlan instead.
		String title	= "Alternative Plans";								// default
		if(m_Plan != null)
			title	= "Treatment Plan (" + m_ThePlan.getPlanTitle() + ")";
		RomexisHeader.setRomexisHeader(page, title, true);
		RomexisHeader.setRomexisFooter(page);
		
		double	leftX	= 0.0d;
		double	top		= 0.0d;									// position of overall print

		// Label column at x 0, 5 inches wide; the double overload gives 12-point text, plain
		// because the last argument is false.
		PFParagraph Created = getParagraph("Created:", leftX, top, 5.0d, false);
		page.add(Created);
		// Captured once here and reused for the rest of the run, including page breaks in later
		// phases.
		textHeight	= Created.getTextHeight();
		
		leftX		= 0.0d;
		textHeight.divide(12.0d);
		// Labels stack one line height apart: Created at 0, Approved at one line, Patient at two
		// lines.
		top			+= textHeight.getUnits();						// go down one line
		PFParagraph Approved	= getParagraph("Approved:", leftX, top, 5.0d, false);
		
		top			= textHeight.multiply(2.0d).getUnits();		// second line below the first
		PFParagraph Patient	= getParagraph("Patient:", leftX, top, 5.0d, false);
		
		page.add(Approved);
		page.add(Patient);
		
		// Values sit 0.8 inch to the right of the labels and restart at the top row so each aligns
		// with its label.
		leftX		= 0.8d;
		top			= 0.0d;

		// Shows "-" unless an updater ID is recorded, in which case it becomes "formatted date,
		// name".
		String textUpdatedByDate = "-";
		if (m_ThePlan != null && m_ThePlan.getUpdatedBy() != 0) {
			textUpdatedByDate = RxTimeTools.formatDate(m_ThePlan.getUpdatedDate()) + ", ";
			textUpdatedByDate += m_DR.getDentalNotesMgr().getName(m_ThePlan.getUpdatedBy());
		}
		// Values are bold to set them apart from the plain labels.
		PFParagraph CreatedValuees	= getParagraph(textUpdatedByDate, leftX, top, 5.0d, true);
		
		String textStatus = "-";
		if (m_ThePlan.getStatus() == 1)
			textStatus = "-";
		// Y positions of one and two line heights put the approver and patient name level with
		// their labels.
		PFParagraph ApprovedValues	= getParagraph(m_Approver, leftX, textHeight.getUnits(), 5.0d, true);
		PFParagraph PatientValues	= getParagraph(m_DR.getDentalNotesMgr().getName(m_ThePlan.getPatientID()), leftX, textHeight.multiply(2.0d).getUnits(), 5.0d, true);
		
		page.add(CreatedValuees);				
		page.add(ApprovedValues);				
		page.add(PatientValues);				
		
		//add odontogram at top
		if(m_Plan != null)
			addOdontogram(m_DR, page, new PFInchUnit(1.05d), textHeight);
		
		// main print area started here
		
		double	yPos		= 4.25d;											// position from top
		// Without an odontogram the tables start at 1.25 inch, just below the three header lines;
		// with one they start at 4.25 inch, clear of the graphic, which spans 1.05 to 3.91 inch
		// (1.05 plus its 2.86 height).
		if(m_Plan == null) {
			yPos			= 1.25d;
		}
		
		int infopage = 1;
		// Column bands across the page: treatment 0 to 3.9, prognosis 3.9 to 4.8, estimate 4.8 to
		// 6.1, scheduled from 6.1 to the right edge.
		PFInchUnit	CosmeticX		= new PFInchUnit(0.0d);
		PFInchUnit	TreatmentX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisW		= new PFInchUnit(0.9d);
		PFInchUnit	EstimateX		= new PFInchUnit(4.8d);
		PFInchUnit	EstimateW		= new PFInchUnit(1.3d);
		PFInchUnit	ScheduledX		= new PFInchUnit(6.1d);
		// Scheduled column width is whatever remains after 6.1 inch; a 7.5 inch printable width,
		// for example, leaves 1.4 inch.
		PFInchUnit	ScheduledW		= new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1d).getUnits());
			
		PFInchUnit endy;
		int phasecount;
		
		String	estimate = null;
		
		// we should always print in order and with text
		int loop		= 0;
		// Single-plan mode walks phase numbers 0 through 3; alternative mode replaces the bound
		// with the plan count so each plan gets one pass.
		int maxloop		= 4;
		if(m_Plan != null) {
			// Saved so it can be put back after the loop at the end of the method; per-phase
			// totals are still read through getCostEstimate(phase).
			estimate 	= m_Plan.getCostEstimate();
			m_Plan.setCostEstimate("");													// remove this so we don't print twice
		}
		else {
			loop		= 0;
			maxloop		= m_Plans.size();
		}
		for(phasecount=loop; phasecount<maxloop; phasecount++) {
			Plan myplan;
			// In alternative mode the pass index picks the plan; otherwise every pass reuses the
			// single plan and filters by phase.
			if(m_Plans != null)
				myplan	= m_Plans.get(phasecount);
			else
				myplan	= m_Plan;
			
			int rows = 0;
			/// go through the treatments in the phase
			if (m_Plan == null) {
				// Every treatment of every option counts as a row, so the row total equals the
				// combined size of the option lists.
				for (Option option : myplan.m_Options) {
					rows += option.m_Treatments.size();
					for (Treatment node : option.m_Treatments) {
						TreatmentPlanDataModel.getTreatmentChildren(node, option.m_Treatments, node.m_Level + 1);
					}
				}				
			}
			else {
				for(Treatment treatment : myplan.m_Treatments) {
					TreatmentPlanDataModel.getTreatmentChildren(treatment, m_Plan.m_Treatments, (treatment.m_Level + 1));
					String phase = treatment.getParentPhase(myplan.m_Treatments);
					
					// Phase 1 also takes treatments whose parent phase is missing or blank, so
					// unphased items land in the first table; other phases need an exact match on
					// the phase code.
					if(phasecount == 1) {
						if(phase == null || phase.trim().length() < 1 || phase.equals(Node.intToPhase(phasecount, myplan.m_PlanType))) {
							rows++;
						}
					}
					else if(phase != null && phase.equals(Node.intToPhase(phasecount, myplan.m_PlanType))) {
						rows++;
					}
				}				
			}
			// Empty phases or plans produce no heading, no table and no page number.
			if(rows == 0) {
				// don't print anything here
				continue;
			}
			
			// Single plan: phase title from the phase number. Alternative plans: plan name,
			// followed by its prognosis in parentheses when one is set.
			String head;
			if(m_Plan != null)
				head 		= Node.intToPhaseTitle(phasecount, m_Plan.m_IsShort, m_Plan.m_PlanType);
			else {
				head		= myplan.getName();
				String prog = myplan.getPrognosis();
				if(prog != null)
					head	+= " (Prognosis: " + prog + ")";
			}
			
			// calculate if we can finish in rest of page
			// remaining space on page, header, continued, blank, blank, rest of page
			
			PFInchUnit	remains	= (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(yPos);
			// Lines left on the page, less 7 reserved lines. Example, with both values in inches:
			// printable height 10, yPos 4.25 and line height 0.2 give 5.75 / 0.2 = 28.75,
			// truncated to 28, leaving 21 lines.
			int height			= (int)(remains.getUnits() / textHeight.getUnits());			// how many lines can we print
			height				= height - 7;												// subtracting constant height
			
			// print heading on each page that continues
			// need to know continued for adding to page
			
			String phase;
			// Passed to addTable as its filter; alternative mode passes "" because addTable then
			// prints every treatment without checking the phase.
			if(m_Plan != null)
				phase 		= Node.intToPhase(phasecount, m_Plan.m_PlanType);
			else
				phase		= "";
			
			endy = null;
			int start = 0;
			int end;
			int pgsize;
			// The table fits when the free lines cover all rows plus the heading and total lines;
			// otherwise it is drawn in slices across pages.
			if(height < rows + 2) {					// 2 for heading and total row
				for(;;) {
					// When no lines are free, nothing is drawn and the loop goes straight to
					// closing this page and opening a new one.
					if(height > 0) {
						// A slice covers rows start up to, but not including, end, plus one header
						// line, so pgsize equals height. Example: 30 rows and 21 free lines give
						// rows 0 to 19 with pgsize 21. The last slice is clipped to end at the row
						// count.
						end			= start + height - 1;
						pgsize		= end - start + 1;
						if(end >= rows) {
							end		= rows; 
							pgsize	= end - start + 1;
						}
						endy		= addTable(myplan, page, yPos, head, phase, start, end, pgsize);
						// The next content starts one unit below where the table ended.
						yPos		= endy.getUnits() + 1;
						
						// Because addTable treats end as exclusive, starting the next slice at end
						// continues with the first undrawn row.
						start		= end;
						remains		= (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(yPos);
						height		= (int)(remains.getUnits() / textHeight.getUnits());			// how many lines can we print
						height		= height - 7;													// for remaining items
						// Stops paginating once the remaining rows are used up and more than 3
						// lines are still free, so the totals below go on this page.
						if(height > 3 && start >= rows - 1) {									// number of free rows in table
							break;																// done
						}
					}
					// add continued, page number to page
					if(endy != null) {				
						// Marks the page break at the bottom of the last slice, in the Scheduled
						// column, right-aligned.
						PFParagraph Continued	= getParagraph("Continued...", ScheduledX, endy, (PFInchUnit)ScheduledW.substract(0.05d), true);
						Continued.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
						page.add(Continued);						
					}
					// Page number goes four line heights above the bottom of the printable area,
					// right-aligned in the Scheduled column.
					PFParagraph InfoPage	= getParagraph("Page " + infopage, ScheduledX, (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(textHeight.multiply(4.0d)), (PFInchUnit)ScheduledW.substract(0.05d), false);
					InfoPage.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
					page.add(InfoPage);						
					
					// reset page
					doc.addPage(page);			
					// The finished page is handed to the document, and a fresh one gets the same
					// margins, the full printable height and a y position back at the top.
					page		= doc.getPrinterPage();
					pf			= page.getPageFormat();
					size		= pf.getPageSize();
					pf.setTopMargin(new PFInchUnit(0.50d));
					pf.setBottomMargin(new PFInchUnit(0.0d));
					pf.setLeftMargin(new PFInchUnit(0.5d));
					pf.setRightMargin(new PFInchUnit(0.5d));
					page.setPageFormat(pf);
					remains		= (PFInchUnit)page.getPrintableAreaSize().getHeight();
					height		= (int)(remains.getUnits() / textHeight.getUnits());			// how many lines can we print
					height		= height - 7;													// for remaining items
					yPos		= 0.0d;
					infopage++;
					if(start >= rows + 2)
						break;			// done
				}
			}
			else {				
				// Whole table in one call: all rows, and a frame sized rows + 1 lines to include
				// the header row.
				endy = addTable(myplan, page, yPos, head, phase, 0, rows, rows + 1);
				yPos	= endy.getUnits() + 1;
			}

			// add totals to page
			PFParagraph Total	= getParagraph("Total:", PrognosisX, endy, PrognosisW, true);
			Total.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
			page.add(Total);											// estimate here			
			String values;
			// Single plan: the estimate for this phase code. Alternative plans: the plan's own
			// estimate, requested with a null phase.
			if(m_Plan != null)
				values = m_Plan.getCostEstimate(Node.intToPhase(phasecount, m_Plan.m_PlanType));
			else
				values	= myplan.getCostEstimate(null);
			// Nothing is written when the estimate is missing or blank, leaving only the "Total:"
			// label.
			if(values != null && values.trim().length() > 0) {
				PFParagraph EstimateValue = getParagraph(values, EstimateX, endy, (PFInchUnit)EstimateW.substract(0.05d), true);
				EstimateValue.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
				page.add(EstimateValue);								
			}
		
			PFInchUnit	PageY			= (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(textHeight).substract(5.0d);				
			PFInchUnit	PageW			= (PFInchUnit)page.getPrintableAreaSize().getWidth().substract(5.0d);
					
			// Each printed phase or plan adds its page label at this bottom-right position of the
			// current page.
			PFParagraph InfoPage	= getParagraph("Page " + infopage, ScheduledX, (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(textHeight.multiply(4.0d)), (PFInchUnit)ScheduledW.substract(0.05d), false);
			InfoPage.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
			page.add(InfoPage);						
		}
		
		// Puts back the overall estimate that was cleared before the loop.
		if(m_Plan != null)
			m_Plan.setCostEstimate(estimate);												// restore estimate
		
		// The last page is added here whether or not the loop added any table to it.
		doc.addPage(page);

		// Document name comes from the plan name, or the plan title in alternative mode.
		doc.setDocumentName(m_Plan != null ? m_Plan.getName() : m_ThePlan.getPlanTitle());
		doc.showPageDialog(false);
		doc.showPrintDialog(true);
		doc.printPreview(m_Parent);
	}
	
	/**
	 * Draws one table slice starting at starty: heading, outline, gray header row and two column
	 * bands, then the filtered treatments whose index falls in [start, end). size is the number of
	 * lines the outline spans. Returns the y just below the last row drawn.
	 */
	private PFInchUnit addTable(Plan myplan, PFPage page, double starty, String heading, String phase, int start, int end, int size) {
		
		PFInchUnit	CosmeticX		= new PFInchUnit(0.0d);
		PFInchUnit	TreatmentX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisW		= new PFInchUnit(0.9d);
		PFInchUnit	EstimateX		= new PFInchUnit(4.8d);
		PFInchUnit	EstimateW		= new PFInchUnit(1.3d);
		PFInchUnit	ScheduledX		= new PFInchUnit(6.1d);
		PFInchUnit	ScheduledW		= new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1d).getUnits());
		
		// Heading spans the full printable width in 12-point bold via the double overload.
		PFParagraph Heading			= getParagraph(heading, 0.0d	, starty, page.getPrintableAreaSize().getWidth().getUnits(), true);
		page.add(Heading); 
		
		// Local line height from the 12-point heading; it shadows the field and sets this table's
		// row pitch.
		PFUnit textHeight			= Heading.getTextHeight();
		// One twelfth of a line, used as a small top padding for the header labels and the first
		// data row.
		PFUnit spacing				= textHeight.divide(12.0d);

		PFInchUnit top				= new PFInchUnit(0.0d);
		PFFrame		background		= new PFFrame();									// outline of the table
		PFFrame		backgroundHead	= new PFFrame();									// gray background for header
		page.add(background);								
		
		// Header labels are positioned relative to backgroundHead, since they are added to it, so
		// their y starts at the padding rather than at a page coordinate.
		top							= (PFInchUnit)top.add(spacing);
		backgroundHead.add(getParagraph("Planned Treatment", (PFInchUnit)CosmeticX.add(0.05d), top, TreatmentX, true));
		PFParagraph	tempPrognosis	= getParagraph("Prognosis", PrognosisX, top, PrognosisW, true);
		tempPrognosis.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
		backgroundHead.add(tempPrognosis);
		PFParagraph	tempEstimate	= getParagraph("Estimate", EstimateX, top, (PFInchUnit)EstimateW.substract(0.05d), true);
		tempEstimate.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
		backgroundHead.add(tempEstimate);
		String mystring				= "Phase";
		if(m_Plan != null)
			mystring				= "Scheduled";
		// Single-plan tables label the last column "Scheduled"; alternative-plan tables label it
		// "Phase".
		PFParagraph	temScheduled	= getParagraph(mystring, ScheduledX, top, (PFInchUnit)ScheduledW.substract(0.05d), true);
		temScheduled.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
		backgroundHead.add(temScheduled);
		top							= (PFInchUnit)top.substract(spacing);
		
		int rows					= 1;
		PFInchUnit mylong			= new PFInchUnit(size);
		// Outline height is size lines tall; for example, 21 lines at 0.2 inch gives a 4.2 inch
		// frame.
		PFInchUnit length			= (PFInchUnit)mylong.multiply(textHeight);
		// The table begins a quarter inch below the heading's y.
		top							= new PFInchUnit(starty + 0.25d);
		
		// setup background
		background.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), length));
		background.setPosition(new PFPoint(new PFInchUnit(0.0d), top));
		background.setLineColor(Color.BLACK);
		
		// Gray header bar, full width and one line high, placed at the same top as the outline.
		backgroundHead.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));
		backgroundHead.setPosition(new PFPoint(new PFInchUnit(0.0d), top));
		backgroundHead.setLineColor(Color.BLACK);
		backgroundHead.setFillColor(Color.LIGHT_GRAY);
		
		// background rectangle for prognosis column
		PFFrame backFrame		= new PFFrame();
		// The prognosis and estimate bands are bordered the full table height, which draws the
		// vertical column dividers.
		backFrame.setSize(new PFSize(PrognosisW, length));
		backFrame.setPosition(new PFPoint(PrognosisX, top));
		
		// background rectangle for estimate column
		PFFrame backFrame2		= new PFFrame();
		backFrame2.setSize(new PFSize(EstimateW, length));
		backFrame2.setPosition(new PFPoint(EstimateX, top));
		
		page.add(backgroundHead);
		page.add(backFrame);
		page.add(backFrame2);
		
		
		// Data rows start one line plus the padding below the table top, under the header bar.
		top 					= (PFInchUnit)top.add(textHeight).add(spacing);
		PFInchUnit position		= (PFInchUnit)CosmeticX.add(0.05d);
		
		int row = 0;
		
		PFUnit textsize = null;
		
		LinkedList<Treatment> list;
		// Single plan: every treatment, filtered by phase below. Alternative plans: the option
		// lists joined in order, with no filtering.
		if(m_Plan != null)
			list	= m_Plan.m_Treatments;
		else {
			list	= new LinkedList<Treatment>();
			for (Option option : myplan.m_Options) {
				list.addAll(option.m_Treatments);
			}				
		}
		Iterator<Treatment> iter = list.iterator();
		while(iter.hasNext()) {
			Treatment treatment = iter.next();
			boolean print = false;
			if(m_Plan != null) {
				// Same rule as the row count in print(): phase "I" also takes treatments with no
				// or blank parent phase. The literal "I" has to equal what Node.intToPhase gives
				// for phase 1, or such treatments are counted there but never drawn.
				String ph = treatment.getParentPhase(m_Plan.m_Treatments);
				if((phase.equals("I") && (ph == null || ph.trim().length() < 1 || ph.equals("I"))) || (ph != null && ph.equals(phase)))
					print = true;				
			}
			else
				print	= true;
			
			if(print) {
				// row counts only treatments that pass the filter, so start and end index the same
				// sequence that print() counted.
				if(row >= start && row < end) {
					// Each level indents by 0.2 inch and narrows the text width to match; level 2
					// gives x 0.45 and width 3.5.
					int indent 				= treatment.m_Level;							// indent==numeric ident, position==actual number
					String txt;
					// Precomputed text wins; otherwise the name, with the selection appended in
					// parentheses when it is not empty.
					if (treatment.m_PrettyPrint != null) {											// pre-printed text already calculated
						txt 				= new String(treatment.m_PrettyPrint);
					}
					else {
						txt					= treatment.getName();
						if(!treatment.getSelection().isEmpty())
							txt				+= " (" + treatment.getSelection().asString() + ")";					
					}
					position				= (PFInchUnit)CosmeticX.add(0.05d).add(new PFInchUnit(indent * 0.2d));
					
					PFParagraph	Treatment	= getParagraph(txt, position, top, (PFInchUnit)TreatmentX.substract(new PFInchUnit(indent * 0.2d)), false);
					// Width and height are fixed to one line so each row fills exactly the step
					// that top advances by.
					Treatment.setWidth((PFInchUnit)TreatmentX.substract(new PFInchUnit(indent * 0.2d)));
					Treatment.setHeight(textHeight);
					page.add(Treatment);
					// Prognosis and estimate cells appear only when they hold non-blank text.
					if(treatment.getPrognosis() != null && treatment.getPrognosis().trim().length() > 0) {
						PFParagraph	tPrognosis	= getParagraph(treatment.getPrognosis(), PrognosisX, top, PrognosisW, false);
						tPrognosis.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
						page.add(tPrognosis);
					}
					if(treatment.getCostEstimate() != null && treatment.getCostEstimate().trim().length() > 0) {
						PFParagraph	tEstimater	= getParagraph(treatment.getCostEstimate(), EstimateX, top, (PFInchUnit)EstimateW.substract(0.05d), false);
						tEstimater.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
						page.add(tEstimater);
					}
					if(m_Plan != null) {
						String date		= null;
						// Scans every visit for a treatment whose m_OldID equals this treatment's
						// ID. The break leaves only the inner loop, so a match in a later visit
						// replaces an earlier one and the last matching visit's completion text is
						// shown.
						Iterator<Visit> siter = m_Visits.iterator();
						while(siter.hasNext()) {
							Visit v = siter.next();
							LinkedList<Treatment> list1 = v.getTreatments();
							Iterator<Treatment> siter1 = list1.iterator();
							while(siter1.hasNext()) {
								Treatment tv = siter1.next();
								if(tv.m_OldID == treatment.getID()) {
									date = v.m_CompletionS;
									break;
								}
							}
						}
						if(date != null && date.trim().length() > 0) {
							PFParagraph	tEstimater	= getParagraph(date, ScheduledX, top, (PFInchUnit)ScheduledW.substract(0.05d), false);
							tEstimater.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
							page.add(tEstimater);
						}					
					}
					else {
						// In alternative mode the last column shows the treatment's own phase
						// code.
						String ph = treatment.m_Phase;
						if(ph != null && ph.trim().length() > 0) {
							PFParagraph	tEstimater	= getParagraph(ph, ScheduledX, top, (PFInchUnit)ScheduledW.substract(0.05d), false);
							tEstimater.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
							page.add(tEstimater);	
						}
					}
					// top advances only for drawn rows, so rows outside the slice take no space.
					top						= (PFInchUnit)top.add(textHeight);				// next line				
				}
				// Counted for every filtered treatment, drawn or not, so later slices skip exactly
				// the rows already printed.
				row++;
			}
		}
		// With no rows drawn this is the first data-row position, one line plus padding below the
		// table top.
		return top;
	}

	
	// print2 is for a "completed plan"
	public void print2() {
		// Same header block, odontogram and pagination as print(), but always for m_Plan, over
		// phases 1 to 3 only, with addTable2 drawing rows and their estimated completion text.
		PFDocument doc = new PFDocument();
		PFPage page = doc.getPrinterPage();
		PFPageFormat pf = page.getPageFormat();
		
		PFSize size = pf.getPageSize();
		pf.setTopMargin(new PFInchUnit(0.50d));
		pf.setBottomMargin(new PFInchUnit(0.0d));
		pf.setLeftMargin(new PFInchUnit(0.5d));
		pf.setRightMargin(new PFInchUnit(0.5d));
		page.setPageFormat(pf);
		
		// m_Plan must be set here; the title uses the plan name rather than m_ThePlan's title.
		RomexisHeader.setRomexisHeader(page, "Treatment Plan (" + m_Plan.getName() + ")", true);
		RomexisHeader.setRomexisFooter(page);
		
		double leftX = 0.0d;
		double top = 0.0d;									// position of overall print

		PFParagraph Created = getParagraph("Created:", leftX, top, 5.0d, false);
		page.add(Created);
		textHeight	= Created.getTextHeight();
		
		leftX = 0.0d;
		textHeight.divide(12.0d);
		top				+= textHeight.getUnits();			// go down one line
		PFParagraph Approved	= getParagraph("Approved:", leftX, top, 5.0d, false);
		
		top				= textHeight.multiply(2.0d).getUnits();			// second line below the first
		PFParagraph Patient	= getParagraph("Patient:", leftX, top, 5.0d, false);
		
		page.add(Approved);
		page.add(Patient);
		
		leftX	= 0.8d;
		top		= 0.0d;

		String textUpdatedByDate = "-";
		if (m_ThePlan != null && m_ThePlan.getUpdatedBy() != 0) {
			textUpdatedByDate = RxTimeTools.formatDate(m_ThePlan.getUpdatedDate()) + ", ";
			textUpdatedByDate += m_DR.getDentalNotesMgr().getName(m_ThePlan.getUpdatedBy());
		}
		PFParagraph CreatedValuees	= getParagraph(textUpdatedByDate, leftX, top, 5.0d, true);
		
		String textStatus = "-";
		if (m_ThePlan.getStatus() == 1)
			textStatus = "-";
		PFParagraph ApprovedValues	= getParagraph(m_Approver, leftX, textHeight.getUnits(), 5.0d, true);
		PFParagraph PatientValues	= getParagraph(m_DR.getDentalNotesMgr().getName(m_ThePlan.getPatientID()), leftX, textHeight.multiply(2.0d).getUnits(), 5.0d, true);
		
		page.add(CreatedValuees);				
		page.add(ApprovedValues);				
		page.add(PatientValues);				
		
		//add odontogram at top
		addOdontogram(m_DR, page, new PFInchUnit(1.05d), textHeight);
				
		// main print area started here
		
		double yPos	= 4.25d;											// position from top
		int infopage = 1;
		PFInchUnit	CosmeticX		= new PFInchUnit(0.0d);
		PFInchUnit	TreatmentX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisW		= new PFInchUnit(0.9d);
		PFInchUnit	EstimateX		= new PFInchUnit(4.8d);
		PFInchUnit	EstimateW		= new PFInchUnit(1.3d);
		PFInchUnit	ScheduledX		= new PFInchUnit(6.1d);
		PFInchUnit	ScheduledW		= new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1d).getUnits());
		
		PFInchUnit endy;
		int phasecount;
		
		String estimate = m_Plan.getCostEstimate();
		m_Plan.setCostEstimate("");							// remove this so we don't print twice
				
		// we should always print in order and with text
		for(phasecount=1; phasecount<4; phasecount++) {
			int options = m_Plan.m_Options.size();
			int rows = 0;
			int topleveltreatments = 0;
			
			// go through the treatments in the phase
			Iterator<Treatment> iter = m_Plan.m_Treatments.iterator();
			while(iter.hasNext()) {
				Treatment treatment = iter.next();
				// Each treatment is expanded with a fixed level of 1, not its own level + 1 as in
				// print().
				TreatmentPlanDataModel.getTreatmentChildren(treatment, m_Plan.m_Treatments, 1);
				
				String phase = treatment.getParentPhase(m_Plan.m_Treatments);
				
				// Phase 1 again absorbs treatments with a missing or blank parent phase, so the
				// counts agree with addTable2's "I" filter.
				if(phasecount == 1) {
					if(phase == null || phase.trim().length() < 1 || phase.equals(Node.intToPhase(phasecount, m_Plan.m_PlanType))) {
						rows++;
						topleveltreatments++;
					}
				}
				else if(phase != null && phase.equals(Node.intToPhase(phasecount, m_Plan.m_PlanType))) {
					rows++;
					topleveltreatments++;
				}
			}			
			if(rows == 0) {
				// don't print anything here
				continue;
			}

			String head = Node.intToPhaseTitle(phasecount, m_Plan.m_IsShort, m_Plan.m_PlanType);
						
			// calculate if we can finish in rest of page
			// remaining space on page, header, continued, blank, blank, rest of page
			
			PFInchUnit	remains	= (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(yPos);
			// Same free-line calculation as print(): remaining height divided by the line height,
			// less 7 reserved lines.
			int height			= (int)(remains.getUnits() / textHeight.getUnits());			// how many lines can we print
			height				= height - 7;													// subtracting constant height
			int start			= 0;
			int end;
			int pgsize;
			
			// print heading on each page that continues
			// need to know continued for adding to page			
			String phase = Node.intToPhase(phasecount, m_Plan.m_PlanType);
			endy = null;
			
			// Same slicing as print(): slices of height - 1 rows plus a header line, with end
			// exclusive and start moved to end after each slice.
			if(height < rows + 2) {					// 2 for heading and total row
				for(;;) {
					if(height > 0) {
						end			= start + height - 1;
						pgsize		= end - start + 1;
						if(end >= rows) {
							end		= rows; 
							pgsize	= end - start + 1;
						}
						
						// Each slice is drawn by addTable2, which reads m_Plan directly.
						endy		= addTable2(page, yPos, head, phase, start, end, pgsize);
						yPos		= endy.getUnits() + 1;
						
						start		= end;
						remains		= (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(yPos);
						height		= (int)(remains.getUnits() / textHeight.getUnits());			// how many lines can we print
						height		= height - 7;													// for remaining items
						// Leaves the loop once the rows are exhausted and more than 3 lines
						// remain, so the total fits under the table.
						if(height > 3 && start >= rows - 1) {									// number of free rows in table
							break;																// done
						}
					}
					
					// add continued, page number to page
					if(endy != null) {				
						// "Continued..." goes at the bottom of the last slice drawn on this page.
						PFParagraph Continued	= getParagraph("Continued...", ScheduledX, endy, (PFInchUnit)ScheduledW.substract(0.05d), true);
						Continued.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
						page.add(Continued);						
					}
					PFParagraph InfoPage	= getParagraph("Page " + infopage, ScheduledX, (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(textHeight.multiply(4.0d)), (PFInchUnit)ScheduledW.substract(0.05d), false);
					InfoPage.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
					page.add(InfoPage);						
					
					// reset page
					doc.addPage(page);			
					// A fresh page gets the same margins, the full height, a top y position and
					// the next page number.
					page		= doc.getPrinterPage();
					pf			= page.getPageFormat();
					size		= pf.getPageSize();
					pf.setTopMargin(new PFInchUnit(0.50d));
					pf.setBottomMargin(new PFInchUnit(0.0d));
					pf.setLeftMargin(new PFInchUnit(0.5d));
					pf.setRightMargin(new PFInchUnit(0.5d));
					page.setPageFormat(pf);
					remains		= (PFInchUnit)page.getPrintableAreaSize().getHeight();
					height		= (int)(remains.getUnits() / textHeight.getUnits());			// how many lines can we print
					height		= height - 7;													// for remaining items

					yPos		= 0.0d;
					infopage++;
					if(start >= rows + 2)
						break;			// done
				}
			}
			else {				
				// The whole phase fits: every filtered row plus a header line in one frame.
				endy = addTable2(page, yPos, head, phase, 0, rows, rows + 1);
				yPos	= endy.getUnits() + 1;
			}

			// add totals to page
			PFParagraph Total	= getParagraph("Total:", PrognosisX, endy, PrognosisW, true);
			Total.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
			page.add(Total);											// estimate here			
			
			// The per-phase estimate is fetched again for the test and for the text; nothing is
			// printed when it is blank.
			if(m_Plan.getCostEstimate(Node.intToPhase(phasecount, m_Plan.m_PlanType)) != null && m_Plan.getCostEstimate(Node.intToPhase(phasecount, m_Plan.m_PlanType)).trim().length() > 0) {
				PFParagraph EstimateValue = getParagraph(m_Plan.getCostEstimate(Node.intToPhase(phasecount, m_Plan.m_PlanType)), EstimateX, endy, (PFInchUnit)EstimateW.substract(0.05d), true);
				EstimateValue.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
				page.add(EstimateValue);								
			}
		
			PFInchUnit	PageY			= (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(textHeight).substract(5.0d);				
			PFInchUnit	PageW			= (PFInchUnit)page.getPrintableAreaSize().getWidth().substract(5.0d);
					
			// Page number for the page this phase ended on.
			PFParagraph InfoPage	= getParagraph("Page " + infopage, ScheduledX, (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(textHeight.multiply(4.0d)), (PFInchUnit)ScheduledW.substract(0.05d), false);
			InfoPage.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
			page.add(InfoPage);						
		}		
		// Restores the overall estimate cleared before the phase loop.
		m_Plan.setCostEstimate(estimate);									// restore
		doc.addPage(page);

		doc.setDocumentName(m_Plan.getName());
		doc.showPageDialog(false);
		doc.showPrintDialog(true);
		// Preview opens with the main frame as owner, with the print dialog enabled and the page
		// dialog disabled.
		doc.printPreview(m_Parent);
	}
	
	/**
	 * Same layout as addTable for m_Plan's treatments, but without the pretty-print text, and with
	 * the last column titled "Est. Completion" and filled from each treatment's m_CompletionS.
	 */
	private PFInchUnit addTable2(PFPage page, double starty, String heading, String phase, int start, int end, int size) {
		int row;
		
		PFInchUnit	CosmeticX		= new PFInchUnit(0.0d);
		PFInchUnit	TreatmentX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisX		= new PFInchUnit(3.9d);
		PFInchUnit	PrognosisW		= new PFInchUnit(0.9d);
		PFInchUnit	EstimateX		= new PFInchUnit(4.8d);
		PFInchUnit	EstimateW		= new PFInchUnit(1.3d);
		PFInchUnit	ScheduledX		= new PFInchUnit(6.1d);
		PFInchUnit	ScheduledW		= new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(6.1d).getUnits());
		
		// Heading across the full printable width in 12-point bold; its line height sets this
		// table's row pitch.
		PFParagraph Heading			= getParagraph(heading, 0.0d	, starty, page.getPrintableAreaSize().getWidth().getUnits(), true);
		page.add(Heading); 
		
		PFUnit textHeight			= Heading.getTextHeight();
		PFUnit spacing				= textHeight.divide(12.0d);

		PFInchUnit top				= new PFInchUnit(0.0d);
		PFFrame		background		= new PFFrame();									// outline of the table
		PFFrame		backgroundHead	= new PFFrame();									// gray background for header
		page.add(background);								
		
		top							= (PFInchUnit)top.add(spacing);
		backgroundHead.add(getParagraph("Planned Treatment", (PFInchUnit)CosmeticX.add(0.05d), top, TreatmentX, true));
		PFParagraph	tempPrognosis	= getParagraph("Prognosis", PrognosisX, top, PrognosisW, true);
		tempPrognosis.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
		backgroundHead.add(tempPrognosis);
		PFParagraph	tempEstimate	= getParagraph("Estimate", EstimateX, top, (PFInchUnit)EstimateW.substract(0.05d), true);
		tempEstimate.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
		backgroundHead.add(tempEstimate);
		PFParagraph	temScheduled	= getParagraph("Est. Completion", ScheduledX, top, (PFInchUnit)ScheduledW.substract(0.05d), true);
		temScheduled.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
		backgroundHead.add(temScheduled);
		top							= (PFInchUnit)top.substract(spacing);
		
		int options 			= m_Plan.m_Options.size();
		int rows					= 1;
		PFInchUnit mylong			= new PFInchUnit(size);
		PFInchUnit length			= (PFInchUnit)mylong.multiply(textHeight);
		// Table top a quarter inch below the heading; the outline spans size lines.
		top							= new PFInchUnit(starty + 0.25d);
		
		// setup background
		background.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), length));
		background.setPosition(new PFPoint(new PFInchUnit(0.0d), top));
		background.setLineColor(Color.BLACK);
		
		backgroundHead.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));
		backgroundHead.setPosition(new PFPoint(new PFInchUnit(0.0d), top));
		backgroundHead.setLineColor(Color.BLACK);
		backgroundHead.setFillColor(Color.LIGHT_GRAY);
		
		// background rectangle for prognosis column
		PFFrame backFrame		= new PFFrame();
		backFrame.setSize(new PFSize(PrognosisW, length));
		backFrame.setPosition(new PFPoint(PrognosisX, top));
		
		// background rectangle for estimate column
		PFFrame backFrame2		= new PFFrame();
		backFrame2.setSize(new PFSize(EstimateW, length));
		backFrame2.setPosition(new PFPoint(EstimateX, top));
		
		page.add(backgroundHead);
		page.add(backFrame);
		page.add(backFrame2);
		
		
		top 					= (PFInchUnit)top.add(textHeight).add(spacing);
		PFInchUnit position		= (PFInchUnit)CosmeticX.add(0.05d);
		
		row = 0;
		
		PFUnit textsize = null;
		
		// go through the treatments in the phase
		Iterator<Treatment> iter = m_Plan.m_Treatments.iterator();
		while(iter.hasNext()) {
			Treatment treatment = iter.next();
			// The parent phase is looked up with the treatment itself as argument, unlike
			// addTable, which passes the plan's treatment list.
			String ph = treatment.getParentPhase(treatment);
			// Phase "I" also takes treatments with a blank or missing parent phase, matching
			// print2's phase-1 count.
			if((phase.equals("I") && (ph == null || ph.trim().length() < 1 || ph.equals("I"))) || (ph != null && ph.equals(phase))) {
				// Only filtered rows in [start, end) are drawn; row still advances for the skipped
				// ones.
				if(row >= start && row < end) {
					int indent 				= treatment.m_Level;							// indent==numeric ident, position==actual number
					String txt = treatment.getName();;
					if(!treatment.getSelection().isEmpty())
						txt				+= " (" + treatment.getSelection().asString() + ")";
					// Indents 0.2 inch per level and narrows the text column by the same amount.
					position				= (PFInchUnit)CosmeticX.add(0.05d).add(new PFInchUnit(indent * 0.2d));
					
					PFParagraph	Treatment	= getParagraph(txt, position, top, (PFInchUnit)TreatmentX.substract(new PFInchUnit(indent * 0.2d)), false);
					Treatment.setWidth((PFInchUnit)TreatmentX.substract(new PFInchUnit(indent * 0.2d)));
					Treatment.setHeight(textHeight);
					page.add(Treatment);
					if(treatment.getPrognosis() != null && treatment.getPrognosis().trim().length() > 0) {
						PFParagraph	tPrognosis	= getParagraph(treatment.getPrognosis(), PrognosisX, top, PrognosisW, false);
						tPrognosis.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
						page.add(tPrognosis);
					}
					if(treatment.getCostEstimate() != null && treatment.getCostEstimate().trim().length() > 0) {
						PFParagraph	tEstimater	= getParagraph(treatment.getCostEstimate(), EstimateX, top, (PFInchUnit)EstimateW.substract(0.05d), false);
						tEstimater.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
						page.add(tEstimater);
					}
					// The completion text comes straight from the treatment; it is omitted when
					// blank.
					if(treatment.m_CompletionS != null && treatment.m_CompletionS.trim().length() > 0) {
						PFParagraph	tEstimater	= getParagraph(treatment.m_CompletionS, ScheduledX, top, (PFInchUnit)ScheduledW.substract(0.05d), false);
						tEstimater.setHorizontalAlignment(PFParagraph.ALIGN_RIGHT);
						page.add(tEstimater);
					}
					// Moves down one line for the next drawn row; the final value is returned as
					// the table's bottom.
					top						= (PFInchUnit)top.add(textHeight);				// next line				
				}
				row++;
			}
		}
		return top;
	}
	
	/**
	 * Inch values given as doubles produce 12-point text.
	 */
	public static PFParagraph getParagraph(String text, double x, double y, double width, boolean bold) {
		return (getParagraph(text, new PFInchUnit(x), new PFInchUnit(y), new PFInchUnit(width), bold, 12));
	}

	/**
	 * PFInchUnit coordinates produce 10-point text; table cells and page labels use this form.
	 */
	public static PFParagraph getParagraph(String text, PFInchUnit x, PFInchUnit y, PFInchUnit width, boolean bold) {
		return (getParagraph(text, x, y, width, bold, 10));
	}

	public static PFParagraph getParagraph(String text, PFInchUnit x, PFInchUnit y, PFInchUnit width, boolean bold, int fontsize) {
		// A null or empty text becomes one space, so the attributed string always has at least one
		// character for the font range.
		if (text == null || text.length() < 1) {						// no empty strings
			text = new String(" ");
		}
		PFParagraph paragraph = new PFParagraph();
		AttributedString attributed = new AttributedString( text );
		// One font, bold or plain, covers the whole text from index 0 to its length.
		attributed.addAttribute(TextAttribute.FONT, new Font("sans serif", bold ? Font.BOLD : Font.PLAIN, fontsize), 0, text.length());
		PFMacro macro = new PFMacro();
		// The attributed text is passed through PFMacro.expandMacro before it is set on the
		// paragraph.
		paragraph.setText(macro.expandMacro(attributed));
		paragraph.setPosition(new PFPoint(x, y));
		paragraph.setWidth(width);
		return(paragraph);
	}
	
	/**
	 * Adds the odontogram with its header and side labels to the page.
	 * 
	 * @return Y Units used by odontogram
	 */
	public static PFUnit addOdontogram(DentalRecord dr, PFPage page, PFUnit top, PFUnit textHeight) {
		// One twelfth of the line height, used to pad the header text down inside the gray bar.
		PFUnit spacing		= textHeight.divide(12.0d);

		// add odnotogram graphic
		
		PFVisualComponent visual = new PFVisualComponent();
		// Prints the live tooth graphics panel of the dental record, scaled to a 5 by 2.86 inch
		// box.
		visual.setComponent(dr.getToothGraphicsPanel());
		visual.setSize(new PFSize(new PFInchUnit(5.0d), new PFInchUnit(2.86d)));
		// Centered horizontally: x = (printable width - 5) / 2; a 7.5 inch width gives 1.25 inch.
		PFPoint pos = new PFPoint(page.getPrintableAreaSize().getWidth().substract(5.0d).divide(2.0d), top);
		visual.setPosition(pos);
		page.add(visual);
		
		// black frame for visual
		
		PFFrame frame = new PFFrame();			// frame around odontogram graphic
		// Black border with exactly the graphic's size and position.
		frame.setSize(visual.getSize());
		frame.setPosition(visual.getPosition());
		frame.setLineColor(Color.BLACK);
		page.add(frame);
		
		// add text header
		
		PFFrame header = new PFFrame();
		// Gray header bar as wide as the graphic and one line high.
		PFSize size = new PFSize(visual.getSize().getWidth(), visual.getSize().getHeight());
		size.setHeight(textHeight);
		header.setSize(size);
		pos = new PFPoint(visual.getPosition().getX(), visual.getPosition().getY());
		// Moved up one line height so the bar sits directly above the graphic.
		pos.translate(new PFInchUnit(0.0d), new PFInchUnit(0.0d).substract(textHeight));
		header.setPosition(pos);
		header.setFillColor(Color.LIGHT_GRAY);
		
		page.add(header);
		// Header text carries today's date, formatted by RxTimeTools, and is placed inside the bar
		// at 0.05 inch in and the padding down.
		header.add(getParagraph("Odontogram (status on " + RxTimeTools.formatDate(RxTimeTools.getDateInt()) + ")", new PFInchUnit(0.05d), (PFInchUnit)spacing, (PFInchUnit)size.getWidth(), true));
		
		// Side labels use the margin left over on each side of the centered graphic as their
		// width, and sit one line above the graphic's vertical middle.
		size = new PFSize(page.getPrintableAreaSize().getWidth().substract(visual.getSize().getWidth()).divide(2.0d),visual.getSize().getHeight());
		pos  = new PFPoint(new PFInchUnit(0.0d), visual.getPosition().getY().add(visual.getSize().getHeight().divide(2.0d)).substract(textHeight));
		// "Patient's Right" is centered in the left margin strip, starting at x 0.
		PFParagraph text = getParagraph("Patient's Right", new PFInchUnit(0.0d), (PFInchUnit)pos.getY(), (PFInchUnit)size.getWidth(), false);
		text.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
		page.add(text);

		size = new PFSize(size.getWidth(),size.getHeight());
		// "Patient's Left" starts at the graphic's right edge and is centered in the matching
		// right strip.
		pos  = new PFPoint(visual.getPosition().getX().add(visual.getSize().getWidth()),pos.getY());
		text = getParagraph("Patient's Left", (PFInchUnit)pos.getX(), (PFInchUnit)pos.getY(), (PFInchUnit)size.getWidth(), false);
		text.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
		page.add(text);		
		
		// Height taken: the graphic's 2.86 plus one line for the header bar.
		return(textHeight.add(2.86d));
	}
	
	/**
	 * Builds a page header frame with a logo read from the server on the left, a bundled logo on
	 * the right and the given title centered in 18-point bold, then installs it on the page.
	 */
	public static void setRomexisHeader(IBaseProxy proxy, PFPage page, String strHeader) {

		PFFrame frame = new PFFrame();
		frame.setLineColor(Color.WHITE);
		PFImage logoLeft = new PFImage();
		try {
			// The left logo comes from the server's system files; a null result only logs a
			// message and the header is built without it.
			byte [] file = proxy.getSysFile("logo.png");
			if (file != null) {
				Image img = Toolkit.getDefaultToolkit().createImage(file);
				if (img != null) {
					Canvas canvas = new Canvas();
					// MediaTracker blocks until the image has loaded, so the width and height read
					// below are real sizes rather than the values reported before loading.
					MediaTracker trackerImg = new MediaTracker(canvas);
					trackerImg.addImage(img, 0);
					try {
						trackerImg.waitForID(0);
					} catch (InterruptedException e) {
					}
					logoLeft.setImage(img);

					// fixed width, height scaling
					final double imgW = 1.715d;
					// Keeps the aspect ratio at a fixed 1.715 inch width; a 343 by 100 pixel image
					// gives 1.715 / 343 * 100 = 0.5 inch height.
					double imgH = imgW/img.getWidth(canvas)*img.getHeight(canvas);
					logoLeft.setSize(new PFSize(new PFInchUnit(imgW), new PFInchUnit(imgH)));
					logoLeft.setVerticalSticky(2);
					logoLeft.setHorizontalSticky(0);
					frame.add(logoLeft);				
				}
				else
					System.out.println("Print:getHeader:logo.png invalid file");
			}
			else
				System.out.println("Print:getHeader:logo.png missing from sconfig");
		} catch (Exception e) {
		}

		PFImage logoRight = new PFImage();
		// Right logo is a classpath resource next to ResDR, at a fixed 1.427 by 0.634 inch size.
		logoRight.setURL(ResDR.class.getResource("taltalor_logo.png").toString());
		logoRight.setSize(new PFSize(new PFInchUnit(1.427d), new PFInchUnit(0.634d)));

		logoRight.setVerticalSticky(2);
		logoRight.setHorizontalSticky(1);
		frame.add(logoRight);		

		PFParagraph paragraph = new PFParagraph();
		frame.add(paragraph);

		// Header frame is one inch high and stretched horizontally to fill the page.
		frame.setHeight(new PFInchUnit(1.0d));
		frame.setHorizontalFill(true);

		AttributedString attributed = new AttributedString(strHeader);
		attributed.addAttribute(TextAttribute.FONT, new Font("sans serif", Font.BOLD, 18), 0, strHeader.length());
		PFMacro macro = new PFMacro();
		paragraph.setText(macro.expandMacro(attributed));
		paragraph.setHorizontalAlignment(PFParagraph.ALIGN_CENTER);
		// Title paragraph spans the full printable width, one third of an inch high, with its text
		// centered.
		paragraph.setSize(new PFSize(page.getPrintableAreaSize().getWidth(),new PFInchUnit(0.333d)));
		paragraph.setHorizontalSticky(2);
		paragraph.setVerticalSticky(2);
		page.setHeader(frame);
	}
}
