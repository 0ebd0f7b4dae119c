/*
 * Keeps CImage objects in two lists split by whether each reports being a 3D volume, and hands
 * them back merged with the 2D images first.
 */
package sytavio.radiology;

import java.util.LinkedList;

import sellemex.types.CImage;

class ImageList
{
	private LinkedList<CImage> list2d, list3d;
	/**
	 * Builds a new list, so changing the result leaves the stored lists alone; a list that is
	 * still null is skipped.
	 */
	public LinkedList<CImage> getAllImages()
	{
		LinkedList<CImage> contents = new LinkedList<CImage>();
		if (list2d != null)
			contents.addAll(list2d);
		if (list3d != null)
			contents.addAll(list3d);
		
		return contents;
	}
	
	/**
	 * Replaces both lists with fresh ones even when imgs is null, which leaves them empty.
	 */
	public void initImgLists(LinkedList<CImage> imgs)
	{
		this.list2d = new LinkedList<CImage>();
		this.list3d = new LinkedList<CImage>();
		if (imgs != null)
		{
			for (CImage img : imgs)
			{
				if (img.is3dVolume())
					list3d.add(img);
				else
					list2d.add(img);
			}
		}
	}
	
	/**
	 * Creates the 2D list only if no earlier call has set it; imgs itself must not be null, since
	 * addAll would throw.
	 */
	public void add2dImages(LinkedList<CImage> imgs)
	{
		if (list2d == null)
		{
			list2d = new LinkedList<CImage>();
		}
		list2d.addAll(imgs);
	}
	
	public void add3dImages(LinkedList<CImage> imgs)
	{
		if (list3d == null)
		{
			list3d = new LinkedList<CImage>();
		}
		list3d.addAll(imgs);
	}
	
	/**
	 * Stores the caller's list object itself, so later changes on either side are shared.
	 */
	public void set2dImages(LinkedList<CImage> list)
	{
		list2d = list;
	}
	
	public void set3dImages(LinkedList<CImage> list)
	{
		list3d = list;
	}
}
