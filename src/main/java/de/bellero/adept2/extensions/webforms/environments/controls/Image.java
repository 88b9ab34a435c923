/*
 * Renders an img element whose source is either an external URL stored as the control's value or,
 * failing that, a resource link on the current page keyed by the control name. The value is the
 * initial input value for the control name, or the default value when that is empty.
 * getImageSource turns that value into the src, and subclasses can replace only the source while
 * keeping the rest of the markup.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This class implements image display.
 */
public class Image extends Control {

    /**
     * Default constructor.
     */
    public Image() {
        super();
    }

    /**
     * Draws this control.
     *
     * @param sb The page, to which this control is added.
     */
    @Override
    public void draw(StringBuilder sb) {
        sb.append("<img");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        sb.append(" class='control ").append(getClassName());
        sb.append("' style='").append(getStyle()).append("'");
        sb.append(" onclick='").append(getScript("onclick")).append("'");
        sb.append(" src='").append(getImageSource()).append("'");
        sb.append(" alt='").append(escape(getAttribute("alt"))).append("'");
        sb.append("/>");
    }

    /**
     * Returns the source of the image. If no valid non-file URL is found, the image is taken from the current Web page
     * using the control name as key.
     *
     * @return The source of the image.
     */
    protected String getImageSource() {
        try {
            // A value with an http protocol is returned as is. A plain path has no protocol and
            // throws MalformedURLException. A file protocol is refused. Both of the last two cases
            // end in the resource link below.
            URL imageUrl = new URL(getValue());
            if (!imageUrl.getProtocol().equalsIgnoreCase("file")) {
                return imageUrl.toString();
            }

        } catch (MalformedURLException eurl) {
            // not a URL, fall back to the resource link below
        }

        try {
            // The control name is URL-encoded so that names with spaces or ampersands stay a
            // single query parameter. UTF-8 is always supported by Java, so the catch only turns
            // the checked exception into an unchecked one.
            return getRuntimeContext().getURL() + "?UserSignal=Resource&Image=" + URLEncoder.encode(getName(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the value of this control. If no value could be found, the default value is returned instead.
     *
     * @return The value of this control.
     */
    @Override
    public String getValue() {
        String value = getRuntimeContext().getDataManager().getInitialInputValue(getName());

        // if there is no value stored, then the default value should be returned.
        if (value.length() == 0) {
            // An empty stored value falls back to the default, so getImageSource then works on the
            // default value.
            value = getDefaultValue();
        }

        return value;
    }

}
