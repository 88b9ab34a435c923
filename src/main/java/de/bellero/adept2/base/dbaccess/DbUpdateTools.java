/*
 * Works out schema differences as SQL text for a single table. It reads the current foreign keys,
 * unique constraints, primary key and indexes through MetaDataTools and compares them with the
 * wanted ones. StatementBuilder then renders a drop for each current item without a match and an
 * add for each wanted item not present. Matching ignores the case of names and compares column
 * sets. updateConstraints and updateIndexes are independent, and each appends to the list it is
 * given, so one list can gather both.
 */
package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Collects the DDL statements that bring the constraints and indexes of a table to a wanted state. The current state is
 * read from the database metadata; only the differences yield statements. The statements are appended to the given
 * list (a new one where it is <tt>null</tt>), which is returned; nothing is executed.
 */
public final class DbUpdateTools {

    private DbUpdateTools() {
    }

    /**
     * Collects the statements for the constraints of the table of the primary key. A <tt>null</tt> argument leaves that
     * kind of constraint as it is; an empty collection removes all constraints of that kind.
     *
     * @param sqls
     *        The list the statements are appended to, or <tt>null</tt>.
     * @param pk
     *        The wanted primary key; it names the table.
     * @param exportedKeys
     *        The wanted foreign keys of other tables that reference the table, or <tt>null</tt>.
     * @param importedKeys
     *        The wanted foreign keys of the table, or <tt>null</tt>.
     * @param uniqueConstraints
     *        The wanted unique constraints of the table, by name and columns, or <tt>null</tt>.
     * @return The list with the statements appended: drops of foreign keys, unique constraints and primary key first,
     *         then the additions in reverse order.
     */
    public static List<String> updateConstraints(ExtendedConnection con, List<String> sqls, PrimaryKey pk,
            Collection<ForeignKey> exportedKeys, Collection<ForeignKey> importedKeys, Map<String, String[]> uniqueConstraints,
            Logger logger) throws SQLException {
        ArgChecks.notNull(con, "con");
        ArgChecks.notNull(pk, "pk");
        // Appending to the caller's list lets several calls build up one script; the same list
        // object is returned.
        List<String> ret = sqls != null ? sqls : new ArrayList<>();

        DatabaseMetaData meta = con.getMetaData();
        String catalog = con.getCatalog();
        String schema = con.getSchema();
        // The table name comes only from pk; catalog and schema are those of the connection.
        String table = pk.getTable();

        // Drops and adds are kept apart so that every drop comes before every add: a constraint
        // whose columns changed is dropped and re-added under the same name, which needs the old
        // one gone first.
        List<String> drops = new ArrayList<>();
        List<String> adds = new ArrayList<>();

        if (exportedKeys != null) {
            // Exported keys live in other tables, yet their drops and adds go into the same two
            // lists.
            ForeignKey[] current = MetaDataTools.readExportedKeys(meta, catalog, schema, table, logger);
            diffForeignKeys(con, meta, current, exportedKeys, drops, adds);
        }
        if (importedKeys != null) {
            ForeignKey[] current = MetaDataTools.readForeignKeys(meta, catalog, schema, table, logger);
            diffForeignKeys(con, meta, current, importedKeys, drops, adds);
        }

        if (uniqueConstraints != null) {
            UniqueConstraint[] current = MetaDataTools.readUniqueConstraints(con.getDatabaseName(), meta, catalog, schema, table, logger);
            Set<String> kept = new HashSet<>();
            for (UniqueConstraint uc : current) {
                // Names are looked up ignoring case. Example: a current UQ_A on (A) with a wanted
                // uq_a on (A, B) fails the column test, so UQ_A is dropped and, since it is not in
                // kept, re-added with (A, B).
                String[] wanted = get(uniqueConstraints, uc.getName());
                if (wanted != null && uc.matchesColumnSet(wanted)) {
                    kept.add(uc.getName().toLowerCase(Locale.ENGLISH));
                } else {
                    drops.add(StatementBuilder.dropConstraint(meta, false, uc));
                }
            }
            for (Map.Entry<String, String[]> entry : uniqueConstraints.entrySet()) {
                if (!kept.contains(entry.getKey().toLowerCase(Locale.ENGLISH))) {
                    // Inserting at index 0 places unique constraints ahead of the foreign-key
                    // additions already collected, each new one before the previous, so they come
                    // out in reverse map iteration order.
                    adds.add(0, StatementBuilder.addUniqueConstraint(meta, false, new UniqueConstraint(entry.getKey(), table, entry.getValue())));
                }
            }
        }

        PrimaryKey currentPk = MetaDataTools.readPrimaryKey(meta, catalog, schema, table, logger);
        // A missing name on either side counts as a match, so a current PK_T on (ID) and a wanted
        // unnamed key on (ID) produce nothing, while a wanted key on (ID, VER) produces a drop of
        // PK_T and an add.
        boolean samePk = currentPk != null && currentPk.matchesColumnSet(pk.getColumns())
                && (pk.getName() == null || currentPk.getName() == null || currentPk.getName().equalsIgnoreCase(pk.getName()));
        if (!samePk) {
            // Without a current primary key, only the add is produced.
            if (currentPk != null) {
                drops.add(StatementBuilder.dropPrimaryKey(meta, false, currentPk));
            }
            // The primary key comes first among the additions, as the foreign keys may reference it.
            adds.add(0, StatementBuilder.addPrimaryKey(meta, false, pk));
        }

        // The additions end up in this order: primary key, unique constraints, exported foreign
        // keys, then imported foreign keys.
        ret.addAll(drops);
        ret.addAll(adds);
        return ret;
    }

