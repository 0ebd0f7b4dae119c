/*
 * Checked exception that JICP throws for null input, too-small point sets or mismatched point
 * sets.
 */
package com.taltalor.jicp;

public class InvalidParameterException extends Exception {
   public InvalidParameterException(String description) {
      super(description);
   }
}
