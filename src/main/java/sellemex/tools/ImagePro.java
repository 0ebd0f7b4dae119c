/*
 * Class that cannot be instantiated, with a private constructor and no other members.
 */
package sellemex.tools;

public class ImagePro {
	
	private ImagePro() {
	}
	
}
