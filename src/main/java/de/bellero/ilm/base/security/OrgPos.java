/*
 * Plain XML-typed holder of an org position ID and user name.
 */
package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlType;

@XmlType(
		name = "OrgPos")
public class OrgPos {

	public Long orgPosId;

	public String userName;

}
