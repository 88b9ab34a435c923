/*
 * Supplies image descriptors and images for the notes and tasks tab. Plain icons are looked up by
 * resource path through a shared ImageProvider. Three symbolic names stand for composite icons,
 * each made by laying a small add or delete overlay over the task or note icon. getDescriptor
 * builds each composite once, on its first request, through createDescriptor and a static flag per
 * name, and afterwards asks the provider for it by symbolic name. getImage turns either kind into
 * an Image through the plugin's Activator.
 */
package de.bellero.adept2.ui.notesandtasks;

import de.bellero.adept2.ui.images.ImageProvider;
import de.bellero.adept2.ui.images.Misc;

import java.util.logging.Level;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

/**
 * Images for note and task tab.
 * 
 */
public final class Images
{

    /**
     * Shared by all lookups of this class; createDescriptor also passes each new composite to it
     * under its symbolic name.
     */
    private final static ImageProvider provider = new ImageProvider( Images.class);

    /** Magnifying glass with page. */
    public static final String NOTES_VIEW_DOCUMENTATION = "/images/docview.gif";

    /** Page with pencil. */
    public static final String NOTES_EDIT_DOCUMENTATION = "/images/editdoc.png";
    
    /** Display the button to generate documentation */
    public static final String NOTES_GENERATE_DOCUMENTATION = "/images/gendoc.png";

    /** Task icon. */
    public static final String NOTES_TASK = "/images/task.gif";

    /** Add task icon. */
    public static final String NOTES_TASK_ADD = "/images/task_add.gif";

    /** Delete task icon. */
    public static final String NOTES_TASK_DEL_SYMBOLIC_NAME = "NotesTasks_TaskDel";

    /**
     * Set once the composite delete-task descriptor has been built; from then on getDescriptor
     * asks the provider for it instead of building it again.
     */
    private static boolean notesTaskDelCreated = false;

    /** Task done overlay icon. */
    public static final String NOTES_TASK_DONE = "/images/task_done_ov.gif";

    /** Note icon. */
    public static final String NOTES_NOTE = "/images/note.gif";

    /** Add note icon. */
    public static final String NOTES_NOTE_ADD_SYMBOLIC_NAME = "NotesTasks_NoteAdd";

    /**
     * Same role as notesTaskDelCreated, for the add-note composite.
     */
    private static boolean notesNoteAddCreated = false;

    /** Delete note icon. */
    public static final String NOTES_NOTE_DEL_SYMBOLIC_NAME = "NotesTasks_Note";

    /**
     * Same role as notesTaskDelCreated, for the delete-note composite.
     */
    private static boolean notesNoteDelCreated = false;

    /** Priority icon in table header. */
    public static final String NOTES_PRIORITY = "/images/header_priority.gif";

    /** High priority icon. */
    public static final String NOTES_HIHG_PRIORITY = "/images/hprio_tsk.gif";

    public static ImageDescriptor getDescriptor( String symbolicName)
    {
        ImageDescriptor ret;
        // A composite name is built only on its first request; once its flag is set, the same name
        // falls through to the provider lookup in the else branch.
        if ( NOTES_TASK_DEL_SYMBOLIC_NAME.equals( symbolicName) && !notesTaskDelCreated)
        {
            ret = createDescriptor( NOTES_TASK_DEL_SYMBOLIC_NAME);
            notesTaskDelCreated = true;
        }
        else if ( NOTES_NOTE_ADD_SYMBOLIC_NAME.equals( symbolicName) && !notesNoteAddCreated)
        {
            ret = createDescriptor( NOTES_NOTE_ADD_SYMBOLIC_NAME);
            notesNoteAddCreated = true;
        }
        else if ( NOTES_NOTE_DEL_SYMBOLIC_NAME.equals( symbolicName) && !notesNoteDelCreated)
        {
            ret = createDescriptor( NOTES_NOTE_DEL_SYMBOLIC_NAME);
            notesNoteDelCreated = true;
        }
        else
        {
            // Reached for plain path constants such as NOTES_TASK and for composite names that
            // were already built.
            ret = provider.getDescriptor( symbolicName);
        }
        return ret;
    }

    private static ImageDescriptor createDescriptor( String symbolicName)
    {
        String baseName;
        String overlayName;
        int quadrant;

        // Example: NOTES_NOTE_ADD_SYMBOLIC_NAME yields the note icon with the add overlay in its
        // top right corner; the else branch serves the delete-note name.
        if ( NOTES_TASK_DEL_SYMBOLIC_NAME.equals( symbolicName))
        {
            baseName = NOTES_TASK;
            overlayName = "/images/misc/deleted_ov.gif";
            quadrant = IDecoration.BOTTOM_RIGHT;
        }
        else if ( NOTES_NOTE_ADD_SYMBOLIC_NAME.equals( symbolicName))
        {
            baseName = NOTES_NOTE;
            overlayName = "/images/misc/add_ov.gif";
            quadrant = IDecoration.TOP_RIGHT;
        }
        else
        {
            baseName = NOTES_NOTE;
            overlayName = "/images/misc/deleted_ov.gif";
            quadrant = IDecoration.BOTTOM_RIGHT;
        }

        // baseName is a path constant, not a symbolic name, so this call goes straight to the
        // provider and cannot come back into createDescriptor.
        ImageDescriptor base = Images.getDescriptor( baseName);
        ImageDescriptor imgDesc = Misc.getDescriptor( overlayName);

        Image baseImg = Activator.getDefault().getImage( baseName, base);
        // The overlay icon is drawn over an Image, so the base descriptor is first turned into an
        // Image through the Activator.
        ImageDescriptor ret = new DecorationOverlayIcon( baseImg, imgDesc, quadrant);
        // Passes the finished composite to the provider under its symbolic name; later
        // getDescriptor calls for this name rely on the provider alone.
        provider.getDescriptor( symbolicName, Level.FINE, ret);
        return ret;
    }

    public static Image getImage( String symbolicName)
    {
        Image ret;
        // Composite names go to the Activator together with their descriptor, which getDescriptor
        // builds on first use; plain paths are handed over together with this class.
        if ( NOTES_TASK_DEL_SYMBOLIC_NAME.equals( symbolicName)
            || NOTES_NOTE_ADD_SYMBOLIC_NAME.equals( symbolicName)
            || NOTES_NOTE_DEL_SYMBOLIC_NAME.equals( symbolicName))
        {
            ret = Activator.getDefault().getImage( symbolicName, getDescriptor( symbolicName));
        }
        else
        {
            ret = Activator.getDefault().getImage( Images.class, symbolicName);
        }
        return ret;
    }

}
