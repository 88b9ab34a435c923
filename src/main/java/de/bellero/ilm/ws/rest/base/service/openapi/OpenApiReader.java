/*
 * Builds an OpenAPI document from JAX-RS resources, extending the swagger JAX-RS reader with rules
 * of its own. setApplication has to run first: it reads the requested API level, sort flag,
 * javadoc base URL and default value replacements from the application properties and creates the
 * Enricher. read keeps only @Resource classes, and each parsed method is filtered by API level,
 * enriched with declared responses and adapted with tags, javadoc links, header notes and
 * callbacks. Tags from @Resource annotations are gathered in subResTags while methods are parsed
 * and turned into document tags after each class is read. With sorting on, tags, servers, paths
 * and component maps are put into a fixed name order.
 */
package de.bellero.ilm.ws.rest.base.service.openapi;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.reflection.ReflectionTools;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.integration.api.OpenAPIConfiguration;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;

public class OpenApiReader extends Reader {

    /**
     * Shared by all instances, so the first reader's Enricher is the only one added to the global
     * ModelConverters.
     */
    protected static final AtomicBoolean MODEL_CONVERTER_REGISTERED = new AtomicBoolean();

    /**
     * Highest API level to document; methods needing a higher level are dropped.
     */
    protected int apiLevel;

    protected boolean sorted;

    /**
     * Prefix for javadoc links; while it is null no external documentation URLs are set.
     */
    protected String javadocServletBaseUrl;

    protected Enricher enricher;

    /**
     * Tag name to description, filled by setTag and drained into the document's tags after each
     * class read.
     */
    protected final Map<String, String> subResTags = new HashMap<>();

    public OpenApiReader() {
        super();
    }

    public OpenApiReader(final OpenAPI openAPI) {
        super(openAPI);
    }

    public OpenApiReader(final OpenAPIConfiguration openApiConfiguration) {
        super(openApiConfiguration);
    }

    @Override
    public void setApplication(Application app) {
        super.setApplication(app);
        // The level and sort flag arrive as ThreadLocals, so each thread that builds a document
        // sees its own request values.
        Map<String, Object> props = app.getProperties();
        // An absent property or an unset ThreadLocal, whose get gives null, both fall back to the
        // default level, because Optional.map turns null into empty.
        apiLevel = Optional.ofNullable(props.get("OA_RequestedApiLevel"))
            .map(o -> (ThreadLocal<Integer>) o)
            .map(tl -> tl.get())
            .orElse(ApiLevel.DEFAULT_API_LEVEL.intValue());
        sorted = Optional.ofNullable(props.get("OA_RequestedSorted"))
            .map(o -> (ThreadLocal<Boolean>) o)
            .map(tl -> tl.get())
            .orElse(Boolean.FALSE);
        javadocServletBaseUrl = Optional.ofNullable(props.get("OA_JavadocServletBaseUrl"))
            .map(o -> (String) o)
            .orElse(null);
        Map<String, String> defValueRepl = Optional.ofNullable(props.get("OA_DefValueRepl"))
            .map(o -> (Map<String, String>) o)
            .orElse(Collections.emptyMap());
        enricher = new Enricher(defValueRepl);
        // Registration happens at most once per loaded class; readers created later still use
        // their own Enricher in parseMethod, but it is not added as a model converter.
        synchronized (MODEL_CONVERTER_REGISTERED) {
            if (MODEL_CONVERTER_REGISTERED.compareAndSet(false, true)) {
                ModelConverters.getInstance().addConverter(enricher);
            }
        }
    }

    @Override
    public OpenAPI read(Set<Class<?>> classes, Map<String, Object> resources) {
        // Keeps only @Resource classes in their original iteration order.
        Set<Class<?>> set = new LinkedHashSet<>(classes.size());
        for (Class<?> cls : classes) {
            if (cls.isAnnotationPresent(Resource.class)) {
                set.add(cls);
            }
        }
        OpenAPI ret = super.read(set, resources);
        if (sorted && ret != null) {
            List<Tag> tags = ret.getTags();
            if (tags != null) {
                Collections.sort(tags, new StringTools.GenericStringComparator<>(t -> t.getName()));
            }
            List<io.swagger.v3.oas.models.servers.Server> servers = ret.getServers();
            if (servers != null) {
                Collections.sort(servers, new StringTools.GenericStringComparator<>(s -> s.getUrl()));
            }
            // Reorders the paths in place when the map is a LinkedHashMap; see sort.
            sort(ret.getPaths());

            Components c = ret.getComponents();
            if (c != null) {
                sort(c.getSchemas());
                sort(c.getResponses());
                sort(c.getParameters());
                sort(c.getExamples());
                sort(c.getRequestBodies());
                sort(c.getHeaders());
                sort(c.getSecuritySchemes());
                sort(c.getLinks());
                sort(c.getCallbacks());
                sort(c.getExtensions());
            }
        }
        return ret;
    }

