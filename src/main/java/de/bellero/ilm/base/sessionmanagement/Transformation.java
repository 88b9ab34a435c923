/*
 * Converts between the ILM transfer objects and the ADEPT2 session-management types in both
 * directions: client session details, qualified and rich agents, session tokens with their parent
 * chains, and qualified-agent filters. Security tokens travel as gzipped Java-serialised bytes,
 * written by StreamTools.toGZippedByteArray in the toIlm methods and read back through
 * readSecurityToken in the fromIlm methods. Filter conversion walks an AttributeFactory that keeps
 * a current attribute path; each goDown or goDownCollection is paired with goUp in a finally
 * block, so the path is restored even when conversion throws. Nested session tokens are converted
 * recursively, with the parent always converted before its child.
 */
package de.bellero.ilm.base.sessionmanagement;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.core.client.AddAttrSessionFactory;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.MultipleCollFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.util.ParameterTypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URI;
import java.security.SignedObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class Transformation {

   /** Token bytes hold a serialised {@link SignedSecurityToken}, i.e. only it and its signed object are read. */
   private static final ObjectInputFilter SECURITY_TOKEN_FILTER = ObjectInputFilter.Config.createFilter(
      SignedSecurityToken.class.getName() + ";" + SignedObject.class.getName() + ";!*");

   private static SignedSecurityToken readSecurityToken(final byte[] token) throws ClassNotFoundException, IOException {
      // The stream is gunzipped before deserialising, mirroring the gzip step in toIlm, and the
      // filter must be set before readObject so that any class other than the two allowed ones is
      // rejected; such a rejection arrives as an IOException.
      try (ObjectInputStream in = new ObjectInputStream(StreamTools.wrapGzipStream(new ByteArrayInputStream(token)))) {
         in.setObjectInputFilter(SECURITY_TOKEN_FILTER);
         return (SignedSecurityToken) in.readObject();
      }
   }

   // -------------------------------------
   // ILM -> ADEPT2
   // -------------------------------------

   public static ClientSessionFactory fromIlm(final ClientSessionDetails csd) throws ClassNotFoundException, IOException {
      // Both csd and csd.agent are dereferenced, so neither may be null; the agent is converted
      // before the token is read.
      de.bellero.adept2.base.sessionmanagement.RichAgent agent = fromIlm(csd.agent);
      de.bellero.adept2.base.sessionmanagement.SignedSecurityToken secToken = readSecurityToken(csd.token);
      ClientSessionFactory ret = new DefaultClientSessionFactory(agent.getQualifiedAgent(), secToken);
      ((DefaultClientSessionFactory) ret).setAuthenticatedAgent(agent);
      // A null or empty URI list leaves the factory's caller URIs untouched.
      if (csd.callerUris != null && !csd.callerUris.isEmpty()) {
         ret.setClientURIs(csd.callerUris.toArray(new URI[csd.callerUris.size()]));
      }
      if (csd.addAttributes != null && !csd.addAttributes.isEmpty()) {
         // Wrapping happens last, so the AddAttrSessionFactory decorates the fully configured
         // factory; with any added attributes the returned object is the wrapper, not the default
         // factory.
         ret = new AddAttrSessionFactory(ret, csd.addAttributes);
      }
      return ret;
   }

   public static Pair<Long, Long> fromIlm(final QualifiedAgentIds qai) {
      // A null input yields null; otherwise the pair holds (agentId, orgPosId) in that order.
      Pair<Long, Long> ret = null;
      if (qai != null) {
         ret = new Pair<>(qai.agentId, qai.orgPosId);
      }
      return ret;
   }

   public static de.bellero.adept2.base.sessionmanagement.QualifiedAgent fromIlm(final QualifiedAgent qa) {
      de.bellero.adept2.base.sessionmanagement.QualifiedAgent ret;
      // qa must not be null; a null userSessionId selects the four-argument create, so the round
      // trip through toIlm chooses the same overload again.
      if (qa.userSessionId == null) {
         ret = de.bellero.adept2.base.sessionmanagement.QualifiedAgent.create(qa.agentId, qa.agentName, qa.orgPosId, qa.orgPosName);
      } else {
         ret = de.bellero.adept2.base.sessionmanagement.QualifiedAgent.create(qa.agentId, qa.agentName, qa.orgPosId, qa.orgPosName,
            qa.userSessionId);
      }
      return ret;
   }

   public static de.bellero.adept2.base.sessionmanagement.RichAgent fromIlm(final RichAgent ra) {
      // forLanguageTag maps "en-US" to the en_US locale; an ill-formed subtag and everything after
      // it are dropped rather than raising an error.
      Locale locale = Locale.forLanguageTag(ra.langTag);
      return new de.bellero.adept2.base.sessionmanagement.RichAgent(fromIlm(ra.agent), ra.userReadableName, ra.mailAddress, locale,
         ra.additionalAttributes);
   }

   /**
    * Unmarshals the session token via the session factory, recursively for parent sessions.
    */
   public static de.bellero.adept2.base.sessionmanagement.SessionToken fromIlm(final SessionFactory sf, final SessionToken session) throws ParameterException {
      // session.callerUris must be non-null; the array is built once and used by both the root and
      // the child branch.
      URI[] callerUris = session.callerUris.toArray(new URI[session.callerUris.size()]);
      de.bellero.adept2.base.sessionmanagement.SessionToken ret;
      if (session.parentSession == null) {
         try {
            de.bellero.adept2.base.sessionmanagement.SignedSecurityToken securityToken = readSecurityToken(session.token);
            ret = sf.unmarshalSessionToken(session.sessionId, securityToken, callerUris, session.attributes);
            // a session is taken only while its security token verifies (not after its log-off)
            sf.checkIntegrity(ret);
         } catch (IOException | ClassNotFoundException e) {
            // Deserialisation failures become a parameter error naming the token field and the
            // expected class; only the cause's class name is kept, not the exception itself.
            ParameterTypeException pte = new ParameterTypeException();
            pte.name = SessionToken.class.getName() + "." + "token";
            pte.expectedClassName = de.bellero.adept2.base.sessionmanagement.SignedSecurityToken.class.getCanonicalName();
            pte.providedClassName = null;
            pte.location = "operation";
            pte.causeClass = e.getClass().getName();
            throw pte;
         } catch (SecurityTokenIntegrityException stie) {
            // Integrity failures are reported as an access-control error rather than as a
            // parameter error.
            throw new ServiceAccessControlException("The security token of the session is invalid.", stie);
         }
      } else {
         // The recursion reaches the root first, and only the root's token is deserialised and
         // checked; each child is then unmarshalled against its already converted parent.
         de.bellero.adept2.base.sessionmanagement.SessionToken parent = fromIlm(sf, (SessionToken) session.parentSession);
         ret = sf.unmarshalChildSessionToken(parent, session.sessionId, callerUris, session.attributes);
      }
      return ret;
   }

   public static void addFilter(final FilterFactory ff, final AttributeFactory af, final String attrName, final QualifiedAgentFilter qaf,
         final Collection<Filter> filters) {
      Filter ret = fromIlm(ff, af, attrName, qaf);
      // A filter type that fromIlm does not handle yields null and is simply not added.
      if (ret != null) {
         filters.add(ret);
      }
   }

   protected static Filter fromIlm(final FilterFactory ff, final AttributeFactory af, final String attrName, final QualifiedAgentFilter qaf) {
      Filter ret = null;
      if (qaf instanceof MultipleFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         MultipleFilter<QualifiedAgent, QualifiedAgentFilter> mf = (MultipleFilter<QualifiedAgent, QualifiedAgentFilter>) qaf;
         // Each operand of the combination is converted recursively with the same attrName, so all
         // operands select under the same attribute.
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, iqaf -> fromIlm(ff, af, attrName, iqaf));
      } else if (qaf instanceof QualifiedAgentFilter.QualifiedAgentSelection) {
         if (attrName != null) { // null when selecting on the current level, e.g. for collection elements
            af.goDown(attrName);
         }
         // The finally block restores the factory's path even if conversion throws, so later
         // filters built from the same factory start at the right level.
         try {
            ret = fromIlm(ff, af, (QualifiedAgentFilter.QualifiedAgentSelection) qaf);
         } finally {
            if (attrName != null) {
               af.goUp();
            }
         }
      } else if (qaf instanceof AtomicAttributeFilter.NullComparison) {
         // A null comparison is built for attrName at the current level, without descending.
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (AtomicAttributeFilter.NullComparison) qaf);
      }
      return ret;
   }

   protected static Filter fromIlm(final FilterFactory ff, final AttributeFactory af, final QualifiedAgentFilter.QualifiedAgentSelection qas) {
      Filter ret = null;
      if (qas != null) {
         Collection<Filter> fs = new ArrayList<>(5);
         // Each agent field is matched against the getter-named attribute of the ADEPT2 qualified
         // agent, the same getters toIlm reads; the collected criteria are then handed together to
         // combineFilters.
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getAgentID"), qas.agentId, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getAgentUserName"), qas.agentName, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getOrgPositionID"), qas.orgPosId, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getOrgPositionName"), qas.orgPosName, fs);
         de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getUserSessionID"), qas.userSessionId, fs);
         ret = ff.combineFilters(true, fs);
      }
      return ret;
   }

   public static void addFilter(final FilterFactory ff, final AttributeFactory af, final String attrName, final CollectionQaFilter cqf,
         final Collection<Filter> filters) {
      Filter ret = fromIlm(ff, af, attrName, cqf);
      if (ret != null) {
         filters.add(ret);
      }
   }

   protected static Filter fromIlm(final FilterFactory ff, final AttributeFactory af, final String attrName, final CollectionQaFilter cqf) {
      Filter ret = null;
      if (cqf instanceof ContainsFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         ContainsFilter<QualifiedAgent, QualifiedAgentFilter> cf = (ContainsFilter<QualifiedAgent, QualifiedAgentFilter>) cqf;
         // A contains filter needs both the collection attribute itself and a factory for its
         // elements; element filters are converted with a null attrName, so they select directly
         // on the element level.
         Attribute attr = af.selectAttribute(attrName);
         AttributeFactory caf = af.getCollectionElementAttributeFactory(attrName);
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, cf, iqaf -> fromIlm(ff, caf, null, iqaf));
      } else if (cqf instanceof MultipleCollFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         MultipleCollFilter<QualifiedAgent, CollectionQaFilter> mcf = (MultipleCollFilter<QualifiedAgent, CollectionQaFilter>) cqf;
         // The operands of a multiple collection filter are converted recursively against the same
         // collection attribute.
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icqf -> fromIlm(ff, af, attrName, icqf));
      } else if (cqf instanceof CollectionAttributeFilter<?, ?>) {
         @SuppressWarnings("unchecked")
         CollectionAttributeFilter<QualifiedAgent, ?> caf = (CollectionAttributeFilter<QualifiedAgent, ?>) cqf;
         // goDownCollection is balanced by goUp in finally, keeping the factory's path intact on
         // failure.
         af.goDownCollection(attrName);
         try {
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
         } finally {
            af.goUp();
         }
      } else if (cqf instanceof CollectionFilter.NullCollectionComparison) {
         // The null check applies to the collection attribute itself, not to its elements.
         ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName),
            (CollectionFilter.NullCollectionComparison) cqf);
      }
      return ret;
   }

   // -------------------------------------
   // ADEPT2 -> ILM
   // -------------------------------------

   public static ClientSessionDetails toIlm(final ClientSessionFactory csf, final URI[] uris) throws IOException {
      ClientSessionDetails ret = new ClientSessionDetails();
      // Only the agent and the gzipped security token are filled; caller URIs and added attributes
      // are left unset, and uris serve only to obtain the session token.
      ret.agent = toIlm(csf.getAuthenticatedAgent());
      ret.token = StreamTools.toGZippedByteArray(csf.getSessionToken(uris).getSecurityToken());
      return ret;
   }

   public static QualifiedAgent toIlm(final de.bellero.adept2.base.sessionmanagement.QualifiedAgent qa) {
      QualifiedAgent ret = new QualifiedAgent();
      // Field-by-field mirror of fromIlm(QualifiedAgent); a null userSessionId is copied as null.
      ret.agentId = qa.getAgentID();
      ret.agentName = qa.getAgentUserName();
      ret.orgPosId = qa.getOrgPositionID();
      ret.orgPosName = qa.getOrgPositionName();
      ret.userSessionId = qa.getUserSessionID();
      return ret;
   }

   public static RichAgent toIlm(final de.bellero.adept2.base.sessionmanagement.RichAgent ra) {
      RichAgent ret = new RichAgent();
      ret.agent = toIlm(ra.getQualifiedAgent());
      ret.userReadableName = ra.getUserReadableName();
      ret.mailAddress = ra.getMailAddress();
      // Reverses the forLanguageTag call in fromIlm, so en_US becomes "en-US" again.
      ret.langTag = ra.getLocale().toLanguageTag();
      // additionalAttributes is assigned from within the lambda, which Java allows because the
      // variable ret itself is never reassigned.
      de.bellero.ilm.util.Transformation.toIlm(ra.getAdditionalAttributes(), a -> ret.additionalAttributes = a);
      return ret;
   }

   public static Session toIlmSession(final de.bellero.adept2.base.sessionmanagement.SessionToken session) {
      Session ret = new Session();
      ret.sessionId = session.getChildSessionID();
      ret.callerUris = ObjectTools.transformNullSafe(session.getChildCallingComponent(), arr -> ArrayTools.toList(arr));
      de.bellero.adept2.base.sessionmanagement.SessionToken parent = session.getParentSession();
      // The identity test ends the recursion at a session that is its own parent; for a child C
      // whose parent R returns R as its own parent, the result is Session(C) whose parentSession
      // is Session(R), and that one's parentSession stays null.
      if (session != parent) {
         ret.parentSession = toIlmSession(parent);
      }
      return ret;
   }

   public static SessionToken toIlm(final de.bellero.adept2.base.sessionmanagement.SessionToken session) throws IOException {
      SessionToken ret = new SessionToken();
      ret.sessionId = session.getChildSessionID();
      // Unlike toIlmSession, every level also carries its gzipped security token, although fromIlm
      // reads it only at the root.
      ret.token = StreamTools.toGZippedByteArray(session.getSecurityToken());
      ret.callerUris = ObjectTools.transformNullSafe(session.getChildCallingComponent(), arr -> ArrayTools.toList(arr));
      de.bellero.adept2.base.sessionmanagement.SessionToken parent = session.getParentSession();
      if (session != parent) {
         // Same identity stop as in toIlmSession, so the parent chain is copied up to the
         // self-parented session.
         ret.parentSession = toIlm(parent);
      }
      return ret;
   }

}
