package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelExpressionEvaluation;
import de.bellero.adept2.core.resmodelmanager.XPathEvaluationException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.execution.xml.ParameterBooleanProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterDateProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterElementProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterFloatProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterIntegerProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterStringProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterUdtProviderFunction;
import de.bellero.adept2.model.execution.xml.ParameterUriProviderFunction;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.xml.SaxonImport;
import de.bellero.adept2.model.resourcemodel.xml.XmlExport;
import de.bellero.adept2.model.resourcemodel.xml.XmlImport;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.sxpath.AbstractStaticContext;

import org.w3c.dom.Document;

/**
 * Implementation of the resource model explorer. This class offers queries to retrieve resources and other
 * information from the resource model by an XML-based XPath API.
 */
public class DefaultResModelExplorer extends AbstractSubService<DefaultResModelManager>
    implements ResModelExplorer, ResModelExpressionEvaluation, Supplier<ParameterDataContext> {

  /**
   * Template for a connection to a simple value (string, integer, float, boolean).
   */
  static final String TEMPL_VALUE =
      "<simpleValue xmlns=\"http://bellero.com/model/resourcemodel\" isNull=\"%4$b\"><%2$s>%5$s</%2$s></simpleValue>";

  /**
   * Template for a connection to an URI.
   */
  static final String TEMPL_URI_VALUE =
      "<complexValue xmlns=\"http://bellero.com/model/resourcemodel\" isNull=\"%4$b\"><uri>%5$s</uri></complexValue>";

  /**
   * Template for a connection to a UDT value.
   */
  static final String TEMPL_UDT_VALUE =
      "<complexValue xmlns=\"http://bellero.com/model/resourcemodel\" isNull=\"%4$b\"><udtValue udtName=\"%3$s\" id=\"udt_%6$s\">%5$s</udtValue></complexValue>";

  /**
   * The qualified name of the resource nodes in the resource model.
   */
  protected final QName RESOURCE_NODE = new QName("", "http://bellero.com/model/resourcemodel", "resource");

  /**
   * The Saxon processor used.
   */
  protected final Processor processor;

  /**
   * The builder for Saxon XDM documents used.
   */
  protected final DocumentBuilder db;

  /**
   * The Saxon-DOM representation of the resource model.
   */
  protected XdmNode saxResModel;
  
  /**
   * The implementation used for un-marshaling XDM elements corresponding (roughly) to the DOM implementation of the
   * resource model.
   */
  protected final XmlImport<XdmNode> sImport;

  /**
   * The implementation used for creating corresponding in-memory model elements.
   */
  protected final ResourceModelFactory rmf;
  protected final XmlExport export;
  
  /**
   * The XPath compiler to use.
   */
  protected XPathCompiler xpc;
  
  /**
   * The process node context of the current evaluation. The registered extension functions use this bean as their
   * context, so the process node context is stored thread-locally and provided to them via {@link #get()}.
   */
  protected final ThreadLocal<ProcessNodeContext> pnc;
  
  /**
   * Creates a resource model explorer for offering the functionality of BelleRo resource model retrieval. The
   * explorer is initialized with the DOM for the resource model provided by the parameter.
   *
   * @param rmm          The resource model manager, which is the parent of this service.
   * @param domResModel  The DOM representation for the resource model to retrieve data from. Changes to the model will
   *                     be transffered to this service by {@link #modelChanged(SessionToken, Document)}.
   */
  public DefaultResModelExplorer(final DefaultResModelManager rmm, final Document domResModel,
      final ResourceModelFactory rmf, final XmlExport export) throws AbortServiceException {
    super(rmm);

    // Each explorer has its own Saxon configuration, so the extension functions bound to this
    // explorer stay local to it.
    this.processor = new Processor(Configuration.newConfiguration());
    this.db = processor.newDocumentBuilder();

    try {
      // A model that cannot be converted aborts service creation, since there is no earlier tree
      // to fall back on.
      this.saxResModel = db.build(new DOMSource(domResModel));
    } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
      final String msg = "Problems parsing the DOM representation of the resource model.";
      throw new AbortServiceException(msg, sae);
    }

    this.sImport = new SaxonImport(rmf);
    this.rmf = rmf;
    this.export = export;
    // A thread-local lets concurrent evaluations on different threads each see their own process
    // node context.
    this.pnc = new ThreadLocal<>();
  }

  @Override
  public void init() throws AbortServiceException {
    super.init();

    processor.registerExtensionFunction(new ParameterBooleanProviderFunction(this));
    processor.registerExtensionFunction(new ParameterDateProviderFunction(this));
    processor.registerExtensionFunction(new ParameterFloatProviderFunction(this));
    processor.registerExtensionFunction(new ParameterIntegerProviderFunction(this));
    processor.registerExtensionFunction(new ParameterStringProviderFunction(this));
    processor.registerExtensionFunction(new ParameterUdtProviderFunction(this));
    processor.registerExtensionFunction(new ParameterUriProviderFunction(this));
    
    // The template strings use positional arguments: 2 the element name, 3 the UDT name, 4 the
    // null flag, 5 the value and 6 the UDT ID. The simple-value template sits under the null key,
    // which HashMap permits.
    Map<ProcessConstants.AdeptDataType, String> map = new HashMap<>(3);
    map.put(null, TEMPL_VALUE);
    map.put(ProcessConstants.AdeptDataType.URI, TEMPL_URI_VALUE);
    map.put(ProcessConstants.AdeptDataType.USERDEFINED, TEMPL_UDT_VALUE);
    processor.registerExtensionFunction(new ParameterElementProviderFunction(this, db, map));
    
    // The compiler is created only after all extension functions are registered. query() needs it,
    // so no query may run before init().
    this.xpc = processor.newXPathCompiler();
    this.xpc.declareNamespace("exm", "http://bellero.com/model/execution/xml");
    this.xpc.declareNamespace("rsm", "http://bellero.com/model/resourcemodel/xml");
    this.xpc.declareNamespace("ext", "http://bellero.com/model/xpath/extension");
    this.xpc.declareNamespace("fn", "http://www.w3.org/2005/xpath-functions");
    
    final AbstractStaticContext xsc = (AbstractStaticContext) xpc.getUnderlyingStaticContext();
    // Unprefixed element names such as resource, udtValue and rootResource in every expression of
    // this class resolve to the resource model namespace only because of this default. Without it,
    // "//resource" would match nothing.
    xsc.setDefaultElementNamespace(NamespaceUri.of("http://bellero.com/model/resourcemodel"));
  }

  @Override
  public Collection<Resource> getAllResources(final SessionToken session) {
    try {
      // getResources brackets the session itself, so it is not done here.
      return getResources(session, "/rootResource/resource", false);
    } catch (final XPathEvaluationException xee) {
      final String msg = "Problems evaluating the expression for retrieving all resources.";
      throw new InternalServiceException(msg, xee);
    }
  }

  @Override
  public Collection<IdentifiedUdtValue> getAllUdts(final SessionToken session) {
    // The session is marked active for the whole retrieval and finished in finally, even when
    // unmarshalling fails.
    super.sessionActive(session);
    try {
      final List<IdentifiedUdtValue> ret = new ArrayList<>();

      for (final XdmNode rr : saxResModel.children("rootResource")) {
        for (final XdmNode udt : rr.children("udtValue")) {
          try {
            // The first UDT that cannot be unmarshalled aborts the whole listing.
            ret.add(sImport.unmarshalUdt(udt));
          } catch (final IOException ioe) {
            String msg = "Could not create the UDT value for all UDTs from XML '%1$s'.";
            msg = String.format(msg, udt);
            throw new InternalServiceException(msg, ioe);
          }
        }
      }

      // Callers get a read-only view of a list built for this call only.
      return Collections.unmodifiableCollection(ret);
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public Collection<Resource> getResources(final SessionToken session, final String xpath, final boolean includeParents)
      throws XPathEvaluationException {
    final List<Resource> ret = new ArrayList<>();
    
    super.sessionActive(session);
    try {
      // UDT names are resolved lazily by a separate query against the same model for each
      // referenced ID.
      final Function<String, String> udtName = this::getUdtNameForId;
      final Logger lgr = service.getClassSpecificJulLogger(Resource.class);
      
      for (final XdmItem item : query(xpath)) {
        // The query must yield nodes, because an atomic result fails this cast. A match inside a
        // resource is mapped to its enclosing resource, so expressions that select attributes or
        // descendants still return resources.
        XdmNode parentNode = SaxonImport.getNodeUpward(RESOURCE_NODE, (XdmNode) item);
        // Only the matched resource is unmarshalled with its sub-resources. The parents below are
        // built with false, so they contain only the chain leading to the match.
        ResourceBuilder current = sImport.unmarshalResource(parentNode, true, udtName, lgr);
        
        if (includeParents) {
          // The search starts at the parent so the matched resource is not wrapped in itself.
          parentNode = SaxonImport.getNodeUpward(RESOURCE_NODE, parentNode.getParent());
          
          // Each ancestor wraps the previous builder as a sub-resource, so the final result is the
          // outermost resource ancestor with the match nested inside. The loop stops at null or at
          // the first ancestor that is not a resource.
          while (parentNode != null && RESOURCE_NODE.equals(parentNode.getNodeName())) {
            final ResourceBuilder parentRb = sImport.unmarshalResource(parentNode, false, udtName, lgr);
            parentRb.addSubResource(current);
            current = parentRb;
            parentNode = SaxonImport.getNodeUpward(RESOURCE_NODE, parentNode.getParent());
          }
        }
        
        ret.add(current);
      }

      return Collections.unmodifiableCollection(ret);
    } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
      Throwable t = sae;
      // The unchecked variant wraps the real Saxon failure, so its cause supplies the message. The
      // full exception is logged only at INFO.
      if (sae instanceof SaxonApiUncheckedException) {
        t = sae.getCause();
      }
      if (logger.isLoggable(Level.INFO)) {
        String msg = "Problems evaluating the expression '%1$s'.";
        msg = String.format(msg, xpath);
        logger.log(Level.INFO, msg, sae);
      }
      // Only the message is passed on, so callers never receive the Saxon exception itself.
      throw new XPathEvaluationException(xpath, t.getMessage());
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public Resource getResourceForId(final SessionToken session, final String resId, boolean includeParents) {
    Resource ret = null;

    super.sessionActive(session);
    try {
      // Single quotes are doubled to keep the ID inside the XPath literal. For example, ID a'b
      // gives //resource[@id='a''b']. A null ID is formatted as the text null.
      final String xpath = String.format("//resource[@id='%1$s']", quoteForXPath(resId));
      final Collection<Resource> coll = getResources(session, xpath, includeParents);
      if (!coll.isEmpty()) {
        // When several resources share the ID, only the first result is returned, in the order the
        // query yields them. Otherwise null is returned.
        ret = coll.iterator().next();
      }

      return ret;
    } catch (final XPathEvaluationException xee) {
      String msg = "Problems evaluating the expression for retrieving the resource with ID '%1$s'.";
      msg = String.format(msg, resId);
      throw new InternalServiceException(msg, xee);
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public IdentifiedUdtValue getUdtForId(final SessionToken session, final String udtId) {
    super.sessionActive(session);
    try {
      return getUdtForId(udtId);
    } catch (final IOException ioe) {
      String msg = "Could not create the UDT value for ID '%1$s' from XML.";
      msg = String.format(msg, udtId);
      throw new InternalServiceException(msg, ioe);
    } finally {
      super.sessionFinished(session);
    }
  }

  /**
   * Internal implementation for the UDT value retrieval, which does not manage the session. XPath-related problems
   * are mapped to an {@link InternalServiceException}.
   * 
   * @param udtId  The ID of the UDT to retrieve.
   * @return  See {@link ResModelExplorer#getUdtForId(SessionToken, String)}.
   */
  protected IdentifiedUdtValue getUdtForId(final String udtId) throws IOException {
    IdentifiedUdtValue ret = null;

    final String xpath = String.format("//udtValue[@id='%1$s']", quoteForXPath(udtId));
    try {
      // evaluateSingle gives the first item or null for an empty result, so a missing UDT yields
      // null rather than an exception.
      final XdmNode udt = (XdmNode) query(xpath).evaluateSingle();

      if (udt != null) {
        ret = sImport.unmarshalUdt(udt);
      }

      return ret;
    } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
      Throwable t = sae;

      if (sae instanceof SaxonApiUncheckedException) {
        t = sae.getCause();
      }

      if (logger.isLoggable(Level.INFO)) {
        String msg = "Problems evaluating the expression for retrieving the UDT with ID '%1$s'.";
        msg = String.format(msg, xpath);
        logger.log(Level.INFO, msg, sae);
      }

      // The XPath problem becomes an unchecked service exception carrying only the message. The
      // IOException from unmarshalling still reaches the caller.
      throw new InternalServiceException(t.getMessage());
    }
  }

  /**
   * Internal helper for retrieving the type name of the UDT with the ID given.
   *
   * @param udtId  The ID of the UDT to retrieve the UDT type name for.
   *
   * @return  The UDT type name of the UDT with the ID given or {@code null} if there is no such UDT.
   */
  protected String getUdtNameForId(final String udtId) {
    String ret = null;

    final String xPath = String.format("//udtValue[@id='%1$s']", quoteForXPath(udtId));
    try {
      final XdmNode udt = (XdmNode) query(xPath).evaluateSingle();

      if (udt != null) {
        ret = sImport.unmarshalUdtName(udt);
      }

      return ret;
    } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
      Throwable t = sae;

      if (sae instanceof SaxonApiUncheckedException) {
        t = sae.getCause();
      }

      if (logger.isLoggable(Level.INFO)) {
        String msg = "Problems evaluating the expression for retrieving the UDT with ID '%1$s'.";
        msg = String.format(msg, xPath);
        logger.log(Level.INFO, msg, sae);
      }

      throw new InternalServiceException(t.getMessage());
    }
  }

  @Override
  public ResourceInstance getResourceInst(final SessionToken session, final String xpath, final boolean includeSubs)
      throws XPathEvaluationException {
    super.sessionActive(session);
    try {
      ResourceInstance ret = null;

      try {
        XdmNode curr = (XdmNode) query(xpath).evaluateSingle();

        if (curr != null) {
          curr = SaxonImport.getNodeUpward(RESOURCE_NODE, curr);
    
          final ResourceInstanceBuilder rib = rmf.createResourceInstance();
          final Function<String, String> udtName = this::getUdtNameForId;
          
          boolean firstIncludes = includeSubs;
          final Logger lgr = service.getClassSpecificJulLogger(ResourceInstance.class);
          // A do-while is used because curr is non-null on entry. The first pass unmarshals the
          // matched resource with its subs, and every later pass adds an enclosing parent,
          // innermost first.
          do {
            rib.addParentResource(sImport.unmarshalResource(curr, firstIncludes, udtName, lgr));
            firstIncludes = false;
            // The loop climbs with getParent instead of getNodeUpward. It ends at the first
            // non-resource parent, such as the document node, whose node name never equals
            // RESOURCE_NODE.
            curr = curr.getParent();
          } while (curr != null && RESOURCE_NODE.equals(curr.getNodeName()));
          
          ret = rib.build(includeSubs);
        }

        return ret;
      } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
        Throwable t = sae;

        if (sae instanceof SaxonApiUncheckedException) {
          t = sae.getCause();
        }

        if (logger.isLoggable(Level.INFO)) {
          String msg = "Problems evaluating the expression '%1$s'.";
          msg = String.format(msg, xpath);
          logger.log(Level.INFO, msg, sae);
        }

        throw new XPathEvaluationException(xpath, t.getMessage());
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public ResourceInstance getResourceInstForId(final SessionToken session, final String resId,
      final boolean includeChildren) {
    try {
      return getResourceInst(session, String.format("//resource[@id='%1$s']", quoteForXPath(resId)),
          includeChildren);
    } catch (final XPathEvaluationException xee) {
      String msg = "Problems evaluating the expression for retrieving the resource with ID '%1$s'.";
      msg = String.format(msg, resId);
      throw new InternalServiceException(msg, xee);
    }
  }
  
  @Override
  public ParameterDataContext get() {
    // Returns null when no process node context is bound to the calling thread, for example when
    // an extension function runs from a query made outside the evaluate methods. This is the
    // context the registered extension functions read.
    return Optional.ofNullable(pnc.get()).map(p -> p.getParamDataContext()).orElse(null);
  }
  
  /**
   * Replaces the resource model of this explorer by the changed one.
   *
   * @param session       The session context for which this request is issued.
   * @param domResModel  The changed model in form of an internal DOM representation.
   */
  protected void modelChanged(final SessionToken session, final Document domResModel) {
    super.sessionActive(session);
    try {
      // On failure the field keeps the previous tree, so queries continue against the old model
      // and the error is only logged. This differs from the constructor, which aborts the service.
      saxResModel = db.build(new DOMSource(domResModel));
    } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
      String msg = "Parsing the changed DOM resource model to a Saxon tree failed:\n";

      try {
        msg += XMLHelperTools.getXMLStringForDocument(domResModel);
      } catch (final IOException ioe) {
        msg += "Unable to ge the string for the resource model:\n";
        msg += StackTraceTools.stackTraceToString(ioe);
      }

      logger.log(Level.WARNING, msg, sae);
    } finally {
      super.sessionFinished(session);
    }
  }

  /**
   * Internal helper taking care of the boilerplate actually required if using a complete input document each time
   * instead of a known and fixed context item.
   *
   * @param xpath  The XPath expression to be evaluated.
   *
   * @return  The prepared XPath selector with the resource model as context item.
   *
   * @throws SaxonApiException  See {@link XPathCompiler#compile(String)} respectively
   *                            {@link net.sf.saxon.s9api.XPathExecutable#load()}.
   */
  protected XPathSelector query(final String xpath) throws SaxonApiException {
    final XPathSelector xps = xpc.compile(xpath).load();
    // The context item is the whole document, so absolute paths such as "/rootResource/resource"
    // start at the model root. The field is read on each call, so a later model change affects
    // only queries prepared afterwards.
    xps.setContextItem(saxResModel);
    return xps;
  }

  /**
   * Escapes a value to be placed within a single-quoted XPath string literal by doubling single quotes.
   *
   * @param value  The value to escape, may be {@code null}.
   *
   * @return  The escaped value or {@code null} if the value is {@code null}.
   */
  private static String quoteForXPath(final String value) {
    // This doubling is the escape for a quote inside an XPath 2.0 string literal. A value without
    // quotes comes back unchanged.
    return value == null ? null : value.replace("'", "''");
  }

  @Override
  public Collection<Resource> evaluateResources(final SessionToken session, final String xpath,
      final ProcessNodeContext pncParam, final boolean includeParents) throws XPathEvaluationException {
    // The context must be bound before the query runs, because the extension functions fetch it
    // through get() during evaluation. It is removed in finally so a reused thread never carries
    // it into a later evaluation, even if evaluation throws.
    pnc.set(pncParam);
    try {
      return getResources(session, xpath, includeParents);
    } finally {
      pnc.remove();
    }
  }

  @Override
  public RemoteIterator<List<Resource>> evaluateResourcesIterator(final SessionToken session, final String xpath,
      final ProcessNodeContext pncParam, final boolean includeParents) throws XPathEvaluationException {
    pnc.set(pncParam);
    try {
      final Collection<Resource> ret = getResources(session, xpath, includeParents);
      // All results are computed eagerly. The iterator only pages over the in-memory collection,
      // using the manager's alive times.
      return new MemoryBasedCopyingRemoteIterator<>(ret, service.REM_IT_INIT_ALIVE_TIME,
          service.REM_IT_ALIVE_TIME_EXTENSION, logger);
    } finally {
      pnc.remove();
    }
  }

  @Override
  public Collection<ResourceInstance> evaluateResourceInsts(final SessionToken session, final String xpath,
      final ProcessNodeContext pncParam, final boolean includeChildren) throws XPathEvaluationException {
    super.sessionActive(session);
    try {
      // A set is used, so equal instances from several matches collapse into one and result order
      // is not kept.
      final Collection<ResourceInstance> ret = new HashSet<>();

      pnc.set(pncParam);
      try {
        for (final XdmItem item : query(xpath)) {
          XdmNode curr = SaxonImport.getNodeUpward(RESOURCE_NODE, (XdmNode) item);

          final ResourceInstanceBuilder rib = rmf.createResourceInstance();
          final Function<String, String> udtName = this::getUdtNameForId;
          
          boolean firstIncludes = includeChildren;
          do {
            final Logger lgr = service.getClassSpecificJulLogger(ResourceInstance.class);
            rib.addParentResource(sImport.unmarshalResource(curr, firstIncludes, udtName, lgr));
            firstIncludes = false;
            curr = curr.getParent();
          } while (curr != null && RESOURCE_NODE.equals(curr.getNodeName()));
          
          ret.add(rib.build(includeChildren));
        }

        return ret;
      } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
        Throwable t = sae;
        if (sae instanceof SaxonApiUncheckedException) {
          t = sae.getCause();
        }
        if (logger.isLoggable(Level.INFO)) {
          String msg = "Problems evaluating the expression '%1$s'.";
          msg = String.format(msg, xpath);
          logger.log(Level.INFO, msg, sae);
        }
        throw new XPathEvaluationException(xpath, t.getMessage());
      } finally {
        pnc.remove();
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public RemoteIterator<List<ResourceInstance>> evaluateResourceInstsIterator(
      final SessionToken session, final String xpath, final ProcessNodeContext pncParam, final boolean includeChildren)
          throws XPathEvaluationException {
    pnc.set(pncParam);
    try {
      // evaluateResourceInsts binds and removes the same context itself, so the thread-local is
      // already empty when the iterator is built here.
      final Collection<ResourceInstance> ret = evaluateResourceInsts(session, xpath, pncParam, includeChildren);
      return new MemoryBasedCopyingRemoteIterator<>(ret, service.REM_IT_INIT_ALIVE_TIME,
          service.REM_IT_ALIVE_TIME_EXTENSION, logger);
    } finally {
      pnc.remove();
    }
  }

  @Override
  public boolean evaluateBoolean(final SessionToken session, final String xpath, final ProcessNodeContext pncParam)
      throws XPathEvaluationException {
    return (boolean) evaluateSimpleType(session, xpath, pncParam, "boolean", ConfigurationTools::parseBoolean);
  }

  @Override
  public long evaluateInteger(final SessionToken session, final String xpath, final ProcessNodeContext pncParam)
      throws XPathEvaluationException {
    return (long) evaluateSimpleType(session, xpath, pncParam, "integer", ConfigurationTools::parseInteger);
  }

  @Override
  public double evaluateFloat(final SessionToken session, final String xpath, final ProcessNodeContext pncParam)
      throws XPathEvaluationException {
    return (double) evaluateSimpleType(session, xpath, pncParam, "float", ConfigurationTools::parseFloat);
  }

  /**
   * Evaluation of an expression and retrieval of the value expected to be returned, if it can be parsed to the required
   * type.
   *
   * @param session         The session for which this request is issued.
   * @param expression      The expression to be evaluated.
   * @param pnc             Process node context which carries some information relevant for the evaluation, e.g. the
   *                        variable store and so forth.
   * @param type            Type description for the exception.
   * @param transform       Method for transforming the given String representation into the expected type.
   *
   * @return  The string result of the evaluation, converted to the type required.
   *
   * @throws XPathEvaluationException  If an error occurs while evaluating the given XPath expression, it yields no
   *                                   result or the result cannot be converted to the type required.
   */
  protected <T> T evaluateSimpleType(final SessionToken session, final String expression,
      final ProcessNodeContext pnc, final String type, final Function<String, T> transform)
          throws XPathEvaluationException {
    // evaluateString handles the session and the context binding itself. A null result means the
    // expression yielded an empty sequence.
    final String s = evaluateString(session, expression, pnc);
    if (s == null) {
      String msg = "The XPath expression '%1$s' does not yield a result at all.";
      msg = String.format(msg, expression);
      throw new XPathEvaluationException(expression, msg);
    }

    // A null from the transform is taken to mean the string could not be parsed to the requested
    // type. For example, "12" for evaluateInteger yields 12.
    final T ret = transform.apply(s);
    if (ret == null) {
      String msg = "The XPath expression '%1$s' does not yield a valid %2$s result.";
      msg = String.format(msg, expression, type);
      throw new XPathEvaluationException(expression, msg);
    }

    return ret;
  }

  @Override
  public String evaluateString(final SessionToken session, final String xpath, final ProcessNodeContext pncParam)
      throws XPathEvaluationException {
    super.sessionActive(session);
    try {
      pnc.set(pncParam);
      try {
        String ret = null;

        try {
          final XdmItem res = query(xpath).evaluateSingle();
          if (res != null) {
            ret = res.getStringValue();
          }
        } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
          Throwable t = sae;
          if (sae instanceof SaxonApiUncheckedException) {
            t = sae.getCause();
          }
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Problems evaluating XPath expression '%1$s' to String.";
            msg = String.format(msg, xpath);
            logger.log(Level.INFO, msg, sae);
          }
          throw new XPathEvaluationException(xpath, t.getMessage());
        }

        return ret;
      } finally {
        pnc.remove();
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public String evaluateXml(SessionToken session, String xpath, ProcessNodeContext pncParam)
      throws XPathEvaluationException {
    super.sessionActive(session);
    try {
      pnc.set(pncParam);
      try {
        String ret = null;

        try {
          final XdmItem res = query(xpath).evaluateSingle();
          if (res != null) {
            // A non-node item, such as a string or number, is rejected. That exception is not a
            // Saxon one, so it passes the catch below unchanged.
            if (!(res instanceof XdmNode)) {
              String msg = "The XML expression '%1$s' yields no valid XML node.";
              msg = String.format(msg, xpath);
              throw new XPathEvaluationException(msg);
            }
            // The node is serialized with default serializer properties.
            final Serializer ser = processor.newSerializer();
            ret = ser.serializeNodeToString((XdmNode) res);
          }
        } catch (final SaxonApiException | SaxonApiUncheckedException sae) {
          Throwable t = sae;
          if (sae instanceof SaxonApiUncheckedException) {
            t = sae.getCause();
          }
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Problems evaluating XPath expression '%1$s' to XML.";
            msg = String.format(msg, xpath);
            logger.log(Level.INFO, msg, sae);
          }
          throw new XPathEvaluationException(xpath, t.getMessage());
        }

        return ret;
      } finally {
        pnc.remove();
      }
    } finally {
      super.sessionFinished(session);
    }
  }
  
}