    @Override
    public OpenAPI read(Class<?> cls, String parentPath, String parentMethod, boolean isSubresource,
        RequestBody parentRequestBody, ApiResponses parentResponses, Set<String> parentTags,
        List<Parameter> parentParameters, Set<Class<?>> scannedResources) {
        OpenAPI ret = super.read(cls, parentPath, parentMethod, isSubresource, parentRequestBody, parentResponses,
            parentTags, parentParameters, scannedResources);
        // Points the document's external docs at the javadoc of the class just read, when a
        // javadoc base URL is set.
        setExtDocUrl(ret::getExternalDocs, ret::setExternalDocs, () -> ReflectionTools.getJavadocRefString(cls));
        // Drops the placeholder response schema from the components; the Optional chain is used
        // only for the side effect of remove.
        Optional.ofNullable(ret.getComponents())
            .map(c -> c.getSchemas())
            .map(s -> s.remove(OperationResponse.DefaultResponsePlaceholder.class.getSimpleName()));
        // Tags already in the document are removed from the pending set so they are not added
        // twice; the rest become new tags with the @Resource description.
        List<Tag> tags = ret.getTags();
        if (tags != null && !tags.isEmpty()) {
            for (Tag tag : tags) {
                subResTags.remove(tag.getName());
            }
        }
        for (Map.Entry<String, String> entry : subResTags.entrySet()) {
            Tag tag = new Tag();
            tag.name(entry.getKey()).description(entry.getValue());
            ret.addTagsItem(tag);
        }
        return ret;
    }

    /**
     * Returns null when the method's API level is above the requested one, so no operation is
     * built for it.
     */
    @Override
    protected Operation parseMethod(Class<?> cls, Method method, List<Parameter> globalParameters,
        Produces methodProduces, Produces classProduces, Consumes methodConsumes, Consumes classConsumes,
        List<SecurityRequirement> classSecurityRequirements, Optional<ExternalDocumentation> classExternalDocs, Set<String> classTags,
        List<io.swagger.v3.oas.models.servers.Server> classServers, boolean isSubresource, RequestBody parentRequestBody,
        ApiResponses parentResponses, JsonView jsonViewAnnotation, ApiResponse[] classResponses, AnnotatedMethod annotatedMethod) {
        Operation ret = null;
        if (requiredApiLevel(method)) {
            ret = super.parseMethod(cls, method, globalParameters, methodProduces, classProduces, methodConsumes, classConsumes,
                classSecurityRequirements, classExternalDocs, classTags, classServers, isSubresource, parentRequestBody,
                parentResponses, jsonViewAnnotation, classResponses, annotatedMethod);
            // The operation with id "headerData" is kept as the base reader built it, without
            // declared responses or adaptation.
            if (!"headerData".equals(ret.getOperationId())) {
                // The callback re-runs the base parse with the given response annotations instead
                // of the class responses and with method-level @Produces left out; what it is used
                // for is up to the Enricher.
                ret = enricher.addDeclaredResponses(
                    ret,
                    method,
                    classResponses,
                    r -> super.parseMethod(cls, method, globalParameters, null, classProduces, methodConsumes, classConsumes,
                        classSecurityRequirements, classExternalDocs, classTags, classServers, isSubresource, parentRequestBody,
                        parentResponses, jsonViewAnnotation, r, annotatedMethod));
                adaptOperation(method, ret);
            }
        }
        return ret;
    }

