/*
 * Simple parameter that also carries its value as a string; the inherited subClass field becomes
 * "ParameterValue" for instances of this type.
 */
package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="ParameterValue")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ParameterValue extends SimpleParameter
{
	private static final long serialVersionUID = 1L;
	
	public String value;
}
