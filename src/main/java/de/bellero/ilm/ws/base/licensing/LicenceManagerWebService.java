/*
 * Exposes the licence certificate information of a LicenceManager back end as a web service,
 * converting the back-end result into the ILM LicenceInformation model with Transformation.toIlm.
 */
package de.bellero.ilm.ws.base.licensing;

import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.LicenceInformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Web service implementation for {@link LicenceManager}.
 */
public class LicenceManagerWebService extends AbstractRootResourceWebService<LicenceManager>
{
  /**
   * Hands the back-end service and its shared metadata to the root-resource base class, which
   * provides getService and getSessionFactory to the methods below.
   */
  public LicenceManagerWebService(LicenceManager service, ServiceMetaData smd)
  {
    super(service, smd);
  }

  /**
   * Get information about the licence certificate.
   */
  @Deprecated(since = "14.4.0", forRemoval = true)
  @NotNull @Valid
  public LicenceInformation getLicenceInformation(@NotNull @Valid SessionToken session) throws ParameterException
  {
    // In this deprecated variant, the ILM session token is first turned into a back-end session
    // using the session factory, and then the same back-end query and conversion follow.
    return de.bellero.ilm.model.common.Transformation.toIlm(getService().getLicenceInformation(Transformation.fromIlm(getSessionFactory(), session)));
  }

  /**
   * Get information about the licence certificate.
   */
  @NotNull @Valid
  public LicenceInformation getLicenceInformation()
  {
    return de.bellero.ilm.model.common.Transformation.toIlm(getService().getLicenceInformation());
  }

}
