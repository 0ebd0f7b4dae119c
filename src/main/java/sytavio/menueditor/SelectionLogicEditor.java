/*
 * Edits a list of SelectionSpecifier rows in a five-column table held by the inner
 * AttributeTableModel. The columns are group, item, attribute, values and logic op. Columns 0, 1
 * and 4 use combo box editors filled from the enumerated types. Column 2 uses a popup of the
 * attributes that getAttributes allows for the row's item. Column 3 uses a popup of check box
 * items whose texts come from m_Combo, which updateValues refills for the chosen item and
 * attribute. Every edit clones the model's list before changing it and then calls the proxy's
 * fireAction, so the list read back through the proxy is a new object. updateValues and the value
 * editor share the m_Last fields to decide when a cached value menu can be reused.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AbutmentType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.CariesType;
import sytavio.enums.CrownKindType;
import sytavio.enums.CrownType;
import sytavio.enums.DefectType;
import sytavio.enums.EnumeratedType;
import sytavio.enums.FillingType;
import sytavio.enums.LogicOperationType;
import sytavio.enums.OverhangType;
import sytavio.enums.PonticType;
import sytavio.enums.RootFillingType;
import sytavio.enums.SelectionGroupType;
import sytavio.enums.SelectionItemType;
import sytavio.enums.SensitivityType;
import sytavio.enums.XrayImageType;

import cyrerex.datatips.DataTipManager;

public class SelectionLogicEditor extends FieldEditor
{

    /**
     * Created in createControl. The model's addRow, delRow and setValueAt call fireAction on it,
     * so createControl must have run before any row is edited.
     */
    FieldProxy   m_Proxy;

    JTable       m_Table;

    /**
     * Scratch list of the allowed values for the current item and attribute. updateValues fills it
     * and the value editor's createMenu reads it; the combo itself is never placed on screen.
     */
    JComboBox    m_Combo;

    JComboBox    m_GroupBox;

    JComboBox    m_LogicBox;

    JComboBox    m_ItemBox;

    /**
     * Together with m_LastItem and m_LastSpecifier, records the arguments of the last updateValues
     * call that changed them; updateValues compares against these to see whether anything changed.
     */
    private String           m_LastAttr;

    private SelectionItemType      m_LastItem;

    private SelectionSpecifier m_LastSpecifier;

    /**
     * Last value menu built, plus the editor instance that built it; that editor returns this menu
     * unchanged while m_RedoMenu stays false and the row is the same.
     */
    private JPopupMenu       m_LastMenu;

    private CellEditorWithPopupMenu m_LastMenuEditor;

    private boolean          m_RedoMenu = true;

    /**
     * Starts at -1, so the first value menu opened always runs updateValues.
     */
    private int              m_LastRow = -1;


    public SelectionLogicEditor( DragableTree a_Tree, String a_Name,
                   Class a_PrototypeType, String a_ClassName )
    {
        super( a_Tree, a_Name, a_PrototypeType, a_ClassName );
    }
   

    /**
     * Both arguments are ignored. It only installs a fresh attribute popup editor on column 2.
     */
    private void refreshConditions( JComboBox a_GroupBox, JComboBox a_LogicBox )
    {
        m_Table.getColumnModel().getColumn( 2 ).
           setCellEditor( createAttributePopup() );
    }


    @Override
    protected JComponent createControl()
    {
        // Layout: the table's scroll pane sits on the left. The Add and Del buttons sit in a row
        // at the top right, with vertical glue below pushing them up.
        JPanel l_TopPanel = AuxStuff.createVerticalBox();
        JPanel l_Buttons = AuxStuff.createHorizontalBox();

        JPanel l_AttributePanel = AuxStuff.createHorizontalBox();
        final AttributeTableModel l_Model = new AttributeTableModel();
        m_Table = new JTable( l_Model );
        DataTipManager.get().register( m_Table );
        m_Table.setAlignmentY( JTable.TOP_ALIGNMENT );
        m_GroupBox = new JComboBox();
        // Each enum loop walks from FIRST by next() and stops at END, so END is never offered.
        // Entries are asString forms, which setValueAt turns back into values with fromString.
        for( SelectionGroupType l_T = SelectionGroupType.FIRST; l_T != SelectionGroupType.END; 
                l_T = (SelectionGroupType)l_T.next() )
        {
            m_GroupBox.addItem( l_T.asString() );
        }
        m_Combo = new JComboBox();
        for( AttributeValueType l_T = AttributeValueType.FIRST; l_T != AttributeValueType.END; 
             l_T = (AttributeValueType)l_T.next() )
        {
            m_Combo.addItem( l_T.asString() );
        }
        
        m_LogicBox = new JComboBox();
        for( LogicOperationType l_T = LogicOperationType.FIRST; l_T != LogicOperationType.END; 
             l_T = (LogicOperationType) l_T.next() )
        {
            m_LogicBox.addItem( l_T.asString() );
        }

        m_ItemBox = new JComboBox();
        for( SelectionItemType l_T = SelectionItemType.FIRST; l_T != SelectionItemType.END; 
             l_T = (SelectionItemType) l_T.next() )
        {
            m_ItemBox.addItem( l_T.asString() );
        }

        // Must come after the combo boxes above are built, because setEditors wraps m_GroupBox,
        // m_ItemBox and m_LogicBox in cell editors.
        setEditors();
        JButton l_AddButton = new JButton( "Add" );
        JButton l_DelButton = new JButton( "Del" );

        l_AddButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent a_Event )
            {
                l_Model.addRow();
            }
        } );

        l_DelButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent a_Event )
            {
                // getSelectedRow gives -1 when nothing is selected; delRow ignores that index.
                l_Model.delRow( m_Table.getSelectedRow() );
            }
        } );
        
        JScrollPane l_ScrollPane = new JScrollPane( m_Table );
        l_AttributePanel.add( l_ScrollPane );
        l_AttributePanel.add( l_TopPanel );
        l_TopPanel.add( l_Buttons );
        l_TopPanel.add( Box.createVerticalGlue() );
        l_Buttons.add( l_AddButton );
        l_Buttons.add( l_DelButton );
        l_AddButton.setAlignmentY( JButton.TOP_ALIGNMENT );
        l_DelButton.setAlignmentY( JButton.TOP_ALIGNMENT );
        // fetchValueFromControl returns the model's current list. putValutToControl first installs
        // a fresh column 2 editor, then hands the data to the model, which rebuilds the table.
        m_Proxy = new FieldProxy()
        {
            @Override
            protected Object fetchValueFromControl( Object a_DataDesc )
            {
                return l_Model.getTarget();
            }

            @Override
            protected void putValutToControl( Object a_Data, boolean a_InitialPut )
            {
                refreshConditions( m_GroupBox, null );
                l_Model.targetChanged( a_Data );
            }
        };
        // The preferred viewport of 500 by 100 pixels fixes the table's initial visible size
        // inside the scroll pane.
        m_Table.setPreferredScrollableViewportSize( new Dimension( 500, 100 ) );
        l_ScrollPane.setAlignmentY( JScrollPane.TOP_ALIGNMENT );    
        return l_AttributePanel;
    }


    /**
     * Installs one editor per column by index. targetChanged calls this again, because
     * fireTableStructureChanged makes the JTable recreate its columns, which drops editors set on
     * the old ones.
     */
    private void setEditors()
    {
        DefaultCellEditor l_GroupEditor = new DefaultCellEditor( m_GroupBox );
        
        m_Table.getColumnModel().getColumn( 0 ).setCellEditor( 
                 l_GroupEditor );

        DefaultCellEditor l_ItemEditor = new DefaultCellEditor( m_ItemBox );
        m_Table.getColumnModel().getColumn( 1 ).setCellEditor( l_ItemEditor );
        
        m_Table.getColumnModel().getColumn( 2 ).
           setCellEditor( createAttributePopup() );
        m_Table.getColumnModel().getColumn( 3 ).setCellEditor( 
          getValueEditor() );
        TableColumn l_LogicColumn = m_Table.getColumnModel().getColumn( 4 );        

        DefaultCellEditor l_LogicEditor = new DefaultCellEditor( m_LogicBox );
        l_LogicColumn.setCellEditor( l_LogicEditor );
        l_LogicColumn.setPreferredWidth( 50 );
    }


    /**
     * Returns an editor that builds its menu anew for each cell. The menu lists the attributes for
     * the item named in column 1 of that row. Choosing one stores it as the editor value and
     * refills m_Combo through updateValues. It then stops editing, so the table writes the
     * attribute through setValueAt on column 2.
     */
    private CellEditorWithPopupMenu createAttributePopup()
    {
        return new CellEditorWithPopupMenu()
        {    

            @Override
            protected JPopupMenu createMenu( final JTable a_Table,
                     int a_Row, int a_Column )
            {
                JPopupMenu l_Result = new JPopupMenu();
                // The item is parsed from the column 1 text. If fromString gives null, the else
                // branch shows a single disabled "N/A" entry and leaves the editor value empty.
                final SelectionItemType l_Item = SelectionItemType.fromString( 
                   (String)a_Table.getModel().getValueAt( a_Row, 1 ) );
                // The specifier for the row is taken straight from the model's list, so the model
                // must already hold a list with at least a_Row + 1 entries.
                final SelectionSpecifier l_Specifier = 
                   ((AttributeTableModel)a_Table.getModel()).
                   m_Selections.get( a_Row );
                if ( l_Item != null )
                {
                    for ( final String l_String : getAttributes( l_Item ) )
                    {
                        JMenuItem l_MenuItem = new JMenuItem( l_String );
                        l_Result.add( l_MenuItem );
                        l_MenuItem.addActionListener(  new ActionListener()
                        {
                            @Override
                            public void actionPerformed( ActionEvent pE )
                            {
                                m_EditorValue = l_String;
                                updateValues( l_Specifier, l_Item, l_String );
                                fireEditingStopped();
                            }

                        } );
                    }

                }
                else
                {
                    m_EditorValue = "";
                    JMenuItem l_TempItem = new JMenuItem( "N/A" ); 
                    l_TempItem.setEnabled( false );
                    l_Result.add( l_TempItem );
                }
                return l_Result;
            }

        };
    }


    /**
     * Clears m_Combo, then appends values from each branch that matches. The branches are separate
     * ifs, so every one that fits adds its values. "No of Items" matches for any item and gives
     * ">0" followed by "0" to "9", eleven entries in all. TOOTH with "Sensitivity" gives every
     * SensitivityType from FIRST up to, but not including, END. An item and attribute pair that no
     * branch handles leaves m_Combo empty, so the value menu has no entries.
     */
    private void updateValues( SelectionSpecifier a_Specifier,
                 SelectionItemType a_Item, String a_Attribute )
    {       
        m_Combo.removeAllItems();
        if ( a_Attribute.equals( "No of Items" ) )
        {
            m_Combo.addItem( ">0" );
            addNumericValues( m_Combo, 0,9 );
        }    
        if ( a_Item == SelectionItemType.TOOTH )
        {
            if ( a_Attribute.equals( "Fissure Sealing" ) || 
                 a_Attribute.equals( "Erupting" ) ||
                 a_Attribute.equals( "Impacted" ) ||
                 a_Attribute.equals( "Primary" ) ||
                 a_Attribute.equals( "Root Tip" ) ||
                 a_Attribute.equals( "Mesial Drift" ) ||
                 a_Attribute.equals( "Root Fracture" ) ||
                 a_Attribute.equals( "Crown Fracture" ) )
            {
                addBooleanValues( m_Combo );
            }    

            if ( a_Attribute.equals( "Sensitivity" ) )
            {
                addEnumeratedValues( m_Combo, 
                    SensitivityType.FIRST, SensitivityType.END );   
            } 
            if ( a_Attribute.equals( "Number of Roots" ) )
            {
                addNumericValues( m_Combo, 0,3 );
            }    
        }

        if ( a_Item == SelectionItemType.PERIO )
        {
            if ( a_Attribute.equals( "Sub Gingeval" ) || 
                 a_Attribute.equals( "Supra Gingeval" ) )
            {
                addBooleanValues( m_Combo );   
            } 
            if ( a_Attribute.equals( "Mobility" ) )
            {
                addNumericValues( m_Combo, 0,3 );
            }    
        }
        if ( a_Item == SelectionItemType.CROWN )
        {
            if ( a_Attribute.equals( "Type" ) )
            {
                addEnumeratedValues( m_Combo, 
                    CrownType.FIRST, CrownType.END );
            }    
            if ( a_Attribute.equals( "Kind" ) )
            {
                addEnumeratedValues( m_Combo, 
                    CrownKindType.FIRST, CrownKindType.END );
            }
            if ( a_Attribute.equals( "Abutment" ) )
            {
                addEnumeratedValues( m_Combo, 
                    AbutmentType.FIRST, AbutmentType.END );
            }    
            if ( a_Attribute.equals( "Pontic" ) )
            {
                addEnumeratedValues( m_Combo, 
                    PonticType.FIRST, PonticType.END );
            }     
            if ( a_Attribute.equals( "Missing" ) || 
                    a_Attribute.equals( "Defect" ) )
            {
                addBooleanValues( m_Combo );
            }    
        }
        if ( a_Item == SelectionItemType.CROWN_SURFACE ) 
        {
            if ( a_Attribute.equals( "Location" ) )
            {
                // Location for crown surfaces offers only these five AreaType values, in this
                // order, through the array overload.
                addEnumeratedValues( m_Combo, 
                    new AreaType[] { AreaType.CROWN_MESIAL, AreaType.CROWN_BUCCAL,
                                     AreaType.CROWN_DISTAL, AreaType.CROWN_LINGUAL,
                                     AreaType.CROWN_OCCLUSAL });
            }            
        }
        if ( a_Item == SelectionItemType.ROOT_CARIES_SURFACE ) 
        {
            if ( a_Attribute.equals( "Location" ) )
            {
                addEnumeratedValues( m_Combo, 
                    new AreaType[] { AreaType.ROOT_SURFACE_BUCCAL, AreaType.ROOT_SURFACE_DISTAL,
                                     AreaType.ROOT_SURFACE_LINGUAL, AreaType.ROOT_SURFACE_MESIAL });
            }            
        }
        if ( a_Item == SelectionItemType.SOFT_TISSUE ) 
        {
            if ( a_Attribute.equals( "Location" ) )
            {
                addEnumeratedValues( m_Combo, 
                    new AreaType[] { AreaType.SOFT_TISSUE_BUCCAL, AreaType.SOFT_TISSUE_DISTAL,
                                     AreaType.SOFT_TISSUE_LINGUAL, AreaType.SOFT_TISSUE_MESIAL });
            }            
        }
        // Values for attributes that both surface kinds share. "Spot" and "Recurring" both map to
        // TRUE and FALSE.
        if ( a_Item == SelectionItemType.CROWN_SURFACE || 
             a_Item == SelectionItemType.ROOT_CARIES_SURFACE )
        {    
            if ( a_Attribute.equals( "Filling" ) )
            {
                addEnumeratedValues( m_Combo, 
                    FillingType.FIRST, FillingType.END );
            }     
            if ( a_Attribute.equals( "Defect" ) )
            {
                addEnumeratedValues( m_Combo, 
                    DefectType.FIRST, DefectType.END );
            }
            if ( a_Attribute.equals( "Overhang" ) )
            {
                addEnumeratedValues( m_Combo, 
                    OverhangType.FIRST, OverhangType.END );
            }       
            if ( a_Attribute.equals( "Caries" ) )
            {
                addEnumeratedValues( m_Combo, 
                    CariesType.FIRST, CariesType.END );
            }
            if ( a_Attribute.equals( "Spot" ) || 
                 a_Attribute.equals( "Recurring" ) )
            {
                addBooleanValues( m_Combo );
            }
        }
        if ( a_Item == SelectionItemType.ROOT )
        {
            if ( a_Attribute.equals( "Pulpitis" ) || 
                 a_Attribute.equals( "Pulp Necrosis" ) ||
                 a_Attribute.equals( "Missing" ) || 
                 a_Attribute.equals( "Post And Core" ) ||
                 a_Attribute.equals( "Implant" )) 
            {
                addBooleanValues( m_Combo );
            }    
        }    
        if ( a_Item == SelectionItemType.ROOT_CANAL )
        {
            if ( a_Attribute.equals( "Location" ) )
            {
                // Root canal locations run from AreaType.ROOT_FIRST up to, but not including,
                // ROOT_END.
                addEnumeratedValues( m_Combo, 
                    AreaType.ROOT_FIRST, AreaType.ROOT_END );
            }
            if ( a_Attribute.equals( "Resected" ) || 
                 a_Attribute.equals( "Acute Apic" ) ||
                 a_Attribute.equals( "Chronic Apic" ) )
            {
                addBooleanValues( m_Combo );
            }
            if ( a_Attribute.equals( "Filling" ) )
            {
                addEnumeratedValues( m_Combo, 
                    RootFillingType.FIRST, RootFillingType.END );
            }    
        }     
        if ( a_Item == SelectionItemType.IMAGE )
        {
            if ( a_Attribute.equals( "Type" ) )
            {
                addEnumeratedValues( m_Combo, 
                    XrayImageType.FIRST, XrayImageType.END );
            }
            if ( a_Attribute.equals( "Evaluated" ) || 
                    a_Attribute.equals( "Adequate" ) ||
                    a_Attribute.equals( "Approved" ) )
            {
                addBooleanValues( m_Combo );
            }    
        }

        // m_Combo has already been refilled at this point. When attribute, item and specifier all
        // equal the last ones, only m_RedoMenu is cleared and column 3 keeps its current editor,
        // which may then return its cached menu. Otherwise the m_Last fields are updated, a
        // rebuild is requested and a new value editor replaces the old one on column 3.
        if ( a_Attribute.equals( m_LastAttr ) && a_Item.equals( m_LastItem )
            && a_Specifier.equals( m_LastSpecifier ) )
        {
            m_RedoMenu = false;
            return;
        }
        m_LastAttr = a_Attribute;
        m_LastItem = a_Item;
        m_LastSpecifier = a_Specifier;
        m_RedoMenu = true;      
        m_Table.getColumnModel().getColumn( 3 ).setCellEditor( 
          getValueEditor() );
    }


    /**
     * Each call returns a new editor. Its createMenu runs for each edit of a values cell. It loads
     * the row's current value string as the editor value. It calls updateValues when the row or
     * the specifier object differs from the last one. Otherwise it returns m_LastMenu if that menu
     * was built by this same editor and no rebuild is pending. In every other case it builds a
     * fresh menu from m_Combo.
     */
    private CellEditorWithPopupMenu getValueEditor() 
    {
        return new CellEditorWithPopupMenu()
        {    
            @Override
            protected JPopupMenu createMenu( final JTable a_Table,
                     final int a_Row, int a_Column )
            {
                final AttributeTableModel l_Model = 
                    (AttributeTableModel)m_Table.getModel();
                final SelectionSpecifier l_Spec = l_Model.m_Selections.get( a_Row );
                m_EditorValue = l_Spec.getAttributeValues();
                // Compares the specifier by identity, while updateValues uses equals. setValueAt
                // always stores a new SelectionSpecifier, so after any edit of the row this test
                // sees a change.
                if ( a_Row != m_LastRow || l_Spec != m_LastSpecifier )
                {
                    m_LastRow = a_Row;
                    updateValues( l_Spec, l_Spec.getSelectionItemType(), 
                       l_Spec.getAttribute() != null ? l_Spec.getAttribute() : "" );
                }
                else
                {                  
                    if ( !m_RedoMenu && m_LastMenu != null && m_LastMenuEditor == this )
                    {
                        return m_LastMenu;
                    }
                }

                // Cleared before building, so the menu built below can be reused on the next open
                // until updateValues requests a rebuild.
                m_RedoMenu = false;

                final JPopupMenu l_Result = new JPopupMenu();
                // One check box item per entry in m_Combo, in the same order.
                int l_C = m_Combo.getItemCount();
                for ( int l_I = 0; l_I < l_C; l_I++ )
                {
                    final String l_String = (String)m_Combo.getItemAt( l_I );
                    JCheckBoxMenuItem l_MenuItem = new JCheckBoxMenuItem( l_String );
                    l_MenuItem.addActionListener( new ActionListener()
                    {
                        @Override
                        public void actionPerformed( ActionEvent a_Event )
                        {
                            // On each click, the texts of all checked items are joined in menu
                            // order, each followed by ";", and the trailing ";" is then cut. For
                            // example, with "TRUE" and "FALSE" both checked, "TRUE;FALSE;" becomes
                            // "TRUE;FALSE". With nothing checked the value is "". The value is
                            // then committed to column 3.
                            String l_Temp = "";
                            for ( final MenuElement l_E : l_Result.getSubElements() )
                            {
                                if ( l_E instanceof JMenuItem )
                                {
                                    JMenuItem l_Item = (JMenuItem)l_E.getComponent();
                                    if ( l_Item.isSelected() )
                                    {
                                        l_Temp += l_Item.getText() + ";";
                                    }
                                }
                            }
                            if ( l_Temp.length() > 0 ) 
                            {
                                l_Temp = l_Temp.substring( 0, l_Temp.length() - 1 );
                            }
                            m_EditorValue = l_Temp;
                            fireEditingStopped();
                        }

                    } );
                    // Pre-checks an item when its text exactly matches one of the ";"-separated
                    // parts of the current value. For example, "1;3" checks "1" and "3" but not
                    // "2". Matching is case sensitive.
                    if ( m_EditorValue != null )
                    {
                        String l_Values[] = m_EditorValue.split( ";" );
                        boolean l_Match = false;
                        for ( final String l_Val : l_Values )
                        {
                            if ( l_Val.equals( l_String ) )
                            {
                                l_Match = true;
                                break;
                            }
                        }
                        if ( l_Match )
                        {
                            l_MenuItem.setSelected( true );
                        }
                    }
                    l_Result.add( l_MenuItem );
                }
                // Remembered so that reopening the same row can return this menu instead of
                // building a new one.
                m_LastMenu = l_Result;
                m_LastMenuEditor = this;
                return l_Result;
            }

        };   
    }
    

    private void addBooleanValues( JComboBox a_Box )
    {
        a_Box.addItem( "TRUE" );
        a_Box.addItem( "FALSE" );        
    }


    /**
     * Both ends are inclusive: 0 to 3 gives "0", "1", "2" and "3". If a_Min is greater than a_Max,
     * nothing is added.
     */
    private void addNumericValues( JComboBox a_Box, int a_Min, int a_Max )
    {
        for ( int l_I = a_Min; l_I <= a_Max; l_I++ )
        {
            a_Box.addItem( "" + l_I );
        }
    }

    /**
     * a_Max itself is excluded. It must be reachable from a_Min by repeated next(), or the loop
     * has no end condition.
     */
    private void addEnumeratedValues( JComboBox a_Box, EnumeratedType a_Min, 
             EnumeratedType a_Max )
    {
        for ( EnumeratedType l_T = a_Min; l_T != a_Max; l_T = l_T.next() )
        {
            a_Box.addItem( l_T.asString() );
        }      
    }


    /**
     * Adds exactly the given values in array order, for when only part of an enum applies.
     */
    private void addEnumeratedValues( JComboBox a_Box, EnumeratedType[] 
                  a_Values )
    {
        for ( EnumeratedType l_T: a_Values )
        {
            a_Box.addItem( l_T.asString() );
        }      
    }

    /**
     * The list always starts with "No of Items", followed by the names for the given item. These
     * strings must match the literals tested in updateValues exactly, or the value menu for them
     * stays empty apart from the shared "No of Items" case. INTRAORAL and EXTRAORAL, like any item
     * not listed, get only "No of Items".
     */
    private LinkedList<String> getAttributes( SelectionItemType a_Item )
    {
        LinkedList<String> l_Result = new LinkedList<String>();

        l_Result.add( "No of Items" );

        if ( a_Item == SelectionItemType.TOOTH )
        {
            l_Result.add( "Fissure Sealing" );
            l_Result.add( "Erupting" );
            l_Result.add( "Impacted" );
            l_Result.add( "Primary" );
            l_Result.add( "Root Tip" );
            l_Result.add( "Mesial Drift" );
            l_Result.add( "Sensitivity" );
            l_Result.add( "Root Fracture" );
            l_Result.add( "Crown Fracture" );
            l_Result.add( "Number of Roots" );
        }

        if ( a_Item == SelectionItemType.PERIO )
        {
            l_Result.add( "Sub Gingeval" );
            l_Result.add( "Supra Gingeval" );
            l_Result.add( "Mobility" );
        }

        if ( a_Item == SelectionItemType.CROWN )
        {
            l_Result.add( "Type" );
            l_Result.add( "Kind" );
            l_Result.add( "Abutment" );
            l_Result.add( "Pontic" );
            l_Result.add( "Missing" );
            l_Result.add( "Defect" );
        }

        if ( a_Item == SelectionItemType.CROWN_SURFACE || 
             a_Item == SelectionItemType.ROOT_CARIES_SURFACE )
        {
            l_Result.add( "Location" );
            l_Result.add( "Filling" );
            l_Result.add( "Defect" );
            l_Result.add( "Overhang" );
            l_Result.add( "Caries" );
            l_Result.add( "Spot" );
        }

        if ( a_Item == SelectionItemType.ROOT )
        {
            l_Result.add( "Post And Core" );
            l_Result.add( "Pulpitis" );
            l_Result.add( "Pulp Necrosis" );
            l_Result.add( "Missing" );
            l_Result.add( "Implant" );
        }  

        if ( a_Item == SelectionItemType.ROOT_CANAL )
        {
            l_Result.add( "Location" );
            l_Result.add( "Filling" );
            l_Result.add( "Resected" );
            l_Result.add( "Acute Apic" );
            l_Result.add( "Chronic Apic" );
        }
    
        if ( a_Item == SelectionItemType.INTRAORAL )
        {

        }

        if ( a_Item == SelectionItemType.EXTRAORAL )
        {
  
        }

        if ( a_Item == SelectionItemType.IMAGE )
        {
            l_Result.add( "Type" );           
            l_Result.add( "Evaluated" );
            l_Result.add( "Adequate" );
            l_Result.add( "Approved" );
        }
        
        return l_Result;
    }


    /**
     * Each row is one SelectionSpecifier from m_Selections. Changes never touch the list passed
     * in: addRow, delRow and setValueAt first replace m_Selections with a shallow clone, then
     * modify the clone.
     */
    class AttributeTableModel extends AbstractTableModel
    {

        public LinkedList<SelectionSpecifier> m_Selections;


        public LinkedList<SelectionSpecifier> getTarget()
        {
            return m_Selections;
        }


        public void targetChanged( Object a_DataDesc )
        {
            // The data must be a LinkedList of SelectionSpecifier, or null; a null list shows zero
            // rows. Editors are reinstalled afterwards because the structure change rebuilt the
            // columns.
            m_Selections = (LinkedList)a_DataDesc;
            fireTableStructureChanged();
            fireTableDataChanged();
            setEditors();

        }


        public void addRow()
        {
            m_Selections = (LinkedList<SelectionSpecifier>)m_Selections.clone();
            int l_Index =m_Selections.size();
            // New rows default to an empty clinical condition, TOOTH, ANY, no attribute or values,
            // and the ENTER operation.
            m_Selections.add( new SelectionSpecifier( "", SelectionItemType.TOOTH,
              SelectionGroupType.ANY, null, null, LogicOperationType.ENTER ) );
            fireTableRowsInserted( l_Index, l_Index );
            m_Proxy.fireAction();    
        }


        public void delRow( int a_Index )
        {
            // Only indexes from 1 to size minus 1 are removed. Row 0 is never deleted, and -1 (no
            // selection) is ignored.
            if ( a_Index > 0  && a_Index < m_Selections.size() )
            {
                m_Selections = (LinkedList<SelectionSpecifier>)m_Selections.clone();
                m_Selections.remove( a_Index );
                fireTableRowsDeleted( a_Index, a_Index );
                m_Proxy.fireAction();    
            }
        }


        @Override
        public int getRowCount()
        {
            if ( m_Selections == null ) 
            {
                return 0;
            }
            return m_Selections.size();
        }


        @Override
        public int getColumnCount()
        {           
            return 5;
        }
 
        @Override
        public Object getValueAt( int a_RowIndex, int a_ColumnIndex )
        {
            // A NullPointerException while reading a cell, for example from a null logic operation
            // in column 4, is printed and the cell shows "?".
            try
            {
            SelectionSpecifier l_Spec = m_Selections.get( a_RowIndex );
            switch( a_ColumnIndex )
            {
                case 0:
                {
                    if ( l_Spec.getSelectionGroupType() == null ) return "";
                    return l_Spec.getSelectionGroupType().asString();
                }
                case 1:
                {
                    if ( l_Spec.getSelectionItemType() == null ) return "";
                    return l_Spec.getSelectionItemType().asString();
                }
                
                case 2:
                {
                    return l_Spec.getAttribute() != null ? l_Spec.getAttribute() : "";                    
                }
                case 3:
                {
                    return l_Spec.getAttributeValues() != null ? l_Spec.getAttributeValues() : "";
                }
                case 4:
                {
                    return l_Spec.getLogicOperation().asString();
                }               
                default:     
                    return "?";
            }
            }
            catch ( NullPointerException a_E )
            {
                System.out.println( "Oops!" + a_E.getMessage() );
                a_E.printStackTrace();
                return "?";
            }
        }
        

        @Override
        public String getColumnName( int a_Column )
        {
            String l_ColumnNames[] = new String[] 
              { "Group", "Item", "Attribute", "Values", "Logic Op" };
            // Names are indexed by column, so any column index from 0 to 4 is valid, matching
            // getColumnCount.
            return l_ColumnNames[ a_Column ];
        }


        @Override
        public void setValueAt( Object a_Value, int a_RowIndex,
                                int a_ColumnIndex )
        {
            // The clone happens before the bounds check, so even an out-of-range row replaces the
            // list object. A specifier is never changed in place: all six fields are copied, the
            // one for the edited column is replaced, and a new specifier is stored in the row.
            m_Selections = (LinkedList<SelectionSpecifier>)m_Selections.clone();
            if ( a_RowIndex >= m_Selections.size() ) return;
            SelectionSpecifier l_Specifier = m_Selections.get( a_RowIndex );
            String l_Clinical = l_Specifier.getClinicalCondition();
            SelectionItemType l_Item = l_Specifier.getSelectionItemType();
            SelectionGroupType l_Group = l_Specifier.getSelectionGroupType();
            String l_Attribute = l_Specifier.getAttribute();
            String l_AttrVal = l_Specifier.getAttributeValues();
            LogicOperationType l_Op = l_Specifier.getLogicOperation();
            switch( a_ColumnIndex )
            {
                case 0:
                {
                    // fromString results for group and item are stored even when null. Only the
                    // logic operation below falls back to ENTER.
                    l_Group = SelectionGroupType.fromString( (String)a_Value );
                    break;
                }
                case 1:
                {
                    l_Item = SelectionItemType.fromString( (String)a_Value );
                    break;
                }
                case 2:
                {
                   l_Attribute = (String)a_Value;
                   break; 
                }
                case 3:
                {
                    l_AttrVal = (String)a_Value;
                    break;
                }
                case 4:
                {
                    l_Op = LogicOperationType.fromString( (String)a_Value );
                    if ( l_Op == null )
                    {
                        l_Op = LogicOperationType.ENTER;
                    }
                    break;
                }               
            }
            m_Selections.set( a_RowIndex, new SelectionSpecifier( l_Clinical,
              l_Item, l_Group, l_Attribute, l_AttrVal, l_Op ) );
            m_Proxy.fireAction();
        }

        /**
         * Every cell is editable, so each of the five columns opens the editor installed by
         * setEditors or updateValues.
         */
        public boolean isCellEditable( int pRowIndex, int pColumnIndex )
        {
            return true;
        }
       
    }

}
