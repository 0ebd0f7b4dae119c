/*
 * Checked exception that JICP throws when the requested overlap is below one half.
 */
package com.taltalor.jicp;

public class OverlapException extends Exception {
   public OverlapException(String description) {
      super(description);
   }
}
