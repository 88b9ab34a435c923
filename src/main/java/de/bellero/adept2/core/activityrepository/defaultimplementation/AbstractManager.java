package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;

/**
 * Base class for all managers of the default implementation of the activity
 * repository.
 * 
 */
abstract class AbstractManager extends AbstractSubService<DefaultActivityRepository>
{
    /**
     * This is a typed reference to the owning repository. The accessors below read through it on
     * every call instead of caching, so they see values the repository sets after constructing its
     * managers.
     */
    private final DefaultActivityRepository ar;

    /**
     * The repository passes itself here, as both the parent service and the source of storage,
     * factories and agent lookup.
     */
    protected AbstractManager(DefaultActivityRepository activityRepository)
    {
        super(activityRepository);
        ar = activityRepository;
    }

    ActivityModelFactory getModelFactory()
    {
        return ar.getModelFactory();
    }

    LocalisationFactory getLocalisationFactory()
    {
        return ar.getLocalisationFactory();
    }

    /**
     * The repository's init assigns the storage before it creates any manager, so the storage is
     * already set when a manager is constructed.
     */
    ActivityRepositoryStorage getStorage()
    {
        return ar.getStorage();
    }

    /**
     * A token that fails the integrity check surfaces as ServiceAccessControlException from the
     * repository.
     */
    QualifiedAgent getAgentFrom(SessionToken session)
    {
        return ar.getAgentFrom(session);
    }

    /**
     * Checks, whether an executable component description (ecd) was changed in
     * the given branch of the development environment.
     * 
     * @param session
     *            the session
     * @param ecName
     *            the name of the executable component description
     * @param branch
     *            the branch number of the development environment
     * 
     * @return <code>true</code> if the ecd was changed in the given branch
     */
    boolean isECDChanged(SessionToken session, String ecName, long branch)
    {
        // other branches may have smaller branch numbers, but also the information from the given branch is up to date
        if (getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch).getState() == State.IN_DEVELOPMENT)
            return true;
        else
            return false;
    }

    /**
     * Checks, whether an operation was changed in the given branch of the
     * development environment.
     * 
     * @param session
     *            the session
     * @param ecName
     *            the name of the executable component description
     * @param opName
     *            the name of the operation
     * @param branch
     *            the branch number of the development environment
     * 
     * @return <code>true</code> if the operation was changed in the given
     *         branch
     */
    boolean isOpChanged(SessionToken session, String ecName, String opName, long branch)
    {
        // other branches may have smaller branch numbers, but also the information from the given branch is up to date
        if (getStorage().getOpStorage().getDevelopmentOperation(session, ecName, opName, branch)
                .getState() == State.IN_DEVELOPMENT)
            return true;
        else
            return false;
    }

    /**
     * Checks, whether an configuration set was changed in the given branch of
     * the development environment.
     * 
     * @param session
     *            the session
     * @param csName
     *            the name of the configuration set
     * @param branch
     *            the branch number of the development environment
     * 
     * @return <code>true</code> if the configuration set was changed in the
     *         given branch
     */
    boolean isCSChanged(SessionToken session, String csName, long branch)
    {
        // other branches may have smaller branch numbers, but also the information from the given branch is up to date
        if (getStorage().getCSStorage().getDevelopmentCS(session, csName, branch).getState() == State.IN_DEVELOPMENT)
            return true;
        else
            return false;
    }

}
