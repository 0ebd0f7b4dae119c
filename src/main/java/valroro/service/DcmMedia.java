package valroro.service;

/**
 * Media information
 */
public class DcmMedia {
}
