/*
 * Builds a two-card periodontal charting panel: a start card to pick a point type, start or
 * restart entry, view an earlier session or compare two, and a measurement card of button pads
 * that edit the active tooth and site of the Mouth model. Pads are PerioButtonGroups driven by
 * PerioButtonInterface callbacks that label a button, mirror the model into its selection and
 * write clicks back to the model. Past sessions are grouped from dental notes into a static map
 * whose sorted keys fill three date combos. Done, or any hierarchy change while measuring, makes
 * the final commit and refreshes them.
 */
package sytavio.ui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import belsatec.uikit.PanelFactory;

import sytavio.auxs.AuxStuff;
import sytavio.auxs.BetterBoxLayout;
import sytavio.enums.MeasurementType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.model.Perio;
import sytavio.notes.ADentalNote;
import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

/**
 * The content pane uses a CardLayout holding both cards. The constructor must finish before the
 * public mode methods are called, because they use the toggles, combos and model it sets up.
 */
public class PerioButtonsPanel extends JPanel {

	/**
	 * Gives access to the model, to the notes manager used for commits and for reading session
	 * notes, and to the menu panel whose close button text this panel changes.
	 */
	private DentalRecord m_DR;
	private Mouth m_Model;

	/**
	 * Pending beep. nextPerioEntry stores the first nonzero blip type it meets while advancing,
	 * then beeps at the start of its next call and resets this field to 0.
	 */
	private int m_blipType;

	/**
	 * For a measurement type, tooth and location, supplies the locator of the following site.
	 * nextPerioEntry walks through it.
	 */
	private PerioOrders perioOrders;
	
	private JPanel m_startButtonsPanel;
	private JPanel m_measurementButtonsPanel;
	private JButton m_DoneButton;

	private JButton btnRestartRegistration;
	private JButton btnStartRegistration;
	private JToggleButton btnCompareDeltas;
	private JToggleButton btnViewOlder;
	
	/**
	 * These combos hold session key notes. Start and end feed delta (compare) mode, and the
	 * previous-registration combo feeds view-older mode.
	 */
	private JComboBox m_DeltaStartTime;
	private JComboBox m_DeltaEndTime;
	private JComboBox m_PrevRegistrationTime;
	
	/**
	 * Shared by every instance. It maps the first note of each perio session to that session's
	 * notes in time order. groupPerioSessionNotes clears and refills it, and the static
	 * getLatestPerioMeasurements reads it without needing an instance.
	 */
	private static Hashtable<ADentalNote, LinkedList<ADentalNote>> m_PerioNoteGroups = new Hashtable<ADentalNote, LinkedList<ADentalNote>>();
	
	/**
	 * Card names for the CardLayout. They are used only as keys in add and show.
	 */
	private static final String START_BUTTONS = "START_BUTTONS";
	private static final String PERIO_BUTTONS = "PERIOS_BUTTONS";

	/**
	 * Skip and clear are static and built once in the static block, so all instances share the
	 * same two buttons. createPocketsPanel places them above the site selector.
	 */
	public static JButton skipper;
	public static JButton clearer;

	/**
	 * Chooses the mobility and furcation pad variants. The constructor overwrites it from
	 * DentalRecord.m_ShowLargePerio before the pads are built, so button counts follow that
	 * setting at construction time. Furcation labels read it again every time configureText runs.
	 */
	public static boolean m_UBC = true;

	/**
	 * Tracks which card is shown: showStartButtons sets it true and showPerioButtons sets it
	 * false.
	 */
	public static boolean m_StartButtons = true;
	/**
	 * Set true when an older session is loaded into the model for viewing, and false when the
	 * newest session is loaded back.
	 */
	public static boolean m_MeasurementsDirty = false;

	/**
	 * One-shot commit listener installed by showPerioButtons. It is non-null only while the
	 * measurement card is up.
	 */
	HierarchyListener m_Committer;

	static {
		skipper = new JButton("S");
		clearer = new JButton("C");

		m_UBC = true;
	}

	/**
	 * Wraps a title label in a horizontal box so every pad column's title sits in the same
	 * position.
	 */
	private JPanel newTitle(String title) {
		JPanel hb = BetterBoxLayout.createHorizontalBox();
		hb.add(new JLabel(title));
		hb.add(BetterBoxLayout.createVerticalGlue()); // left-align
		return hb;
	} // FUNCTION newTitle

	//Convenience function to assemble a vertical panel of numbered
	//	PerioButtons for one measurement kind.
	private JPanel createDepthPads(final PerioKindType kind, final boolean advance, final boolean stick)
	{
		// Builds numbered value pads for kind. With advance true, storing a per-site value moves
		// on to the next site. With stick false, a repeat click on the stored value can clear it
		// to 0.
		JPanel vb = BetterBoxLayout.createVerticalBox();
		// GridLayout(0, 3) fixes three columns and adds rows as needed, so 15 buttons make five
		// rows and 12 make four.
		JPanel pads = new JPanel(new GridLayout(0, 3));
		pads.setOpaque(false);
		vb.add(BetterBoxLayout.createVerticalGlue()); // forces buttons to top
		vb.add(pads);

		// The callbacks read the active Perio and site from the model on every call, so one set of
		// buttons serves every tooth.
		PerioButtonInterface pbi = new PerioButtonInterface
		(){
			public void configureText(AbstractButton b, PerioLocType loc, int val)
			{ b.setText(Integer.toString(val)); } // FUNCTION configureText

			public void configureState(final Mouth model, AbstractButton b,
									   PerioLocType loc, int val)
			{
				final Perio currPerio = model.getActivePerio();
				// Attached gingiva holds one value per tooth, so its buttons need only an active
				// Perio, not an active site.
				if(kind == PerioKindType.ATTACHED_GINGIVA && currPerio != null)
				{
					b.setEnabled(true);
					b.setSelected(currPerio.getAttachedGingiva() == val);
				}
				else
				{
					final PerioLocType currPerioLoc = model.getActivePerioLocation();
					// For per-site kinds the whole pad is disabled and unselected while no site is
					// active.
					if(currPerioLoc != null)
					{
						b.setEnabled(true);
						b.setSelected(currPerio.getMeasurement(kind,currPerioLoc) == val);
					}
					else
					{
						b.setSelected(false);
						b.setEnabled(false);
					}
				}
			} // FUNCTION configureState

			public void buttonClicked(final Mouth model, AbstractButton b,
									  PerioLocType loc, int val)
			{
				final Perio currPerio = model.getActivePerio();
				final PerioLocType currPerioLoc = model.getActivePerioLocation();
				if(kind == PerioKindType.ATTACHED_GINGIVA && currPerio != null)
				{
					currPerio.setAttachedGingiva(val);
					// When stick is false, the value is reset to 0 if it now equals the button's
					// number and the button reports itself unselected. Example: gingiva is set to
					// 4, the "4" button is not selected, so 4 is replaced by 0.
					if(!stick && currPerio.getAttachedGingiva() == val
							&& currPerio.getAttachedGingiva() != 0 && !b.isSelected())
						currPerio.setAttachedGingiva(0);
				}
				else
				{
					if(currPerioLoc != null) {
						currPerio.setMeasurement(kind, currPerioLoc, val);
						// Only pocket depth is built with advance true, so entering a depth moves
						// on to the next site while recession stays on the current site.
						if(advance) {
							nextPerioEntry();
						}
					}

					// currPerioLoc was read before nextPerioEntry ran, and the move that call
					// posts runs later on the event thread. This clear-on-repeat check therefore
					// still applies to the site that was just edited.
					if(!stick && currPerio.getMeasurement(kind, currPerioLoc) == val
							&& currPerio.getMeasurement(kind, currPerioLoc) != 0
							&& !b.isSelected()) {
						currPerio.setMeasurement(kind, currPerioLoc, 0);
					}
				}

				setProvisionalNotes();
			} // FUNCTION buttonClicked
		}; // CLASS PerioButtonInterface

		// The loc argument to newButton is null here, and the callbacks ignore it in favour of the
		// model's active site.
		PerioButtonGroup group = new PerioButtonGroup(m_Model,
													  PerioKindType.POCKET_DEPTH, pbi);

		// Pocket depth and recession get buttons 1 to 15, and attached gingiva gets 1 to 12. There
		// is no 0 button, so a value is cleared by a repeat click (stick false) or, for depth, by
		// the clear button.
		final int Attached_Gingiva = 12;
		final int Pocket_Depth = 15;
		int maxNo = Pocket_Depth;
		if(kind == PerioKindType.ATTACHED_GINGIVA) maxNo = Attached_Gingiva;
		for(int i=1; i<=maxNo; i++)
		{
			AbstractButton btn = group.newButton(null, i, true);
			pads.add(btn);
		} // FOR each

		return vb;
	} // FUNCTION createDepthPads

