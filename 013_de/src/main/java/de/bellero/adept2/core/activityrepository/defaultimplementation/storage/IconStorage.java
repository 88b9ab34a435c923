package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

/**
 * The storage of the icons of the activity repository: their revisions and their development versions
 * in the branches.
 */
public interface IconStorage {
}
