/*
 * Builds a Swing panel of toggle buttons and numeric entry fields through which the user supplies
 * the attribute values a dental menu item still needs, writing each choice straight into the
 * shared list of AttributeValue objects. The constructor declares button groups one at a time: a
 * define*Group call opens a group, define calls place attribute types or clinical conditions on
 * rows of a three-column grid, and endGroup renders the pending grid into the current column panel
 * and clears it. Groups must therefore be declared in that order, and a final endGroup renders the
 * last one. Only values whose content is still null are offered, and button setSelected overrides
 * and document listeners on the fields update those values as the user acts.
 * getInputedAttributeValues then fills defaults for anything left unset and returns the list
 * filtered for attribute-group conditions.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.LayoutTools;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.ClinicalConditionCategory;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.RootDesc;
import sytavio.menus.AttributeAction;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;

import ralradex.tools.StrTools;

/**
 * Content is laid out as a horizontal row of vertically stacked column panels, and each group is
 * rendered into whichever column m_CurCol holds when endGroup runs.
 */
@SuppressWarnings("serial")
public class AttributeInputPanel extends JPanel
{
	private DentalMenuItem										m_MenuItem;

	/**
	 * Title of the group being declared; endGroup shows "Select " plus this title above the
	 * group's first rendered row, and a null title shows none.
	 */
	private String												m_Title;

	private RootDesc											m_Root;

	private DentalRecord										m_DR;

	/**
	 * Values shared by every button and entry field; a null m_AttributeValue means the user still
	 * has to supply it, and a missing entry means that attribute is not asked for at all.
	 */
	private LinkedList<AttributeValue>							m_RequiredAttributes;

	/**
	 * Buttons of the pending radio group; it is null while a toggle group is pending, so those
	 * buttons toggle independently.
	 */
	private LinkedList<JToggleButton>							m_RadioGroup;

	/**
	 * Row the next define call writes to; endGroup resets it to 0, and column breaks in the
	 * constructor rewind it.
	 */
	private int													m_RowNo			= 0;

	private JButton												m_ButtonOK;

	/**
	 * Pending group layout: each row number maps to a table from column (0 to 2) to the attribute
	 * type shown in that cell.
	 */
	private Hashtable<Integer, Hashtable<Integer, AttributeType>>	m_Rows			= new Hashtable<Integer, Hashtable<Integer, AttributeType>>();

	/**
	 * Condition desc for each DUMMY cell, keyed by row * 3 + column.
	 */
	private Hashtable<Integer, ClinicalConditionDesc>			m_DummyDescs	= new Hashtable<Integer, ClinicalConditionDesc>();
	/**
	 * Column panel that rendered groups and entry fields are currently added to.
	 */
	private JPanel									m_CurCol;