	//Advance the displayed bubble site to the next entry point.
	public void nextPerioEntry()
	{
		ToothSiteType currTooth = m_Model.getActivePerioTootNo();
		m_Model.getActivePerioTootNo();
		// Nothing moves when no tooth, site or Perio is active.
		if(currTooth == ToothSiteType.NONE) return;

		PerioLocType loc = m_Model.getActivePerioLocation();
		if(loc == null) return;
		if(m_Model.getActivePerio() == null) return;

		// A beep stored by the previous advance sounds here, before the next move is worked out,
		// and is then cleared.
		if(m_blipType != 0)
		{
			Toolkit tk = Toolkit.getDefaultToolkit();
			tk.beep();

			m_blipType = 0;
		} // IF

		MeasurementLocator mloc;
		// Steps through the order from the current tooth and site, re-reading the measurement type
		// of the tooth reached at each step. Teeth whose Mouth entry has no perio are stepped
		// over, and the first locator on a tooth with perio ends the walk. A null locator means
		// there is no further site, so nothing moves.
		while((mloc = perioOrders.next(m_Model.getActivePerio(currTooth).getMeasurementType(), currTooth, loc)) != null)
		{
			// Keeps the first nonzero blip type seen along the way; it is beeped at the start of
			// the next call.
			if(m_blipType == 0) m_blipType = mloc.m_BlipType;
			if(m_Model.getTooth(mloc.m_Tooth).hasPerio()) break;
			currTooth = mloc.m_Tooth;
			loc = mloc.m_Location;
		} // WHILE not a null

		if(mloc != null)
		{
			final ToothSiteType toTooth = mloc.m_Tooth;
			final PerioLocType toLoc = mloc.m_Location;
			// The model change is posted to run after the current event handling finishes, so a
			// caller such as buttonClicked still sees the old site until it returns.
			SwingUtilities.invokeLater
				(	new Runnable() {
					public void run()
					{ m_Model.setActivePerioEntry(toTooth, toLoc); }
				}	);
		}
	} // FUNCTION nextPerioEntry

	private JPanel createDepthPanel() {
		JPanel hbox, vbox, vbox2;

		hbox = BetterBoxLayout.createHorizontalBox();
		vbox = BetterBoxLayout.createVerticalBox();

		vbox2 = BetterBoxLayout.createVerticalBox();
		// Pocket depth pads advance after each entry and keep their value on a repeat click (stick
		// true).
		vbox2.add(newTitle(ResDR.L_POCKET_DEPTH));
		vbox2.add(createDepthPads(PerioKindType.POCKET_DEPTH, true, true));

		// Skip and clear are fixed at 25 by 21 pixels by pinning their minimum, preferred, maximum
		// and current sizes.
		Dimension btnSize = new Dimension(25, 21);
		final Mouth model = m_Model;
		skipper.setMinimumSize(btnSize);
		skipper.setPreferredSize(btnSize);
		skipper.setMaximumSize(btnSize);
		skipper.setSize(btnSize);
		skipper.setToolTipText(ResDR.TT_SKIP);
		// Skip leaves the current site's value unchanged and only advances, and only when a site
		// is active.
		skipper.addActionListener
			(	new ActionListener() {
					public void actionPerformed(ActionEvent ae)
					{
						if(model.getActivePerioLocation() != null)
							nextPerioEntry();
					}
				}	);

		clearer.setMinimumSize(btnSize);
		clearer.setPreferredSize(btnSize);
		clearer.setMaximumSize(btnSize);
		clearer.setSize(btnSize);
		clearer.setToolTipText(ResDR.TT_CLEAR_POCKET_DEPTH);
		// Clear sets pocket depth at the active site to 0, commits provisionally and advances, so
		// an empty site can be passed with one click.
		clearer.addActionListener
			(	new ActionListener() {
					public void actionPerformed(ActionEvent ae)
					{
						PerioLocType loc = model.getActivePerioLocation();
						Perio currPerio = model.getActivePerio();
						if(loc != null && currPerio != null)
						{
							currPerio.setMeasurement(PerioKindType.POCKET_DEPTH, loc, 0);

							setProvisionalNotes();

							nextPerioEntry();
						} // IF Something's selected.
					} // FUNCTION actionPerformed
				}	);

		// Only the titled pad column is returned; createPocketsPanel places the skip and clear
		// buttons.
		return vbox2;
	} // FUNCTION createDepthPanel

	//This group of Perio buttons is different from all the others.  Not actual
	//	values, just site locations.
	private JPanel createLocationPanel() {
		JPanel vbox;

		// Site selector pad: each button picks a location on the active tooth instead of entering
		// a value.
		vbox = BetterBoxLayout.createVerticalBox();
		vbox.setAlignmentY(1.0f); // bottom-aligned
		JPanel pads = new JPanel(new GridLayout(0, 3));
		pads.setOpaque(false);
		vbox.add(BetterBoxLayout.createVerticalGlue());
		vbox.add(pads);

		// Whether the middle D/M row appears is read once, from the first tooth's Perio
		// measurement type, while the panel is built. Nothing here rebuilds the pad when the point
		// type changes later.
		Perio perioStuff = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
		boolean sixPoint = false;
		if(perioStuff.getMeasurementType() == MeasurementType.SIX_POINT)
		  sixPoint = true;

		PerioButtonInterface pbi = new PerioButtonInterface()
			{
				public void configureText(AbstractButton b, PerioLocType localLoc, int val)
				{ b.setText(Perio.locToString(localLoc)); }

				public void configureState(final Mouth buttons, AbstractButton b,
											   PerioLocType localLoc, int val)
				{
					// A button is selected only when it matches the model's active location, so at
					// most one site button is lit.
					b.setSelected(buttons.getActivePerioLocation() == localLoc);
				} // FUNCTION configureState

				public void buttonClicked(final Mouth buttons, AbstractButton b,
											PerioLocType localLoc, int val)
				{
					// Keeps the active tooth and moves only the site.
					buttons.setActivePerioEntry(buttons.getActivePerioTootNo(), localLoc);
				} // FUNCTION buttonClicked
			}; // CLASS PerioButtonInterface

		PerioButtonGroup group = new PerioButtonGroup(m_Model,
													  PerioKindType.POCKET_DEPTH, pbi);

		// Grid rows are buccal DB, B, MB; then D, an empty cell and M unless six-point; then
		// lingual DL, L, ML. Six-point therefore shows two rows of three.
		pads.add(group.newButton(PerioLocType.PERIO_DB, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_B, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_MB, 0, true));
		if (sixPoint == false) {
			pads.add(group.newButton(PerioLocType.PERIO_D, 0, true));
			pads.add(new JLabel());
			pads.add(group.newButton(PerioLocType.PERIO_M, 0, true));
		}
		pads.add(group.newButton(PerioLocType.PERIO_DL, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_L, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_ML, 0, true));

		return vbox;
	} // FUNCTION createLocationPanel

	private JPanel createRecessionPanel() {
		JPanel vb = BetterBoxLayout.createVerticalBox();
		vb.add(newTitle(ResDR.L_RECESSION));
		// Recession pads neither advance nor stick, so a repeat click on the stored value can
		// clear it.
		vb.add(createDepthPads(PerioKindType.RECESSION, false, false));
		return vb;
	} // FUNCTION createRecessionPanel

	private JPanel createGingivaPanel() {
		JPanel vb = BetterBoxLayout.createVerticalBox();
		vb.add(newTitle(ResDR.L_ATTACHED_GINGIVA));
		// Attached gingiva uses the same non-advancing, non-sticking pad. It stores one value per
		// tooth rather than per site.
		vb.add(createDepthPads(PerioKindType.ATTACHED_GINGIVA, false, false));
		return vb;
	} // FUNCTION createGingivaPanel

