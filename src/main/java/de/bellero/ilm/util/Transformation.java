/*
 * Static conversions between the adept2 layer and the ilm-facing types. Primitive timestamps and
 * counters become nullable boxes or Instants, maps and configurations are copied into ordered
 * maps, and adept2 exceptions are rewrapped as IlmException subtypes. In the reverse direction,
 * nulls turn back into default values. The second half turns ilm URI and UUID filter trees into
 * adept2 Filter objects built through a FilterFactory and an AttributeFactory. Combinators and
 * contains filters hand their inner filters back to the matching fromIlm here, while leaf
 * comparisons go to the same-named Transformation class of the filter package; the
 * AttributeFactory is stateful, so stepping into a collection with goDownCollection must be undone
 * with goUp.
 */
package de.bellero.ilm.util;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.model.scripts.ScriptException;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.MultipleCollFilter;
import de.bellero.ilm.model.filter.MultipleFilter;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.configuration2.Configuration;

public class Transformation {

   /**
    * Transforms the given long value into its corresponding
    * ilm value only if the given long value is greater than 0. Otherwise null.
    *
    * @param value the value to be transformed
    *
    * @return the transformed value of null if the value is less or equal than 0.
    */
   public static Long toIlmPositive(final long value) {
      Long ret = null;
      // Zero counts as absent as well, so 0 and -5 both yield null while 7 yields 7.
      if (0 < value) {
         ret = value;
      }

      return ret;
   }

   /**
    * Transform the given long time stamp as epoch millisecond
    * into its corresponding ilm instant.
    *
    * @param value the value as millisecond to be transformed
    *
    * @return the transformed instant or null if the value is less or equals 0.
    */
   public static Instant toInstantPositive(final long value) {
      Instant ret = null;
      if (0 < value) {
         // Example: 1500 becomes 1970-01-01T00:00:01.500Z; 0 and negative values stay null, unlike
         // toInstantPositiveOrZero below.
         ret = Instant.ofEpochMilli(value);
      }
      return ret;
   }

   /**
    * Transform the given long time stamp as epoch millisecond
    * into its corresponding ilm instant.
    *
    * @param value the value as millisecond to be transformed
    *
    * @return the transformed instant or null if the value less than 0.
    */
   public static Instant toInstantPositiveOrZero(final long value) {
      Instant ret = null;
      // Here the epoch itself is kept: 0 maps to 1970-01-01T00:00:00Z and only negative values
      // give null.
      if (0 <= value) {
         ret = Instant.ofEpochMilli(value);
      }
      return ret;
   }

   /**
    * Serialises the object through StreamTools and returns the result as a Base64 string; any
    * IOException from the StreamTools calls propagates to the caller.
    */
   public static String toIlm(Serializable serialisable) throws IOException {
      return StreamTools.toBase64(StreamTools.toInputStream(serialisable, false), false);
   }

   /**
    * Copies the map into a TreeMap so the receiving field sees keys in natural ascending order,
    * e.g. {b=2, a=1} is handed over as {a=1, b=2}. A null or empty map hands null to the consumer
    * instead of an empty map, and the consumer is called exactly once either way.
    */
   public static <K extends Comparable<? super K>, V> void toIlm(Map<K, V> map, Consumer<Map<K, V>> ilmField) {
      Map<K, V> ilmMap = null;

      if ((map != null) && !map.isEmpty()) {
         ilmMap = new TreeMap<>();
         // A null key throws NullPointerException here, because natural ordering cannot compare
         // null.
         ilmMap.putAll(map);
      }

      ilmField.accept(ilmMap);
   }

   /**
    * Same as the version above but sorted by the given comparator; keys the comparator treats as
    * equal collapse into one entry holding the value put last in the source map's iteration order,
    * and a null comparator makes TreeMap fall back to natural ordering.
    */
   public static <K, V> void toIlm(Map<K, V> map, Comparator<? super K> comp, Consumer<Map<K, V>> ilmField) {
      Map<K, V> ilmMap = null;

      if ((map != null) && !map.isEmpty()) {
         ilmMap = new TreeMap<>(comp);
         ilmMap.putAll(map);
      }

      ilmField.accept(ilmMap);
   }

