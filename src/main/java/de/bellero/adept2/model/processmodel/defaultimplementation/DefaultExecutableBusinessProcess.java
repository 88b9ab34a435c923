/*
 * Holds the definition of an executable business process: its type, execution control properties,
 * a regular and a test configuration, and its input and output parameters. The constructor checks
 * the type and control properties and stores both configurations through the protected setters. It
 * then fills a parameter map keyed first by access type and then by name, with READ holding the
 * inputs and WRITE the outputs. Getters read that map and return fresh sets for whole parameter
 * groups. Equality and hashing combine the superclass result with the same five fields.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.CommonImpl;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Default implementation of an {@link ExecutableBusinessProcess}.
 * 
 */
public class DefaultExecutableBusinessProcess extends SerialisablePluginDataContainer implements ExecutableBusinessProcess
{

   private static final long                                                                       serialVersionUID = -3366486246206327210L;
   private final EBPType                                                                           type;
   private ExecutionControlProperties                                                              executionControlProperties;
   private Configuration                                                                           configuration;
   private Configuration                                                                           testConfiguration;
   /**
    * Two-level lookup: the outer key is the access type and the inner key is the parameter name;
    * the constructor fills the READ and WRITE entries.
    */
   private HashMap<AccessType, HashMap<String,ProcessModelParameter>> parameters;

   
   public DefaultExecutableBusinessProcess(EBPType type, ExecutionControlProperties executionControlProperties, Configuration configuration, Configuration testConfiguration, Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData, Map<String, String> userAttributes)
   {
      super(pluginData, userAttributes);
      ArgChecks.notNull(type, "type");
      ArgChecks.notNull(executionControlProperties, "executionControlProperties");
      this.type = type;
      this.executionControlProperties = executionControlProperties;
      // Both configurations go through the setters, so each is stored as a new
      // DefaultConfiguration built from the argument rather than as the caller's object itself.
      this.setConfiguration(configuration);
      this.setTestConfiguration(testConfiguration);

      // init parameter maps
      this.parameters = new HashMap<AccessType, HashMap<String,ProcessModelParameter>>();
      // The outer map must exist before these calls, because setParameters hands it to
      // CommonImpl.setParameters.
      this.setParameters(AccessType.READ, inputParameters);
      this.setParameters(AccessType.WRITE, outputParameters);
   }

   @Override
   public EBPType getType()
   {
      return this.type;
   }

   @Override
   public ExecutionControlProperties getExecutionControlProperties()
   {
      return this.executionControlProperties;
   }

   @Override
   public Configuration getConfiguration()
   {
      return this.configuration;
   }

   /**
    * Replaces the stored configuration with a new DefaultConfiguration constructed from the
    * argument; getConfiguration returns that object, not the one passed in.
    */
   protected void setConfiguration(Configuration configuration)
   {
      this.configuration = new DefaultConfiguration(configuration);
   }

   @Override
   public Configuration getTestConfiguration()
   {
      return this.testConfiguration;
   }

   protected void setTestConfiguration(Configuration testConfiguration)
   {
      this.testConfiguration = new DefaultConfiguration(testConfiguration);
   }

   @Override
   public ProcessModelParameter getParameter(String name, AccessType accessType)
   {
      ArgChecks.notNull(name, "name");
      ArgChecks.oneOf(accessType, "accessType", AccessType.activityRelatedValues());
      // Looks up the name in the inner map, so a name with no entry for this access type yields
      // null.
      return this.parameters.get(accessType).get(name);
   }

   @Override
   public Set<ProcessModelParameter> getParameters(AccessType accessType)
   {
      ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
      // A new HashSet is returned, so adding to or removing from the result leaves the stored
      // parameters unchanged.
      return new HashSet<ProcessModelParameter>(this.parameters.get(accessType).values());
   }

   protected void setParameters(AccessType accessType, Collection<ProcessModelParameter> parameters)
   {
      ArgChecks.oneOf(accessType, "accessType", AccessType.READ, AccessType.WRITE);
      CommonImpl.setParameters(this.parameters, accessType, parameters);
   }

   @Override
   public String toLocalisedString(LocalisationFactory locFac, Locale loc)
   {
      ExecutableBusinessProcess ebp = this;
      // A localised view is requested only when both factory and locale are given and the locale
      // is not the root locale; otherwise this object is used directly.
      if (locFac != null && loc != null && !Locale.ROOT.equals(loc))
         ebp = locFac.createLocalisedView(ExecutableBusinessProcess.class, ebp, loc);
      // Only the enum constant name of the type is returned, read from the possibly localised
      // view.
      return String.format("%s", ebp.getType().name());
   }

   @Override
   public boolean subEquals(Object obj)
   {
      boolean ret = super.subEquals(obj);
      if (!ret)
         return ret;
      // Reached only when the superclass comparison succeeded; the cast assumes that this check
      // guarantees obj is of this class.
      DefaultExecutableBusinessProcess other = (DefaultExecutableBusinessProcess) obj;
      ret &= type == other.type;
      ret &= Objects.equals(executionControlProperties, other.executionControlProperties);
      ret &= Objects.equals(configuration, other.configuration);
      ret &= Objects.equals(testConfiguration, other.testConfiguration);
      ret &= Objects.equals(parameters, other.parameters);

      return ret;
   }

   @Override
   public int subHashCode()
   {
      // Feeds exactly the fields that subEquals compares, which keeps the two methods consistent.
      HashCalc hash = new HashCalc(this.getClass());
      hash.feed(super.subHashCode());
      hash.feed(this.type);
      hash.feed(this.executionControlProperties);
      hash.feed(this.configuration);
      hash.feed(this.testConfiguration);
      hash.feed(this.parameters);
      return hash.hashCode();
   }

}