	/**
	 * Lays out, left to right, recession, then the skip/clear row above the site selector, then
	 * pocket depth, with glue on both sides to centre the group.
	 */
	private JPanel createPocketsPanel() {
		JPanel hbox, vbox, vbox2;

		hbox = BetterBoxLayout.createHorizontalBox();
		hbox.add(BetterBoxLayout.createHorizontalGlue());

		vbox = createRecessionPanel();

		hbox.add(vbox);
		hbox.add(BetterBoxLayout.createHorizontalStrut(8));

		JPanel locationPanel = createLocationPanel();
		vbox2 = BetterBoxLayout.createVerticalBox();

		JPanel skipperPanel = BetterBoxLayout.createHorizontalBox();
		skipperPanel.add(skipper);
		// The 25-pixel strut leaves a gap exactly one skip button wide between skip and clear.
		skipperPanel.add(Box.createHorizontalStrut(25));
		skipperPanel.add(clearer);
		vbox2.add(skipperPanel);

		vbox2.add(locationPanel);
		vbox2.add(Box.createVerticalGlue());

		hbox.add(vbox2);

		hbox.add(BetterBoxLayout.createHorizontalStrut(8));

		vbox = createDepthPanel();
		hbox.add(vbox);

		hbox.add(BetterBoxLayout.createHorizontalGlue());

		return hbox;
	} // FUNCTION createPocketsPanel

	private JComponent newCheckBox(String label) {
		// Wraps a transparent check box in a row, with glue pushing it to the left.
		JPanel hb = BetterBoxLayout.createHorizontalBox();
		JCheckBox cb = new JCheckBox(label);
		cb.setOpaque(false);
		hb.add(cb);
		hb.add(BetterBoxLayout.createHorizontalGlue()); // left-align

		return hb;
	} // FUNCTION newCheckBox

	private JPanel createCalculusPanel() {
		// Two single-button groups toggle the supra and sub flags on the active tooth's Perio; no
		// site is involved.
		final Dimension SUBSUPRA_BUTTON_SIZE = new Dimension(50, 21);

		JPanel vbox = BetterBoxLayout.createVerticalBox();
		vbox.add(newTitle(ResDR.L_CALCULUS));

		PerioButtonInterface pbi = new PerioButtonInterface() {
			public void configureText(AbstractButton b, PerioLocType loc, int val)
			{
				// configureText also pins the size to 50 by 21, so both calculus buttons match.
				b.setText(ResDR.L_SUPRA_GINGEVAL);
				b.setMaximumSize(SUBSUPRA_BUTTON_SIZE);
				b.setPreferredSize(SUBSUPRA_BUTTON_SIZE);
				b.setSize(SUBSUPRA_BUTTON_SIZE);
			} // FUNCTION configureText

			public void configureState(final Mouth buttons, AbstractButton b,
									   PerioLocType loc, int val) {
				Perio currPerio = buttons.getActivePerio();
				b.setSelected(currPerio.hasSupraGingeval());
			} // FUNCTION configureState

			public void buttonClicked(final Mouth buttons, AbstractButton b,
										PerioLocType loc, int val) {
				Perio currPerio = buttons.getActivePerio();
				// Flips the flag, so a second click restores the earlier state.
				currPerio.setSupraGingeval(!currPerio.hasSupraGingeval());

				setProvisionalNotes();
			} // FUNCTION buttonClicked
		}; // CLASS PerioButtonInterface

		PerioButtonGroup group = new PerioButtonGroup(m_Model,
													  PerioKindType.POCKET_DEPTH, pbi);

		// pbi is reassigned for the second group; the first group keeps the object it was already
		// given.
		pbi = new PerioButtonInterface() {
			public void configureText(AbstractButton b, PerioLocType loc, int val)
			{
				b.setText(ResDR.L_SUB_GINGEVAL);
				b.setMaximumSize(SUBSUPRA_BUTTON_SIZE);
				b.setPreferredSize(SUBSUPRA_BUTTON_SIZE);
				b.setSize(SUBSUPRA_BUTTON_SIZE);
			} // FUNCTION configureText

			public void configureState(final Mouth buttons, AbstractButton b,
									   PerioLocType loc, int val) {
				Perio currPerio = buttons.getActivePerio();
				b.setSelected(currPerio.hasSubGingeval());
			} // FUNCTION configureState

			public void buttonClicked(final Mouth buttons, AbstractButton b,
										PerioLocType loc, int val) {
				Perio currPerio = buttons.getActivePerio();
				currPerio.setSubGingeval(!currPerio.hasSubGingeval());

				setProvisionalNotes();
			} // FUNCTION buttonClicked
		}; // CLASS PerioButtonInterface

		PerioButtonGroup subGroup = new PerioButtonGroup(m_Model,
									 PerioKindType.POCKET_DEPTH, pbi);

		vbox.add(group.newButton(null, 0, true));
		vbox.add(subGroup.newButton(null, 0, true));

		vbox.add(BetterBoxLayout.createVerticalGlue()); // force top alignment

		return vbox;
	} // FUNCTION createCalculusPanel

	private JPanel createBleedingPanel() {
		JPanel vbox;

		vbox = BetterBoxLayout.createVerticalBox();
		vbox.add(newTitle(ResDR.L_BLEEDING));

		// Uses the same site layout and six-point rule as the location pad. Each site button
		// toggles bleeding between 0 and 1.
		Perio perioStuff = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
		boolean sixPoint = false;
		if(perioStuff.getMeasurementType() == MeasurementType.SIX_POINT)
		sixPoint = true;

		JPanel pads = new JPanel(new GridLayout(0, 3));
		pads.setOpaque(false);
		vbox.add(pads);

		PerioButtonInterface pbi = new PerioButtonInterface() {
			public void configureText(AbstractButton b, PerioLocType localLoc, int val) {
				b.setText(Perio.locToString(localLoc));
			} // FUNCTION configureText

			public void configureState(final Mouth buttons, AbstractButton b,
										PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				// Lit when any nonzero bleeding value is stored at that site.
				b.setSelected(currPerio.getMeasurement(PerioKindType.BLEEDING, localLoc) > 0);
			} // FUNCTION configureState

			public void buttonClicked(final Mouth buttons, AbstractButton b,
										PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				// Any stored value above 0 counts as present and goes back to 0; a stored 0
				// becomes 1.
				currPerio.setMeasurement(PerioKindType.BLEEDING, localLoc,
						currPerio.getMeasurement(PerioKindType.BLEEDING, localLoc) > 0 ? 0 : 1);

				setProvisionalNotes();
			} // FUNCTION buttonClicked
		}; // CLASS PerioButtonInterface

		PerioButtonGroup group = new PerioButtonGroup(m_Model,
													  PerioKindType.BLEEDING, pbi);

		pads.add(group.newButton(PerioLocType.PERIO_DB, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_B, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_MB, 0, true));
		if(sixPoint == false) {
			pads.add(group.newButton(PerioLocType.PERIO_D, 0, true));
			pads.add(new JLabel());
			pads.add(group.newButton(PerioLocType.PERIO_M, 0, true));
		}
		pads.add(group.newButton(PerioLocType.PERIO_DL, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_L, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_ML, 0, true));

		vbox.add(BetterBoxLayout.createVerticalGlue()); // force top alignment

		return vbox;
	} // FUNCTION createBleedingPanel