   /**
    * Rebuilds an adept2 webservice ParameterException as the ilm ParameterException of matching
    * kind: missing-parameter and type errors get their own subclasses, every other kind gets the
    * base class.
    */
   public static ParameterException toIlm(de.bellero.adept2.model.communication.webservice.ParameterException pe) {
      ParameterException ret;
      if (pe instanceof de.bellero.adept2.model.communication.webservice.ParameterMissingException) {
         ret = new ParameterMissingException();
      } else if (pe instanceof de.bellero.adept2.model.communication.webservice.ParameterTypeException) {
         ret = new ParameterTypeException();
         // Only the type variant carries the class that was actually supplied; it is stored by
         // canonical name and left unset when unknown.
         Class<?> provClass = ((de.bellero.adept2.model.communication.webservice.ParameterTypeException) pe).getProvidedClass();
         if (provClass != null) {
            ((ParameterTypeException) ret).providedClassName = provClass.getCanonicalName();
         }
      } else {
         ret = new ParameterException();
      }

      ret.name = pe.getName();
      ret.message = pe.getMessage();
      // getExpectedClass must not return null here, since getCanonicalName is called on its result
      // directly; the canonical name itself is null for local and anonymous classes.
      ret.expectedClassName = pe.getExpectedClass()
                                .getCanonicalName();
      ret.location = pe.getLocation();
      // Only the cause's class name is kept, not the cause object; a missing cause leaves
      // causeClass null.
      ret.causeClass = Optional.ofNullable(pe.getCause())
                               .map(t -> t.getClass()
                                          .getName())
                               .orElse(null);
      // Copying the stack trace makes the new exception point to where the original was raised
      // instead of to this method.
      ret.setStackTrace(pe.getStackTrace());

      return ret;
   }

   /**
    * Flattens a commons Configuration into a string map, in the order its getKeys iterator returns
    * the keys. A null or empty configuration yields null, not an empty map.
    */
   public static Map<String, String> toIlm(Configuration conf) {
      Map<String, String> ret = null;
      if ((conf != null) && !conf.isEmpty()) {
         ret = new LinkedHashMap<>(conf.size());
         Iterator<String> keys = conf.getKeys();
         while (keys.hasNext()) {
            String key = keys.next();
            // Each value is read as a plain Object with a null default and handed to
            // ObjectTools.transformNullSafe together with a toString conversion.
            ret.put(key, ObjectTools.transformNullSafe(conf.get(Object.class, key, null), p -> p.toString()));
         }
         return ret;
      }

      return ret;
   }

   /**
    * Unboxes a nullable flag, treating null as false.
    */
   public static boolean fromIlmNull(Boolean value) {
      boolean ret = false;
      if (value != null) {
         ret = value;
      }

      return ret;
   }

   public static int fromIlmNull(Integer value) {
      return fromIlmNull(value, 0);
   }

   /**
    * Unboxes value, or returns nullValue when it is null; e.g. (null, -1) gives -1 and (5, -1)
    * gives 5. The one-argument version passes 0.
    */
   public static int fromIlmNull(Integer value, int nullValue) {
      int ret = nullValue;
      if (value != null) {
         ret = value;
      }

      return ret;
   }

   public static long fromIlmNull(Long value) {
      return fromIlmNull(value, 0L);
   }

   /**
    * Long counterpart of the Integer version; the one-argument form passes 0L as the default.
    */
   public static long fromIlmNull(Long value, long nullValue) {
      long ret = nullValue;
      if (value != null) {
         ret = value;
      }

      return ret;
   }

   public static long fromIlmInstant(Instant value) {
      return fromIlmInstant(value, 0L);
   }

   /**
    * Reverse of toInstantPositive: an Instant becomes epoch milliseconds, so
    * 1970-01-01T00:00:01.500Z gives 1500, and null gives nullValue (0 in the one-argument form).
    * toEpochMilli throws ArithmeticException for instants too far from the epoch to fit a long of
    * milliseconds.
    */
   public static long fromIlmInstant(Instant value, long nullValue) {
      long ret = nullValue;
      if (value != null) {
         ret = value.toEpochMilli();
      }
      return ret;
   }

