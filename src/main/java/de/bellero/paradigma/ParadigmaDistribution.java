package de.bellero.paradigma;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.ItemAssessment;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.worklistmodel.PlainWorklist;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;
import de.bellero.ilm.ws.rest.model.worklistmodel.ItemAssessmentData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ItemReassessmentData;
import de.bellero.ilm.ws.rest.model.worklistmodel.Weight;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.configuration2.Configuration;

/**
 *
 * <p>The {@code ParadigmaDistribution} implementation computes the weights of worklist items
 * for the agents by issuing a REST request to the configured endpoint. This endpoint is
 * supposed to determine the weights.</p>
 *
 * <p>For an assessment, the worklist item, the preconditions, the resource instances and the
 * worklists are sent to the <em>assessment</em> path of the endpoint. For a reassessment, the
 * rejected item, its worklist and the worklists are sent to the <em>reassessment</em> path.
 * In both cases the endpoint returns a list of weights.</p>
 *
 * <p>This implementation uses the following configuration options: </p>
 * <ul>
 *   <li><b>AssessmentRestUrl:</b> The base URL of the REST endpoint implementing the assessment
 *       <em>(the endpoint provides the two paths <em>assessment</em> and <em>reassessment</em>)</em>.</li>
 *   <li><b>AssessmentRestVersion:</b> The version of the REST API to be used.</li>
 *   <li><b>BasicAuthUsername</b> and <b>BasicAuthPassword:</b> The optional credentials for basic authentication.</li>
 * </ul>
 *
 */
@ConfigurationDescription(properties = {
  @Property(name = "AssessmentRestUrl", description = "The base URL of the REST endpoint of the assessment service (the part before the last path element).", isRequired = true),
  @Property(name = "AssessmentRestVersion", defaultValue = "1.0.0", description = "The version of the REST API for the assessment to be used."),
  @Property(name = "BasicAuthUsername", defaultNull = true, description = "The username to be used for basic authentication. Leave empty to not use basic authentication."),
  @Property(name = "BasicAuthPassword", defaultNull = true, description = "The password to be used for basic authentication. Only relevant if username for basic authentication is set.")
})
public class ParadigmaDistribution extends AbstractRestStub implements ItemAssessment
{
  public static final String ID = "ParadigmaDistribution";

  public static final String CFG_ASSESSMENT_REST_URL = "AssessmentRestUrl";

  public static final String CFG_ASSESSMENT_REST_VERSION = "AssessmentRestVersion";

  public static final String CFG_BASIC_AUTH_USERNAME = "BasicAuthUsername";

  public static final String CFG_BASIC_AUTH_PASSWORD = "BasicAuthPassword";

  public static final String PATH_ASSESS = "assessment";

  public static final String PATH_REASSESS = "reassessment";

  /**
   * The lazily created object mapper shared by all instances.
   */
  protected static ObjectMapper objectMapper = null;

  /**
   * Gets the shared object mapper, creating and configuring it on first use.
   */
  protected static synchronized ObjectMapper getObjectMapper()
  {
    // Synchronized lazy creation, so concurrent first calls still create and configure only one
    // mapper that all instances share.
    if (null == objectMapper)
    {
      objectMapper = new ObjectMapper();
      // Dates and durations are written as text rather than numeric timestamps. Unknown response
      // fields are ignored instead of failing the read. The parser does not close the source
      // stream it reads from.
      objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                  .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
                  .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                  .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    }
    return objectMapper;
  }

  /**
   * The value of the authorization header for basic authentication or {@code null} if no basic authentication is used.
   */
  protected final String basicAuth;

  public ParadigmaDistribution(Configuration conf, AbstractWorklistManager wlm) throws MalformedURLException
  {
    // A malformed AssessmentRestUrl fails construction with MalformedURLException. The mapper is
    // passed as a method reference, so it is only created when first requested.
    super(new URL(conf.getString(CFG_ASSESSMENT_REST_URL)), conf.getString(CFG_ASSESSMENT_REST_VERSION), ParadigmaDistribution::getObjectMapper, wlm);
    // Basic authentication is enabled by the username alone. A password without a username is
    // never read.
    final String user = conf.getString(CFG_BASIC_AUTH_USERNAME);
    if (user != null)
    {
      String pass = ConfigurationTools.parsePasswordTolerant(conf, CFG_BASIC_AUTH_PASSWORD);
      // A missing password becomes empty, so user "a" without a password yields "a:".
      pass = String.format("%s:%s", user, (pass == null) ? "" : pass);
      // The credentials are encoded as UTF-8 and then Base64. For example, "a:b" becomes "YTpi"
      // and the header value becomes "Basic YTpi".
      pass = Base64.encodeBytes(pass.getBytes(GlobalProperties.getUtf8Charset()));
      this.basicAuth = String.format("Basic %s", pass);
    }
    else
    {
      this.basicAuth = null;
    }
  }

