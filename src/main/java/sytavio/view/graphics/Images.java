/*
 * Empty class that PictureClip passes to getResource, so image resource names resolve relative to
 * this package.
 */
package sytavio.view.graphics;

public class Images
{
}
