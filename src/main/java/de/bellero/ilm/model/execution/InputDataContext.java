/*
 * Carries parameter values and user attributes handed to a process instance, with DataContext as
 * its known subtype. Jackson deduces the subtype from the properties present, and the initializer
 * records the runtime class name in subClass.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.common.ParameterValue;
import de.bellero.ilm.model.runtimeenvironment.DataContext;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InputDataContext")
@XmlSeeAlso(DataContext.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(value = DataContext.class)})
public class InputDataContext implements Serializable
{
    private static final long serialVersionUID = 1L;

    // Set by the initializer below; a deserialised value replaces it, and @Size rejects an empty
    // string.
    @Size(min = 1)
    public String subClass;

    // May be null as a whole; when present, entries must be non-null and valid.
    public List<@NotNull @Valid ParameterValue> values;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;

    {
        // getClass() gives the runtime class, so a DataContext instance gets "DataContext".
        this.subClass = getClass().getSimpleName();
    }
}
