package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.FileUDTValue;
import de.bellero.adept2.model.datamanagement.FileUDTValue.FileDescriptor;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Graphical representation for an {@link ParameterType#UDT} parameter
 * loading a UDT from a file that is chosen in a file dialogue.
 */
public class GraphicalFileLoadedUserdefinedParameter extends GraphicalTextButtonParameter<FileUDTValue.FileDescriptor>
{
    // ----------------------------------- INNER CLASS -----------------------------------

    /** Implementation providing functionality to display a file open dialogue. */
    protected static class FileOpenUDTDialogue extends TextEnabledButtonObservable<FileUDTValue.FileDescriptor>
    {

        // ----------------------------------- INSTANCE FIELDS -----------------------------------

        /** Reference to the parent that is used for the file dialogue. */
        protected final Shell parent;


        // ----------------------------------- OBSERVABLE METHODS -----------------------------------

        /**
         * Constructor which requires a parent for the
         * file chooser.
         *
         * @param parent The parent for the file dialogue.
         */
        public FileOpenUDTDialogue(Shell parent)
        {
            // The observable starts with an empty, non-valid descriptor, so its value is non-null
            // before any file is chosen.
            super(FileDescriptor.class, new FileDescriptor("", false));
            this.parent = parent;
        }


        @Override
        public void widgetSelected(SelectionEvent se)
        {
            final FileDescriptor[] value = new FileDescriptor[1];

            // The current value is read inside the realm. The dialogue itself opens outside it.
            this.getRealm().exec(new Runnable()
            {
                @Override
                public void run()
                {
                    Object currentValue = FileOpenUDTDialogue.this.getValue();

                    if (currentValue instanceof FileDescriptor)
                        value[0] = (FileDescriptor) currentValue;
                }
            });

            if (value[0] != null && value[0].fileValid())
            {
                value[0].getFileName();
            }

            // open() blocks until the dialogue closes and returns null on cancel.
            FileDialog dialogue = new FileDialog(this.parent, SWT.OPEN);
            dialogue.setText("Load UDT from file");
            final String chosenFileName = dialogue.open();

            this.getRealm().exec(new Runnable()
            {
                @Override
                public void run()
                {
                    // A cancelled dialogue keeps the previous value.
                    if (chosenFileName != null)
                        setValue(new FileDescriptor(chosenFileName, false));
                }
            });
        }


        @Override
        public FileDescriptor convert(Object fromObject)
        {
            // Only strings convert, each taken as a file name. Any other input, null included,
            // yields null.
            FileDescriptor ret = null;
            if (fromObject instanceof String)
                ret = new FileDescriptor((String) fromObject, false);
            return ret;
        }

    }



    // ----------------------------------- CLASS METHODS -----------------------------------

    /**
     * Reads the value of the parameter as UTF-8 string
     * to display it initially.
     *
     * @param initialValue The initial value of the parameter,
     *            may be {@code null}.
     * @param parent The parent whose shell is used for the
     *            file dialogue.
     * @throws IOException If the value of {@code initialValue}
     *             could not be read.
     */
    public GraphicalFileLoadedUserdefinedParameter(UDTValue initialValue, Composite parent) throws IOException
    {
        // A null initial value shows empty text. Otherwise the whole stream is read as UTF-8, and
        // a read failure escapes this constructor as IOException. parent must be non-null because
        // its shell is taken here.
        super(initialValue != null ? StreamTools.readUtf8String(initialValue.getInputStream()) : "", new FileOpenUDTDialogue(parent.getShell()));
    }

    @Override
    public void createUIElements(ProcessModelParameter parameter, String initialValue, boolean isNull, boolean editable, Composite parent)
    {
        // After super has built the type label, its text is replaced with the data type combined
        // with the UDT name.
        super.createUIElements(parameter, initialValue, isNull, editable, parent);

        // Label with type information
        this.type.setText(CommonTools.getTypeAsString(parameter.getDataType(), parameter.getUDTName()));
    }

}
