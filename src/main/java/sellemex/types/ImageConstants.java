package sellemex.types;

/**
 * Some often-used constants when dealing with images.
 */
public interface ImageConstants {

    /** Max. gray level for 8 bit grayscale images. */
    int MAX_8BIT = 255;

    /** Max. gray level for 12 bit grayscale images. */
    int MAX_12BIT = 4095;

    /** Max. gray level for 15 bit grayscale images. */
    int MAX_15BIT = 32767;

    /** Max. gray level for 16 bit grayscale images. */
    int MAX_16BIT = 65535;

    /** Scale value to convert 8-bit to 12-bit images. */
    double SCALE_8_12 = (double) MAX_12BIT / (double) MAX_8BIT;

    /** Scale value to convert 8-bit to 16-bit images. */
    double SCALE_8_16 = (double) MAX_16BIT / (double) MAX_8BIT;

    /** Scale value to convert 12-bit to 8-bit images. */
    double SCALE_12_8 = (double) MAX_8BIT / (double) MAX_12BIT;

    /** Scale value to convert 16-bit to 8-bit images. */
    double SCALE_16_8 = (double) MAX_8BIT / (double) MAX_16BIT;

}