	/**
	 * Writes defaults into the values the user never set, then returns a new list built from the
	 * same AttributeValue objects, so the defaults and renamed conditions also stay in
	 * m_RequiredAttributes.
	 */
	public LinkedList<AttributeValue> getInputedAttributeValues()
	{
		for( AttributeValue av : m_RequiredAttributes )
		{
			// Numeric types default to 0 for INTEGER and to 0.0 otherwise; every other type
			// defaults to false, so after this loop no value is null.
			if( av.m_AttributeType == AttributeType.SIZE ||
					av.m_AttributeType == AttributeType.INTEGER ||
					av.m_AttributeType == AttributeType.DECIMAL ||
					av.m_AttributeType == AttributeType.WIDTH ||
					av.m_AttributeType == AttributeType.HEIGHT ||
					av.m_AttributeType == AttributeType.LENGTH )
			{
				if( av.m_AttributeType == AttributeType.INTEGER )
				{
					if( av.m_AttributeValue == null )
					{
						av.m_AttributeValue = new Integer( 0 );
					}
				}
				else
				{
					if( av.m_AttributeValue == null )
					{
						av.m_AttributeValue = new Double( 0.0 );
					}
				}
				// A numeric value tied to a mutually exclusive category is re-pointed to whichever
				// condition of that category has a true HAS_CONDITION value; e.g. a WIDTH asked
				// for condition A whose sibling B was selected ends up carrying B's name. The
				// break leaves only the innermost loop, so if several siblings match, the last one
				// found wins.
				ClinicalConditionDesc ccDesc = m_Root.getClinicalConditionRoot().getClinicalCondition( av.m_CustomCondition );

				if(ccDesc.getCategory().isMutuallyExclusive())
				{
					for(ClinicalConditionDesc ccDesc_ : m_Root.getClinicalConditionRoot().getClinicalConditions())
					{
						if(ccDesc_.getCategory() == ccDesc.getCategory())
						{
							for( AttributeValue av_ : m_RequiredAttributes )
							{
								if(av_.m_AttributeValue != null && av_.m_CustomCondition.equals(ccDesc_.getName()) && av_.m_AttributeType == AttributeType.HAS_CONDITION && av_.m_AttributeValue.equals(true))
								{
									av.m_CustomCondition = av_.m_CustomCondition;
									break;
								}
							}

						}
					}
				}
			}
			else
				if( av.m_AttributeValue == null ) av.m_AttributeValue = new Boolean( false );
		}
		// Values of attribute-group conditions are reshaped: their HAS_CONDITION entries are
		// dropped and their CUSTOM entries are renamed to the parent node's text with tags
		// stripped. Values of other categories and values with no matching condition pass through
		// unchanged.
		LinkedList<AttributeValue> filteredAttrs = new LinkedList<AttributeValue>();

		for( AttributeValue value2 : m_RequiredAttributes )
		{

			ClinicalConditionDesc desc = m_Root.getClinicalConditionRoot().getClinicalCondition( value2.m_CustomCondition );
			if( desc != null )
			{
				ClinicalConditionCategory cat = desc.getCategory();
				if( cat.isAttributeGroup() )
				{
					if( value2.m_AttributeType == AttributeType.HAS_CONDITION )
					{
						continue;
					}
					else
						if( value2.m_AttributeType == AttributeType.CUSTOM )
						{
							value2.m_CustomCondition = StrTools.stripTags( StatusTextPane.findParent(cat).getNodeText() ,false );
						}
					filteredAttrs.add( value2 );
				}
				else
				{
					filteredAttrs.add( value2 );
				}
			}
			else
			{
				filteredAttrs.add( value2 );
			}
		}
		return filteredAttrs;
	}

	/**
	 * Places attrType in the given column, then moves on to the next row.
	 */
	private void define( AttributeType attrType, int column )
	{
		define( attrType, column, true );
	}

	/**
	 * Returns the first value of the given type or null; later values of the same type are never
	 * reached.
	 */
	private AttributeValue getValue( AttributeType type )
	{
		for( AttributeValue av : m_RequiredAttributes )
		{
			if( av.m_AttributeType.equals( type ) ) return av;
		}
		return null;
	}

	/**
	 * Matches on the condition name alone, whatever the type, so it returns the first entry for
	 * that condition.
	 */
	private AttributeValue getValue( String customCondition )
	{
		for( AttributeValue av : m_RequiredAttributes )
		{
			if( av.m_CustomCondition.equals( customCondition ) ) return av;
		}
		return null;
	}

	/**
	 * Matches name and type together, which is needed where one condition has HAS_CONDITION and
	 * CUSTOM entries side by side.
	 */
	private AttributeValue getValue(String customCondition,AttributeType type)
	{
		for(AttributeValue av : m_RequiredAttributes )
		{
			if(av.m_CustomCondition.equals(customCondition) && av.m_AttributeType == type)
				return av;
		}
		return null;
	}

	/**
	 * True only for a value that exists and still has no content, which marks it as one to ask the
	 * user for.
	 */
	private boolean containsAskUser( AttributeValue av )
	{
		if( av == null ) return false;
		if( av.m_AttributeValue == null ) return true;
		return false;
	}

	/**
	 * Places a clinical condition as a DUMMY cell; unlike the type-based define it places the cell
	 * unconditionally. The condition is stored under row * 3 + column, e.g. row 2, column 1 gives
	 * key 7, which endGroup reads back with the same formula. Returns the row used.
	 */
	private int define( ClinicalConditionDesc desc, int column, boolean uparrow )
	{
		AttributeType type = AttributeType.DUMMY;
		if(!m_Rows.containsKey( m_RowNo ))
		{
			m_Rows.put( m_RowNo , new Hashtable<Integer,AttributeType>());
		}

		m_DummyDescs.put( m_RowNo * 3 + column , desc );

		m_Rows.get( m_RowNo ).put( column , type);

		int ret = m_RowNo;

		if( uparrow )
		{
			m_RowNo++;
		}
		return ret;
	}

