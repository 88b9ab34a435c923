/*
 * Exposes the public methods of an object or class as shell commands by reflection. The
 * constructor collects the public methods, optionally limited to the names in a public String[]
 * field called shellMethods, and filters them through ShellConstants.blacklistedReflectionMethods.
 * It groups overloads by name and registers each name in commandNames. runCommand derives the
 * runtime classes of the arguments and lets getMethodToCall pick an overload, converting String
 * arguments in place to numbers, chars or enum constants. It then invokes that method on the
 * object, or with a null receiver when only a class was given. getDescription renders each
 * overload's signature, taking parameter names from the class file's local variable table through
 * BCEL when that table exists.
 */
package de.bellero.adept2.util.shell.defaultimplementation;

import de.bellero.adept2.util.shell.CommandNotFoundException;
import de.bellero.adept2.util.shell.ShellConstants;
import de.bellero.adept2.util.shell.TypeConverter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;

@SuppressWarnings("unchecked")
public class ReflectionRunner extends AbstractCommandRunner {

    /**
     * Null when only a class was given. invoke is then called without a receiver, which Java
     * accepts only for static methods.
     */
    private final Object object;
    private final Class<?> clazz;

    /**
     * Maps a method name to all of its listed overloads. A key is created only when a method is
     * added, so no set is empty.
     */
    private final Map<String, Set<Method>> methods;

    public ReflectionRunner(Object object) {
        this(object, null);
    }

    public ReflectionRunner(Class<?> clazz) {
        this(null, clazz);
    }

    public ReflectionRunner(Object object, Class<?> clazz) {
        this.methods = new HashMap<String, Set<Method>>();
        
        if (null == object && null == clazz) {
            throw new IllegalArgumentException("Either an object or a class is required.");
        }
        
        this.object = object;
        this.clazz = clazz;
        String[] shellMethods = new String[0];
        
        // The class named in log messages: the runtime class when an object is present, otherwise
        // the given class.
        Class<?> logMessageClass = null != object ? object.getClass() : clazz;

        try {
            Field field;            
            // getField finds only public fields, inherited ones included. When an object is
            // present, its runtime class is searched even if a class was also given.
            if (null != object) {
                field = object.getClass().getField("shellMethods");
            } else {
                field = clazz.getField("shellMethods");
            }
            
            // field.get(null) on an instance field throws NullPointerException, which the handler
            // below reports as "not static". A field of another type fails the cast. In every
            // failure case shellMethods stays empty, so all public methods are considered.
            shellMethods = (String[]) field.get(object);
            
        } catch (ClassCastException e) {
            logger.warning("shellMethods-Field on '" + logMessageClass + "' must have type String[].");
        } catch (SecurityException e) {
            logger.info("Not allowed to read shellMethods-Field on '" + logMessageClass + "'.");
        } catch (NoSuchFieldException e) {
            logger.finest("shellMethods-Field on '" + logMessageClass + "' not found.");
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
            logger.finest("shellMethods-Field on '" + logMessageClass + "' is not static.");
        } catch (IllegalAccessException e) {
            logger.warning("Not allowed to read shellMethods-Field on '" + logMessageClass + "'.");
        }
        
        Method[] objectMethods;
        // Methods come from the given class whenever one exists, even if an object was also
        // passed. getMethods includes inherited public methods, such as those declared by Object.
        if (null == clazz) {
            assert(object != null);
            objectMethods = object.getClass().getMethods();
        } else {
            objectMethods= clazz.getMethods();
        }
        
        METHOD_LOOP: for (Method method : objectMethods) {
            String methodName = method.getName();
            
            // if shellMethods are set, check whether this method is in the list
            if (shellMethods.length > 0) {
                // The name match is exact and case-sensitive. A method missing from a non-empty
                // shellMethods list is skipped.
                boolean methodOK = false;
                for (String fName : shellMethods) {
                    if (fName.equals(methodName)) {
                        methodOK = true;
                    }
                }
                if (!methodOK) {
                    continue METHOD_LOOP;
                }
            }
            // check if method is blacklisted
            if (!ShellConstants.blacklistedReflectionMethods.contains(methodName)) {
                // add the method to our local collection
                if (!methods.containsKey(methodName)) {
                    methods.put(methodName, new HashSet<Method>());
                } else {
                    // Fires once per name, at the moment a second overload joins a set holding one
                    // method.
                    if (methods.get(methodName).size() == 1) {
                        logger.warning("Overloaded method found ('" + methodName + "') - overloading not (fully) supported!");
                    }
                }
                commandNames.add(methodName);
                this.methods.get(methodName).add(method);
                logger.finest("Added method '" + methodName + "'.");
            }
        }
    }

    
    
