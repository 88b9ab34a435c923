/*
 * Typed view over a handler's plugin data. The Attribute and AttributeSetter annotations bind each
 * getter and setter to a named attribute. DataElementFixedDateUpdateHandler reads it through
 * ModelViewer.createView. A parameter name selects the data element that holds one bound, and the
 * relative date for the opposite bound is added to that value.
 */
package de.bellero.adept2.model.processmodel.timemodel.updatehandlers;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

public interface DataElementFixedDateConfiguration
{
    @Attribute(name = "EarliestDateParameterName")
    public String getEarliestDateParameterName();

    @AttributeSetter("EarliestDateParameterName")
    public void setEarliestDateParameterName(String parameterName);

    @Attribute(name = "LatestDateParameterName")
    public String getLatestDateParameterName();

    @AttributeSetter("LatestDateParameterName")
    public void setLatestDateParameterName(String parameterName);

    @Attribute(name = "LatestRelativeDate")
    public TimePoint getLatestRelativeDate();

    @AttributeSetter("LatestRelativeDate")
    public void setLatestRelativeDate(TimePoint relativeDate);

    @Attribute(name = "EarliestRelativeDate")
    public TimePoint getEarliestRelativeDate();

    @AttributeSetter("EarliestRelativeDate")
    public void setEarliestRelativeDate(TimePoint relativeDate);
}