   /**
    * Copies the stack trace of the ilm exception onto af and, when the ilm exception has a cause,
    * sets the ilm exception itself as af's cause. af is returned so callers can write throw
    * fromIlm(e, new X()).
    */
   public static <T extends Throwable> T fromIlm(IlmException ilm, T af) {
      if (ilm.getStackTrace() != null) {
         af.setStackTrace(ilm.getStackTrace());
      }

      if (ilm.getCause() != null) {
         // initCause throws IllegalStateException if af already has a cause, for example one
         // passed to its constructor, and IllegalArgumentException if af is ilm itself.
         af.initCause(ilm);
      }

      return af;
   }

   /**
    * Maps any Throwable to an IlmException. The checks run top to bottom and the first match wins,
    * so a class passing more than one test takes the earlier branch. IlmException instances are
    * returned unchanged, and anything unmatched, null included, reaches the WrappingException
    * branch.
    */
   public static IlmException toIlm(final Throwable t) {
      IlmException ret;
      if (t instanceof IlmException) {
         ret = (IlmException) t;
      } else if (t instanceof AbortTransactionException) {
         ret = new de.bellero.ilm.base.service.AbortTransactionException((AbortTransactionException) t);
      } else if (t instanceof ConfigurationException) {
         ret = new de.bellero.ilm.base.configuration.ConfigurationException((ConfigurationException) t);
      } else if (t instanceof ServiceNotKnownException) {
         ret = new de.bellero.ilm.base.service.ServiceNotKnownException((ServiceNotKnownException) t);
      } else if (t instanceof AbortServiceException) {
         ret = new de.bellero.ilm.base.configuration.AbortServiceException((AbortServiceException) t);
      } else if (t instanceof AuthenticationException) {
         ret = new de.bellero.ilm.base.security.AuthenticationException((AuthenticationException) t);
      } else if (t instanceof PasswordPolicyException) {
         ret = new de.bellero.ilm.base.security.PasswordPolicyException((PasswordPolicyException) t);
      } else if (t instanceof OrgModelException) {
         ret = new de.bellero.ilm.core.orgmodelmanager.OrgModelException((OrgModelException) t);
      } else if (t instanceof PolicyResolutionException) {
         ret = new de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException((PolicyResolutionException) t);
      } else if (t instanceof DataConsistencyException) {
         ret = new de.bellero.ilm.model.common.DataConsistencyException((DataConsistencyException) t);
      } else if (t instanceof InvalidDataContainerException) {
         ret = new de.bellero.ilm.model.datamanagement.InvalidDataContainerException((InvalidDataContainerException) t);
      } else if (t instanceof InvalidDataTypeException) {
         ret = new de.bellero.ilm.model.datamanagement.InvalidDataTypeException((InvalidDataTypeException) t);
      } else if (t instanceof AgentUnknownException) {
         ret = new de.bellero.ilm.model.execution.AgentUnknownException((AgentUnknownException) t);
      } else if (t instanceof InvalidActivityStateException) {
         ret = new de.bellero.ilm.model.execution.InvalidActivityStateException((InvalidActivityStateException) t);
      } else if (t instanceof WrongAgentException) {
         ret = new de.bellero.ilm.model.execution.WrongAgentException((WrongAgentException) t);
      } else if (t instanceof InvalidInstanceStateException) {
         ret = new de.bellero.ilm.model.processmodel.InvalidInstanceStateException((InvalidInstanceStateException) t);
      } else if (t instanceof InvalidTemplateStateException) {
         ret = new de.bellero.ilm.model.processmodel.InvalidTemplateStateException((InvalidTemplateStateException) t);
      } else if (t instanceof UnknownSessionException) {
         ret = new de.bellero.ilm.model.runtimeenvironment.UnknownSessionException((UnknownSessionException) t);
      } else if (t instanceof WrongRuntimeManagerException) {
         ret = new de.bellero.ilm.model.runtimeenvironment.WrongRuntimeManagerException((WrongRuntimeManagerException) t);
      } else if (t instanceof ScriptEnvironmentException) {
         ret = new de.bellero.ilm.model.scripts.ScriptEnvironmentException((ScriptEnvironmentException) t);
      } else if (t instanceof ScriptEvaluationException) {
         ret = new de.bellero.ilm.model.scripts.ScriptEvaluationException((ScriptEvaluationException) t);
      } else if (t instanceof ScriptException) {
         ret = new de.bellero.ilm.model.scripts.ScriptException((ScriptException) t);
      } else if (t instanceof de.bellero.adept2.util.DataSourceException) {
         ret = new DataSourceException((de.bellero.adept2.util.DataSourceException) t);
      } else if (t instanceof InterruptedException) {
         // InterruptedException is wrapped like the others; this method does not touch the
         // thread's interrupt flag.
         ret = new InterruptException((InterruptedException) t);
      } else if (t instanceof de.bellero.adept2.util.LockException) {
         ret = new LockException((de.bellero.adept2.util.LockException) t);
      } else if (t instanceof de.bellero.adept2.model.communication.webservice.ParameterException) {
         // Parameter errors reuse the dedicated conversion above, so the subtype and its extra
         // fields are kept.
         ret = toIlm((de.bellero.adept2.model.communication.webservice.ParameterException) t);
      } else {
         ret = new WrappingException(t);
      }

      return ret;
   }