	/**
	 * Places the type only when the user must enter it; otherwise the cell stays empty, but the
	 * row still advances when uparrow is true, so later items keep their rows. Passing false lets
	 * the next call fill another column of the same row.
	 */
	private int define( AttributeType attrType, int column, boolean uparrow )
	{
		if( containsAskUser( getValue( attrType ) ) )
		{
			if(!m_Rows.containsKey( m_RowNo ))
			{
				m_Rows.put( m_RowNo , new Hashtable<Integer,AttributeType>());
			}
			m_Rows.get( m_RowNo ).put( column , attrType);
		}

		int ret = m_RowNo;

		if( uparrow )
		{
			m_RowNo++;
		}
		return ret;
	}

	/**
	 * Renders the previous group first; endGroup leaves m_RadioGroup null, so the buttons of this
	 * group are independent toggles.
	 */
	private void defineToggleGroup( String title )
	{
		endGroup();
		m_Title = title;
	}

	/**
	 * Renders the previous group, then starts a fresh button list so that this group's buttons act
	 * as one radio set.
	 */
	private void defineRadioGroup( String title )
	{
		endGroup();
		m_Title = title;
		m_RadioGroup = new LinkedList<JToggleButton>();
	}

	/**
	 * Parses the whole field text into an Integer or a Double according to the attribute's class
	 * and stores it. Text that does not parse, including an empty field, causes a beep and keeps
	 * the previous value; e.g. deleting "12" one character at a time stores 1, then beeps on ""
	 * and leaves 1 stored.
	 */
	private void update( JTextField field, AttributeValue av )
	{
		try
		{
			AttributeType type = av.m_AttributeType;
			if( AttributeType.getClass( av.m_AttributeType ) == Integer.class )
			{
				av.m_AttributeValue = Integer.parseInt( field.getText() );
			}
			else
			{
				av.m_AttributeValue = Double.parseDouble( field.getText() );
			}
		}
		catch( NumberFormatException e )
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Builds a titled text field whose every edit is parsed into av; it adds nothing if av is
	 * absent or already has a value.
	 */
	private void defineEntryField( final AttributeValue av, final String sPrompt )
	{
		if( !containsAskUser( av ) ) return;

		JPanel panelBox = AuxStuff.createVerticalBox();
		final JTextField field = new JTextField();
		field.setAlignmentX( 0 );
		field.setAlignmentY( 0 );
		field.getDocument().addDocumentListener( new DocumentListener()
		{

			@Override
			public void changedUpdate( DocumentEvent e )
			{
				update( field, av );
			}

			@Override
			public void insertUpdate( DocumentEvent e )
			{
				update( field, av );
			}

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				update( field, av );
			}

		} );

		panelBox.add( InputDialog.createTitle( "Enter " + sPrompt ) );
		panelBox.add( field );
		m_CurCol.add( panelBox );
	}

