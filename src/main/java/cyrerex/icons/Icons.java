/*
 * Declares an empty public class; it holds no fields or methods.
 */
package cyrerex.icons;

public class Icons {





}
