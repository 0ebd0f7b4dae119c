/*
 * One callback passing a list of decoded images on selection change.
 */
package renvitec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public interface IIntraPanel {

	public void selectionChanged(LinkedList<CDecodedImage> images);
}
