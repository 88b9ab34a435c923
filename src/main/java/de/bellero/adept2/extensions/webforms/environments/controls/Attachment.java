/*
 * Renders an attachment as an HTML button whose click opens a popup window that loads the
 * attachment from the runtime context URL. It also decides whether the button is disabled and
 * which file name its caption shows. Both decisions read the same source: a subtable view element
 * uses the data manager's initial input value for the control name, read as a URI string, while
 * any other control uses the activity input parameter that the data manager maps to the control.
 * draw calls isDisabled, and calls getFileName only when the caption holds the ${fileName}
 * placeholder; the click script comes from getWindowOpenScript. Both style maps drop the
 * background color that Control would set.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;

/**
 *
 * Attachment is a concrete Control class, which represents an attachment of the
 * workflow document. It extends the abstract class {@link Control}.<br>
 *
 */
public class Attachment extends Control {

    @Override
	public boolean isDisabled() {
        // In a subtable view the button is disabled only when there is no initial input value.
        // Outside one it is disabled when the mapped input parameter has no value, and it stays
        // enabled when no parameter is mapped at all.
        boolean disabled = false;
        if (isSubtableViewElement()) {
            // check if not "null" -> disabled == true
            final String uriString = getRuntimeContext().getDataManager().getInitialInputValue(getName());
            if (uriString == null) {
                disabled = true;
            }
        } else {
            final String inputParamName = getRuntimeContext().getDataManager().getInputParameterOfControl(getName());
            if (inputParamName != null) {
                disabled = !getRuntimeContext().getActivityData().hasInputValue(inputParamName);
            }
        }

        return disabled;
    }

    @Override
	public void draw(final StringBuilder sb) {
        sb.append("<input type='button'");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        // Read-only and disabled appear twice: first as CSS class tokens inside the class
        // attribute, then as HTML boolean attributes on the element.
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
        // The popup script runs before any configured onclick script, inside the same
        // single-quoted attribute, which is why getWindowOpenScript uses only double quotes.
        sb.append(" onclick='").append(getWindowOpenScript()).append(getScript("onclick")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(" onfocus='").append(getScript("onfocus")).append("'");
        sb.append(" onblur='").append(getScript("onblur")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        String text = getAttribute("text");
        // getFileName is only evaluated when the placeholder is present, so plain captions cause
        // no data lookups.
        if (text.contains("${fileName}")) {
            text = text.replace("${fileName}", getFileName());
        }
        // Escaping happens after substitution, so characters in the file name are escaped as well.
        sb.append(" value='").append(escape(text)).append("'");
        sb.append(" />");
    }

    /**
     * Builds a window.open call whose URL carries the encoded attachment name as a query parameter
     * and whose window name is derived from that name, so clicks on the same attachment target the
     * same named window.
     */
    private String getWindowOpenScript() {
        String attachmentName = getName();
        try {
            // If UTF-8 is unavailable, the failure is logged and the raw control name is used
            // unencoded.
            attachmentName = URLEncoder.encode(attachmentName, "UTF-8"); //NOI18N
        } catch (final UnsupportedEncodingException ex) {
            final String msg = "UTF-8 seems to be not available on this system. This may lead to problems.";
            getRuntimeContext().getLogger().log(Level.SEVERE, msg, ex);
        }
        final StringBuilder windowName = new StringBuilder(attachmentName);
        // Window names keep only letters, digits and underscores; for example "my file.pdf"
        // encodes to "my+file.pdf" and becomes the window name "my_file_pdf".
        for (int i = 0; i < windowName.length(); i++) {
            final char c = windowName.charAt(i);
            if (!Character.isLetterOrDigit(c) && (c != '_')) {
                windowName.setCharAt(i, '_');
            }
        }

        String width = getAttribute("WindowWidth");
        // An empty or "0" width falls back to 800 pixels, and the height below falls back to 600
        // in the same way.
        if (width.length() == 0 || width.equals("0")) {
            width = "800";
        }
        String height = getAttribute("WindowHeight");
        if (height.length() == 0 || height.equals("0")) {
            height = "600";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("window.open(\"");
        // The target is the runtime URL with UserSignal=Resource and the encoded name as the
        // Attachment parameter.
        sb.append(getRuntimeContext().getURL()).append("?UserSignal=Resource&Attachment=").append(attachmentName);
        sb.append("\",\"window_").append(windowName);
        sb.append("\",\"width=").append(width);
        sb.append(",height=").append(height);
        sb.append(",left=100,top=200,scrollbars,resizable\");");
        return sb.toString();
    }

    @Override
	protected Map<String, String> getStyleMap() {
        // Control builds a fresh map on every call, so removing the entry here affects only this
        // control's style.
        final Map<String, String> styleMap = super.getStyleMap();
        styleMap.remove("background-color");
        return styleMap;
    }

    @Override
	protected Map<String, String> getSVStyleMap() {
        final Map<String, String> styleMap = super.getSVStyleMap();
        styleMap.remove("background-color");
        return styleMap;
    }

    @Override
	public String getValue() {
        // Unlike Control.getValue, this always returns the initial input value and ignores posted
        // values and the preselection default.
        return getRuntimeContext().getDataManager().getInitialInputValue(getName());
    }

    /**
     * Resolves the caption name from a subtable URI string, a URI or string input parameter, or
     * the file metadata of a "File" or "FileUDT" user-defined value. Only the last path segment is
     * kept, so "file:/data/report.pdf" yields "report.pdf".
     */
    private String getFileName() {
        String fileName = null;
        try {
            if (isSubtableViewElement()) {
                final String uriString = getRuntimeContext().getDataManager().getInitialInputValue(getName());
                if (uriString != null) {
                    final URI uri = new URI(uriString);
                    fileName = new File(uri).getName();
                }
            } else {
                final String inputParamName = getRuntimeContext().getDataManager().getInputParameterOfControl(getName());
                if (inputParamName != null) {
                    final ActivityData activityData = getRuntimeContext().getActivityData();
                    final ProcessModelParameter inputParam = activityData.getInputParam(inputParamName);

                    if ((inputParam.getDataType() == AdeptDataType.STRING) || (inputParam.getDataType() == AdeptDataType.URI)) {
                        URI uri;
                        if (inputParam.getDataType() == AdeptDataType.URI) {
                            uri = activityData.readInputURI(inputParamName);
                        } else {
                            final String value = activityData.readInputString(inputParamName);
                            // A null string parameter gives no URI, which leaves the name
                            // unresolved.
                            uri = (value != null) ? new URI(value) : null;
                        }
                        if (uri != null) {
                            fileName = new File(uri).getName();
                        }
                    } else if (inputParam.getDataType() == AdeptDataType.USERDEFINED) {
                        final UDTValue value = activityData.readInputUDT(inputParamName);
                        // A missing value, or a user-defined value of another type, shows the
                        // parameter name itself instead of a file name.
                        if (value != null &&
                                ("File".equals(value.getUserDefinedType()) || "FileUDT".equals(value.getUserDefinedType()))) {
                            try {
                                final FileUDT.FileMetaData fmd = FileUDT.getFileUdtMetaData(value);
                                fileName = new File(fmd.getFileName()).getName();
                            } catch (final IOException e) {}
                        } else {
                            fileName = inputParamName;
                        }
                    }

                }
            }
        } catch (final URISyntaxException e) {
        }
        // Every unresolved case ends with this fixed placeholder, including a URI that fails to
        // parse and metadata that cannot be read.
        if (fileName == null) {
            fileName = "<unkown>";
        }
        return fileName;
    }

}
