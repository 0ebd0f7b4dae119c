package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.TableModelListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import sytavio.ui.MenuViewItem;
import ralradex.res.RxText;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {
    private RxTextField m_XField;
    private RxTextField m_YField;
    private RxTextField m_WField;
    private RxTextField m_HField;
    private RxTextField m_BorderWField;
    private RxTextField m_BorderHField;
    private RxTextField m_BorderRField;
    private FontSelectorPane ofont;
    private AbstractButton m_ButtonCrop;
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    boolean m_SelectPosForAll = true;

    private JLabel m_ObjectLabel;
    TextPositionSelection m_TextPositionPane;

    JLabel m_NotCalibratedLabel;
    JPanel m_InnerProperties;
    LayoutObject m_Selected;
    JComboBox m_ScaleCombo;
    JCheckBox snapToEdges;
    JCheckBox snapToObjects;
    JCheckBox scaleWithBox;
    class EditorPane extends JPanel implements TableModelListener {
        int m_TranslateX;
        int m_TranslateY;
        volatile boolean m_Printing;
        boolean m_EditorPaneOpen = false;
        JDialog m_EditorDialog;
        JTextArea m_EditorArea;
        LayoutObject m_EditorSelected;
        double m_Scale;

        private void editTextBoxText() {

            var editorDialog = new JDialog( ImgPrintEditor.this, false );
            editorDialog.setUndecorated( true );
            // The text is copied here so that Escape can restore it after edits have changed the
            // stored value.
            final String oldtext = new String( m_Selected.m_CustomTexts[0] );
            final JTextArea editorArea = new JTextArea( m_Selected.m_CustomTexts[0] );
            editorArea.setSelectionStart( 0 );
            editorArea.setSelectionEnd( m_Selected.m_CustomTexts[0].length() );
            editorArea.setLineWrap( true );
            editorArea.setWrapStyleWord( true );
            MatteBorder mb = javax.swing.BorderFactory.createMatteBorder( 0, 3, 0, 3, Color.WHITE );
            Border compound = javax.swing.BorderFactory.createCompoundBorder( javax.swing.BorderFactory.createLineBorder( Color.BLACK ), mb );
            editorArea.setBorder( compound );
            // The editor takes the size of the selected box, width from its top edge and height
            // from its right edge, so typing happens in place.
            int width = m_Selected.m_TopRight.x - m_Selected.m_TopLeft.x;
            int height = m_Selected.m_BottomLeft.y - m_Selected.m_TopRight.y;
            editorArea.setPreferredSize( new Dimension( width, height ) );
            editorArea.setFont( m_Selected.m_DisplayFont );
            editorDialog.add( editorArea );
            editorDialog.pack();
            // The pane's translation is added before converting to screen coordinates, so the
            // undecorated dialog sits over the box as drawn; m_TopLeft itself is not changed.
            Point windowPoint = new Point( m_Selected.m_TopLeft );
            windowPoint.x += m_TranslateX;
            windowPoint.y += m_TranslateY;
            SwingUtilities.convertPointToScreen( windowPoint, editorPane );
            editorDialog.setLocation( windowPoint );
            // The flag is raised before the dialog is shown, so a focus loss during display still
            // saves the text through focusLost.
            m_EditorPaneOpen = true;
            editorDialog.setVisible( true );
            m_EditorDialog = editorDialog;
            m_EditorArea = editorArea;
            // The edited object is kept apart from m_Selected, so the text goes back to the box
            // that was open even if the selection changes while editing.
            m_EditorSelected = m_Selected;
            // While free text is being edited the property panel and the crop, annotation and
            // measurement buttons are switched off.
            m_InnerProperties.setVisible( false );
            m_NotCalibratedLabel.setVisible( false );
            m_ObjectLabel.setText( "(" + ResImg.L_PRINT_EDITOR_EDIT_FREE_TEXT + ")" );
            m_ButtonCrop.setEnabled( false );
            m_ButtonShowAnnotations.setEnabled( false );
            m_ButtonShowMeasurements.setEnabled( false );
            editorArea.addFocusListener( new FocusListener() {
                public void focusGained( FocusEvent e ) {
                }

                // Leaving the editor keeps the typed text
                public void focusLost( FocusEvent e ) {
                    // The flag stops a second close after Escape has already restored the old text
                    // and disposed the dialog.
                    if ( m_EditorPaneOpen ) {
                        m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        m_EditorPaneOpen = false;
                        repaint();
                        m_EditorDialog.dispose();
                    }
                }
            } );
            editorArea.addKeyListener( new KeyListener() {
                public void keyTyped( KeyEvent e ) {
                }

                public void keyReleased( KeyEvent e ) {
                }

                // Escape restores the original text
                public void keyPressed( KeyEvent e ) {
                    if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                        // Escape puts back the text captured when the editor opened and drops
                        // everything typed since.
                        m_EditorSelected.m_CustomTexts[0] = oldtext;
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        repaint();
                    }
                }
            } );
        }

        @Override
        public void paint( final Graphics g ) {
            // Painting is skipped while either pane is printing, so on-screen painting does not
            // run during a print pass.
            if ( editorPane.m_Printing || editorPane3.m_Printing ) {
                return;
            }
            super.paint( g );
            paintInner( g );
        }

        public void setSelected() {
            if ( m_Selected != null ) {
                if ( m_Selected.m_Image != null ) {
                    if ( m_Selected.m_CropRec != null ) {
                        // The printed size in mm is pixel size times pixel count times scale,
                        // using the crop rectangle when one is set. For example 0.1 mm pixels, 500
                        // cropped pixels and scale 2.0 give 100 mm.
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                    } else {
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
                    }
                    m_ObjectLabel.setText( MenuViewItem.formImageRefString( m_Selected.m_Image.getCImage() ).toUpperCase() );
                } else {
                    // An object with no image shows as a text box when it is a pure text box or
                    // has image type 0; otherwise it shows as an empty slot of its type.
                    if ( m_Selected.m_PureTextBox || m_Selected.m_ImageType == 0 ) {
                        m_ObjectLabel.setText( ResImg.L_PRINT_EDITOR_TEXTBOX );
                    } else {
                        m_ObjectLabel.setText( getImageRefText( m_Selected ) );
                    }
                }
                resetContentTable();
                // Position applies to all lines only when every line shares the first line's position
                boolean allSame = true;
                int pos = 0;
                if ( m_Selected.m_TextBoxPos != null && m_Selected.m_TextBoxPos.length > 0 ) {
                    pos = m_Selected.m_TextBoxPos[0];
                }
                // When m_TextBoxPos has no entries the loop body never runs, so allSame stays true
                // and pos stays 0.
                for ( int i = 1; i < m_Selected.m_TextBoxPos.length; i++ ) {
                    if ( m_Selected.m_TextBoxPos[i] != pos ) {
                        allSame = false;
                        break;
                    }
                }
                if ( allSame ) {
                    m_SetForAll.setSelected( true );
                    m_SelectPosForAll = true;
                } else {
                    m_SetForAll.setSelected( false );
                    m_SelectPosForAll = false;
                }
                m_TextPositionPane.setPosition( pos );
                // If no content row is selected the first row is picked, so the position controls
                // always apply to a row.
                if ( m_ContentTable.getSelectedRow() < 0 ) {
                    m_ContentTable.getSelectionModel().setSelectionInterval( 0, 0 );
                }
                snapToEdges.setSelected( m_Selected.m_SnapToEdges );
                snapToObjects.setSelected( m_Selected.m_SnapToObjects );
                scaleWithBox.setSelected( m_Selected.m_ScaleWithBox );
                // Alpha is kept as a fraction and shown as a whole percent, truncated: 0.456 shows
                // as 45%.
                m_AlphaSlider.setValue( (int)(m_Selected.m_TextBoxAlpha * 100.0) );
                m_AlphaLabel.setText( (int)(m_Selected.m_TextBoxAlpha * 100.0) + "%" );
                m_ShowTextBox.setSelected( m_Selected.m_ShowTextBox );
                if ( m_Selected.m_NotCalibrated ) {
                    m_NotCalibratedLabel.setVisible( true );
                } else {
                    m_NotCalibratedLabel.setVisible( false );
                }
                ofont.setFontAndColors( m_Selected.m_Font, m_Selected.m_Background, m_Selected.m_Foreground );
                final DecimalFormat df = new DecimalFormat( "0.00" );
                m_ButtonShowMeasurements.setSelected( m_Selected.m_ShowMeasurements );
                m_ButtonShowAnnotations.setSelected( m_Selected.m_ShowAnnotations );
                // Listeners are detached while the fields are filled, so loading the selection's
                // values is not read back as a user edit; they are attached again once every field
                // is set.
                removeActionListeners();
                // The scale is matched to the combo items as a two-decimal string, for example 1.5
                // becomes "1.50".
                m_ScaleCombo.setSelectedItem( df.format( m_Selected.m_Scale ) );
                m_XField.setDoubleValue( m_Selected.m_X );
                m_YField.setDoubleValue( m_Selected.m_Y );
                m_WField.setDoubleValue( m_Selected.m_Width );
                m_HField.setDoubleValue( m_Selected.m_Height );
                m_BorderWField.setDoubleValue( m_Selected.m_BorderWidth );
                m_BorderHField.setDoubleValue( m_Selected.m_BorderHeight );
                m_BorderRField.setDoubleValue( m_Selected.m_BorderRadius );
                bgcolor.setBackground( m_Selected.m_BorderFill );
                fgcolor.setBackground( m_Selected.m_BorderEdge );
                addActionListeners();
                // The image buttons are only enabled here for image objects; for other objects
                // they keep their previous enabled state.
                if ( m_Selected.m_Image != null ) {
                    m_ButtonCrop.setEnabled( true );
                    m_ButtonShowAnnotations.setEnabled( true );
                    m_ButtonShowMeasurements.setEnabled( true );
                }
                m_InnerProperties.setVisible( true );

                // A pure text box has no content table, so its position always applies to all
                // lines and cannot be changed to per-line.
                if ( m_Selected.m_PureTextBox ) {
                    m_ContentPanel.setVisible( false );
                    m_SetForAll.setSelected( true );
                    m_SelectPosForAll = true;
                    m_SetForAll.setEnabled( false );
                    m_ShowTextBox.setEnabled( false );
                } else {
                    m_ContentPanel.setVisible( true );
                    m_SetForAll.setEnabled( true );
                    m_ShowTextBox.setEnabled( true );
                }

            } else {
                m_InnerProperties.setVisible( false );
                m_NotCalibratedLabel.setVisible( false );
                m_ObjectLabel.setText( "(" + ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECT + ")" );
                m_ButtonCrop.setEnabled( false );
                m_ButtonShowAnnotations.setEnabled( false );
                m_ButtonShowMeasurements.setEnabled( false );
            }
            repaint();
        }

        public String getImageRefText( LayoutObject selected ) {
            // The index is m_ImageType, so it must lie between 0 and 6; the first and last entries
            // are blank labels.
            String[] types = { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, " " };
            String retVal = types[selected.m_ImageType];
            // A sub type above zero adds its snapshot name after the type, for example "CBCT
            // <subtype> SLOT".
            if ( selected.m_ImageSubType > 0 ) {
                retVal = retVal + " " + snapshotTypeToString( selected.m_ImageSubType ) + " ";
            }
            retVal = retVal.toUpperCase() + " " + ResImg.L_PRINT_EDITOR_SLOT;
            return retVal;
        }


    }

    protected EditorPane editorPane;
    protected EditorPane editorPane3;
    JSlider m_AlphaSlider;
    JLabel m_AlphaLabel;
    JPanel bgcolor;
    JPanel fgcolor;
    JTable m_ContentTable;
    JCheckBox m_SetForAll;
    JCheckBox m_ShowTextBox;
    ContentTablePanel m_ContentPanel;
}
