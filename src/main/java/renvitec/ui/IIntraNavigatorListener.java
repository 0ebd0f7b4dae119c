/*
 * Callback that receives a list of decoded images from a navigator.
 */
package renvitec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public interface IIntraNavigatorListener {

	public void navigatorSelectionChanged(LinkedList<CDecodedImage> images);
}
