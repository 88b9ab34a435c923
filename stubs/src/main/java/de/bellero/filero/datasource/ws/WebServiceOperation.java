// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource.ws;

/**
 * The operations of a FILERO connection that are reported to a {@link WebServiceCallListener}.
 */
public enum WebServiceOperation
{
	authenticate,
	getRecord,
	getRecords,
	newRecord,
	setRecord,
	deleteRecord,
	MoveRecord,
	addDocument,
	globalSearch,
	findAll,
	getArchiveNodeId,
	getArchiveNodePath,
	openBinaryStream,
	openTextStream,
	setBinaryStream,
	setTextStream,
	getUser,
	getUsers,
	getUserGroup,
	getUserGroups,
	getCatalog,
	getFileroClass
}