    protected boolean requiredApiLevel(final Method m) {
        ApiLevel al = m.getAnnotation(ApiLevel.class);
        if (al == null) {
            al = m.getReturnType().getAnnotation(ApiLevel.class);
        }
        if (al == null) {
            al = m.getDeclaringClass().getAnnotation(ApiLevel.class);
        }
        // Example: with a requested level of 2, a method marked 3 is excluded, while one marked 2
        // or unmarked (if the default is at most 2) is included.
        if (apiLevel >= Optional.ofNullable(al).map(l -> l.value().intValue()).orElse(ApiLevel.DEFAULT_API_LEVEL.intValue())) {
            return true;
        }
        return false;
    }

    /**
     * Order matters: setTag fills subResTags before read turns them into tags, and callbacks come
     * last because they read further paths into the document.
     */
    protected void adaptOperation(final Method m, final Operation o) {
        setTag(m, o);
        setExtDocUrl(o::getExternalDocs, o::setExternalDocs, () -> ReflectionTools.getJavadocRefString(m));
        setHeaderDataDescription(m, o);
        removeStringTypeFromCompSchema(o.getResponses());
        addCallbacks(m, o);
    }

    protected void setTag(final Method m, final Operation o) {
        Resource resource = m.getDeclaringClass().getAnnotation(Resource.class);
        if (resource == null) {
            return;
        }
        String tagName = resource.value();
        String tagDesc = resource.description();
        // Every operation of a @Resource class gets the resource's value as a tag, and the
        // description is kept for the tag entry added after the class is read.
        o.addTagsItem(tagName);
        subResTags.put(tagName, tagDesc);
    }

    /**
     * Does nothing without a base URL. If the external docs object is missing it is created,
     * attached and given a URL; if it has a URL, that URL is replaced.
     */
    protected void setExtDocUrl(final Supplier<ExternalDocumentation> extDocSupp,
        final Consumer<ExternalDocumentation> extDocCons,
        final Supplier<String> javadocRefString) {
        if (javadocServletBaseUrl != null) {
            ExternalDocumentation extDoc = extDocSupp.get();
            // An existing object with a null URL is left alone.
            if (extDoc == null || extDoc.getUrl() != null) {
                if (extDoc == null) {
                    extDoc = new ExternalDocumentation();
                    extDocCons.accept(extDoc);
                }
                // The URL is base plus reference string with no separator added, so the base must
                // end in whatever the reference expects.
                StringBuilder sb = new StringBuilder(javadocServletBaseUrl);
                sb.append(javadocRefString.get());
                extDoc.setUrl(sb.toString());
            }
        }
    }

    protected void setHeaderDataDescription(final Method m, final Operation o) {
        // No method, no @Resource or explicit header parameters all mean no note is added.
        boolean explicitHeaders = Optional.ofNullable(m)
            .map(me -> me.getDeclaringClass())
            .map(c -> c.getAnnotation(Resource.class))
            .map(r -> r.explicitHeaderParameters())
            .orElse(true);
        if (explicitHeaders) {
            return;
        }
        // Example: "Reads X." becomes "Reads X. This operation has additional header data:
        // x-AF-Accept-Version (optional). See operation /header-data for the corresponding data
        // structures.", with the three session headers listed as well when @SessionHeader is
        // present.
        StringBuilder sb = new StringBuilder(Optional.ofNullable(o.getDescription()).orElse(""));
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append("This operation has additional header data: ").append("x-AF-Accept-Version").append(" (optional)");
        if (m.isAnnotationPresent(SessionHeader.class)) {
            sb.append(", ").append("x-AF-Caller-URI").append(" (required, may be a cookie)");
            sb.append(", ").append("x-AF-Security-Token").append(" (required, may be a cookie)");
            sb.append(", ").append("x-AF-Add-UrlEnc-Attr").append(" (optional)");
        }
        sb.append(". See operation /").append("header-data");
        sb.append(" for the corresponding data structures.");
        o.setDescription(sb.toString());
    }

    /**
     * Clears any type on a composed schema of a response's application/json content, whatever that
     * type is; other media types are not changed.
     */
    protected void removeStringTypeFromCompSchema(final ApiResponses responses) {
        if (responses == null || responses.isEmpty()) {
            return;
        }
        for (Map.Entry<String, io.swagger.v3.oas.models.responses.ApiResponse> entry : responses.entrySet()) {
            Optional<Schema<?>> schema = Optional.ofNullable(entry.getValue())
                .map(r -> r.getContent())
                .map(c -> c.get("application/json"))
                .map(m -> m.getSchema());
            schema.filter(s -> s instanceof ComposedSchema && s.getType() != null)
                .ifPresent(s -> s.setType(null));
        }
    }

