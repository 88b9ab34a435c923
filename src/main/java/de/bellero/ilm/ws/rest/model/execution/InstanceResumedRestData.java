/*
 * Resumed-instance payload for REST notification, adding a callback URL to the listener list.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.net.URL;

/**
 * The empty list here takes the place of the subtypes declared higher up, so this class has no
 * further subtypes.
 */
@JsonSubTypes({})
public class InstanceResumedRestData extends InstanceResumedData {

	private static final long serialVersionUID = 1L;

	public URL notificationCallback;
}
