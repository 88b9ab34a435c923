/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package de.bellero.adept2.base.globalregistry;

public interface LocalRegistry {
}
