/*
 * Callback that receives the component whose text-area value changed.
 */
package belsatec.uikit;

import java.awt.Component;

public interface IRxTextAreaListener {

    public void valueChanged(Component source);

}