   /**
    * Turns glob-style wildcards into SQL LIKE wildcards, so 'ab*c?' becomes 'ab%c_'. Characters
    * that are already '%' or '_' are left as they are, and a null argument throws
    * NullPointerException.
    */
   public static String convertWildcardsToSql(String likeString) {
      likeString = likeString.replace('*', '%');
      likeString = likeString.replace('?', '_');

      return likeString;
   }

   ////////////////////////////////////////////////////////////////////////
   ////                                                                ////
   ////   Helper method for transforming URI filters                   ////
   ////                                                                ////
   ////////////////////////////////////////////////////////////////////////

   public static void addFilter(FilterFactory ff, AttributeFactory af, UriFilter uf, Collection<Filter> filters) {
      // Null results are dropped, so an absent or unrecognised filter adds nothing to the list.
      Filter ret = fromIlm(ff, af, uf);
      if (ret != null) {
         filters.add(ret);
      }
   }

   /**
    * Dispatches on the filter kind. And/Or combinators go to the generic multiple-filter
    * conversion, and a UriSelection is expanded field by field; any other kind, or null, gives
    * null.
    */
   protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, UriFilter uf) {
      Filter ret = null;

      if (uf instanceof MultipleFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         MultipleFilter<URI, UriFilter> mf = (MultipleFilter<URI, UriFilter>) uf;

         // The lambda recurses back into this method for each inner filter, so nested combinators
         // of any depth are handled.
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, iuf -> fromIlm(ff, af, iuf));
      } else if (uf instanceof UriFilter.UriSelection) {
         ret = fromIlm(ff, af, (UriFilter.UriSelection) uf);
      }

      return ret;
   }

   /**
    * Builds one filter per field of the selection, each against the attribute named after the
    * matching java.net.URI getter, and combines the list with combineFilters(true, ...). A null
    * selection gives null.
    */
   protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, UriFilter.UriSelection us) {
      Filter ret = null;

      if (us != null) {
         // Capacity 16 matches the 16 selection fields below.
         Collection<Filter> fs = new ArrayList<>(16);

         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getScheme"), us.scheme, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getRawSchemeSpecificPart"), us.rawSchemeSpecificPart, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getSchemeSpecificPart"), us.schemeSpecificPart, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getRawAuthority"), us.rawAuthority, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getAuthority"), us.authority, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getRawUserInfo"), us.rawUserInfo, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getUserInfo"), us.userInfo, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getHost"), us.host, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getPort"), us.port, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getRawPath"), us.rawPath, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getPath"), us.path, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getRawQuery"), us.rawQuery, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getQuery"), us.query, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getRawFragment"), us.rawFragment, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getFragment"), us.fragment, fs);
         // The asciiString field maps to toASCIIString, the one attribute here not named getX.
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("toASCIIString"), us.asciiString, fs);

         ret = ff.combineFilters(true, fs);
      }

      return ret;
   }

   /**
    * Collection counterpart of the addFilter above, for an attribute attrName holding URIs; null
    * results are skipped in the same way.
    */
   public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, CollectionUriFilter cuf, Collection<Filter> filters) {
      Filter ret = fromIlm(ff, af, attrName, cuf);
      if (ret != null) {
         filters.add(ret);
      }
   }

   /**
    * Converts a filter over a collection-valued attribute. A contains filter tests the collection
    * attribute with inner URI filters resolved against the element attribute factory, and a
    * combinator recurses with the same attribute name. An attribute filter is evaluated inside the
    * collection, a null comparison tests the collection attribute itself, and other kinds give
    * null.
    */
   protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, CollectionUriFilter cuf) {
      Filter ret = null;

      if (cuf instanceof ContainsFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         ContainsFilter<URI, UriFilter> cf = (ContainsFilter<URI, UriFilter>) cuf;

         Attribute attr = af.selectAttribute(attrName);
         // Inner filters need a factory for the element type rather than a single attribute, since
         // a UriSelection selects several URI getters on each element.
         AttributeFactory caf = af.getCollectionElementAttributeFactory(attrName);

         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, cf, iuf -> fromIlm(ff, caf, iuf));
      } else if (cuf instanceof MultipleCollFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         MultipleCollFilter<URI, CollectionUriFilter> mcf = (MultipleCollFilter<URI, CollectionUriFilter>) cuf;

         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icuf -> fromIlm(ff, af, attrName, icuf));
      } else if (cuf instanceof CollectionAttributeFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         CollectionAttributeFilter<URI, ?> caf = (CollectionAttributeFilter<URI, ?>) cuf;

         // goDownCollection moves the shared factory into the collection, so goUp runs in finally
         // to restore it even when the conversion throws; otherwise later attributes taken from af
         // would resolve inside the collection.
         af.goDownCollection(attrName);
         try {
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
         } finally {
            af.goUp();
         }
      } else if (cuf instanceof CollectionFilter.NullCollectionComparison) {
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName), (CollectionFilter.NullCollectionComparison) cuf);
      }

      return ret;
   }

   ////////////////////////////////////////////////////////////////////////
   ////                                                                ////
   ////   Helper method for transforming UUID filters                  ////
   ////                                                                ////
   ////////////////////////////////////////////////////////////////////////

   public static void addFilter(FilterFactory ff, Attribute attr, UuidFilter uf, Collection<Filter> filters) {
      Filter ret = fromIlm(ff, attr, uf);
      if (ret != null) {
         filters.add(ret);
      }
   }

   /**
    * Delegates the whole UUID filter to the filter package, passing along that package's
    * conversion for Equality operators.
    */
   public static Filter fromIlm(FilterFactory ff, Attribute attr, UuidFilter uf) {
      Function<ComparisonOperator.Equality, de.bellero.adept2.model.filter.ComparisonOperator> opTrans = de.bellero.ilm.model.filter.Transformation::fromIlm;

      return de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, opTrans, uf);
   }

   public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, CollectionUuidFilter cuf, Collection<Filter> filters) {
      Filter ret = fromIlm(ff, af, attrName, cuf);
      if (ret != null) {
         filters.add(ret);
      }
   }

   /**
    * Same four cases as the URI collection version, in the same order.
    */
   protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, CollectionUuidFilter cuf) {
      Filter ret = null;

      if (cuf instanceof ContainsFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         ContainsFilter<UUID, UuidFilter> cf = (ContainsFilter<UUID, UuidFilter>) cuf;

         Attribute attr = af.selectAttribute(attrName);
         // Unlike a URI, a UUID element is compared as a whole, so one attribute named item is
         // taken from the element factory and reused for every inner filter.
         Attribute cAttr = af.getCollectionElementAttributeFactory(attrName)
                             .selectAttribute("item");

         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, cf, iuf -> fromIlm(ff, cAttr, iuf));
      } else if (cuf instanceof MultipleCollFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         MultipleCollFilter<UUID, CollectionUuidFilter> mcf = (MultipleCollFilter<UUID, CollectionUuidFilter>) cuf;

         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icuf -> fromIlm(ff, af, attrName, icuf));
      } else if (cuf instanceof CollectionAttributeFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         CollectionAttributeFilter<UUID, ?> caf = (CollectionAttributeFilter<UUID, ?>) cuf;

         // Same goDownCollection/goUp pairing as for URI collections; the finally returns af to
         // its original level.
         af.goDownCollection(attrName);
         try {
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
         } finally {
            af.goUp();
         }
      } else if (cuf instanceof CollectionFilter.NullCollectionComparison) {
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName), (CollectionFilter.NullCollectionComparison) cuf);
      }

      return ret;
   }
}
