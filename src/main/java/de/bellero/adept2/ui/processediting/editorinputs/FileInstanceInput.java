/*
 * Opens and saves a process instance stored as an XML file, with the file as the input's only
 * identity. load imports the file through a factory switched to create changeable objects, and
 * doSave exports the instance back to the same file. The input persists itself for the workbench
 * by handing FileInstanceInputFactory's id and its own path to that factory. Saving is always
 * allowed.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.util.ArgChecks;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * An input for instance files.
 */
public class FileInstanceInput extends InstanceInput implements IPersistableElement
{
    /**
     * Set once at construction; the name, tooltip, existence check, equals and hashCode are all
     * derived from it.
     */
    private File file;
    
    public FileInstanceInput(File file)
    {
        ArgChecks.notNull(file, "file");
        this.file = file;
    }
    
    /**
     * Package-private, so the persistence factory in this package can read the path.
     */
    File getFile()
    {
        return file;
    }
    
    @Override
    public String getName()
    {
        return file.getName();
    }
    
    @Override
    public String getToolTipText()
    {
        return file.getAbsolutePath();
    }
    
    @Override
    public boolean exists()
    {
        // Checked on disk at each call, so it turns false if the file is deleted after opening.
        return file.exists();
    }
    
    @Override
    public Holder load() throws Exception
    {
        return loadFileAsInstance(file);
    }
    
    @Override
    public boolean isSaveAllowed()
    {
        return true;
    }
    
    @Override
    public Holder doSave(Instance instance, IProgressMonitor monitor) throws Exception
    {
        saveInstanceToFile(file, instance, monitor);
        // The instance is written to the same file it was loaded from, and no new holder is
        // returned.
        return null;
    }
    
    @Override
    public IPersistableElement getPersistable()
    {
        return this;
    }
    
    @Override
    public String getFactoryId()
    {
        return FileInstanceInputFactory.ID;
    }
    
    @Override
    public void saveState(IMemento memento)
    {
        FileInstanceInputFactory.saveState(memento, this);
    }
    
    // #########################
    // ########## HELPER METHODS
    
    private static Holder loadFileAsInstance(File file) throws Exception
    {
        ProcessModelFactory factory = Activator.getDefault().getModellingClientService().getProcessModelFactory();
        // Set before importing, so the instance read from the file is built as a changeable one.
        factory.setCreateChangeable(true);
        ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);
        Instance instance = xmlImport.getInstanceFromFile(file);
        return new Holder(instance);
    }
    
    /**
     * Public and static, so a file can be written without an input object; the monitor is accepted
     * but not consulted.
     */
    public static void saveInstanceToFile(File file, Instance instance, IProgressMonitor monitor) throws Exception
    {
        ProcessModelXMLExport export = new ProcessModelXMLExport();
        export.writeInstanceToFile(instance, file, true);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof FileInstanceInput))
        {
            return false;
        }
        FileInstanceInput otherInput = (FileInstanceInput) obj;
        // File equality compares abstract pathnames, so a relative path and an absolute path to
        // the same file give inputs that are not equal.
        return file.equals(otherInput.file);
    }
    
    @Override
    public int hashCode()
    {
        return file.hashCode();
    }
}
