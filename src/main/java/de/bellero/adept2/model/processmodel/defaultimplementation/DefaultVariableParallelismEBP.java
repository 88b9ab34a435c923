/*
 * Implements an executable business process of type LWP that carries a light weight process and
 * the set of indexed input parameters. Both are filled after construction through package-private
 * setters, so only code in this package can complete an instance. Equality and hashing extend the
 * superclass checks with these two values.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.HashCalc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A default implementation of the variable parallelism EBP: a light weight process that is started
 * once per value of its indexed input parameters.
 */
public class DefaultVariableParallelismEBP extends DefaultExecutableBusinessProcess implements VariableParallelismEBP
{

	private static final long				serialVersionUID		= 2961447020573866193L;

	/**
	 * Stays null until setLwp is called; toLocalisedString and subEquals both allow for that.
	 */
	protected LightWeightProcess			lwp;

	/**
	 * Never null: it starts empty, and the setter replaces a null argument with an empty set.
	 */
	protected HashSet<ProcessModelParameter>	indexedInputParameters	= new HashSet<>();

	public DefaultVariableParallelismEBP(	ExecutionControlProperties executionControlProperties, Configuration configuration,
											Configuration testConfiguration, Set<ProcessModelParameter> inputParameters,
											Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
											Map<String, String> userAttributes)
	{
		// Like every subprocess, it is a light weight process EBP.
		super(EBPType.LWP, executionControlProperties, configuration, testConfiguration, inputParameters, outputParameters, pluginData, userAttributes);
	}

	@Override
	public LightWeightProcess getLightWeightProcess()
	{
		return lwp;
	}

	@Override
	public Set<ProcessModelParameter> getIndexedInputParameters()
	{
		return Collections.unmodifiableSet(indexedInputParameters);
	}

	void setLwp(LightWeightProcess lwp)
	{
		this.lwp = lwp;
	}

	void setIndexedInputParameters(Set<ProcessModelParameter> indexedInputParameters)
	{
		// Stores a copy, so later changes to the argument set do not reach this process.
		this.indexedInputParameters = indexedInputParameters == null ? new HashSet<>() : new HashSet<>(indexedInputParameters);
	}

	@Override
	public String toLocalisedString(LocalisationFactory locFac, Locale loc)
	{
		// Without a light weight process, String.format renders the null as text: 'Variable
		// Parallelism of null'.
		return String.format("'Variable Parallelism of %s'", lwp == null ? null : lwp.toLocalisedString(locFac, loc));
	}

	@Override
	public boolean subEquals(Object obj)
	{
		boolean ret = super.subEquals(obj);
		// If the superclass finds a difference, the remaining fields are not compared.
		if (!ret)
			return ret;

		// The cast assumes super.subEquals returned true only for objects of a matching type.
		VariableParallelismEBP other = (VariableParallelismEBP) obj;
		// Compares through the getters, and Objects.equals makes two null light weight processes
		// equal.
		ret &= Objects.equals(this.getLightWeightProcess(), other.getLightWeightProcess());
		ret &= Objects.equals(this.getIndexedInputParameters(), other.getIndexedInputParameters());
		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Feeds the same two values that subEquals compares, on top of the superclass hash.
		HashCalc hash = new HashCalc(this.getClass());
		hash.feed(super.subHashCode());
		hash.feed(this.lwp);
		hash.feed(this.indexedInputParameters);
		return hash.hashCode();
	}
}
