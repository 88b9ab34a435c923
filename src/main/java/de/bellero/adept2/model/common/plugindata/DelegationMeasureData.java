/*
 * Typed view of the settings of the delegation escalation measure. It holds three staff assignment
 * rules, one for each state a work item can be in, plus a delegation comment, each read and
 * written under the attribute name given in its annotations. All four getters are marked as system
 * data consumers, so their stored text may hold parameter references. A getter throws when a
 * reference in it cannot be resolved.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data of the
 * escalation measure delegating a work item. The delegation rules are staff assignment rules for
 * items that are not assigned, assigned or started.
 */
public interface DelegationMeasureData {

	/**
	 * Identifier of the plug-in data that this view reads.
	 */
	public static final String ID = "DelegationMeasure";

	@SystemDataConsumer
	@Attribute(name = "UnassignedDelegationRule")
	public String getUnassignedDelegationRule() throws UnresolvedParameterReferenceException;

	@AttributeSetter("UnassignedDelegationRule")
	public void setUnassignedDelegationRule(String value);

	@SystemDataConsumer
	@Attribute(name = "AssignedDelegationRule")
	public String getAssignedDelegationRule() throws UnresolvedParameterReferenceException;

	@AttributeSetter("AssignedDelegationRule")
	public void setAssignedDelegationRule(String value);

	/**
	 * No formatter is named in the annotation, so its default, BasicSystemDataFormatter, applies
	 * here and to the other rules.
	 */
	@SystemDataConsumer
	@Attribute(name = "StartedDelegationRule")
	public String getStartedDelegationRule() throws UnresolvedParameterReferenceException;

	@AttributeSetter("StartedDelegationRule")
	public void setStartedDelegationRule(String value);

	@SystemDataConsumer
	@Attribute(name = "DelegationComment")
	public String getDelegationComment() throws UnresolvedParameterReferenceException;

	@AttributeSetter("DelegationComment")
	public void setDelegationComment(String value);
}
