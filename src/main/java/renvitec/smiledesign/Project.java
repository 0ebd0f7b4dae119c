/*
 * Keeps a project's ordered list of shells and tracks which one is current, both as a position
 * (m_ShellIndex) and as a reference (m_Shell), which every selecting method updates together.
 * Shell numbering is pushed into each Shell through updateShellIndexes after shells are set,
 * created, deleted or sorted, so a shell's own index matches its list position. Selection changes
 * are forwarded to the SmileDesignUI parent, which must be set before setShell, onSelectImage,
 * onDeactivateImage or onAssignPhoto are called. The static sortByDate helpers order images, or
 * shells by their face image, newest first.
 */
package renvitec.smiledesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IProject;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

public class Project implements IProject
{
    /**
     * Shells in display order; non-null entries are cast to Shell when cleaning, renumbering,
     * searching and sorting, so only Shell instances can be stored here.
     */
    ArrayList<IShell> m_Shells;
    ArrayList<IControl> m_Controls;
    /**
     * Package-private so a Shell can reach the UI through its Project parent to refresh views
     * after rotating its images.
     */
    SmileDesignUI m_Parent;
    /**
     * Current shell and its position are kept pointing at the same entry; m_Shell stays null until
     * a shell is set or created.
     */
    private IShell m_Shell;
    private int m_ShellIndex = 0;
    
    public Project()
    {
        m_Shells = new ArrayList<>();
        m_Controls = new ArrayList<>();
    }
    
    public Project(SmileDesignUI parent)
    {
        this();
        System.out.println("Project::Project()");
        m_Parent = parent;
    }

    @Override
    public ArrayList<IShell> getItems()
    {
        return m_Shells;
    }

    /**
     * Takes over the given shells in order, rebinding each to this project, then makes the first
     * one current; the list must hold at least one shell, or the get of position 0 throws.
     */
    @Override
    public void setItems(ArrayList<IShell> shells)
    {
        m_Shells.clear();
        for (IShell shell : shells)
        {
            shell.setParent(this);
            m_Shells.add(shell);
        }
        m_ShellIndex = 0;
        m_Shell = m_Shells.get(m_ShellIndex);
        updateShellIndexes();
    }

    /**
     * Appends a new shell bound to this project and makes it current; with two shells already
     * present, the new one becomes current at index 2.
     */
    @Override
    public IShell createShell()
    {
        Shell shell = new Shell(this);
        m_Shells.add(shell);
        m_ShellIndex = m_Shells.size() - 1;
        m_Shell = m_Shells.get(m_ShellIndex);
        updateShellIndexes();
        return m_Shell;
    }
    
    public int getShellIndex()
    {
        return m_ShellIndex;
    }
    
    /**
     * Position of the selected image inside the current shell, or 0 when no shell is current.
     */
    public int getImageIndex()
    {
        if (m_Shell != null)
        {
            return m_Shell.getSelectedIndex();
        }
        return 0;
    }
    
    public IShell getShell()
    {
        return m_Shell;
    }
    
    /**
     * Bounds-checked lookup that returns null for any position outside 0..size-1.
     */
    public IShell getShell(int index)
    {
        if (index > -1 && index < m_Shells.size())
        {
            return m_Shells.get(index);
        }
        return null;
    }
    
    /**
     * The parent finishes the active control and closes the shell before the range check. An
     * out-of-range id therefore still closes the current shell, but the selection stays as it was
     * and onShellChanged is not called.
     */
    public void setShell(int shellId)
    {
        System.out.println("Project::setShell(): " + shellId);
        m_Parent.finishCurrentControl();
        m_Parent.onCloseShell();
        if (shellId > -1 &&  shellId < m_Shells.size())
        {
            m_ShellIndex = shellId;
            m_Shell = m_Shells.get(m_ShellIndex);
            m_Parent.onShellChanged(m_ShellIndex);
        }
    }
    
    /**
     * Same range-checked switch as setShell, but with no parent callbacks, for callers that update
     * the UI themselves.
     */
    public void setShellOnly(int shellId)
    {
        System.out.println("Project::setShellOnly(): " + shellId);
        if (shellId > -1 && shellId < m_Shells.size())
        {
            m_ShellIndex = shellId;
            m_Shell = m_Shells.get(m_ShellIndex);
        }
    }
    
    public SmileDesignUI getParent()
    {
        return m_Parent;
    }
    
    public void setParent(SmileDesignUI parent)
    {
        m_Parent = parent;
    }
    
    /**
     * The parent closes the shell only when the selection moves to another shell. For example,
     * selecting image 3 of shell 1 while shell 1 is current only changes the image. An
     * out-of-range shellId still triggers the close, but nothing is selected or redrawn.
     */
    public void onSelectImage(int shellId, int imageId)
    {
        System.out.println("Project::onSelectImage() shellId: " + shellId + " imageId: " + imageId);
        if (shellId != m_ShellIndex)
        {
            m_Parent.onCloseShell();
        }
        if (shellId > -1 && shellId < m_Shells.size())
        {
            m_ShellIndex = shellId;
            m_Shell = m_Shells.get(m_ShellIndex);
            m_Shell.setSelectedImage(imageId);
            m_Parent.onSelectImage(imageId);
            m_Parent.updateUI();
        }
    }
    
    /**
     * Forwards to the parent without touching this project's selection.
     */
    public void onDeactivateImage(int shellId, int imageId)
    {
        m_Parent.onDeactivateImage(shellId, imageId);
    }
    
    public void onAssignPhoto(int shellId, int imageId)
    {
        m_Parent.onAssignPhoto(shellId, imageId);
    }
    