	/**
	 * Builds the field and its panel through InputDialog.createNumericEntry for the given numeric
	 * kind. Each edit is parsed into av, and the panel goes into the current column at once, ahead
	 * of any group still pending.
	 */
	private void defineNumEntryField( AttributeValue av,
			final String sPrompt, NumericInputType numInputType )
	{
		if( !containsAskUser( av ) ) return;

		JPanel panelBox = new JPanel();

		final JTextField field = InputDialog.createNumericEntry( panelBox, numInputType, m_ButtonOK, sPrompt );

		field.getDocument().addDocumentListener( new DocumentListener()
		{

			@Override
			public void changedUpdate( DocumentEvent e )
			{
				update( field, av );
			}

			@Override
			public void insertUpdate( DocumentEvent e )
			{
				update( field, av );
			}

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				update( field, av );
			}

		} );
		m_CurCol.add( panelBox );
	}

	/**
	 * Renders the pending group into m_CurCol and resets the pending state, so each define*Group
	 * call, like the constructor's final call, renders what was declared before it.
	 */
	private void endGroup()
	{
		boolean newGroup = true;
		int nbrCols = 3;

		JPanel panelBox = null;
		// Column breaks rewind m_RowNo, so the highest row key can exceed it; the row count covers
		// both.
		int nbrRows = m_RowNo;
		for( Integer key : m_Rows.keySet() )
			nbrRows = Math.max( nbrRows, key + 1 );
		for( int y = 0; y < nbrRows; y++ )
		{
			// Empty rows are skipped, and the title and box are created only at the first
			// non-empty row, so a group with nothing to ask shows nothing.
			if(m_Rows.get( y ) == null)continue;
			if( newGroup )
			{
				if( m_Title != null )
				{
					JComponent c = InputDialog.createTitle( "Select " + m_Title );
					m_CurCol.add( c );
				}
				panelBox = AuxStuff.createVerticalBox();
				m_CurCol.add( panelBox );
				panelBox.setAlignmentX( 0 );
				panelBox.setAlignmentY( 0 );
				newGroup = false;
			}

			JPanel subGroup;

			final LinkedList<JToggleButton> group = m_RadioGroup;
			// A row goes into a three-column grid when it, the row above or the row below fills
			// both column 0 and column 2. E.g. in the Side group DISTAL and MESIAL share row 1, so
			// LINGUAL, that row and BUCCAL each get a grid and form a cross; other rows stack
			// their buttons vertically.
			if(m_Rows.get( y ).get( 0 ) != null && m_Rows.get( y ).get( 2 ) != null ||
					(y > 0 && m_Rows.get( y - 1 ) != null &&
					 m_Rows.get( y - 1 ).get( 0 ) != null && m_Rows.get( y - 1 ).get( 2 ) != null) ||

					(y < nbrRows - 1 && m_Rows.get( y + 1 ) != null &&
					 m_Rows.get( y + 1 ).get( 0 ) != null && m_Rows.get( y + 1 ).get( 2 ) != null))
			{
				subGroup = new JPanel();
				subGroup.setLayout( new GridLayout( 0, nbrCols ) );
				panelBox.add( subGroup );
				subGroup.setAlignmentX( 0 );
				subGroup.setAlignmentY( 0 );
			}
			else
			{
				subGroup = null;
			}

			for( int x = 0; x < nbrCols; x++ )
			{
				JComponent item;
				final AttributeType type = m_Rows.get( y ).get( x );
				if( type == null )
				{
					// An empty label only holds a cell's place inside a grid; outside a grid it is
					// not added.
					item = new JLabel( "" );
				}
				else
				{
					JToggleButton btn;
					// This is read only for DUMMY cells; for other types any entry under this key
					// is ignored.
					final ClinicalConditionDesc desc = m_DummyDescs.get( y * nbrCols + x );

					String sTitle;
					if (type == AttributeType.DUMMY)
						sTitle = StrTools.stripTags( desc.getConditionDescription(),false );
					else
						sTitle = AttributeType.getButtonText( type );

					// setSelected writes the selection into m_RequiredAttributes and is called
					// from the action listener below. A DUMMY cell stands for a clinical
					// condition, and any other type sets the value of that type.
					item = btn = new JToggleButton( sTitle )
					{
						@Override
						public void setSelected( boolean b )
						{
							super.setSelected( b );
							if(type == AttributeType.DUMMY)
							{
								// In a mutually exclusive category every sibling condition gets a
								// HAS_CONDITION entry, created with a null value if absent, so
								// that selecting one marks it true and all the others false.
								if(desc.getCategory().isMutuallyExclusive())
								{
									for(ClinicalConditionDesc desc_ : m_Root.getClinicalConditionRoot().getClinicalConditions())
									{
										if(desc_.getCategory() == desc.getCategory())
										{
											if( getValue( desc_.getName(),AttributeType.HAS_CONDITION ) == null )
											{
												m_RequiredAttributes.add( new AttributeValue(
														desc_.getName(),
														AttributeType.HAS_CONDITION,
														null ) );
											}
											if(b)
											{
												boolean missing = false;
												for(AttributeType type_ : desc_.getAttributes())
												{
													if(type_ != AttributeType.HAS_CONDITION)
													{
														missing = false;
														break;
													}
													missing = true;
												}
												getValue( desc_.getName(),AttributeType.HAS_CONDITION ).m_AttributeValue = (desc_ == desc);
												if(desc_ == desc)//a selected group
												{
													// For an attribute container, the condition's
													// description is filled with the attributes, the
													// current selection's tooth range and the parent
													// text. It is stored as the only CUSTOM value of the
													// category, replacing any CUSTOM value set earlier
													// for a condition in it.
													if(desc_.getCategory().isAttributeContainer())
													{
														String sConditionDescription = ADentalNote.plugInAttributes(desc_.getConditionDescription(),m_RequiredAttributes);
														if(m_DR.getModel().getCurrentSelection() != null)
															sConditionDescription = ADentalNote.plugInTootRange(sConditionDescription, ADentalNote.getToothRangeString(m_DR.getModel().getCurrentSelection()));

														String sParentNodeText = StatusTextPane.getParentText(desc_);

														sConditionDescription = ADentalNote.plugin( sConditionDescription, "[parent]" , sParentNodeText );
														//take out (if values were set somewhere before)CUSTOM-Attrs of the selection
														for(ClinicalConditionDesc desc__ : m_Root.getClinicalConditionRoot().getClinicalConditions())
														{
															if(desc__.getCategory() == desc.getCategory())
															{
																String customCond = desc__.getName();
																AttributeValue avCurrent = getValue(customCond,AttributeType.CUSTOM );
																if(avCurrent != null)
																	m_RequiredAttributes.remove(avCurrent);
															}
														}
														m_RequiredAttributes.add(new AttributeValue( desc_.getName(), AttributeType.CUSTOM, sConditionDescription )) ;
													}
												}
											}
											else //b unselected
											{
												// Deselecting clears the condition only in a
												// single-button group; in larger groups the action
												// listener always reselects a button.
												if( group != null && group.size() == 1 &&  desc_ == desc )
												{
													getValue( desc_.getName(),AttributeType.HAS_CONDITION ).m_AttributeValue = false;
													//take out (if values were set somewhere before)CUSTOM-Attrs of the selection
													for(ClinicalConditionDesc desc__ : m_Root.getClinicalConditionRoot().getClinicalConditions())
													{
														if(desc__.getCategory() == desc.getCategory())
														{
															String customCond = desc__.getName();
															AttributeValue avCurrent = getValue(customCond,AttributeType.CUSTOM );
															if(avCurrent != null)
																m_RequiredAttributes.remove(avCurrent);
														}
													}
												}
											}
										}
									}
								}
								else
								{
									// Non-exclusive conditions are matched by name only, and only
									// a true state is written, so deselecting leaves an earlier
									// true in place.
									if( getValue( desc.getName() ) == null )
									{
										m_RequiredAttributes.add( new AttributeValue(
												desc.getName(),
												AttributeType.HAS_CONDITION,
												null ) );
									}
									if(b)
										getValue( desc.getName() ).m_AttributeValue = b;
								}
							}
							else
								getValue( type ).m_AttributeValue = b;

						}
					};
					// Each button captures the group list at render time, so the buttons stay
					// linked after m_RadioGroup is nulled.
					if( group != null) group.add( btn );

					btn.addActionListener( new ActionListener()
					{

						@Override
						public void actionPerformed( ActionEvent e )
						{
							// With two or more buttons, clicking any one selects it and deselects
							// the rest, so clicking a selected button cannot turn it off.
							// Otherwise the state the click already set is passed through
							// setSelected so that the override records it.
							if( group != null && group.size() > 1 )
							{
								for( JToggleButton a : group )
								{
									a.setSelected( a == btn );
								}
							}
							else
							{
								btn.setSelected( btn.isSelected() );
							}
						}
					} );
					LayoutTools.checkMinWidth( new JComponent[]{btn} );
				}

				item.setAlignmentX( 0 );
				item.setAlignmentY( 0 );

				if( subGroup != null )
				{
					subGroup.add( item );
				}
				else
				{
					if( !(item instanceof JLabel) ) panelBox.add( item );
				}
			}
		}
		// m_Rows and m_RowNo are reset here; m_DummyDescs is not cleared and is overwritten cell by
		// cell.
		m_Rows.clear();
		m_RowNo = 0;
		// Buttons of a radio group are made the same size through LayoutTools after all rows are
		// placed.
		if( m_RadioGroup != null && m_RadioGroup.size() > 0 )
		{
			JComponent[] btns = new JComponent[m_RadioGroup.size()];

			for( int i = 0; i < m_RadioGroup.size(); i++ )
				btns[i] = m_RadioGroup.get( i );

			LayoutTools.makeSameSize( btns, (short) 1 );
		}
		m_RadioGroup = null;
	}

	/**
	 * Builds the first column and loads the required attributes. It then declares fixed groups of
	 * standard attribute types, then one radio group for each mutually exclusive category asked of
	 * the user, then the numeric entry fields, and finally renders the last group.
	 */
	public AttributeInputPanel( DentalRecord dentalRecord, DentalMenuItem menuItem, int maxRows,JButton buttonOK )
	{
		setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
		this.setAlignmentX( 0 );
		this.setAlignmentY( 0 );
		m_CurCol = new JPanel();
		this.add(m_CurCol);
		m_CurCol.setAlignmentX( 0 );
		m_CurCol.setAlignmentY( 0 );
		m_CurCol.setLayout( new BoxLayout( m_CurCol, BoxLayout.Y_AXIS ) );
		setMaximumSize( new Dimension( 10000, 10000 ) );
		m_MenuItem = menuItem;
		m_Root = dentalRecord.getClinicalContent();
		m_DR = dentalRecord;
		m_ButtonOK = buttonOK;

		m_RequiredAttributes = menuItem.getRequireAttributes( m_Root );

		// LINGUAL goes on top, DISTAL, OCCLUSAL and MESIAL share the next row because of the false
		// arguments, and BUCCAL goes below.
		defineToggleGroup( "Side" );
		define( AttributeType.LINGUAL, 1 );
		define( AttributeType.DISTAL, 0,false );
		define( AttributeType.OCCLUSAL, 1,false );
		define( AttributeType.MESIAL, 2 );
		define( AttributeType.BUCCAL, 1 );

		defineRadioGroup( "Side" );
		// LEFT is placed in column 2 and RIGHT in column 0 of the same row.
		define( AttributeType.LEFT, 2,false  );
		define( AttributeType.RIGHT, 0  );

		defineRadioGroup( "Kennedy Class" );
		// Options placed only in column 1, one per row, never meet the grid rule and are stacked
		// vertically.
		define( AttributeType.KENNEDY_CLASS_I, 1 );
		define( AttributeType.KENNEDY_CLASS_II, 1 );
		define( AttributeType.KENNEDY_CLASS_III, 1 );
		define( AttributeType.KENNEDY_CLASS_IV, 1 );

		defineRadioGroup( "Crow/Root" );
		define( AttributeType.CROWN, 1 );
		define( AttributeType.CROWNROOT, 1 );

		defineRadioGroup( "Yes/No" );
		// Two options in columns 0 and 2 of one row get a grid with an empty middle cell.
		define( AttributeType.YES, 0 ,false );
		define( AttributeType.NO, 2 );

		defineRadioGroup( "Positive/Negative" );
		define( AttributeType.POSITIVE, 0 ,false );
		define( AttributeType.NEGATIVE, 2 );

		defineRadioGroup( "Pulpal Involvement" );
		define( AttributeType.PULPAL_INVOLVEMENT, 0  ,false );
		define( AttributeType.NO_PULPAL_INVOLVEMENT, 2 );

		defineRadioGroup( "Tooth Area" );
		define( AttributeType.V_HORIZONTAL, 1 );
		define( AttributeType.VERTICAL_APICAL, 1 );
		define( AttributeType.VERTICAL_MIDDLE, 1 );
		define( AttributeType.VERTICAL_CORONAL, 1 );

		defineRadioGroup( "Root Area" );
		define( AttributeType.APICAL, 1 );
		define( AttributeType.CERVICAL, 1 );
		define( AttributeType.MIDROOT, 1 );

		defineRadioGroup( "Location" );
		define( AttributeType.SINUS, 1 );
		define( AttributeType.NASOFOSSA, 1 );
		define( AttributeType.SUBMANDIBULARFOSSA, 1 );
		define( AttributeType.MANDIBULAR_CANAL, 1 );

		defineRadioGroup( "Generality" );
		define( AttributeType.LOCALIZED, 1 );
		define( AttributeType.GENERALIZED, 1 );

		defineRadioGroup( "Severity" );
		define( AttributeType.MILD, 1 );
		define( AttributeType.MODERATE, 1 );
		define( AttributeType.SEVERE, 1 );

		defineRadioGroup( "Location" );
		define( AttributeType.GINGIVAL, 1 );
		define( AttributeType.PERIODONTAL, 1 );
		define( AttributeType.PERICORONAL, 1 );
		defineRadioGroup( "Jaw" );
		define( AttributeType.UPPER, 1 );
		define( AttributeType.LOWER, 1 );
		defineRadioGroup( "Shape" );
		define( AttributeType.ELEVATED, 1 );
		define( AttributeType.FLAT, 1 );

		// An empty title still produces a "Select " title component; only null suppresses it.
		defineRadioGroup( "" );
		define( AttributeType.ULCERATED, 1 );
		define( AttributeType.NONULCERATED, 1 );

		defineRadioGroup( "Consistency " );
		define( AttributeType.HOMOGENEOUS, 1 );
		define( AttributeType.NONHOMOGENEOUS, 1 );

		defineRadioGroup( "Correction" );
		define( AttributeType.CORRECTED, 0,false );
		define( AttributeType.NONCORRECTED, 2 );

		defineRadioGroup( "Pain" );
		define( AttributeType.PAIN, 0 ,false);
		define( AttributeType.NO_PAIN, 2 );

		defineRadioGroup( "Impaction" );
		define( AttributeType.SOFT, 1 );
		define( AttributeType.HARD, 1 );

		defineRadioGroup( "Orientation" );
		define( AttributeType.VERTICAL, 1 );
		define( AttributeType.HORIZONTAL, 1 );
		define( AttributeType.MESIOANGULAR, 1 );
		define( AttributeType.DISTOANGULAR, 1 );

		// Each ASK_USER condition of a mutually exclusive category turns that category into one
		// radio group; processedCategories keeps a category from being built twice.
		LinkedList<AttributeAction> attrActions = menuItem.getAttributeActions();
		LinkedList<ClinicalConditionCategory> processedCategories = new LinkedList<ClinicalConditionCategory>();
		for(AttributeAction atrAct : attrActions)
		{
			if( atrAct.m_AttributeInputMethod == AttributeInputMethod.ASK_USER)
			{
				ClinicalConditionDesc ccDesc = m_Root.getClinicalConditionRoot().getClinicalCondition( atrAct.m_CustomCondition );
				if(ccDesc.getCategory().isMutuallyExclusive())
				{
					if(!processedCategories.contains(ccDesc.getCategory()))
					{
						String groupTitle = StrTools.stripTags( ccDesc.getCategory().getNodeText() ,false );
						// An added separator overrides a hidden title, giving an empty title
						// instead of null.
						if(!ccDesc.showTitle())groupTitle = null;
						if(ccDesc.addSeparator())groupTitle = "";
						defineRadioGroup( groupTitle );
						//decide if we need more than one column
						int row = 1;//middle column by default
						boolean hasCol = false;
						//check if there are more than one column defined
						for(ClinicalConditionDesc desc : m_Root.getClinicalConditionRoot().getClinicalConditions())
						{
							if(desc.getCategory() != ccDesc.getCategory())continue;
							if(desc.addColumn())
							{
								hasCol = true;
								break;
							}
						}
						// A category with a column break gets a new column panel to the right;
						// defineRadioGroup has already rendered the previous group into the old
						// column.
						if(hasCol)
						{
							row = 0;//first column, if there are more than one column
							m_CurCol = new JPanel();
							this.add(m_CurCol);
							m_CurCol.setAlignmentX( 0 );
							m_CurCol.setAlignmentY( 0 );
							m_CurCol.setLayout( new BoxLayout( m_CurCol, BoxLayout.Y_AXIS ) );
						}
						for(ClinicalConditionDesc desc : m_Root.getClinicalConditionRoot().getClinicalConditions())
						{
							if(desc.getCategory() != ccDesc.getCategory())continue;
							// only conditions with attributes, all of them HAS_CONDITION
							boolean isDefined = false;
							for(AttributeType attr : desc.getAttributes())
							{
								if(attr != AttributeType.HAS_CONDITION)
								{
									isDefined = false;
									break;
								}
								isDefined = true;
							}
							if(!isDefined)continue;
							//a new column restarts at the first row
							if(desc.addColumn())
							{
								// A column break rewinds to row 0 and moves to the middle column,
								// so later conditions share rows with the earlier ones.
								m_RowNo = 0;
								row = 1;
							}
							// E.g. conditions A, B, C and D, with a column break on C: A goes to
							// row 0 column 0, B to row 1 column 0, C to row 0 column 1 and D to
							// row 1 column 1. No row fills column 2, so no grid is made and the
							// box receives the buttons row by row: A, C, B, D.
							define( desc, row, true );
						}
						processedCategories.add(ccDesc.getCategory());
					}
				}
				// For a condition in an attribute group, the parent node, by its stripped text, is
				// added as a HAS_CONDITION value already set to true, unless an entry for it
				// exists.
				if(ccDesc.getCategory().isAttributeGroup())
				{
					String parentCustomCondition = StrTools.stripTags( StatusTextPane.findParent( ccDesc.getCategory() ).getNodeText(),false );
					if( getValue( parentCustomCondition,AttributeType.HAS_CONDITION ) == null )
					{
						m_RequiredAttributes.add( new AttributeValue(
										parentCustomCondition,
										AttributeType.HAS_CONDITION,
										Boolean.TRUE ) );
					}
				}
			}
		}
		// Numeric attributes of known conditions get an entry field prompted with the condition's
		// input prompt; SIZE uses the INTEGER input kind, and values already set get no field.
		for( AttributeValue av : m_RequiredAttributes )
		{
			ClinicalConditionDesc desc = m_Root.getClinicalConditionRoot().getClinicalCondition( av.m_CustomCondition );
			if( desc != null )
			{
				String description = desc.getConditionDescription();
				String plugInTag = "[n]";
				String plugInValue = "...";

				description = ADentalNote
					.plugin( description, plugInTag, plugInValue );
				description = ADentalNote
					.plugin( description, AttributeType.getTag( AttributeType.WIDTH ), plugInValue );
				description = ADentalNote
					.plugin( description, AttributeType.getTag( AttributeType.HEIGHT ), plugInValue );
				description = ADentalNote
					.plugin( description, AttributeType.getTag( AttributeType.LENGTH ), plugInValue );
				description = ADentalNote
					.plugin( description, AttributeType.getTag( AttributeType.SIZE ), plugInValue );
				description = ADentalNote
					.plugin( description, AttributeType.getTag( AttributeType.DECIMAL ), plugInValue );
				description = ADentalNote
					.plugin( description, AttributeType.getTag( AttributeType.INTEGER ), plugInValue );

				description = StrTools.stripTags( description,false );

				if( av.m_AttributeType == AttributeType.SIZE )
				{
					defineNumEntryField( av, desc.getInputPrompt(), NumericInputType.INTEGER);
				}

				if( av.m_AttributeType == AttributeType.WIDTH )
				{
					defineNumEntryField( av, desc.getInputPrompt(), NumericInputType.WIDTH);
				}

				if( av.m_AttributeType == AttributeType.HEIGHT )
				{
					defineNumEntryField( av, desc.getInputPrompt(), NumericInputType.HEIGHT);
				}

				if( av.m_AttributeType == AttributeType.LENGTH )
				{
					defineNumEntryField( av, desc.getInputPrompt(), NumericInputType.LENGTH);
				}

				if(av.m_AttributeType == AttributeType.DECIMAL )
				{
					defineNumEntryField( av, desc.getInputPrompt(), NumericInputType.DECIMAL);
				}

				if(av.m_AttributeType == AttributeType.INTEGER )
				{
					defineNumEntryField( av, desc.getInputPrompt(), NumericInputType.INTEGER);
				}
			}
		}

		// Renders the last pending group; the entry fields were added directly, so they appear
		// above it in the column.
		endGroup();
	}
}
