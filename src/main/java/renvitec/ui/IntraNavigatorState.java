/*
 * Holds the selection state of an intraoral image navigator: which of 32 teeth are marked, whether
 * bitewings and periapicals are shown, a date index, and the list of chosen images.
 * updateSelection rebuilds that list in one of two ways: from the images' own selected flags, or
 * by matching each marked tooth against every image with the placement filter derived from the two
 * show flags.
 */
package renvitec.ui;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public class IntraNavigatorState {

  /**
   * Index i stands for tooth number i + 1, the number later passed to isIncluded.
   */
  final boolean[]                    m_ToothSelection        = new boolean[32];

  /**
   * Returned directly by getImageSelection, so callers see and can change the live list.
   */
  private final LinkedList<CDecodedImage> m_ImageSelection     = new LinkedList<>();

  boolean                            m_bShowPeriapicals;

  boolean                            m_bShowBitewings;

  int                                m_nDateSelectionIndex;

  /*****************************************************************
   ** ctor
   **
   ****************************************************************/
  public IntraNavigatorState() {
  }

  public void initState()  {


    m_bShowPeriapicals      = true;

    m_bShowBitewings        = true;

    clearSelection(false);

    for( int i=0; i<m_ToothSelection.length; i++)
        m_ToothSelection[i] = false;

    m_ImageSelection.clear();
  } // initState

  public LinkedList<CDecodedImage> getImageSelection() {
    return m_ImageSelection;
  }

  public void clearSelection(boolean bUseOnlyImageSelection){
    if (!bUseOnlyImageSelection)
        for( int i=0; i<m_ToothSelection.length; i++)
          m_ToothSelection[i] = false;

    m_ImageSelection.clear();
   }

  private void includeIfMatch(CDecodedImage decodedImage, int toothNumber, int dateIndex, int placement) {
    if( decodedImage.getCImage().isIncluded(toothNumber, dateIndex, placement) ) {
      // Duplicates are detected with indexOf, that is with equals, so an image matching several
      // teeth is added only once, at its first match.
      int index = m_ImageSelection.indexOf(decodedImage);
      if( index<0 )
        m_ImageSelection.add( decodedImage );
    }

  } // includeIfMatch

  /** 3 = bitewings only, 4 = periapicals only, 0 = no filter */
  public int getPlacementFilter() {
    // When both show flags are false the result is also 0, the same as when both are true.
    int placement = 0;

    if( m_bShowBitewings ) {
      if( !m_bShowPeriapicals )
        placement = 3;
    }
    else if( m_bShowPeriapicals )
      placement = 4;

    return placement;
  }

  public void updateSelection( ArrayList<CDecodedImage> images ) {
    m_ImageSelection.clear();
    for( CDecodedImage cd: images )
      if( cd.isSelected())
        m_ImageSelection.add(cd);
  }

  public void updateSelection( ArrayList<CDecodedImage> images, int dateIndex ) {

    m_ImageSelection.clear();

    int placementFilter = getPlacementFilter();

    // Clears every image's selected flag; the list is then built without setting any flags back.
    for( CDecodedImage cd: images )
      cd.setSelected(false);

    // Teeth 1 to 16 are visited in ascending order, then 32 down to 17, and this order decides the
    // order of the resulting list.
    for( int currTooth = 0; currTooth < 16; currTooth++ )
      if( m_ToothSelection[currTooth] ) {
        int toothNumber = currTooth + 1;
        for( CDecodedImage cd: images )
          includeIfMatch( cd, toothNumber,  dateIndex, placementFilter);
      }

    for( int currTooth = 31; currTooth > 15; currTooth-- )
      if( m_ToothSelection[currTooth] ) {
        int toothNumber = currTooth + 1;
        for( CDecodedImage cd: images )
          includeIfMatch( cd, toothNumber,  dateIndex, placementFilter);
      }
  } // updateSelection


}
