/*
 * Delivers one in-memory result set shared by several event sources to those sources one after
 * another, as a Callable. A source whose turn comes while the set is unconsumed receives a window
 * of rows. The window starts after the rows already consumed, and its size is that source's entry
 * in maxResults. A source that consumes its window moves the start on for the next source. call
 * returns false when interrupted or after a critical handling failure, and closes the result set
 * and the source keys on every exit.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetEventImpl;
import de.bellero.adept2.core.eventmanager.dbevents.WindowedMemoryResultSet;
import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.util.io.IoTools;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a result set shared by several event sources.
 * 
 * Basically iterates a window over the shared result set, creating an event
 * for each of the sources. A source consuming its window moves the window on
 * to the following rows.
 */
public class MemoryResultSetHandling 
implements Callable<Boolean> {

	protected final List<Serializable> sourceKeys;
	protected final MemoryResultSet resultSet;
	protected final Collection<SharingDBActEventSource> sources;
	/**
	 * Maximum window size per source, looked up by the source's ID.
	 */
	protected final Map<String,Integer> maxResults;
	protected final URI[] emUris;
	protected final String eventType;
	protected final String sourceType;
	protected final String sourceId;
	protected final String hierSrcName;
	protected final String stmtString;
	protected final Logger logger;
	
	protected MemoryResultSetHandling(List<Serializable> sourceKeys,
			MemoryResultSet resultSet,
			Collection<SharingDBActEventSource> sources,
			Map<String,Integer> maxResults,
			URI[] emUris,
			String eventType,
			String sourceType,
			String sourceId,
			String hierSrcName,
			String stmtString,
			Logger logger) {
		
		this.sourceKeys = sourceKeys;
		this.resultSet = resultSet;
		this.sources = sources;
		this.maxResults = maxResults;
		this.emUris = emUris;
		this.eventType = eventType;
		this.sourceType = sourceType;
		this.sourceId = sourceId;
		this.hierSrcName = hierSrcName;
		this.stmtString = stmtString;
		this.logger = logger;
	}
	
	@Override
	public Boolean call()
	throws Exception {

		Boolean proceed = true;
		try {
			if (this.sources != null) {
				EventHandler h;
				Event event;
				// consuming carries the consumed flag from one source to the next; totalRows
				// counts the rows consumed so far and is the start offset of the next window.
				boolean consuming = false;
				int totalRows = 0;
				// The loop also ends as soon as proceed turns false.
				for (Iterator<SharingDBActEventSource> i = this.sources.iterator(); proceed && i.hasNext();) {
					
					h = i.next();
					// Once consumption has reached the last row, each later source gets the whole
					// result set, together with consumed set to true.
					MemoryResultSet eventResultSet = (!consuming) 
							? new WindowedMemoryResultSet(this.resultSet, totalRows, maxResults.get(h.getID())) 
							: this.resultSet;
						event = new MemoryResultSetEventImpl(emUris, eventType, sourceType,
								sourceId, eventResultSet);
					// Thread.interrupted clears the interrupt flag as it reads it; the event built
					// above is then not delivered.
					if (Thread.interrupted()) {
						
						String msg = "Interrupted while handling the event '%s/%s' "
								+ "for select statement '%s'. Aborting event handling for "
								+ "the remaining event handlers.";
						msg = String.format(msg, hierSrcName, event.getID(), stmtString);
						logger.log(Level.INFO, msg);
						proceed = false;
					} else {
						try {
							consuming = h.handleEvent(event, consuming);
							// Example: with 10 rows, a first source whose window reports 4 rows
							// consumes it; 10 > 0 + 4, so totalRows becomes 4 and the next
							// source's window starts at row 4. If a consumed window reaches the
							// last row, consuming stays true.
							if (consuming && this.resultSet.getRowCount() > totalRows + eventResultSet.getRowCount()) {
								// reset consumed status, go to next rows
								totalRows += eventResultSet.getRowCount();
								consuming = false;
							}
						} catch (EventHandlingException ex) {
							String msg;
							// A critical failure stops delivery to the remaining sources; a
							// non-critical one is logged and the next source is tried with the
							// consumed flag unchanged.
							if (ex.isCritical()) {
								msg = "Handling the event '%s/%s' for select statement '%s' "
										+ "failed critically. Aborting event handling, "
										+ "polling will continue.";
								proceed = false;
							} else {
								msg = "Handling the event '%s/%s' for select statement '%s' "
										+ "failed critically. Continuing event handling, and polling.";
							}
							msg = String.format(msg, hierSrcName, event.getID(), stmtString);
							logger.log(Level.INFO, msg, ex);
						}
					}
				}
			}
			
			return proceed;
		} finally {
			// Runs on every exit, so the result set and the source keys are closed through IoTools
			// even when handling was aborted or an exception escapes.
			IoTools.closeLogged(logger, new AutoCloseable[] { resultSet });
			IoTools.closeLogged(logger, sourceKeys);
		}
	}
}