    @Override
    public Object runCommand(String command, Map<Character, Object> options, Object[] parameters) throws Exception {
        
        if (!methods.containsKey(command)) {
            throw new CommandNotFoundException(command, "Unknown method.");
        }
        
        // Null arguments give null entries in the type array, and getMethodToCall accepts a null
        // value for any parameter.
        Class<?>[] parameterTypes = getParameterTypesForObjects(parameters);
        // This call may replace entries of the caller's parameters array with converted values,
        // and those converted values are what invoke receives below.
        Method methodToCall = this.getMethodToCall(command, parameterTypes, parameters);
        
        if (methodToCall == null) {
            throw new CommandNotFoundException(command, "Parameters didn't match.");
        }
        
        Object result = null;
        try {
            result = methodToCall.invoke(object, parameters);
        } catch (IllegalArgumentException e) {
            // An argument mismatch at invocation is only logged, so the method returns null.
            logger.severe("IllegalArgumentException" + e);
        } catch (IllegalAccessException e) {
            logger.severe("Tried to call a protected / private method ('" + command + "')! " + e);
            throw e;
        } catch (InvocationTargetException e) {
            // An exception thrown by the invoked method is rethrown unwrapped. A cause that is an
            // Error is not rethrown, and null is returned.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
        }
        
        return result;
    }

