package de.bellero.adept2.extensions.odoodatasource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A connection for interaction with an Odoo database. Provides methods to
 * {@link #create(String, Map) create}, {@link #read(String, int) read},
 * {@link #write(String, int, Map) write}, {@link #unlink(String, int) delete},
 * {@link #search(String, Collection) search} etc. in Odoo.
 */
public interface OdooConnection extends AutoCloseable {

    /**
     * Creates a new Odoo object.
     *
     * @param model The name of the Odoo model/table to create the object in.
     * @param values The data for the object. Key is the name of the Odoo
     * field/column, value is its value in the object.
     * @return The ID of the newly created Odoo object.
     * @throws OdooException If an error occurred while creating the record.
     */
    public default int create(String model, Map<String, Object> values)
            throws OdooException {
        // The values map is sent as the single positional argument. The reply is cast to Integer,
        // so a non-numeric reply throws ClassCastException and a null reply throws
        // NullPointerException on unboxing.
        int ret = (Integer) execute(model, "create", Collections
                .singleton(values));
        return ret;
    }

    /**
     * Reads an Odoo object.
     *
     * @param model The name of the Odoo model/table to read from.
     * @param id The ID of the object to be read.
     * @return The read data for the object or {@code null} if nothing was
     * returned.
     * @throws OdooException If reading the object failed.
     */
    public default Object read(String model, int id)
            throws OdooException {
        // Delegates with a one-element ID collection. An empty result array yields null rather
        // than an index error.
        Object[] read = read(model, Collections.singleton(id));
        return read.length > 0 ? read[0] : null;
    }

    /**
     * Reads an Odoo object.
     *
     * @param model The name of the Odoo model/table to read from.
     * @param id The ID of the object to be read.
     * @param fields The fields/columns to be included in the result. May be
     * {@code null} for no specific fields/columns.
     * @return The read data for the object or {@code null} if nothing was
     * returned.
     * @throws OdooException If reading the object failed.
     */
    public default Object read(String model, int id,
            Collection<String> fields) throws OdooException {
        // Same as the two-argument variant: a one-element ID collection, and null when the server
        // returns no record.
        Object[] read = read(model, Collections.singleton(id),
                fields);
        return read.length > 0 ? read[0] : null;
    }

    /**
     * Reads Odoo objects.
     *
     * @param model The name of the Odoo model/table to read from.
     * @param ids The IDs of the objects to be read.
     * @return The read data for each object.
     * @throws OdooException If reading the objects failed.
     */
    public default Object[] read(String model,
            Collection<Integer> ids) throws OdooException {
        // The whole ID collection is wrapped so it reaches the server as one positional argument,
        // the list of IDs, not one argument per ID.
        Object[] ret = (Object[]) execute(model,
                "read", Collections.singleton(ids));
        return ret;
    }

    /**
     * Reads Odoo objects.
     *
     * @param model The name of the Odoo model/table to read from.
     * @param ids The IDs of the objects to be read.
     * @param fields The fields/columns to be included in the result. May be
     * {@code null} for no specific fields/columns.
     * @return The read data for each object.
     * @throws OdooException If reading the objects failed.
     */
    public default Object[] read(String model,
            Collection<Integer> ids, Collection<String> fields)
            throws OdooException {
        // Sized for the only optional keyword argument.
        Map<String, Object> options = new HashMap<>(1);

        // Without fields, the key is left out entirely rather than sent as null, so the server
        // applies its own default field selection.
        if (fields != null) {
            options.put("fields", fields);
        }

        Object[] ret = (Object[]) execute(model,
                "read", Collections.singleton(ids), options);
        return ret;
    }

    /**
     * Writes values in an Odoo object.
     *
     * @param model The name of the Odoo model/table to write the object in.
     * @param id The ID of the object whose data is to be written.
     * @param values The values to write.
     * @throws OdooException If writing the values failed.
     */
    public default void write(String model, int id,
            Map<String, Object> values) throws OdooException {
        // Sends two positional arguments, the single ID and the values map. Unlike read and
        // unlink, the ID is not wrapped in a collection here.
        execute(model, "write", Arrays.asList(id, values));
    }

    /**
     * Deletes an Odoo object.
     *
     * @param model The name of the Odoo model/table to delete the object from.
     * @param id The ID of the object to delete.
     * @throws OdooException If deleting the object failed.
     */
    public default void unlink(String model, int id)
            throws OdooException {
        unlink(model, Collections.singleton(id));
    }

    /**
     * Deletes Odoo objects.
     *
     * @param model The name of the Odoo model/table to delete the objects from.
     * @param ids The IDs of the objects to delete.
     * @throws OdooException If deleting the objects failed.
     */
    public default void unlink(String model, Collection<Integer> ids)
            throws OdooException {
        execute(model, "unlink", Collections.singleton(ids));
    }

    /**
     * Searches for Odoo objects matching a filter.
     *
     * @param model The name of the Odoo model/table to search for the objects.
     * @param domainFilter A collection of filter definitions. Each filter
     * definition is a collection of three values, the first being an Odoo field
     * name, the second a function like "=", "like", "in" etc. and the third the
     * value to compare the field value with.
     *
     * Example of formation of the {@code domainFilter} parameter in Python:
     * {@code [['is_company', '=', True]]}, that is, find all Odoo objects
     * where the field "is_company" is true.
     * @return The IDs of the found Odoo objects.
     * @throws OdooException If search failed.
     */
    public default List<Integer> search(String model,
            Collection<Object> domainFilter) throws OdooException {
        // -1 for both leaves offset and limit out of the call entirely.
        return search(model, domainFilter, -1, -1);
    }

    /**
     * Searches for Odoo objects matching a filter.
     *
     * @param model The name of the Odoo model/table to search for the objects.
     * @param domainFilter A collection of filter definitions. Each filter
     * definition is a collection of three values, the first being an Odoo field
     * name, the second a function like "=", "like", "in" etc. and the third the
     * value to compare the field value with.
     *
     * Example of formation of the {@code domainFilter} parameter in Python:
     * {@code [['is_company', '=', True]]}, that is, find all Odoo objects
     * where the field "is_company" is true.
     * @param offset The first record of the whole range to return. Set to a
     * negative value for no offset, that is, start with the very first record.
     * @param limit The maximum number of records to return. Set to a negative
     * value for no limit.
     * @return The IDs of the found Odoo objects.
     * @throws OdooException If search failed.
     */
    public default List<Integer> search(String model,
            Collection<Object> domainFilter, int offset, int limit)
            throws OdooException {
        Map<String, Object> options = new HashMap<>(2);
        // A null filter becomes an empty one, which Odoo treats as matching every record of the
        // model.
        domainFilter = domainFilter == null ? Collections.emptySet()
                : domainFilter;

        // Only negative values are omitted. Zero is passed through unchanged for both offset and
        // limit.
        if (offset >= 0) {
            options.put("offset", offset);
        }
        if (limit >= 0) {
            options.put("limit", limit);
        }

        // The filter is wrapped so that it becomes the single positional argument, not one
        // argument per filter definition.
        Object[] callResult = (Object[]) execute(model, "search",
                Collections.singleton(domainFilter), options);

        // Each returned element is cast to Integer. Any other element type fails with
        // ClassCastException.
        List<Integer> ret = Arrays.stream(callResult)
                .map(o -> (Integer) o)
                .collect(Collectors.toList());
        return ret;
    }

    /**
     * Searches for Odoo objects matching a filter.
     *
     * @param model The name of the Odoo model/table to search for the objects.
     * @param domainFilter A collection of filter definitions. Each filter
     * definition is a collection of three values, the first being an Odoo field
     * name, the second a function like "=", "like", "in" etc. and the third the
     * value to compare the field value with.
     *
     * Example of formation of the {@code domainFilter} parameter in Python:
     * {@code [['is_company', '=', True]]}, that is, find all Odoo objects
     * where the field "is_company" is true.
     * @return The found Odoo objects.
     * @throws OdooException If search failed.
     */
    public default Object[] searchRead(String model,
            Collection<Object> domainFilter) throws OdooException {
        // -1 for both leaves offset and limit out of the call.
        return searchRead(model, domainFilter, -1, -1);
    }

    /**
     * Searches for Odoo objects matching a filter.
     *
     * @param model The name of the Odoo model/table to search for the objects.
     * @param domainFilter A collection of filter definitions. Each filter
     * definition is a collection of three values, the first being an Odoo field
     * name, the second a function like "=", "like", "in" etc. and the third the
     * value to compare the field value with.
     *
     * Example of formation of the {@code domainFilter} parameter in Python:
     * {@code [['is_company', '=', True]]}, that is, find all Odoo objects
     * where the field "is_company" is true.
     * @param offset The first record of the whole range to return. Set to a
     * negative value for no offset, that is, start with the very first record.
     * @param limit The maximum number of records to return. Set to a negative
     * value for no limit.
     * @return The found Odoo objects.
     * @throws OdooException If search failed.
     */
    public default Object[] searchRead(String model,
            Collection<Object> domainFilter, int offset, int limit)
            throws OdooException {
        // A null field collection omits the fields keyword, so the server's default field
        // selection applies.
        return searchRead(model, domainFilter, offset, limit, null);
    }

    /**
     * Searches for Odoo objects matching a filter.
     *
     * @param model The name of the Odoo model/table to search for the objects.
     * @param domainFilter A collection of filter definitions. Each filter
     * definition is a collection of three values, the first being an Odoo field
     * name, the second a function like "=", "like", "in" etc. and the third the
     * value to compare the field value with.
     *
     * Example of formation of the {@code domainFilter} parameter in Python:
     * {@code [['is_company', '=', True]]}, that is, find all Odoo objects
     * where the field "is_company" is true.
     * @param offset The first record of the whole range to return. Set to a
     * negative value for no offset, that is, start with the very first record.
     * @param limit The maximum number of records to return. Set to a negative
     * value for no limit.
     * @param fields The fields/columns to be included in the result. May be
     * {@code null} for no specific fields/columns.
     * @return The found Odoo objects.
     * @throws OdooException If search failed.
     */
    public default Object[] searchRead(String model,
            Collection<Object> domainFilter, int offset, int limit,
            Collection<String> fields) throws OdooException {
        // A null filter becomes an empty one and matches every record.
        domainFilter = domainFilter == null ? Collections.emptySet()
                : domainFilter;
        // Sized for the three optional keyword arguments. Each is added only when set: offset and
        // limit when not negative, fields when not null.
        Map<String, Object> options = new HashMap<>(3);

        if (offset >= 0) {
            options.put("offset", offset);
        }
        if (limit >= 0) {
            options.put("limit", limit);
        }
        if (fields != null) {
            options.put("fields", fields);
        }

        Object[] ret = (Object[]) execute(model, "search_read",
                Collections.singleton(domainFilter), options);
        return ret;
    }

    /**
     * Returns the number of all Odoo objects in a model.
     *
     * @param model The name of the Odoo model/table to count the objects in.
     * @return The number of Odoo objects in {@code model}.
     * @throws OdooException If counting failed.
     */
    public default Integer searchCount(String model)
            throws OdooException {
        // A null filter is replaced by an empty one below, so this counts every record of the
        // model.
        return searchCount(model, null);
    }

    /**
     * Returns the number of Odoo objects matching a certain criterium.
     *
     * @param model The name of the Odoo model/table to count the objects in.
     * @param domainFilter A collection of filter definitions. Each filter
     * definition is a collection of three values, the first being an Odoo field
     * name, the second a function like "=", "like", "in" etc. and the third the
     * value to compare the field value with.
     *
     * Example of formation of the {@code domainFilter} parameter in Python:
     * {@code [['is_company', '=', True]]}, that is, count all Odoo objects
     * where the field "is_company" is true.
     * @return The number of Odoo objects in {@code model} matching
     * {@code domainFilter}.
     * @throws OdooException If counting failed.
     */
    public default Integer searchCount(String model,
            Collection<Object> domainFilter) throws OdooException {
        // The empty replacement also keeps the call from sending XML-RPC nil as the domain.
        domainFilter = domainFilter == null ? Collections.emptySet()
                : domainFilter;
        // The server's count is cast to Integer. A reply of another type fails with
        // ClassCastException.
        Integer res = (Integer) execute(model, "search_count",
                Collections.singleton(domainFilter));
        return res;
    }

    /**
     * Executes a method on an Odoo object.
     *
     * @param model The name of the Odoo model/table whose object the method is
     * to be executed.
     * @param method The method name.
     * @param arguments The arguments for the method.
     * @return The return value of the method call.
     * @throws OdooException If the method call failed.
     */
    public default Object execute(String model, String method,
            Collection<?> arguments) throws OdooException {
        // Passes null options. Implementations must accept null here, as DefaultOdooConnection
        // does by substituting an empty map.
        return execute(model, method, arguments, null);
    }

    /**
     * Executes a method on an Odoo object.
     *
     * @param model The name of the Odoo model/table whose object the method is
     * to be executed.
     * @param method The method name.
     * @param arguments The arguments for the method.
     * @param options Keyword arguments for the method.
     * @return The return value of the method call.
     * @throws OdooException If the method call failed.
     */
    public Object execute(String model, String method,
            Collection<?> arguments, Map<String, Object> options)
            throws OdooException;

    /**
     * Narrows AutoCloseable's Exception to OdooException, so try-with-resources callers only need
     * to handle OdooException.
     */
    @Override
    public void close() throws OdooException;
}