  // The registry is ignored; this behaves exactly like the two-argument constructor.
  public ParadigmaDistribution(Configuration conf, AbstractWorklistManager wlm, Registry reg) throws MalformedURLException
  {
    this(conf, wlm);
  }

  @Override
  public String getID()
  {
    return ID;
  }

  @Override
  public Map<UUID, Integer> assess(SessionToken session, WorklistItem item, List<String> preconditions, List<ResourceInstance> resInsts, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
  {
    // request object
    final ItemAssessmentData iad = new ItemAssessmentData();
    iad.item = Transformation.toIlm(item);
    iad.preconditions = preconditions;
    iad.resInsts = CollectionTools.transformList(resInsts, ri -> de.bellero.ilm.model.resourcemodel.Transformation.toIlm(ri, logger));
    // Only the worklists are sent; the agent keys of the map are dropped.
    iad.worklists = CollectionTools.transformMapToList(worklists, this::transformWorklist);
    // The request goes to the "assessment" path below the configured base URL.
    final Request req = this.post(PATH_ASSESS);
    if (this.basicAuth != null)
    {
      // The same header value is added to every request when credentials are configured.
      req.addHeaderParam("Authorization", this.basicAuth);
    }
    // Every path through the try block either assigns the weights or throws, so the null is never
    // returned.
    List<Weight> weights = null;
    try
    {
      // Serialising the body can throw IOException, so it sits inside the try block together with
      // the call.
      req.setBody(getJsonFor(ItemAssessmentData.class, iad));
      // response
      weights = req.getResponse(Response.Status.OK, new TypeReference<List<Weight>>() { });
    }
    catch (IOException ioe) // if creating the JSON fails
    {
      String msg = "Creating the JSON string failed for assessment of worklist item: '%s' to be sent as body via '%s'.";
      msg = String.format(msg, item.getID(), req);
      throw new InternalServiceException(msg, ioe);
    }
    catch (IlmException ie)
    {
      String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
      msg = String.format(msg, req);
      throw new InternalServiceException(msg, ie);
    }
    // The result maps the id of each returned weight to its integer weight.
    return CollectionTools.transformCollToMap(weights, w -> new Pair<>(w.id, w.weight));
  }

  /**
   * Transforms the worklist of the designated entry to its ILM representation.
   */
  protected PlainWorklist transformWorklist(Map.Entry<QualifiedAgent, Worklist<? extends WorklistItem>> entry)
  {
    return Transformation.toIlm(entry.getValue());
  }

  @Override
  public Map<UUID, Integer> reassess(SessionToken session, WorklistItem rejectedItem, Worklist<WorklistItem> worklist, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
  {

    // request object
    final ItemReassessmentData ird = new ItemReassessmentData();
    ird.rejItem = Transformation.toIlm(rejectedItem);
    ird.rejWorklist = Transformation.toIlm(worklist);
    // As for an assessment, only the worklists are sent and the agent keys are dropped.
    ird.worklists = CollectionTools.transformMapToList(worklists, this::transformWorklist);
    final Request req = this.post(PATH_REASSESS);
    if (this.basicAuth != null)
    {
      req.addHeaderParam("Authorization", this.basicAuth);
    }
    List<Weight> weights = null;
    try
    {
      req.setBody(getJsonFor(ItemReassessmentData.class, ird));
      // response handling
      weights = req.getResponse(Response.Status.OK, new TypeReference<List<Weight>>() { });
    }
    catch (IOException ioe) // if creating the JSON fails
    {
      String msg = "Creating the JSON string failed for reassessment of worklist item: '%s' to be sent as body via '%s'.";
      msg = String.format(msg, rejectedItem.getID(), req);
      throw new InternalServiceException(msg, ioe);
    }
    catch (IlmException ie)
    {
      String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
      msg = String.format(msg, req);
      throw new InternalServiceException(msg, ie);
    }
    // The result maps the id of each returned weight to its integer weight.
    return CollectionTools.transformCollToMap(weights, w -> new Pair<>(w.id, w.weight));
  }
}
