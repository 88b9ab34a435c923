/*
 * Renders a file upload field wrapped in a label that shows a button caption and the name of any
 * file already posted for this control, followed by a hidden input that carries the same file
 * name. The file name comes from the data manager's posted attachment for the control name, so a
 * form that is drawn again still shows the earlier choice. The control itself never yields a
 * value. The hidden field, which also carries the required flag, is what reflects a chosen file.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.TempFileAttachment;

import java.util.Map;

/**
 * This class implements file upload. The created {@code HTML} tables have the following format:
 * <p>
 * For {@code File} elements placed ONLY in {@code ExecutionEnvironment}:
 * <pre>
 * {@code
 *  <label class='file-label' for='File_eee_1'>
 *   <div class="file-label-button">Select File</div>
 *   <div class="file-label-filename">Filename.ext</div>
 *   <input type='file' id='File_eee_1' name='File_eee_1' />
 *  </label>
 * }
 * </pre>
 *
 */
public class File extends Control {
    /**
     * Default constructor.
     */
    public File() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(StringBuilder sb) {
        // Stays empty when no attachment was posted under this name, so both the visible filename
        // div and the hidden field's value are then empty.
        String filename = "";
        TempFileAttachment restoredAttachment = getRuntimeContext().getDataManager().getPostedFileForUDT(getName());
        if (restoredAttachment != null) {
            filename = restoredAttachment.getFileName();
        }

        // The label's for attribute matches the input id below, so a click anywhere on the label,
        // including the button div, opens the browser's file picker.
        sb.append("<label class='file-label' for='");
        sb.append(getName());
        sb.append("'");

        sb.append(" style='").append(getStyle()).append("'");
        sb.append(">");

        sb.append("<div class='file-label-button'>").append("Select File").append("</div>");
        sb.append("<div class='file-label-filename'>").append(escape(filename)).append("</div>");

        sb.append("<input type='file'");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        // Read-only and disabled appear twice: as class tokens here, for style rules, and as real
        // HTML attributes once the class value is closed.
        sb.append(" class='").append(getClassName());
        if (isReadOnly()) {
            sb.append(" readOnly");
        }
        if (isDisabled()) {
            sb.append(" disabled");
        }
        sb.append("'");
        
        if (isReadOnly()) {
            sb.append(" readonly");
        }
        if (isDisabled()) {
            sb.append(" disabled");
        }

        sb.append(" style='").append(getStyle()).append("'");
        sb.append(" onclick='").append(getScript("onclick")).append("'");
        // The built-in file change handler is written first in the attribute, so it runs before
        // any configured onchange script.
        sb.append(" onchange='").append(getOnChangeScript()).append(getScript("onchange")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(" onfocus='").append(getScript("onfocus")).append("'");
        // The validation call comes before the configured onblur script in the same attribute.
        sb.append(" onblur='").append(getValidationCall()).append(getScript("onblur")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        sb.append(" datatype='").append(getAttribute("datatype")).append("'");
        sb.append(" />");

        sb.append("</label>");

        // This hidden field is needed for the javascript in order
        // to keep track of which file was selected (even in the case
        // of reopening a form).
        String hiddenFieldId = getName() + "_filename";
        sb.append("<input type='hidden' name='").append(hiddenFieldId).append("' id='").append(hiddenFieldId).append("'");

        // The 'required' attribute of the control is put on the hidden field, which carries
        // the filename of an existing file.
        sb.append(" required='").append(getAttribute("required")).append("'");

        // The file name is escaped here as well as in the visible div, since it goes inside a
        // single-quoted attribute value.
        sb.append(" value='").append(escape(filename)).append("'");
        sb.append("/>");
    }

    /**
     * Returns the additional part of the {@code onchange} script.
     *
     * @return The additional part of the {@code onchange} script.
     */
    protected String getOnChangeScript() {
        // Subclasses can override this to replace the handler that is put in front of the
        // configured onchange script.
        return "__onFileChange(this);";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> getSVStyleMap() {
        Map<String, String> styleMap = super.getSVStyleMap();
        return styleMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue() {
        // 'File' controls never return a value!
        String value = "";
        return value;
    }
}
