/*
 * Callback for annotation change events that also reports its own module key.
 */
package torrotor.event;

import java.util.EventListener;

public interface AnnotationChangeListener extends EventListener {

public void annotationChangePerformed(AnnotationChangeEvent p_Event);

public String getModuleKey();
}