    protected Method getMethodToCall(String name, Class<?>[] parameterTypes, Object[] parameters) {
        
        Method methodTocall = null;
        try {
            // First tries an exact lookup by runtime argument types, e.g. (String, Integer) for
            // the arguments ("a", 5). The candidate loop below can replace this result, so it is
            // returned only when no listed overload fits.
            if (null != object) {
                methodTocall = object.getClass().getMethod(name, parameterTypes);                
            } else {
                methodTocall = clazz.getMethod(name, parameterTypes);
            }
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e) {
            // no exact match - try to find a fitting method below
        }
        
        if (!methods.containsKey(name)) {
            String className;
            if (null != object) {
                className = object.getClass().getSimpleName();
            } else {
                className = clazz.getSimpleName();
            }
            throw new CommandNotFoundException(name, "unknown method '" + name + "' in " + className);
        }
        
        // A snapshot taken before any conversion, so that a rejected candidate's in-place
        // conversions can be undone before the next candidate is tried.
        Object[] originalParameters = parameters.clone();
        // Overloads sit in a HashSet, so when several could fit, the one chosen depends on
        // iteration order.
        for (Method method : methods.get(name)) {
            boolean methodMayFit = true;
            
            Class<?>[] myParameterTypes = method.getParameterTypes();
            
            // Only candidates with an equal argument count are tested. No varargs expansion takes
            // place.
            if (parameterTypes.length != myParameterTypes.length) {
                logger.info("Failed on " + method.getName() + "(expected " + myParameterTypes.length + " parameters, got " + parameters.length + ")");
                // this method does not match the length of parameters...
                // -> try the next ;-)
                continue;
            }
            
            // The loop condition also checks methodMayFit, so the continue after a failed char
            // conversion ends the scan of this candidate.
            PARAMETER_LOOP: for (int i = 0; i < parameterTypes.length && methodMayFit; i++) {
                boolean parametersMatch = false;
                
                if ((myParameterTypes[i] == parameterTypes[i]) ||
                        TypeConverter.isCompatibleType(myParameterTypes[i], parameterTypes[i])) {
                    // Types exactly the same or compatible -> just go
                    parametersMatch = true;
                } else if (parameters[i] == null) {
                    // Type check ok :D
                    parametersMatch = true;
                } else if (parameterTypes[i] == String.class) {
                    // Type is string
                    String input = (String) parameters[i];
                    
                    // Check for numbers
                    Class<?> guessedNumberType = null;
                    
                    // Check whether String could become a Number
                    try {
                        // TypeConverter picks a number type from the text. On
                        // NumberFormatException the text is not treated as a number and goes on to
                        // the char, enum and class checks.
                        guessedNumberType = TypeConverter.getGuessedNumberType(input);
                    } catch (NumberFormatException e) {
                        // Could not get a usable Number-Type :
                        // -> guessedNumberType is still "null"
                    }
                    
                    if (null != guessedNumberType) {
                        // we can use the detected number type! 
                        if (myParameterTypes[i] == guessedNumberType
                                || myParameterTypes[i] == TypeConverter.getObjectClassForSimpleClass(guessedNumberType)) {
                            // Hooray: user wants this type!
                            parameters[i] = TypeConverter.getGuessedNumberValue(input);
                            parametersMatch = true;
                            continue PARAMETER_LOOP;
                        } else if (TypeConverter.isCompatibleType(myParameterTypes[i], guessedNumberType)) {
                            // Methods uses compatible type
                            // -> just use this type
                            parameters[i] = TypeConverter.getGuessedNumberValue(input);
                            parametersMatch = true;
                            continue PARAMETER_LOOP;
                        }
                    }
                    
                    // For a char or Character parameter, a one-character String such as "x"
                    // becomes the Character 'x', while "xy" rejects the candidate.
                    if (myParameterTypes[i] == char.class || myParameterTypes[i] == Character.class) {
                        // Method wants char
                        String inputString = (String) parameters[i];
                        if (inputString.length() == 1) {
                            // We have exactly one character
                            // -> replace String with char
                            parameters[i] = inputString.charAt(0);
                            parametersMatch = true;
                            continue PARAMETER_LOOP;
                        } else {
                            // this method is not meant for this input
                            parametersMatch = false;
                            methodMayFit = false;
                            logger.info("Failed on " + parameters[i] + "(#" + i + ", expected char, got " + parameters[i] + ")");   
                            continue PARAMETER_LOOP;
                        }
                    }
                }
                
                // Reached when no earlier rule matched, including Strings that were neither usable
                // numbers nor single characters.
                if (!parametersMatch) {
                    if (myParameterTypes[i].isEnum()) {
                        // Parameter is an enum -> try to find this enum ;-)
                        try {
                            // Enum.valueOf needs the exact constant name, so "RED" matches a
                            // constant RED but "red" does not. An unknown name rejects the
                            // candidate.
                            parameters[i] = Enum.valueOf((Class<? extends Enum>) myParameterTypes[i], (String)parameters[i]);
                        } catch (IllegalArgumentException e) {
                            // Couldn't find the enum :)
                            logger.info("Failed on " + parameters[i] + "(#" + i + ", expected enum " + myParameterTypes[i] + ", got " + parameters[i] + ")");
                            methodMayFit = false;
                        }
                    } else {
                        // Last resort: Look at the class-hierarchy- includes inheritance and interfaces

                        // Check whether the method wants a superclass of the given object?
                        boolean castSuccessful = true;
                        try {
                            // asSubclass succeeds when the argument's runtime class is the
                            // declared type or a subtype or implementation of it, e.g. ArrayList
                            // for a List parameter.
                            parameterTypes[i].asSubclass(myParameterTypes[i]);
                        } catch (ClassCastException e) {                            
                            castSuccessful = false;
                        }
                        if (castSuccessful) {
                            // yes :)
                            parametersMatch = true;
                        } else {
                            castSuccessful = true;
                            try {
                                // A second test on the value itself. Class.cast throws for a
                                // non-null value that is not an instance of the declared type.
                                myParameterTypes[i].cast(parameters[i]);
                            } catch (ClassCastException e) {
                                castSuccessful = false;                            
                            }                     

                            if (castSuccessful) {
                                // yes :)
                                parametersMatch = true;
                            } else {
                                // Hm. No.
                                logger.info("Failed on " + parameters[i] + "(#" + i + ", expected type " + myParameterTypes[i] + ", got type " + parameterTypes[i] + ")");
                                methodMayFit = false;
                                break PARAMETER_LOOP;
                            }
                        }
                    }
                }
                
            } // PARAMETER_LOOP: for (int i...
            
            // On a fit the loop stops before the restore below, so the converted arguments stay in
            // the caller's array for invocation.
            if (methodMayFit) {
                // found a fitting method
                methodTocall = method;
                break;
            }
            // Undoes conversions from a rejected candidate. For example, "5" may have been turned
            // into a number for an overload that then failed on its second argument.
            System.arraycopy(originalParameters, 0, parameters, 0, parameters.length);
            
        } // METHOD_LOOP: for (Method method : methods)
        
        return methodTocall;
    }
    