	private JPanel createSuppurationPanel() {
		JPanel vbox;

		vbox = BetterBoxLayout.createVerticalBox();
		vbox.add(newTitle(ResDR.L_SUPPURATION));

		// Same toggle pad as bleeding, applied to suppuration.
		Perio perioStuff = m_Model.getTooth(ToothSiteType.FIRST_Q1).getPerio();
		boolean sixPoint = false;
		if(perioStuff.getMeasurementType() == MeasurementType.SIX_POINT)
		sixPoint = true;

		JPanel pads = new JPanel(new GridLayout(0, 3));
		pads.setOpaque(false);
		vbox.add(pads);

		PerioButtonInterface pbi = new PerioButtonInterface() {
			public void configureText(AbstractButton b, PerioLocType localLoc, int val) {
				b.setText(Perio.locToString(localLoc));
			} // FUNCTION configureText

			public void configureState(final Mouth buttons, AbstractButton b,
									   PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				b.setSelected(currPerio.getMeasurement(PerioKindType.SUPPURATION, localLoc) > 0);
			} // FUNCTION configureState

			public void buttonClicked(final Mouth buttons, AbstractButton b,
										PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				currPerio.setMeasurement(PerioKindType.SUPPURATION, localLoc,
						currPerio.getMeasurement(PerioKindType.SUPPURATION, localLoc) > 0 ? 0 : 1);

				setProvisionalNotes();
			} // FUNCTION buttonClicked
		}; // CLASS PerioButtonInterface

		PerioButtonGroup group = new PerioButtonGroup(m_Model,
													  PerioKindType.SUPPURATION, pbi);

		pads.add(group.newButton(PerioLocType.PERIO_DB, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_B, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_MB, 0, true));
		if(sixPoint == false) {
			pads.add(group.newButton(PerioLocType.PERIO_D, 0, true));
			pads.add(new JLabel());
			pads.add(group.newButton(PerioLocType.PERIO_M, 0, true));
		}
		pads.add(group.newButton(PerioLocType.PERIO_DL, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_L, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_ML, 0, true));

		vbox.add(BetterBoxLayout.createVerticalGlue()); // force top alignment

		return vbox;
	} // FUNCTION createSuppurationPanel

	private JPanel createMobilityPanel() {
		JPanel vbox;

		vbox = BetterBoxLayout.createVerticalBox();
		vbox.add(newTitle(ResDR.L_MOBILITY));

		PerioButtonInterface pbi = new PerioButtonInterface() {
			public void configureText(AbstractButton b, PerioLocType localLoc, int val) {
				if(val == 4) { // value 4 is shown as the "0" button
					b.setText("0");
					return;
				}
				// substring(0, val) turns 1, 2 and 3 into "I", "II" and "III"; for example, val 2
				// yields "II".
				b.setText("III".substring(0, val));
			} // FUNCTION configureText

			public void configureState(final Mouth buttons, AbstractButton b,
										PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				// Selected when the stored mobility equals the button's value, so the "0" button
				// is lit when 4 is stored.
				b.setSelected(currPerio.getMobility() == val);
			} // FUNCTION configureState

			public void buttonClicked(final Mouth buttons, AbstractButton b,
										PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				// A click on the stored value resets mobility to 0. Example: with 2 stored,
				// clicking "II" stores 0, while clicking "III" stores 3.
				if(currPerio.getMobility() == val) val = 0;
				currPerio.setMobility(val);

				setProvisionalNotes();
			} // FUNCTION buttonClicked
		}; // CLASS PerioButtonInterface

		PerioButtonGroup group = new PerioButtonGroup(m_Model,
													  PerioKindType.POCKET_DEPTH, pbi);

		JPanel pads = BetterBoxLayout.createHorizontalBox();
		// The extra "0" button, which stores 4, is built only when m_UBC is true at build time.
		if(m_UBC) pads.add(group.newButton(null, 4, true));
		pads.add(group.newButton(null, 1, true));
		pads.add(group.newButton(null, 2, true));
		pads.add(group.newButton(null, 3, true));

		vbox.add(pads);
		vbox.add(BetterBoxLayout.createVerticalGlue()); // force to top

		return vbox;
	} // FUNCTION createMobilityPanel

	private void setProvisionalNotes()
	{
		// Passing true commits the measurements provisionally. closeAndCommit, which Done and the
		// hierarchy listener call, passes false for the final commit.
		m_DR.getDentalNotesMgr().commitPerioMeasurements(true);
	} // FUNCTION setProvisionalNotes

	private JPanel createCalculusBleedinPanel() {
		JPanel hbox;
		JPanel vbox;

		hbox = BetterBoxLayout.createHorizontalBox();

		// Places bleeding and suppuration side by side, 16 pixels apart.
		vbox = createBleedingPanel();
		hbox.add(vbox);
		hbox.add(BetterBoxLayout.createHorizontalStrut(16));

		vbox = createSuppurationPanel();
		hbox.add(vbox);

		return hbox;
	} // FUNCTION createCalculusBleedinPanel

	private JPanel createFurcationButtons(final PerioLocType loc)
	{
		// Builds one row of furcation grade buttons bound to the fixed site loc, unlike the value
		// pads, which follow the active site.
		PerioButtonInterface pbi = new PerioButtonInterface()
			{
				public void configureText(AbstractButton b, PerioLocType localLoc, int val)
				{
					String s;
					if(m_UBC)
					{
						s = null;
						switch(val)
						{
							case 1: s = "I"; break;
							case 2: s = "II"; break;
							case 3: s = "III"; break;
						} // SWITCH
					}
					else
						s = Integer.toString(val);
					b.setText(s);
				} // FUNCTION configureText

				public void configureState(final Mouth model, AbstractButton b,
											   PerioLocType localLoc, int val) {
					Perio currPerio = model.getActivePerio();
					if(localLoc != null)
						b.setSelected(currPerio.getMeasurement(PerioKindType.FURCATION, localLoc) == val);
					else
						b.setSelected(false);
				} // FUNCTION configureState

				public void buttonClicked(final Mouth model, AbstractButton b,
											PerioLocType localLoc, int val)
				{
					Perio currPerio = model.getActivePerio();
					// Does nothing without an active Perio. A click on the stored grade clears it
					// to 0, and any other click stores that grade.
					if(currPerio == null) return;
					if(localLoc != null)
					{
						if(currPerio.getMeasurement(PerioKindType.FURCATION, localLoc) == val) val = 0;
						currPerio.setMeasurement(PerioKindType.FURCATION, localLoc, val);

						setProvisionalNotes();
					}			
				} // FUNCTION buttonClicked
			}; // CLASS PerioButtonInterface

		PerioButtonGroup group = new PerioButtonGroup(m_Model, PerioKindType.FURCATION, pbi);

		JPanel hbox = BetterBoxLayout.createHorizontalBox();
		// Three grades with m_UBC, four otherwise.
		final int maxFurcation = m_UBC ? 3 : 4;
		for(int i=1; i<=maxFurcation; i++)
		{
			AbstractButton b = group.newButton(loc, i, false);
			hbox.add(b);
		} // FOR each furcation
		return hbox;
	} // FUNCTION createFurcationButtons

	private JPanel createGingivalPlaqueMobilityPanel() {
		JPanel hbox;

		hbox = BetterBoxLayout.createHorizontalBox();
		// Row of the attached gingiva, plaque and calculus pads.
		hbox.add(createGingivaPanel());
		hbox.add(BetterBoxLayout.createHorizontalStrut(8));
		hbox.add(createPlaquePanel());
		hbox.add(BetterBoxLayout.createHorizontalStrut(8));
		hbox.add(createCalculusPanel());

		return hbox;
	} // FUNCTION createGingivalPlaqueMobilityPanel
		
	private JPanel createMobilityFurcationPanel() {
		JPanel hbox;

		hbox = BetterBoxLayout.createHorizontalBox();
		// Row of the mobility and furcation pads.
		hbox.add(createMobilityPanel());
		hbox.add(BetterBoxLayout.createHorizontalStrut(8));
		hbox.add(createFurcationPanel());
		
		return hbox;
	} // FUNCTION createMobilityFurcationPanel

	private JPanel createFurcationPanel() {
		JPanel vb, fb, fh, fl;

		// Three rows: buccal centred on top, distal and mesial in the middle separated by 16
		// pixels, and lingual centred below. Each row gets its own grade buttons.
		vb = BetterBoxLayout.createVerticalBox();
		fb = BetterBoxLayout.createHorizontalBox();
		fh = BetterBoxLayout.createHorizontalBox();
		fl = BetterBoxLayout.createHorizontalBox();

		vb.add(newTitle(ResDR.L_FURCATION));
		vb.add(fb);
		vb.add(BetterBoxLayout.createVerticalStrut(2));
		vb.add(fh);
		vb.add(BetterBoxLayout.createVerticalStrut(2));
		vb.add(fl);

		//Start with the buccal furcations.
		fb.add(BetterBoxLayout.createHorizontalGlue());
		fb.add(new JLabel("b"));
		fb.add(createFurcationButtons(PerioLocType.PERIO_B));
		fb.add(BetterBoxLayout.createHorizontalGlue());

		fh.add(new JLabel("d"));
		fh.add(createFurcationButtons(PerioLocType.PERIO_D));
		fh.add(BetterBoxLayout.createHorizontalStrut(16));
		fh.add(new JLabel("m"));
		fh.add(createFurcationButtons(PerioLocType.PERIO_M));

		//And finish with the lingual furcations.
		fl.add(BetterBoxLayout.createHorizontalGlue());
		fl.add(new JLabel("l"));
		fl.add(createFurcationButtons(PerioLocType.PERIO_L));
		fl.add(BetterBoxLayout.createHorizontalGlue());

		return vb;
	} // FUNCTION createFurcationPanel