    /**
     * Drops the parent link first, then cleans every non-null shell and empties the list.
     */
    public void cleanup()
    {
        m_Parent = null;
        if (m_Shells != null)
        {
            for (IShell shell : m_Shells)
            {
                if (shell != null)
                {
                    ((Shell)shell).cleanup();
                }
                
            }
            m_Shells.clear();
        }
    }
    
    /**
     * Numbers shells by list position. Null slots are skipped but still counted, so the shell at
     * position 3 gets index 3.
     */
    public void updateShellIndexes()
    {
        if (m_Shells != null)
        {
            int index = 0;
            for (IShell shell : m_Shells)
            {
                if (shell != null)
                {
                    ((Shell)shell).setIndex(index);
                }
                index++;
            }
        }
    }
    
    public void deleteShell(Shell shell)
    {
        if (m_Shells != null)
        {
            // Index and identity are read before removal, because remove and updateShellIndexes
            // renumber the remaining shells.
            int currentShellIndex = shell.getIndex();
            boolean wasCurrent = (shell == m_Shell);
            m_Shells.remove(shell);
            updateShellIndexes();
            
            // Current index steps back one, clamped at 0, e.g. 2 becomes 1 and 0 stays 0. This
            // happens only when the removed shell was the current one or sat before it.
            if (m_ShellIndex > 0 && (wasCurrent || currentShellIndex < m_ShellIndex))
            {
                // Deleting shell 0 while shell 2 is current moves the index to 1, which still
                // names the same shell, so no UI switch follows.
                m_ShellIndex--;
            }
            // A project always keeps at least one shell
            if (m_Shells.isEmpty())
                createShell();
            
            updateShellIndexes();
            // The UI is switched again only when the deleted shell was the current one.
            if (wasCurrent)
                setShell(m_ShellIndex);// change collage
        }
    }
    
    /**
     * Matches by decoded image ID through Shell.contains, so a different CDecodedImage object with
     * the same ID counts as present.
     */
    public boolean containsImage(CDecodedImage decImage)
    {
        for (IShell shell : m_Shells)
        {
            if (((Shell)shell).contains(decImage))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the shell list in place, resets the selection to the first shell and its first image,
     * and renumbers every shell to its new position.
     */
    public void sortAllByDateDesc()
    {
        System.out.println("Project::sortAllByDateDesc()");
        m_Shells = Project.sortByDate(m_Shells);
        m_ShellIndex = 0;
        m_Shell = getShell(m_ShellIndex);
        Shell shell = (Shell)getShell();
        if (shell != null)
            shell.setSelectedImage(0);
        updateShellIndexes();
    }
    
    /**
     * Orders the shell's own image list in place, because getImages returns the stored list. Every
     * image must be a LayerImage with decoded image info.
     */
    public static ArrayList<IImage> sortByDate(IShell shell)
    {
        ArrayList<IImage> images;
        images = ((Shell)shell).getImages();
        
        Collections.sort(images, new Comparator<IImage>() 
        {
            @Override
            public int compare(IImage lhs, IImage rhs) 
            {
                LayerImage lhsImage = (LayerImage)lhs;
                LayerImage rhsImage = (LayerImage)rhs;
                ImageInfo lhsInfo = lhsImage.getDecodedImage().getImageInfo();
                ImageInfo rhsInfo = rhsImage.getDecodedImage().getImageInfo();
                // The difference is taken right minus left, so larger values come first. A left
                // date of 5 and a right date of 7 give 2, placing the left image after the right
                // one. Equal dates fall back to the time in the same way.
                int compare = rhsInfo.getImageDate() - lhsInfo.getImageDate();
                if (compare == 0)
                    return rhsInfo.getImageTime() - lhsInfo.getImageTime();
                return compare;
            }
        });
        
        return images;
    }
    
    /**
     * Reorders the given list in place and returns that same list, with the newest face image
     * first.
     */
    public static ArrayList<IShell> sortByDate(ArrayList<IShell> shells)
    {
        // Sorted by Face Image date
        Collections.sort(shells, new Comparator<IShell>() 
        {
            @Override
            public int compare(IShell lhs, IShell rhs) 
            {
                // Null shells, and shells whose face image or its image info is missing, sort
                // after shells that have one.
                if (lhs == null)
                    return 1;
                if (rhs == null)
                    return -1;
                
                LayerImage lhsFaceImage = null;
                LayerImage rhsFaceImage = null;
                ImageInfo lhsInfo = null;
                ImageInfo rhsInfo = null;
                
                // getFaceImage falls back to the last image when no face-type image exists, so any
                // non-empty shell supplies a date.
                lhsFaceImage = (LayerImage)((Shell)lhs).getFaceImage();
                rhsFaceImage = (LayerImage)((Shell)rhs).getFaceImage();
                
                if (lhsFaceImage == null || lhsFaceImage.getDecodedImage() == null || lhsFaceImage.getDecodedImage().getImageInfo() == null)
                    return 1;
                if (rhsFaceImage == null || rhsFaceImage.getDecodedImage() == null || rhsFaceImage.getDecodedImage().getImageInfo() == null)
                    return -1;
                
                lhsInfo = lhsFaceImage.getDecodedImage().getImageInfo();
                rhsInfo = rhsFaceImage.getDecodedImage().getImageInfo();
                int compare = rhsInfo.getImageDate() - lhsInfo.getImageDate();
                if (compare == 0)
                    return rhsInfo.getImageTime() - lhsInfo.getImageTime();
                return compare;
            }
        });
        return shells;
    }
}
