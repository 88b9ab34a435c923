/*
 * Four values for how an operation's parameters may change; OldOperation and ActivityTemplate
 * return it.
 */
package de.bellero.adept2.model.activitymodelbak;

public enum OldParameterChangePolicy
{
    GENERIC,
    ADD_PARAMETERS,
    ADD_VIRTUAL,
    FIXED
}
