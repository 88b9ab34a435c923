/*
 * Holds the shell session's state. This is a search path list that starts with "/", a map of named
 * variables, and a list of numbered internal variables that the parser uses for the results of
 * nested commands.
 */
package de.bellero.adept2.core.shell;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Environment
{
    private final List<String> path;

    private final Map<String, Object> variables;

    private final List<Object> internalVariables;

    private int internalVarIndex = 0;

    public Environment()
    {
        path = new LinkedList<String>();

        variables = new HashMap<String, Object>();

        internalVariables = new LinkedList<Object>();

        path.add("/");

    }

    public List<String> getPath()
    {
        // Read-only view; this class adds nothing to the path after the initial "/".
        return Collections.unmodifiableList(path);
    }

    public Object getVariable(String name)
    {
        // A missing name and a name bound to null both give null.
        if (!variables.containsKey(name)) { return null; }
        return variables.get(name);
    }

    public void removeVariable(String name)
    {
        variables.remove(name);
    }

    public void setVariable(String name, Object object)
    {
        variables.put(name, object);
    }

    public Set<String> getVariableNames()
    {
        Set<String> variableNames = Collections.unmodifiableSet(variables.keySet());
        return variableNames;
    }

    protected int createInternalVariable(Object value)
    {
        // Incremented before use, so the first index handed out is 1 and slot 0 stays unused.
        internalVarIndex++;
        // Pads with nulls up to the new index; the first call grows the list to size 2 and returns
        // 1.
        while (internalVariables.size() <= internalVarIndex) { internalVariables.add(null); }
        internalVariables.set(internalVarIndex, value);
        return internalVarIndex;
    }

    protected void removeInternalVariable(int index)
    {
        // Clears the slot but keeps its index, since indices are never handed out again; an index
        // not yet created throws IndexOutOfBoundsException.
        internalVariables.set(index, null);
    }

}
