/*
 * Declares an empty package-private class with no fields or methods.
 */
package jallanex.uitools;

class RxTextFieldClosure0 {
}
