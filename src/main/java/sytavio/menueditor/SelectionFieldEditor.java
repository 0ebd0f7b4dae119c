/*
 * Builds the popup menu for a text-field editor. The menu has a "Clear" entry, then one submenu
 * per selection category under the tree root's selection root, with one item per entry in that
 * category. Picking the clear entry or any item writes its text into m_TextField, then calls
 * m_Proxy.actionPerformed(null) so the changed text is passed on.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SelectionFieldEditor extends FieldEditorWithPopup
{

    public SelectionFieldEditor( DragableTree a_Tree, String a_Name,
     String a_MenuPath )
    {
        super( a_Tree, a_Name, a_MenuPath );
    }


    @Override
    protected JPopupMenu createMenu()
    {
        JPopupMenu l_Menu = new JPopupMenu();
        JMenuItem l_Clear = new JMenuItem( "Clear" );
        l_Menu.add( l_Clear );
        l_Clear.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent a_Event )
            {
                m_TextField.setText( "" );
                m_Proxy.actionPerformed( null );
            }
        } );

        // The tree root must be a RootDesc. Categories and entries are read each time createMenu
        // runs, so the menu matches the selection tree at that moment.
        SelectionRoot l_Selection = ((RootDesc)m_Tree.getRoot()).getSelectionRoot();
        for( SelectionCategory l_Cat : l_Selection ) 
        {
            JMenu l_Menucategory = new JMenu( l_Cat.getNodeText() );
            l_Menu.add( l_Menucategory );
            
            for( SelectionDesc l_Desc : l_Cat ) 
            {
                // Held in a final local so the anonymous listener below captures this entry's
                // text, not a loop variable.
                final String l_Text = l_Desc.getNodeText();
                JMenuItem l_MenuItem = new JMenuItem( l_Text );
                l_Menucategory.add( l_MenuItem );
                l_MenuItem.addActionListener( new ActionListener()
                {
                    @Override
                    public void actionPerformed( ActionEvent pE )
                    {
                        m_TextField.setText( l_Text );                     
                        m_Proxy.actionPerformed( null );
                    }
                    
                } );                

            }
        }
        return l_Menu;
    }


    
    
}