    /**
     * Collects the statements that bring the indexes of the table to the given set: indexes of the table that are not
     * in the set (by name) are dropped, indexes of the set that the table lacks are created.
     *
     * @param skipUniqueIndexes
     *        Whether unique indexes are left out in both directions, as the DBMS maintains them with the primary key
     *        and the unique constraints.
     * @return The list with the statements appended.
     */
    public static List<String> updateIndexes(DatabaseName dbName, List<String> sqls, DatabaseMetaData meta, String catalog,
            String schema, String tableName, Collection<Index> indexes, boolean skipUniqueIndexes, Logger logger)
            throws SQLException {
        ArgChecks.notNull(meta, "meta");
        ArgChecks.notNull(indexes, "indexes");
        List<String> ret = sqls != null ? sqls : new ArrayList<>();

        // Keyed by lower-cased name, so two wanted indexes that differ only in case collapse to
        // the later one.
        Map<String, Index> wanted = new HashMap<>();
        for (Index index : indexes) {
            if (!(skipUniqueIndexes && index.unique())) {
                wanted.put(index.getName().toLowerCase(Locale.ENGLISH), index);
            }
        }

        Set<String> existing = new HashSet<>();
        // An index with a wanted name but different columns is dropped here and, since it never
        // enters existing, recreated by the loop below, so its drop is listed before its create.
        for (Index index : MetaDataTools.readIndexes(meta, catalog, schema, tableName, logger)) {
            if (skipUniqueIndexes && index.unique()) {
                continue;
            }
            String name = index.getName().toLowerCase(Locale.ENGLISH);
            Index w = wanted.get(name);
            if (w != null && w.matchesColumnSet(index.getColumns())) {
                existing.add(name);
            } else {
                ret.add(StatementBuilder.dropIndex(dbName, meta, false, index));
            }
        }

        for (Map.Entry<String, Index> entry : wanted.entrySet()) {
            if (!existing.contains(entry.getKey())) {
                Index index = entry.getValue();
                // For an index declared with another table name, the table is set on the object
                // returned by clone() rather than on the wanted index itself.
                if (!tableName.equalsIgnoreCase(index.getTable())) {
                    index = index.clone();
                    index.setTable(tableName);
                }
                ret.add(StatementBuilder.createIndex(meta, false, index));
            }
        }
        return ret;
    }

    private static void diffForeignKeys(ExtendedConnection con, DatabaseMetaData meta, ForeignKey[] current,
            Collection<ForeignKey> wanted, List<String> drops, List<String> adds) throws SQLException {
        // Working on a copy of wanted lets matched keys be removed without changing the caller's
        // collection.
        List<ForeignKey> missing = new ArrayList<>(wanted);
        for (ForeignKey fk : current) {
            ForeignKey match = null;
            // Each current key uses up at most one wanted key, so a key listed twice in wanted but
            // present once is still added once.
            for (ForeignKey w : missing) {
                if (sameForeignKey(fk, w)) {
                    match = w;
                    break;
                }
            }
            if (match != null) {
                missing.remove(match);
            } else {
                drops.add(StatementBuilder.dropForeignKey(meta, false, fk));
            }
        }
        // All remaining wanted keys are rendered in a single addForeignKeys call; when none are
        // left, an empty array is passed.
        adds.addAll(Arrays.asList(StatementBuilder.addForeignKeys(con, false, missing.toArray(new ForeignKey[missing.size()]))));
    }

    /**
     * Two keys count as equal only if name, table and referenced table match ignoring case and
     * both column sets match; any difference means a drop and an add.
     */
    private static boolean sameForeignKey(ForeignKey a, ForeignKey b) {
        return a.getName().equalsIgnoreCase(b.getName()) && a.getTable().equalsIgnoreCase(b.getTable())
                && a.getPkTable().equalsIgnoreCase(b.getPkTable()) && a.matchesColumnSet(b.getColumns())
                && a.matchesPkColumnSet(b.getPkColumns());
    }

    /**
     * Linear, case-insensitive scan that returns the value of the first matching entry in the
     * map's iteration order, or null when none matches.
     */
    private static String[] get(Map<String, String[]> map, String name) {
        for (Map.Entry<String, String[]> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
