/*
 * Post-processes a generated OpenAPI document by rewriting its human-readable texts and URLs
 * through replacement maps from OpenApiVariables, and by hiding operations on model-types paths.
 * filterOpenAPI rewrites the document-level parts and filterOperation rewrites each kept
 * operation. The replace methods walk the model tree (operations, parameters, bodies, responses,
 * headers, media types, schemas, examples, callbacks) and skip null nodes. Every text change goes
 * through the static replaceAll, which reads a value through a getter, applies each map entry and
 * writes the result back through the setter. Schemas also lose their "object" type when they are
 * empty objects built only from composition keywords.
 */
package de.bellero.ilm.ws.rest.base.service.openapi;

import de.bellero.adept2.base.communication.rest.OpenApiVariables;

import io.swagger.v3.core.filter.AbstractSpecFilter;
import io.swagger.v3.core.model.ApiDescription;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.examples.Example;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public class OpenApiFilter extends AbstractSpecFilter {

    /**
     * Rewrites info, servers, external docs and components, then lets the base filter decide what
     * to return.
     */
    @Override
    public Optional<OpenAPI> filterOpenAPI(OpenAPI openApi, Map<String, List<String>> params,
        Map<String, String> cookies, Map<String, List<String>> headers) {
        replaceOpenApi(openApi);
        replaceExternalDoc(openApi.getExternalDocs());
        return super.filterOpenAPI(openApi, params, cookies, headers);
    }

    @Override
    public Optional<Operation> filterOperation(Operation operation, ApiDescription api, Map<String, List<String>> params,
        Map<String, String> cookies, Map<String, List<String>> headers) {
        Optional<Operation> ret;
        // The test has no leading slash, so both "/a/model-types" and "/amodel-types" match.
        if (api.getPath().endsWith("model-types")) {
            // operations on the model-types path are left out of the output
            ret = Optional.empty();
        } else {
            replaceOperation(operation);
            ret = super.filterOperation(operation, api, params, cookies, headers);
        }
        return ret;
    }

    /**
     * Rewrites the operation's texts and its parameters, request body and responses, then descends
     * into its callbacks. A callback holds whole path items, so each of their operations is passed
     * back into this method and nested callbacks are rewritten too.
     */
    protected void replaceOperation(final Operation operation) {
        if (operation == null) {
            return;
        }
        replaceAll(operation::getSummary, operation::setSummary, OpenApiVariables.variousRepl);
        replaceAll(operation::getDescription, operation::setDescription, OpenApiVariables.variousRepl);
        replaceExternalDoc(operation.getExternalDocs());
        replaceValues(operation.getParameters(), p -> replaceParameter(p));
        replaceRequestBody(operation.getRequestBody());
        replaceValues(operation.getResponses(), r -> replaceResponse(r));
        Map<String, io.swagger.v3.oas.models.callbacks.Callback> callbacks = operation.getCallbacks();
        if (callbacks != null) {
            Collection<io.swagger.v3.oas.models.PathItem> pItems;
            Map<PathItem.HttpMethod, Operation> cpOps;
            // Each callback maps an expression to a PathItem, and readOperationsMap yields that
            // item's operations keyed by HTTP method.
            for (io.swagger.v3.oas.models.callbacks.Callback cb : callbacks.values()) {
                pItems = cb.values();
                if (pItems != null) {
                    for (PathItem pItem : pItems) {
                        cpOps = pItem.readOperationsMap();
                        if (cpOps != null) {
                            for (Operation cbOp : cpOps.values()) {
                                replaceOperation(cbOp);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Document-level counterpart of replaceOperation; operations under paths are not touched here.
     */
    protected void replaceOpenApi(final OpenAPI openApi) {
        if (openApi == null) {
            return;
        }
        replaceInfo(openApi.getInfo());
        replaceExternalDoc(openApi.getExternalDocs());
        replaceValues(openApi.getServers(), s -> replaceServer(s));
        replaceComponents(openApi.getComponents());
    }

    protected void replaceInfo(final Info info) {
        if (info == null) {
            return;
        }
        replaceAll(info::getTitle, info::setTitle, OpenApiVariables.variousRepl);
        replaceAll(info::getDescription, info::setDescription, OpenApiVariables.variousRepl);
    }

    protected void replaceExternalDoc(final ExternalDocumentation extDoc) {
        if (extDoc == null) {
            return;
        }
        replaceAll(extDoc::getDescription, extDoc::setDescription, OpenApiVariables.variousRepl);
        // Descriptions use the text map, while URLs use the separate extDocRepl map.
        replaceAll(extDoc::getUrl, extDoc::setUrl, OpenApiVariables.extDocRepl);
    }

    protected void replaceServer(final Server server) {
        if (server == null) {
            return;
        }
        replaceAll(server::getDescription, server::setDescription, OpenApiVariables.variousRepl);
        // Server URLs are rewritten with the same map as external documentation URLs.
        replaceAll(server::getUrl, server::setUrl, OpenApiVariables.extDocRepl);
    }

    protected void replaceComponents(final Components components) {
        if (components == null) {
            return;
        }
        // Collects every named schema and, transitively, the schemas of their properties, so
        // nested property descriptions and examples are rewritten too.
        Map<String, Schema> schemaMap = components.getSchemas();
        if (schemaMap != null && !schemaMap.isEmpty()) {
            // The list starts at twice the number of top-level schemas to leave room for the
            // nested ones appended below.
            List<Schema> schemas = new ArrayList<>(2 * schemaMap.size());
            schemas.addAll(schemaMap.values());
            int i = 0;
            // The list grows while it is walked, so appended property schemas are visited in turn.
            // Example: component A whose property b has a property c gives [A], then [A, b], then
            // [A, b, c]. Only properties are followed, not items or composition members, and a
            // schema reached twice is processed twice.
            while (i < schemas.size()) {
                schemaMap = schemas.get(i++).getProperties();
                if (schemaMap != null && !schemaMap.isEmpty()) {
                    schemas.addAll(schemaMap.values());
                }
            }
            replaceValues(schemas, s -> replaceSchemaAdaptType(s));
        }
        replaceValues(components.getResponses(), r -> replaceResponse(r));
        replaceValues(components.getParameters(), p -> replaceParameter(p));
        replaceValues(components.getExamples(), e -> replaceExample(e));
        replaceValues(components.getRequestBodies(), b -> replaceRequestBody(b));
        replaceValues(components.getHeaders(), h -> replaceHeader(h));
    }

    protected void replaceParameter(final Parameter parameter) {
        if (parameter == null) {
            return;
        }
        replaceAll(parameter::getDescription, parameter::setDescription, OpenApiVariables.variousRepl);
        replaceSchemaAdaptType(parameter.getSchema());
        replaceValues(parameter.getExamples(), e -> replaceExample(e));
        replaceValues(parameter.getContent(), t -> replaceMediaType(t));
    }

    protected void replaceRequestBody(final RequestBody body) {
        if (body == null) {
            return;
        }
        replaceAll(body::getDescription, body::setDescription, OpenApiVariables.variousRepl);
        replaceValues(body.getContent(), t -> replaceMediaType(t));
    }

    protected void replaceResponse(final ApiResponse response) {
        if (response == null) {
            return;
        }
        replaceAll(response::getDescription, response::setDescription, OpenApiVariables.variousRepl);
        replaceValues(response.getContent(), t -> replaceMediaType(t));
        replaceValues(response.getHeaders(), h -> replaceHeader(h));
    }

    /**
     * Rewrites the description and a String example, then clears a redundant object type on
     * composed schemas.
     */
    protected void replaceSchemaAdaptType(final Schema<?> schema) {
        if (schema == null) {
            return;
        }
        replaceAll(schema::getDescription, schema::setDescription, OpenApiVariables.variousRepl);
        // An example can be any object, so only String examples are rewritten; others stay as they
        // are.
        replaceAllStrings(schema::getExample, schema::setExample, OpenApiVariables.variousRepl);
        removeObjectTypeFromComposed(schema);
    }

    protected void replaceExample(final Example example) {
        if (example == null) {
            return;
        }
        replaceAll(example::getSummary, example::setSummary, OpenApiVariables.variousRepl);
        replaceAll(example::getDescription, example::setDescription, OpenApiVariables.variousRepl);
        // As with schema examples, only a String value is rewritten.
        replaceAllStrings(example::getValue, example::setValue, OpenApiVariables.variousRepl);
    }

    protected void replaceHeader(final Header header) {
        if (header == null) {
            return;
        }
        replaceAll(header::getDescription, header::setDescription, OpenApiVariables.variousRepl);
        replaceSchemaAdaptType(header.getSchema());
        replaceValues(header.getExamples(), e -> replaceExample(e));
        replaceValues(header.getContent(), t -> replaceMediaType(t));
    }

    protected void replaceMediaType(final MediaType type) {
        if (type == null) {
            return;
        }
        replaceSchemaAdaptType(type.getSchema());
        replaceValues(type.getExamples(), e -> replaceExample(e));
    }

    /**
     * Clears the type of a schema that is an empty "object" and also uses not, allOf, anyOf or
     * oneOf. Example: {type: object, allOf: [A, B]} becomes {allOf: [A, B]}; {type: object,
     * properties: {x}, allOf: [A]} keeps its type, as do schemas of any other type.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void removeObjectTypeFromComposed(Schema schema) {
        Schema not = schema.getNot();
        List<Schema> allOf = schema.getAllOf();
        List<Schema> anyOf = schema.getAnyOf();
        List<Schema> oneOf = schema.getOneOf();
        Map<?,?> properties = schema.getProperties();
        Object addProps = schema.getAdditionalProperties();
        // additionalProperties may be a Boolean, a Schema or a Map; only null or an empty Map
        // count as absent here.
        boolean isEmptyObject = (properties == null || properties.isEmpty()) &&
            (addProps == null || (addProps instanceof Map && ((Map<?,?>) addProps).isEmpty())) &&
            "object".equals(schema.getType());
        if (isEmptyObject && (not != null ||
            (allOf != null && !allOf.isEmpty()) ||
            (anyOf != null && !anyOf.isEmpty()) ||
            (oneOf != null && !oneOf.isEmpty()))) {
            schema.type(null);
        }
    }

    /**
     * Applies the consumer to each map value; keys are ignored and null or empty maps are skipped.
     */
    private <V> void replaceValues(final Map<String, V> map, final Consumer<V> replaceValue) {
        if (map != null && !map.isEmpty()) {
            replaceValues(map.values(), replaceValue);
        }
    }

    private <V> void replaceValues(final Collection<V> collection, final Consumer<V> replaceValue) {
        if (collection != null && !collection.isEmpty()) {
            collection.forEach(v -> replaceValue.accept(v));
        }
    }

    /**
     * Calls the getter twice, once for the type test and once inside replaceAll, so it has to
     * return the same object both times.
     */
    private void replaceAllStrings(final Supplier<Object> from, final Consumer<String> to,
        final Map<String, String> replMap) {
        if (from != null && (from.get() instanceof String)) {
            replaceAll(() -> (String) from.get(), to, replMap);
        }
    }

    /**
     * Returns the rewritten value, or null without calling the setter when a map, getter or setter
     * is missing or the current value is null. Otherwise the setter is called even if no key
     * matched.
     */
    public static String replaceAll(final Supplier<String> from, final Consumer<String> to,
        final Map<String, String> replMap) {
        String ret = null;
        if (replMap == null || from == null || to == null) {
            return ret;
        }
        ret = from.get();
        if (ret == null) {
            return ret;
        }
        // Entries are applied in the map's iteration order, and each one sees the output of the
        // ones before it.
        for (Map.Entry<String, String> replacement : replMap.entrySet()) {
            if (ret.contains(replacement.getKey())) {
                // Keys are matched literally through Pattern.quote, but values use
                // String.replaceAll's replacement syntax, where $ and backslash are special.
                // Example: "Use FOO" with FOO mapped to bar becomes "Use bar".
                ret = ret.replaceAll(Pattern.quote(replacement.getKey()), replacement.getValue());
            }
        }
        to.accept(ret);
        return ret;
    }
}
