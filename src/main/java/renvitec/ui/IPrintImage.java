package renvitec.ui;

import sellemex.types.CDecodedImage;

/**
 * Interface for providing image for printing.
 */
public interface IPrintImage  {

    /**
     * Retrieves the print image
     */
    public CDecodedImage getPrintImage(int fontSize);
    
    /**
     * Retrieves the number of pages to print.
     */
    public int getNumberOfPages();
}
