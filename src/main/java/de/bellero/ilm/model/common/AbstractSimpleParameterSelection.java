/*
 * Shared selection criteria for simple parameters: a name filter, a data type filter and a udtName
 * filter. Subclasses fix the concrete parameter type T.
 */
package de.bellero.ilm.model.common;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.model.globals.AdeptDataTypeFilter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AbstractSimpleParameterSelection")
public abstract class AbstractSimpleParameterSelection<T extends SimpleParameter>
		implements AtomicAttributeFilter<T>, Serializable {
	private static final long serialVersionUID = 1L;
	
	public StringFilter name;
	
	public AdeptDataTypeFilter type;
	
	public StringFilter udtName;

}