	private JPanel createPlaquePanel() {
		JPanel hbox, vbox;

		vbox = BetterBoxLayout.createVerticalBox();
		hbox = BetterBoxLayout.createHorizontalBox();

		vbox.add(newTitle(ResDR.L_PLAQUE));
		vbox.add(hbox);

		JPanel pads = new JPanel(new GridLayout(0, 3));
		pads.setOpaque(false);
		hbox.add(BetterBoxLayout.createHorizontalGlue());
		hbox.add(pads);
		hbox.add(BetterBoxLayout.createHorizontalGlue());

		// Unlike bleeding and suppuration, plaque always shows the middle D and M row, whatever
		// the point type.
		PerioButtonInterface pbi = new PerioButtonInterface() {
			public void configureText(AbstractButton b, PerioLocType localLoc, int val) {
				b.setText(Perio.locToString(localLoc));
			} // FUNCTION configureText

			public void configureState(final Mouth buttons, AbstractButton b,
										PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				b.setSelected(currPerio.getMeasurement(PerioKindType.PLAQUE, localLoc) > 0);
			} // FUNCTION configureState

			public void buttonClicked(final Mouth buttons, AbstractButton b,
										PerioLocType localLoc, int val) {
				Perio currPerio = buttons.getActivePerio();
				// Toggles plaque at the clicked site between 0 and 1, then commits provisionally.
				currPerio.setMeasurement(PerioKindType.PLAQUE, localLoc,
						currPerio.getMeasurement(PerioKindType.PLAQUE, localLoc) > 0 ? 0 : 1);

				setProvisionalNotes();
			} // FUNCTION buttonClicked
		}; // CLASS PerioButtonInterface

		PerioButtonGroup group = new PerioButtonGroup(m_Model,
													  PerioKindType.PLAQUE, pbi);

		pads.add(group.newButton(PerioLocType.PERIO_DB, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_B, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_MB, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_D, 0, true));
		pads.add(new JLabel());
		pads.add(group.newButton(PerioLocType.PERIO_M, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_DL, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_L, 0, true));
		pads.add(group.newButton(PerioLocType.PERIO_ML, 0, true));

		vbox.add(BetterBoxLayout.createVerticalGlue()); // force top alignment

		return vbox;
	} // FUNCTION createPlaquePanel
	
	public JPanel getButtonPanel() {
		// Returns the start card alone, not the card container itself.
		return m_startButtonsPanel;
	} // FUNCTION getButtonPanel
	
