/*
 * Configuration description for activity types: it adds setters for field descriptions and for
 * required flags, and removal of fields.
 */
package de.bellero.adept2.model.activitymodelbak;

public interface OldActivityTypeConfigurationDescription extends OldConfigurationDescription
{
    void setConfigurationField( String configurationField, String configurationFieldDescription );

    void removeConfigurationField( String configurationFieldName );

    void setFieldRequired( String configurationField, boolean required );
}
