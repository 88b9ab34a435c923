/*
 * Builds a LoggerContentProvider over the JVM-wide LogManager and walks its tree by name with
 * child, starting from the top-level nodes that getElements returns. All four loggers share a
 * first segment of their own, so the subtree under it holds only the nodes made here. inputChanged
 * must run before any lookup.
 */
package de.bellero.adept2.ui.loggerview.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.ui.loggerview.views.LoggerViewFilterDialog.LoggerContentProvider;
import de.bellero.adept2.ui.loggerview.views.LoggerViewFilterDialog.LoggerContentProvider.Node;

import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The filter dialog's logger tree: the dotted logger names of the log manager split into a tree whose node paths are
 * the logger names, registered loggers marked.
 */
class LoggerContentProviderTest
{
	// held so the log manager keeps the loggers
	static final Logger[] LOGGERS = { Logger.getLogger("t1tree.app.db"), Logger.getLogger("t1tree.app.ui"),
			Logger.getLogger("t1tree.app"), Logger.getLogger("t1tree.app.app") };

	/**
	 * Searches the top-level nodes when parent is null, otherwise parent's children, and returns
	 * the first node with that name; if none matches, it throws an AssertionError naming the
	 * missing node.
	 */
	static Node child(LoggerContentProvider p, Object parent, String name)
	{
		Object[] children = parent == null ? p.getElements(LogManager.getLogManager()) : p.getChildren(parent);
		for (Object c : children)
		{
			if (((Node) c).name.equals(name))
				return (Node) c;
		}
		throw new AssertionError(name + " not under " + parent);
	}

	@Test
	void loggerNamesBecomeATree()
	{
		LoggerContentProvider p = new LoggerContentProvider();
		// Reads the log manager's logger names into the tree.
		p.inputChanged(null, null, LogManager.getLogManager());

		Node top = child(p, null, "t1tree");
		Node app = child(p, top, "app");
		Node db = child(p, app, "db");
		// app has three children: db, ui and a second app.
		assertEquals(3, p.getChildren(app).length);
		// a repeated name part is a node of its own
		assertEquals("t1tree.app.app", child(p, app, "app").path);
		assertEquals("t1tree.app.db", db.path);
		// path is the full dotted name up to and including the node.
		assertEquals("t1tree.app", app.path);
		assertSame(app, p.getParent(db));
		assertTrue(p.hasChildren(app));
		assertFalse(p.hasChildren(db));
		// only registered loggers are marked, a bare path segment is not
		assertEquals("db *", db.toString());
		assertEquals("app *", app.toString());
		assertEquals("t1tree", top.toString());

		// An input that is not a LogManager is refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> p.inputChanged(null, null, "no log manager"));
	}
}
