/*
 * Callback that CasesBulk invokes on each registered listener when a case row is clicked.
 */
package belsatec.ddx;

import java.util.EventListener;

/**
 * <p>Title: DDX</p>
 */

public interface DDXChangeListener extends EventListener {
	public void ddxChangeActionPerformed(DDXChangeEvent event);
}
