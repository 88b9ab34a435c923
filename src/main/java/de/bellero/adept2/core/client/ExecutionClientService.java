package de.bellero.adept2.core.client;

/**
 * Client service of clients that execute activities, either with a local runtime manager
 * ({@link LocalExecutionClientService}) or with a remote one ({@link RemoteExecutionClientService}).
 */
public interface ExecutionClientService extends ClientService
{
}