    private static Class<?>[] getParameterTypesForObjects(Object[] objects) {
        // Example: {"5", null} gives {String.class, null}. Primitive values arrive boxed, so
        // wrapper classes appear here, never primitive classes.
        Class[] types = new Class[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {   
                // Primitive Types get wrapped
                types[i] = objects[i].getClass();
            } else {
                types[i] = null;
            }
        }
        return types;
    }
    
    @Override
    public String getDescription(String command) {
        
        if (!this.methods.containsKey(command)) {
            return "(unknown command)";
        }
        
        Set<Method> methods = this.methods.get(command);
        StringBuilder help = new StringBuilder();
        
        for (Method method : methods) {
            help.append(methodToString(method) + ", ");
        }
        if (methods.size() > 0) {
            // Removes the ", " after the last signature. For a single overload add(int, int) with
            // no local variable names available, the result is "(reflection-call: int add(int
            // arg1, int arg2))".
            help.delete(help.length()-2, help.length());
        }
        
        return "(reflection-call: "+help+")";
    }
    
    private String methodToString(Method method) {
        StringBuilder s = new StringBuilder();
        
        if (method.getReturnType() != Void.class) {
            s.append(method.getReturnType().getSimpleName() + " ");
        }
        
        s.append(method.getName() + "(");
        Class<?>[] parameterTypes = method.getParameterTypes();
        
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> c = parameterTypes[i];
            s.append(c.getSimpleName() + " " + getParameterName(method, i) + ", ");
        }
                
        if (parameterTypes.length > 0) {
            s.delete(s.length()-2, s.length());
        }
        s.append(")");
        
        return s.toString();
    }
    
    /**
     * Resolves a display name for parameter index through BCEL, falling back to arg1, arg2 and so
     * on, numbered from one.
     */
    private String getParameterName(Method origMethod, int index) {
        Method method = origMethod;
        
        JavaClass javaClass;
        try {
            if (null != object) {
                javaClass = Repository.lookupClass(object.getClass());
                Method methodImpl = null;
                try {
                    // Looks the method up again on the object's runtime class, so it matches the
                    // class file BCEL loaded. On failure the original Method is kept.
                    methodImpl = object.getClass().getMethod(method.getName(),method.getParameterTypes());
                } catch (SecurityException | NoSuchMethodException e) {
                }
                if (null != methodImpl) {
                    method = methodImpl;
                }
            } else {
                javaClass = Repository.lookupClass(clazz);
            }
        } catch (ClassNotFoundException e) {
            javaClass = null;
        }
        
        String defaultReturn = "arg" + (index+1);
        
        if (null == javaClass) {
            return defaultReturn;
        }
        
        // javaClass.getMethod matches by name and signature among the methods declared in that
        // class file. An inherited method therefore gives null and the default name.
        org.apache.bcel.classfile.Method bcelMethod = javaClass.getMethod(method);
        
        if (null == bcelMethod) {
            return defaultReturn;
        }
        
        // The table exists only when the class was compiled with local variable debug information.
        LocalVariableTable localVariableTable = bcelMethod.getLocalVariableTable();
        
        if (null == localVariableTable) {
            return defaultReturn;
        }
        
        // Reads slot index+1, treating slot 0 as the holder of this, so parameter 0 is read from
        // slot 1.
        LocalVariable localVariable = localVariableTable.getLocalVariable(index+1);
        
        if (null == localVariable) {
            return defaultReturn;
        }
        
        return localVariable.getName();
    }
}