	public JPanel createDateComboPanel() {
		String[] labels = {ResDR.L_MEASUREMENT_TIME};
		// The width is fixed at 200 while the combo keeps its own preferred height.
		// m_PrevRegistrationTime must already exist when this runs.
		Dimension comboSize = new Dimension(200, m_PrevRegistrationTime.getPreferredSize().height);
		
		m_PrevRegistrationTime.setEditable(false);
		m_PrevRegistrationTime.setPreferredSize(comboSize);
		m_PrevRegistrationTime.setRenderer(new ADentalNoteListRenderer());

		// Selecting a date reloads the model only while view-older mode is on.
		// updatePerioSessionDateTimes also changes the selection, and this check stops those
		// changes from loading data in any other mode.
		ActionListener alProm = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnViewOlder.isSelected()) {
					updateMeasurementDataToModel();
				}
			}
		};
		m_PrevRegistrationTime.addActionListener(alProm);

		return PanelFactory.createInputPanel(labels,  new JComponent[] {m_PrevRegistrationTime} , new boolean[] {false});
	} // FUNCTION createDateComboPanel

	public JPanel createDeltaPanel() {
		String[] labels = {ResDR.L_START_TIME, ResDR.L_END_TIME};
		// Both delta combos share the 200-pixel width and the note renderer.
		Dimension comboSize = new Dimension(200, m_DeltaStartTime.getPreferredSize().height);

		m_DeltaStartTime.setEditable(false);
		m_DeltaStartTime.setPreferredSize(comboSize);
		m_DeltaStartTime.setRenderer(new ADentalNoteListRenderer());

		m_DeltaEndTime.setEditable(false);
		m_DeltaEndTime.setPreferredSize(comboSize);		
		m_DeltaEndTime.setRenderer(new ADentalNoteListRenderer());		

		// Acts only in compare mode. A start later than the end is refused with an error dialog;
		// the start combo is then moved to the end's session, which is loaded as the start.
		ActionListener alStart = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnCompareDeltas.isSelected()) {
					ADentalNote noteStart = (ADentalNote) m_DeltaStartTime.getSelectedItem();
					if (noteStart != null ) {
						if (checkDeltaComboSelections()) {
							updateDeltaStartDataToModel(noteStart);
						}
						else {
				            JOptionPane.showMessageDialog(PerioButtonsPanel.this, ResDR.MSG_INVALID_DATES, ResDR.T_INVALID_DATES, JOptionPane.ERROR_MESSAGE);
				            noteStart = (ADentalNote) m_DeltaEndTime.getSelectedItem();
				            if (noteStart != null) {
								// setSelectedItem fires this listener again. With both combos now
								// on the same session, the date check passes on that pass.
								m_DeltaStartTime.setSelectedItem(noteStart);
								updateDeltaStartDataToModel(noteStart);				            	
				            }
						}
					}
				}
			}
		};
		m_DeltaStartTime.addActionListener(alStart);
		
		// Mirror of the start listener: an end earlier than the start is replaced by the start's
		// session.
		ActionListener alEnd = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnCompareDeltas.isSelected()) {
					ADentalNote noteEnd = (ADentalNote) m_DeltaEndTime.getSelectedItem();
					if (noteEnd != null) {
						if (checkDeltaComboSelections()) {
							updateDeltaEndDataToModel(noteEnd);
						}
						else {
				            JOptionPane.showMessageDialog(PerioButtonsPanel.this, ResDR.MSG_INVALID_DATES, ResDR.T_INVALID_DATES, JOptionPane.ERROR_MESSAGE);
				            noteEnd = (ADentalNote) m_DeltaStartTime.getSelectedItem();
				            if (noteEnd != null) {
								m_DeltaEndTime.setSelectedItem(noteEnd);
								updateDeltaEndDataToModel(noteEnd);				            	
				            }
							
						}
					}
				}
			}
		};
		m_DeltaEndTime.addActionListener(alEnd);

		return PanelFactory.createInputPanel(labels,  new JComponent[] {m_DeltaStartTime, m_DeltaEndTime} , new boolean[] {false, false});
	} // FUNCTION createDeltaPanel
	
	/**
	 * Valid unless the start session is recorded strictly after the end. Equal times pass, so
	 * start and end may be the same session. Both combos need a selected note.
	 */
	private boolean checkDeltaComboSelections() {
		ADentalNote node1 = (ADentalNote) m_DeltaStartTime.getSelectedItem();
		ADentalNote node2 = (ADentalNote) m_DeltaEndTime.getSelectedItem();
		boolean result = true;
		
		if (node1.getRecordedDateTime() > node2.getRecordedDateTime()) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Looks up the whole session for its key note and hands it to the model as the start side
	 * (true) of the comparison. The end method below does the same with false.
	 */
	private void updateDeltaStartDataToModel(ADentalNote startNote) {
		if (startNote != null) {
		    LinkedList<ADentalNote> noteList = m_PerioNoteGroups.get(startNote);
		    
		    m_Model.setPerioDeltaMeasurements(noteList, true);
		}
	}
	
	private void updateDeltaEndDataToModel(ADentalNote endNote) {
		if (endNote != null) {
		    LinkedList<ADentalNote> noteList = m_PerioNoteGroups.get(endNote);
		    
		    m_Model.setPerioDeltaMeasurements(noteList, false);
		}
	}
	
	/**
	 * With view-older on, loads the session picked in the combo and sets the dirty flag. With it
	 * off, loads the newest session by recorded time and clears the flag. With no sessions, the
	 * model and flag are left unchanged. Exceptions are logged and not rethrown.
	 */
	private void updateMeasurementDataToModel() {
		try {
			if (btnViewOlder.isSelected() == true) {
				ADentalNote note = (ADentalNote) m_PrevRegistrationTime.getSelectedItem();
				if (note == null) return;
				
				//load the selected session
			    LinkedList<ADentalNote> noteList = m_PerioNoteGroups.get(note);
			    //send list of notes to model
			    m_Model.setPerioMeasurements(noteList);
			    m_MeasurementsDirty = true;
			}
			else {
				// Linear scan for the key note with the greatest recorded time. On a tie, the note
				// met first in the Hashtable's unspecified key order wins.
				LinkedList<ADentalNote> listNotes = new LinkedList<ADentalNote>(m_PerioNoteGroups.keySet());
				ADentalNote newest = null; 
				for (ADentalNote keyNote : listNotes) {
					if (newest == null) {
						newest = keyNote;
					}
					else if (keyNote.getRecordedDateTime() > newest.getRecordedDateTime()) {
						newest = keyNote;
					}
				}
				
				if (newest != null) {
					LinkedList<ADentalNote> noteList = m_PerioNoteGroups.get(newest);
					//send list of notes to model
					m_Model.setPerioMeasurements(noteList);
					m_MeasurementsDirty = false;
				}
			}
		} //---------END_TRY			    
		catch (Exception ex) {
	        RxLogWriter.writeLogMsg("PerioButtonsPanel: updateMeasurementDataToModel: ", ex);
		}
	}

	/**
	 * Static, so callers without a panel can read the newest session from the shared map. Returns
	 * the map's own list for that session, or a new empty list when there are no sessions or a
	 * lookup throws.
	 */
	public static LinkedList<ADentalNote> getLatestPerioMeasurements() {
		LinkedList<ADentalNote> latest = new LinkedList<ADentalNote>();
		try {
			LinkedList<ADentalNote> listNotes = new LinkedList<ADentalNote>(m_PerioNoteGroups.keySet());
			ADentalNote newest = null; 
			for (ADentalNote keyNote : listNotes) {
				if (newest == null) {
					newest = keyNote;
				}
				else if (keyNote.getRecordedDateTime() > newest.getRecordedDateTime()) {
					newest = keyNote;
				}
			}
			
			if (newest != null) {
				latest = m_PerioNoteGroups.get(newest);
			}
		}
		catch (Exception ex) {
	        RxLogWriter.writeLogMsg("PerioButtonsPanel: getLatestPerioMeasurements: ", ex);
		}
		return latest;
	}
	
	/**
	 * Rebuilds all three combos from freshly grouped sessions, oldest first. Each combo gets its
	 * own DefaultComboBoxModel because a combo model holds one selection, so a shared model would
	 * tie the three selections together.
	 */
	private void updatePerioSessionDateTimes(boolean setSelect) {
		try {
			LinkedList<ADentalNote> noteList = groupPerioSessionNotes();
			DefaultComboBoxModel modelStart = new DefaultComboBoxModel();
			DefaultComboBoxModel modelEnd = new DefaultComboBoxModel();
			DefaultComboBoxModel modelCur = new DefaultComboBoxModel();
			
			for (ADentalNote node : noteList) {
				modelStart.addElement(node);
				modelEnd.addElement(node);
				modelCur.addElement(node);
			}
			m_DeltaStartTime.setModel(modelStart);
			m_DeltaEndTime.setModel(modelEnd);
			m_PrevRegistrationTime.setModel(modelCur);
			// With setSelect and at least one session, the comparison defaults to oldest versus
			// newest, and view-older defaults to the newest.
			if (setSelect) {
				if (noteList.size() > 0) {
					m_DeltaStartTime.setSelectedItem(noteList.getFirst());
					m_DeltaEndTime.setSelectedItem(noteList.getLast());
					m_PrevRegistrationTime.setSelectedItem(noteList.getLast());
				}
			}
		}
		catch (Exception ex) {
	        RxLogWriter.writeLogMsg("PerioButtonsPanel: updatePerioSessionDateTimes: ", ex);
		}
	}
	
	/**
	 * Splits the perio notes, already sorted by group, into runs of equal group number; each run
	 * is one session keyed by its first note. Example: groups 5, 5, 7 give two sessions. The first
	 * 5-note maps to both 5-notes, and the 7-note maps to itself.
	 */
	private LinkedList<ADentalNote> groupPerioSessionNotes() {
		LinkedList<ADentalNote> notesList = getPerioDentalNotes();
		
		m_PerioNoteGroups.clear();
		
		LinkedList<ADentalNote> listByGroup = new LinkedList<ADentalNote>();
		
		if (notesList != null) {
			// Starting at -1 and skipping empty lists means an empty session is never stored when
			// the first note is seen.
			long nSeqNo = -1;
			for (ADentalNote aNote : notesList) {
				if (nSeqNo != aNote.getGroup()) {
					nSeqNo = aNote.getGroup();
					//Store this list in hash map and init new list
					if (listByGroup.size() > 0) {
						m_PerioNoteGroups.put(listByGroup.getFirst(), listByGroup);
					}
					//new list
					listByGroup = new LinkedList<ADentalNote>();
				}
				listByGroup.add(aNote);
			}
			// The last run is followed by no group change, so it is stored after the loop.
			if (listByGroup.size() > 0) {
				m_PerioNoteGroups.put(listByGroup.getFirst(), listByGroup);
			}
		}

	    LinkedList<ADentalNote> listKeys = new LinkedList<ADentalNote>(m_PerioNoteGroups.keySet());
        // sort the session keys by recorded date/time
        Collections.sort(listKeys, new Comparator() {
			// Compares by the sign of the long difference instead of casting it to int, which
			// could overflow and flip the order for times far apart.
			public int compare(Object arg0, Object arg1) {
				ADentalNote note1 = (ADentalNote) arg0;
				ADentalNote note2 = (ADentalNote) arg1;
				long diff = note1.getRecordedDateTime() - note2.getRecordedDateTime();
				if(diff > 0)
				{
					return 1;
				}
				else if(diff == 0)
				{
					return 0;
				}
				else
				{
					return -1;
				}
			}
		});

        return listKeys;
	} // FUNCTION groupPerioSessionNotes
		
    /**
     * Keeps only notes for which CaseHistoryTreeModel.hasPerio is true. It sorts them by group,
     * then recorded date, then recorded time, so each session's notes are contiguous and in time
     * order, as groupPerioSessionNotes relies on.
     */
    private LinkedList<ADentalNote> getPerioDentalNotes() {
		LinkedList<ADentalNote> dentalNotes = m_DR.getDentalNotesMgr().getDentalNotes();
		LinkedList<ADentalNote> filteredNotes = new LinkedList<ADentalNote>();
		
		if (dentalNotes != null) {
			for (ADentalNote node : dentalNotes) {
				if (CaseHistoryTreeModel.hasPerio(node)) {
					filteredNotes.add(node);
				}
			}
		}
		
		if (filteredNotes.size() > 0) {
			//now sort the list by group, then date, then time
	        Collections.sort(filteredNotes, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					ADentalNote note1 = (ADentalNote) arg0;
					ADentalNote note2 = (ADentalNote) arg1;
					
					int result = note1.getGroup() - note2.getGroup();
					if (result == 0) {
						result = note1.getRecordedDate() - note2.getRecordedDate();
						if (result == 0) {
							result = note1.getRecordedTime() - note2.getRecordedTime();
						}
					}
					return result;
				}
			});
		}
		
		return filteredNotes;
    } // FUNCTION getPerioDentalNotes

	/**
	 * Order matters here: the toggles and combos are created first because the panel builders and
	 * combo panels use them, and m_Model is fetched before any pad is built.
	 */
	public PerioButtonsPanel(final DentalRecord dri) {
		super(new CardLayout());
		final DentalRecord dentalRecord = dri;
		m_DR = dri;

		btnRestartRegistration = new JButton(ResDR.L_RESTART_REGISTRATION);
		btnStartRegistration = new JButton(ResDR.L_START_REGISTRATION);
		btnCompareDeltas = new JToggleButton(ResDR.L_COMPARE);
		btnViewOlder = new JToggleButton(ResDR.L_VIEW_PREVIOUS);
		m_DeltaStartTime = new JComboBox();
		m_DeltaEndTime = new JComboBox();
		m_PrevRegistrationTime = new JComboBox();
		
		// Copied before any pad is built, because createMobilityPanel and createFurcationButtons
		// read it to decide how many buttons to create.
		m_UBC = DentalRecord.m_ShowLargePerio;

		perioOrders = new PerioOrders();

		m_Model = m_DR.getModel();

		m_startButtonsPanel = BetterBoxLayout.createVerticalBox();	
		ButtonGroup bleh = new ButtonGroup();
		JRadioButton two_point = new JRadioButton(ResDR.L_TWO_POINT);
		JRadioButton four_point = new JRadioButton(ResDR.L_FOUR_POINT);
		JRadioButton six_point = new JRadioButton(ResDR.L_SIX_POINT);

		bleh.add(two_point);
		bleh.add(four_point);
		bleh.add(six_point);
		six_point.setSelected(true);
		// Six-point is the default. If it is disabled, four-point is chosen when enabled,
		// otherwise two-point when enabled.
		if(!DentalRecord.m_6PointEnabled && DentalRecord.m_4PointEnabled) four_point.setSelected(true);
		else if(!DentalRecord.m_6PointEnabled && DentalRecord.m_2PointEnabled) two_point.setSelected(true);
		// With exactly one point type enabled, no radio buttons are shown and that single enabled
		// type stays selected.
		if( DentalRecord.m_2PointEnabled && !DentalRecord.m_4PointEnabled && !DentalRecord.m_6PointEnabled
			|| !DentalRecord.m_2PointEnabled && DentalRecord.m_4PointEnabled && !DentalRecord.m_6PointEnabled
			|| !DentalRecord.m_2PointEnabled && !DentalRecord.m_4PointEnabled && DentalRecord.m_6PointEnabled )
		{
			//No choice shown when only one point type is available
		} // IF only one point type possible
		else
		{
			// Radio buttons are added only for enabled types, and only when more than one type is
			// enabled.
			if(DentalRecord.m_2PointEnabled) m_startButtonsPanel.add(two_point);

			if(DentalRecord.m_4PointEnabled) m_startButtonsPanel.add(four_point);

			if(DentalRecord.m_6PointEnabled) m_startButtonsPanel.add(six_point);
		}

		two_point.addActionListener(new ActionListener(){
				public void actionPerformed( ActionEvent ae )
				{
					// Applies the chosen type to every tooth site from FIRST up to END, then
					// invalidates the model. The four- and six-point listeners below do the same
					// with their own types.
					for(ToothSiteType curr=ToothSiteType.FIRST; curr != ToothSiteType.END; curr=(ToothSiteType) curr.next())
					  dentalRecord.getModel().getTooth(curr).getPerio().MeasurementType( MeasurementType.TWO_POINT );

					dentalRecord.getModel().invalidate();
				} // FUNCTION actionPerformed
			} );

		four_point.addActionListener(new ActionListener(){
				public void actionPerformed( ActionEvent ae )
				{
					for(ToothSiteType curr=ToothSiteType.FIRST; curr != ToothSiteType.END; curr=(ToothSiteType) curr.next())
					  dentalRecord.getModel().getTooth(curr).getPerio().MeasurementType( MeasurementType.FOUR_POINT );

					dentalRecord.getModel().invalidate();
				} // FUNCTION actionPerformed
			} );

		six_point.addActionListener(new ActionListener(){
				public void actionPerformed( ActionEvent ae )
				{
					for(ToothSiteType curr=ToothSiteType.FIRST; curr != ToothSiteType.END; curr=(ToothSiteType) curr.next())
					  dentalRecord.getModel().getTooth(curr).getPerio().MeasurementType( MeasurementType.SIX_POINT );

					dentalRecord.getModel().invalidate();
				} // FUNCTION actionPerformed
			} );

		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(btnStartRegistration);
		btnStartRegistration.setToolTipText(ResDR.TT_CONTINUE_MEASURE);
		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(btnRestartRegistration);
		m_startButtonsPanel.add(Box.createVerticalStrut(20));
		m_startButtonsPanel.add(btnViewOlder);
		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(createDateComboPanel());
		m_startButtonsPanel.add(Box.createVerticalStrut(12));
		m_startButtonsPanel.add(btnCompareDeltas);
		m_startButtonsPanel.add(Box.createVerticalStrut(4));
		m_startButtonsPanel.add(createDeltaPanel());
		
		// Fills the combos before the toggles' initial state is applied below. The combo listeners
		// are already attached but do nothing while both toggles are off.
		updatePerioSessionDateTimes(true);
		
        btnRestartRegistration.setToolTipText(ResDR.TT_RESTART_MEASURE);
        // Restart, compare and view-older copy the start button's sizes so the column lines up.
        btnRestartRegistration.setMinimumSize(btnStartRegistration.getMinimumSize());
        btnRestartRegistration.setPreferredSize(btnStartRegistration.getPreferredSize());
        btnRestartRegistration.setMaximumSize(btnStartRegistration.getMaximumSize());
        
        btnCompareDeltas.setToolTipText(ResDR.TT_COMPARE_DELTAS);
        btnCompareDeltas.setMinimumSize(btnStartRegistration.getMinimumSize());
        btnCompareDeltas.setPreferredSize(btnStartRegistration.getPreferredSize());
        btnCompareDeltas.setMaximumSize(btnStartRegistration.getMaximumSize());

        btnViewOlder.setToolTipText(ResDR.TT_VIEW_PREVIOUS);
        btnViewOlder.setMinimumSize(btnStartRegistration.getMinimumSize());
        btnViewOlder.setPreferredSize(btnStartRegistration.getPreferredSize());
        btnViewOlder.setMaximumSize(btnStartRegistration.getMaximumSize());

        
		m_startButtonsPanel.setOpaque(true);
		m_startButtonsPanel.add(Box.createVerticalGlue()); // push everything to top of panel
		
		m_measurementButtonsPanel = BetterBoxLayout.createVerticalBox();
		
		JPanel panel = AuxStuff.createHorizontalBox();
		JButton done = new JButton(ResDR.L_DONE);
		done.setToolTipText(ResDR.TT_COMMIT_MEASUREMENTS);

		done.addActionListener
			(	new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						closeAndCommit();
					}
				}); // LAMBDA actionListener

		m_DoneButton = done;

		panel.add(done);

		m_measurementButtonsPanel.add(panel); // done and add panels
		m_measurementButtonsPanel.add(createPocketsPanel());
		m_measurementButtonsPanel.add(createCalculusBleedinPanel());
		m_measurementButtonsPanel.add(createMobilityFurcationPanel());
		m_measurementButtonsPanel.add(createGingivalPlaqueMobilityPanel());

		m_measurementButtonsPanel.setOpaque(true);
		m_measurementButtonsPanel.add(Box.createVerticalGlue()); // force to top

		// Both cards are added, and the start card is shown first.
		add(m_measurementButtonsPanel, PERIO_BUTTONS);
		add(m_startButtonsPanel, START_BUTTONS);
		showStartButtons();

		btnRestartRegistration.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Compare and view-older are switched off first; leaving view-older reloads
					// the newest session into the model.
					if(btnCompareDeltas.isSelected()) {
						btnCompareDeltas.setSelected(false);
						setDeltaModeEnabled(false);
					}
					if(btnViewOlder.isSelected()) {
						btnViewOlder.setSelected(false);
						setViewOldModeEnabled(false, true);
					}
					// While measuring, the close button reads save-and-close. Compare and
					// view-older modes set it back to plain close.
					dentalRecord.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_SAVE_CLOSE);

					showPerioButtons();
					// Six-point starts at the DB site, while two- and four-point start at D.
					MeasurementType type = MeasurementType.FOUR_POINT;
					PerioLocType startLoc = PerioLocType.PERIO_D;
					if(two_point.isSelected())
					{
						type = MeasurementType.TWO_POINT;
						startLoc = PerioLocType.PERIO_D;
					}
					if(four_point.isSelected())
					{
						type = MeasurementType.FOUR_POINT;
						startLoc = PerioLocType.PERIO_D;
					}
					if(six_point.isSelected())
					{
						type = MeasurementType.SIX_POINT;
						startLoc = PerioLocType.PERIO_DB;
					}

					// Restart clears the model's measurements for the chosen type, unlike Start,
					// which keeps the existing ones.
					m_Model.clearPerioMeasurements(type);
					//Find the first non-extracted tooth.
					ToothSiteType nextTooth = ToothSiteType.TOOTH_18;
					// Walks from TOOTH_18 via nextSite until NONE and takes the first tooth that
					// is not missing. If every tooth is missing, TOOTH_18 is kept.
					for(ToothSiteType evalTooth = nextTooth; evalTooth!=ToothSiteType.NONE;
						evalTooth = ToothSiteType.nextSite(evalTooth))
					{
						if(!m_Model.getTooth(evalTooth).isMissing())
						{
							nextTooth = evalTooth;
							break;
						} // IF not extracted
					} // FOR each Tooth

					m_Model.setActivePerioEntry(nextTooth, startLoc);
					m_Model.setShowRecession(true);
					m_Model.setPerioEditMode(true);
				} // FUNCTION actionPerformed
			}																  );

		btnStartRegistration.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Start continues the current measurements. It resumes on the active tooth, or
					// on TOOTH_18 when none is active, at the first site for the point type.
					if(btnCompareDeltas.isSelected()) {
						btnCompareDeltas.setSelected(false);
						setDeltaModeEnabled(false);
					};
					if(btnViewOlder.isSelected()) {
						btnViewOlder.setSelected(false);
						setViewOldModeEnabled(false, true);
					}
					m_Model.setShowRecession(false);

					dentalRecord.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_SAVE_CLOSE);

					showPerioButtons();
					MeasurementType type;
					PerioLocType startLoc = PerioLocType.PERIO_D;
					if(two_point.isSelected())
					{
						type = MeasurementType.TWO_POINT;
						startLoc = PerioLocType.PERIO_D;
					}
					if(four_point.isSelected())
					{
						type = MeasurementType.FOUR_POINT;
						startLoc = PerioLocType.PERIO_D;
					}
					if(six_point.isSelected())
					{
						type = MeasurementType.SIX_POINT;
						startLoc = PerioLocType.PERIO_DB;
					}

					if (m_Model.getActivePerioTootNo() == null || m_Model.getActivePerioTootNo() == ToothSiteType.NONE)
						m_Model.setActivePerioEntry(ToothSiteType.TOOTH_18, startLoc);
					else
						m_Model.setActivePerioEntry(m_Model.getActivePerioTootNo(), startLoc);
					
					m_Model.setShowRecession(true);
					m_Model.setPerioEditMode(true);
				} // FUNCTION actionPerformed
			}																  );

		btnCompareDeltas.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Compare and view-older are mutually exclusive: turning one on first switches
					// the other off.
					if (btnViewOlder.isSelected()) {
						btnViewOlder.setSelected(false);
						setViewOldModeEnabled(false, true);
					}
					setDeltaModeEnabled(btnCompareDeltas.isSelected());
				} // FUNCTION actionPerformed
			}																  );
		// Applies the initial, unselected state, so the delta combos start disabled.
		setDeltaModeEnabled(btnCompareDeltas.isSelected());

		btnViewOlder.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (btnCompareDeltas.isSelected()) {
					btnCompareDeltas.setSelected(false);
					setDeltaModeEnabled(false);
				}
				setViewOldModeEnabled(btnViewOlder.isSelected(), true);
			} // FUNCTION actionPerformed
		}																  );
		// Initial view-older state with loadData false, so construction disables the combo without
		// loading any data.
		setViewOldModeEnabled(btnViewOlder.isSelected(), false);
} // FUNCTION constructor
	


    /**
     * Enables the two delta combos and sets the model's delta mode. Turning it on also loads both
     * selected sessions, shows recession and ends edit mode. Turning it off changes only the
     * combos and the model flag.
     */
    public void setDeltaModeEnabled(boolean boolEnabled) {
    	m_DeltaStartTime.setEnabled(boolEnabled);
    	m_DeltaEndTime.setEnabled(boolEnabled);
    	
    	m_Model.setPerioDeltaMode(boolEnabled);

    	if (boolEnabled) {
			m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_CLOSE);
			ADentalNote noteStart = (ADentalNote) m_DeltaStartTime.getSelectedItem();
			if (noteStart != null) {
				updateDeltaStartDataToModel(noteStart);
			}
			ADentalNote noteEnd = (ADentalNote) m_DeltaEndTime.getSelectedItem();
			if (noteEnd != null) {
				updateDeltaEndDataToModel(noteEnd);
			}
			m_Model.setShowRecession(true);
			m_Model.setPerioEditMode(false);
    	}
    }

    /**
     * With loadData, this loads the picked older session when enabling, or the newest session when
     * disabling.
     */
    public void setViewOldModeEnabled(boolean boolEnabled, boolean loadData) {
    	m_PrevRegistrationTime.setEnabled(boolEnabled);
    	if (boolEnabled) {
			m_DR.getMenuPanel().getCloseButton().setText(ResDR.L_BTN_CLOSE);
			m_Model.setPerioEditMode(false);
    	}
    	if (loadData) updateMeasurementDataToModel();
    }

	public void hideDone() {
		// Hides only the Done button; a hierarchy change while measuring still commits.
		m_DoneButton.setVisible(false);
	} // FUNCTION hideDone

	/**
	 * Leaves the measurement card first, which drops the hierarchy listener so that the card
	 * switch does not commit again. It then ends edit mode, clears the active site, makes the
	 * final commit with false, and regroups sessions so the new one appears in the combos.
	 */
	public void closeAndCommit() {
		showStartButtons();
		m_Model.setPerioEditMode(false);
		m_Model.setActivePerioEntry(ToothSiteType.NONE, null);
		m_DR.getDentalNotesMgr().commitPerioMeasurements(false);
		updatePerioSessionDateTimes(true);
	} // FUNCTION closeAndCommit

	private void showPerioButtons() {
		((CardLayout)getLayout()).show(this, PERIO_BUTTONS);
		m_StartButtons = false;
		// The listener is attached only after the card is shown, so that switch's own showing
		// change does not fire it. After that, any hierarchy change of the measurement card, such
		// as being hidden or removed, commits once and detaches the listener.
		m_Committer = new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent leh) {
				//Any hierarchy change closes and commits the measurements.
				closeAndCommit();

				m_measurementButtonsPanel.removeHierarchyListener(m_Committer);
				m_Committer = null;
			} // FUNCTION hierarchyChanged
		}; // CLASS hierarchyListener

		m_measurementButtonsPanel.addHierarchyListener(m_Committer);
	} // FUNCTION showPerioButtons

	private void showStartButtons() {
		// Removes the commit listener before switching cards; otherwise hiding the measurement
		// card would call closeAndCommit again.
		if(m_Committer != null) m_measurementButtonsPanel.removeHierarchyListener(m_Committer);
		m_Committer = null;

		((CardLayout)getLayout()).show(this, START_BUTTONS);
		m_StartButtons = true;
	} // FUNCTION showStartButtons
	
	/**
	 * Shows each session key note as its formatted recorded date and time. Anything else, such as
	 * the null shown when nothing is selected, renders blank. One label is reused for every cell.
	 */
	class ADentalNoteListRenderer extends JLabel implements ListCellRenderer {
		public ADentalNoteListRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, 
													  Object value, 
													  int index, 
													  boolean isSelected, 
													  boolean cellHasFocus) {
			if (isSelected) {
				setBackground(UIManager.getColor("List.selectionBackground"));
				setForeground(UIManager.getColor("List.selectionForeground"));
			}
			else {
				// Unselected cells use the panel background rather than the list background.
				setBackground(UIManager.getColor("Panel.background"));
				setForeground(UIManager.getColor("List.foreground"));
			}
			if (value instanceof ADentalNote) {
				setText(RxTimeTools.formatDateTime(((ADentalNote)value).getRecordedDateTime(), "  "));				
			}
			else {
				setText("");
			}
			return this;
		}

	} // CLASS ADentalNoteListRenderer

} // CLASS PerioButtonsPanel
