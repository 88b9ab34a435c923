package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.util.CheckReport;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class contains general routines to check the consistency of views.
 *
 * A view for attributes consists of annotated getters and setters and has to be an interface.
 */
public class ViewCheck {

    /**
     * The identifier of the check done in this class.
     */
    public static final String ID = "VIEW_CHECK";

    /**
     * The views whose check is currently running on this thread.
     */
    private static final ThreadLocal<Set<Class<?>>> IN_PROGRESS = new ThreadLocal<Set<Class<?>>>() {
        @Override
        protected Set<Class<?>> initialValue() {
            return new HashSet<>();
        }
    };

    /**
     * Check if a class is a view that we can work with.
     *
     * @param report the report to add failures to, may be null
     * @param view the view
     * @return true, if check has passed, false otherwise
     */
    public static boolean checkClass(CheckReport report, Class<?> view) {
        // Failures are collected rather than returned early, so one call reports every problem of
        // the view. Only the non-interface case returns at once.
        boolean allOK = true;

        // Every report entry for this view points at this URI. For example, a view with canonical
        // name a.b.MyView gives "class:/a.b.MyView".
        URI affectedElement = URI.create("class:/" + view.getCanonicalName());

        // we need an interface
        if (!view.isInterface()) {
            String message = String.format("Only interfaces can be used as model viewer targets, %s is a class.'", view);
            addReportEntry(report, message, affectedElement);
            // The method-level rules below apply only to interfaces, so nothing else is checked
            // here.
            return false;
        }

        // allowed types need no further check
        if (ModelViewer.allowedTypes.contains(view)) {
            // An allowed type is accepted as it is. Its methods need no view annotations.
            return true;
        }

        // All three maps are keyed by attribute name. Getters and setters are paired by that name
        // after the loop.
        Map<String, Attribute> attributes = new HashMap<>();
        Map<String, Method> getters = new HashMap<>();
        Map<String, Method> setters = new HashMap<>();

        // check method signatures
        for (Method method : view.getMethods()) {

            // get all the annotations
            Attribute attribute = method.getAnnotation(Attribute.class);

            // This is only evaluated for getters. Setters test for this annotation on their own
            // and report it as a failure.
            SystemDataConsumer consumer = method.getAnnotation(SystemDataConsumer.class);

            AttributeSetter setter = method.getAnnotation(AttributeSetter.class);

            // a method is either a getter (Attribute) or a setter (AttributeSetter)
            if (attribute != null && setter != null) {
                // A method with both annotations is reported and goes into neither map, so it
                // takes no part in the pairing checks below.
                allOK = Boolean.FALSE;
                String message = String.format("Method '%s' must have either Attribute or AttributeSetter " +
                                               "as annotation, but not both'", method);
                addReportEntry(report, message, affectedElement);

                // checks for attributes
            } else if (attribute != null) {

                // check if the consumer is as expected
                if (consumer != null) {
                    // check if the consumer return type is allowed
                    if (!ModelViewer.allowedConsumerTypes.contains(method.getReturnType())) {
                        allOK = Boolean.FALSE;
                        String message = String.format("The method '%s' is a SystemDataConsumer but the type " +
                                                       "'%s' is not allowed as consumer.", method,
                                method.getReturnType());
                        addReportEntry(report, message, affectedElement);
                    }

                    // check if the method declares the unresolved references exception
                    boolean found = false;
                    // isAssignableFrom also accepts a declared subclass of the exception.
                    for (Class<?> e : method.getExceptionTypes()) {
                        if (UnresolvedParameterReferenceException.class.isAssignableFrom(e)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        allOK = Boolean.FALSE;
                        String message = String.format("The method '%s' is a SystemDataConsumer but does 'not declare the %s.",
                                method, UnresolvedParameterReferenceException.class.getSimpleName());
                        addReportEntry(report, message, affectedElement);
                    }
                }

                // unique names?
                if (attributes.containsKey(attribute.name())) {
                    allOK = Boolean.FALSE;
                    String message = String.format("The attribute '%s' is used more than once (by method '%s' and " +
                                                   "method '%s').", attribute.name(), getters.get(attribute.name()),
                            method);
                    addReportEntry(report, message, affectedElement);
                }

                // The later getter replaces the earlier one for a duplicated name. Pairing and
                // type matching then use whichever method getMethods returned last, in no
                // specified order.
                attributes.put(attribute.name(), attribute);
                getters.put(attribute.name(), method);

                if (method.getParameterTypes().length > 0) {
                    allOK = Boolean.FALSE;
                    String message = String.format("The getter '%s' must not have any parameters.", method);
                    addReportEntry(report, message, affectedElement);
                }

                if (method.getReturnType() == void.class) {
                    allOK = Boolean.FALSE;
                    String message = String.format("The getter '%s' must not be void.", method);
                    addReportEntry(report, message, affectedElement);
                }

                // check, that the correct attribute type is used
                allOK &= checkType(method.getReturnType(), report);

                // check, that if present, a localised attribute is a string
                if (attribute.localised() && method.getReturnType() != String.class) {
                    allOK = Boolean.FALSE;
                    String message = String.format("Only String attributes may be localised, '%s' is of type '%s'",
                            attribute.name(), method.getReturnType());
                    addReportEntry(report, message, affectedElement);
                }

                // checks for setters
            } else if (setter != null) {

                // check, that the SystemDataConsumer annotation is only used for getters
                if (method.isAnnotationPresent(SystemDataConsumer.class)) {
                    allOK = Boolean.FALSE;
                    String message = String.format("The method '%s' is a setter but has a SystemDataConsumer annotation.", method);
                    addReportEntry(report, message, affectedElement);
                }

                // unique names?
                if (setters.containsKey(setter.value())) {
                    allOK = Boolean.FALSE;
                    String message = String.format("The attribute '%s' is used more than once (by method '%s' and " +
                                                   "method '%s').", setter.value(), setters.get(setter.value()), method);
                    addReportEntry(report, message, affectedElement);
                }

                // As with getters, the last setter seen for a duplicated name is the one kept.
                setters.put(setter.value(), method);

                if (method.getParameterTypes().length != 1) {
                    allOK = Boolean.FALSE;
                    String message = String.format("The setter '%s' must have a single parameter.", method);
                    addReportEntry(report, message, affectedElement);
                }

                if (method.getReturnType() != void.class) {
                    allOK = Boolean.FALSE;
                    String message = String.format("The setter '%s' must be void.", method);
                    addReportEntry(report, message, affectedElement);
                }

                // methods without annotation
            } else {
                // getMethods also returns public methods inherited from super-interfaces, so those
                // must be annotated as well.
                allOK = Boolean.FALSE;
                String message = String.format("Method '%s' has no annotation.", method);
                addReportEntry(report, message, affectedElement);
            }
        }

        // check, that for every AttributeSetter we have a getter

        for (String name : setters.keySet()) {
            // A getter without a setter is accepted as a read-only attribute. A setter without a
            // getter is not.
            if (!getters.containsKey(name)) {
                allOK = Boolean.FALSE;
                String message = String.format("Attribute '%s' has a setter, but no getter.", name);
                addReportEntry(report, message, affectedElement);
            }
        }

        // check, that for every getter and setter the type matches

        for (Map.Entry<String, Method> entry : getters.entrySet()) {
            Method setter = setters.get(entry.getKey());

            // Setters with the wrong parameter count were already reported, so the length test
            // keeps the index below in range. Types must be identical: int against Integer, or a
            // subclass, counts as a mismatch.
            if (setter != null && setter.getParameterTypes().length == 1 &&
                entry.getValue().getReturnType() != setter.getParameterTypes()[0]) {
                allOK = Boolean.FALSE;
                String message = String.format("The type of the setter '%s' does not match set type of the getter '%s'.",
                        setter, entry.getValue());
                addReportEntry(report, message, affectedElement);
            }
        }

        // check, that the attribute names do not use illegal Syntax chars
        for (String name : getters.keySet()) {
            // A name such as "a.b" or "list[0]" fails. Only getter names are checked; a setter
            // without a getter was already reported above.
            if (name.indexOf('[') == -1 && name.indexOf(']') == -1 && name.indexOf('.') == -1) {
                continue;
            }
            allOK = Boolean.FALSE;
            String message = String.format("The attribute name '%s' has illegal characters.", name);
            addReportEntry(report, message, affectedElement);
        }

        return allOK;
    }

    /**
     * Check if the attribute set contained in the data matches the view.
     *
     * @return true, if check has passed, false otherwise
     */
    public boolean checkData(Map<String, String> data, CheckReport report, Class<?> view, Logger logger) {
        // Every method of the view must carry Attribute or AttributeSetter, and setters are skipped.
        // Otherwise this throws instead of adding a report entry.
        boolean allOK = Boolean.TRUE;

        for (Method method : view.getMethods()) {
            Attribute attribute = method.getAnnotation(Attribute.class);
            if (attribute == null && method.isAnnotationPresent(AttributeSetter.class)) {
                continue;
            }
            if (attribute == null) {
                String message = String.format("The view class is not valid, the annotation is missing.");
                throw new IllegalArgumentException(message);
            }

            String name = attribute.name();
            String defaultValue = attribute.defaultValue();

            // A missing key yields null, which checkEntry resolves against the default value.
            String value = data.get(name);

            allOK &= checkEntry(name, value, defaultValue, report, data, view, logger);
        }

        return allOK;
    }

    /**
     * Check a single entry, return true if everything is matching.
     *
     * @return true, if successful
     */
    public boolean checkEntry(String name, String value, String defaultValue, CheckReport report,
            Map<String, String> data, Class<?> viewer, Logger logger) {

        boolean allOK = Boolean.TRUE;

        URI affectedElement = null;
        if (report != null) {
            // For example, base "x:/view" and name "title" give "x:/view/title".
            affectedElement = URI.create(report.getBase() + "/" + name);
        }

        if (value == null) {
            // This marker as the default value means the attribute has no default, so an absent
            // value is a failure.
            if (defaultValue.equals("ATTRIBUTE_NO_DEFAULT_VALUE")) {
                allOK = Boolean.FALSE;
                String message = String.format("The mandatory value is missing.");
                if (report != null) {
                    report.addReportEntry(ID, CheckReport.ResultType.FAILURE, message, affectedElement);
                }
                // Logged whether or not a report is given, so logger is used on every missing
                // mandatory value.
                logger.info(message);
                return allOK;
            } else {
                value = defaultValue;
            }
        }

        return allOK;
    }

    /**
     * Checks if a given type could be used as attribute type.
     */
    public static boolean checkType(Class<?> clazz, CheckReport report) {

        // enums are valid attribute types
        if (clazz.isEnum()) {
            // Enums are accepted directly, without any view check.
            return Boolean.TRUE;
        }

        // use the component type of arrays
        while (clazz.isArray()) {
            // Multidimensional arrays are unwrapped completely. For example, String[][] is checked
            // as String.
            clazz = clazz.getComponentType();
        }

        if (clazz.isEnum() || ModelViewer.allowedTypes.contains(clazz)) {
            return Boolean.TRUE;
        }

        // Any other type must itself be a valid view. This recurses into checkClass, whose
        // failures go into the same report. A view already being checked further up is not
        // checked again.
        if (!IN_PROGRESS.get().add(clazz)) {
            return Boolean.TRUE;
        }
        boolean valid;
        try {
            valid = checkClass(report, clazz);
        } finally {
            IN_PROGRESS.get().remove(clazz);
        }
        if (!valid) {
            String message = String.format("The type '%s' is not a valid attribute type, " +
                                           "since it is neither a simple type nor a valid view.", clazz.getName());
            // The entry is attached to the report base rather than to a class URI.
            addReportEntry(report, message, report != null ? report.getBase() : null);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Every check may run without a report. In that case only the returned verdict is produced.
     */
    protected static void addReportEntry(CheckReport report, String message, URI affectedElement) {
        if (report != null) {
            report.addReportEntry(ID, CheckReport.ResultType.FAILURE, message, affectedElement);
        }
    }

}