    /**
     * Processes the first {@link Callback} parameter annotation by moving the paths of its interface into callbacks of
     * the operation.
     */
    protected void addCallbacks(final Method method, final Operation o) {
        Callback cbAnnot = null;
        search: for (Annotation[] paramAnnotations : method.getParameterAnnotations()) {
            for (Annotation annot : paramAnnotations) {
                if (Callback.class.equals(annot.annotationType())) {
                    cbAnnot = (Callback) annot;
                    break search;
                }
            }
        }
        if (cbAnnot == null) {
            return;
        }
        // The existing path keys are copied first, so that paths added by reading the callback
        // interface can be told apart from paths already in the document.
        Paths paths = getOpenAPI().getPaths();
        Set<String> prevPaths;
        if (paths != null) {
            prevPaths = new HashSet<>(paths.keySet());
        } else {
            prevPaths = Collections.emptySet();
        }
        // Reads the interface through this reader, so its methods go through the same API-level
        // and adaptation rules.
        OpenAPI apiWCallback = read(cbAnnot.iFace(), "", null, false, null, null, new LinkedHashSet(), new ArrayList(), new HashSet());
        paths = apiWCallback.getPaths();
        Set<String> callbackPaths = new HashSet<>(paths.keySet());
        // Only paths new since the snapshot count as callback paths; an interface path that is
        // already in the document is left in place.
        callbackPaths.removeAll(prevPaths);
        // A TreeSet together with a LinkedHashMap gives callbacks in path order; unsorted output
        // uses a HashMap with no set order.
        if (sorted) {
            Set<String> sortedSet = new TreeSet<>();
            sortedSet.addAll(callbackPaths);
            callbackPaths = sortedSet;
        }
        Map<String, io.swagger.v3.oas.models.callbacks.Callback> callbackMap;
        if (sorted) {
            callbackMap = new LinkedHashMap<>(callbackPaths.size());
        } else {
            callbackMap = new HashMap<>(callbackPaths.size());
        }
        StringBuilder sb;
        char firstChar;
        for (String path : callbackPaths) {
            // Moving the path out of the paths map keeps it only under the operation's callbacks.
            // Each moved path needs at least one operation with a non-empty operation id.
            PathItem pathItem = paths.remove(path);
            sb = new StringBuilder(pathItem.readOperations().get(0).getOperationId());
            firstChar = sb.charAt(0);
            // Example: operation id "OnEvent" at path "/event" with URL expression E gives a
            // callback named "onEvent" whose single key is E followed by "/event".
            if (Character.isUpperCase(firstChar)) {
                sb.setCharAt(0, Character.toLowerCase(firstChar));
            }
            String cbName = sb.toString();
            sb = new StringBuilder(cbAnnot.callbackUrlExpression());
            sb.append(path);
            String url = sb.toString();
            io.swagger.v3.oas.models.callbacks.Callback cb = new io.swagger.v3.oas.models.callbacks.Callback();
            cb.addPathItem(url, pathItem);
            // Two paths whose first operations give the same name keep only the last one put.
            callbackMap.put(cbName, cb);
        }
        // Replaces any callbacks the operation already had.
        o.setCallbacks(callbackMap);
    }

    /**
     * Orders a map's entries by natural String order of their keys (uppercase before lowercase). A
     * LinkedHashMap is reordered in place and returned; any other map is copied into a new sorted
     * LinkedHashMap and left unchanged itself. A null map gives null.
     */
    protected static <T> Map<String, T> sort(final Map<String, T> map) {
        Map<String, T> ret = null;
        if (map != null) {
            boolean change = map instanceof LinkedHashMap;
            if (change) {
                ret = map;
            } else {
                ret = new LinkedHashMap<>();
            }
            Set<String> sorted = new TreeSet<>(map.keySet());
            for (String key : sorted) {
                // Removing each key and putting it back appends it at the end, so after the loop
                // the in-place map runs in key order.
                ret.put(key, change ? map.remove(key) : map.get(key));
            }
        }
        return ret;
    }
}
