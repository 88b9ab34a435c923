/*
 * Models one condition on an expression's value: a predicate type plus optional lower and upper
 * bounds, each with its own inclusion flag. The constructor adds the predicate to its parent
 * expression and takes an ID from the parent's tree manager, and each setter that changes a value
 * reports the change to that manager. getCoveredIntervals turns the type and bounds into intervals
 * over the parent's data type range. writeCode uses those intervals to emit BCEL bytecode whose
 * branches go into caller-supplied match and no-match lists, and loadFromXML and saveToXML store
 * the same fields as XML.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.AtomicElement;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Interval;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.GenericUserObjectDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;
import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFGE;
import org.apache.bcel.generic.IFGT;
import org.apache.bcel.generic.IFLE;
import org.apache.bcel.generic.IFLT;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.InstructionHandle;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @file DefaultPredicate.java
 * 
 * This class provides a simple implementation of {@link Predicate}.
 * 
 */
public class DefaultPredicate implements Predicate {
    
    /**
     * Selects the case used by getCoveredIntervals, toString and writeCode, and is the last
     * tie-breaker in compareTo.
     */
    protected PredicateType type;
    /**
     * Single-value types such as LESS_THAN or EQUALS keep their one value here; upperBound is only
     * read by the interval types.
     */
    protected AtomicElement lowerBound;
    protected AtomicElement upperBound;
    /**
     * The two inclusion flags shape the intervals only for IN_INTERVAL and NOTIN_INTERVAL; the
     * other types take inclusion from the PredicateType itself.
     */
    protected boolean upperBoundIncluded;
    protected boolean lowerBoundIncluded;
    /**
     * Supplies the data type, comparator, variable order, left-hand side and tree manager used
     * throughout this class.
     */
    protected Expression parent;
    /**
     * When set, writeCode first sends a null expression value to the no-match branch before any
     * bound comparison.
     */
    protected boolean exclusionPredicate;
    /**
     * Drawn from the tree manager on construction, or read back from XML by loadFromXML.
     */
    protected long ID;
    
    /**
     * Has side effects: the parent must be non-null with a tree manager, and the new object is
     * added to the parent's predicate list before the constructor returns. Bounds are stored as
     * given, without checks.
     */
    public DefaultPredicate(PredicateType type, Expression parent, AtomicElement lowerBound, AtomicElement upperBound, boolean lowerBoundIncluded, boolean upperBoundIncluded)
    {
        this.type = type;
        this.parent = parent;
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
        this.upperBoundIncluded = upperBoundIncluded;
        this.lowerBoundIncluded = lowerBoundIncluded;
        this.ID = parent.getTreeManager().getNextPredicateID();
        parent.getPredicates().add(this);
    }
    
    /**
     * The single value becomes the lower bound, the upper bound stays null, and both inclusion
     * flags come from the type.
     */
    public DefaultPredicate(PredicateType type, Expression parent, AtomicElement value)
    {
        this(type, parent, value, null, type.isIncludingLowerBound(), type.isIncludingUpperBound());
    }
    
    /**
     * Both bounds stay null; only the type and its default inclusion flags are set.
     */
    public DefaultPredicate(PredicateType type, Expression parent)
    {
        this(type, parent, null, null, type.isIncludingLowerBound(), type.isIncludingUpperBound());        
    }
    
    /**
     * Looks up the set of predicate types that the parent's data type supports for the parent's
     * expression type and tests membership.
     */
    protected boolean isNewTypeCompatible(PredicateType type)
    {
        return ((Set) parent.getDataType().getSupportedPredicateMap().get(parent.getType())).contains(type);
    }
    
    public Expression getParent()
    {
        return parent;
    }
    
    public PredicateType getType()
    {
        return type;
    }
    
    public AtomicElement getLowerBound()
    {
        return lowerBound;
    }
    
    public AtomicElement getUpperBound()
    {
        return upperBound;
    }
    
    public boolean isExclusionPredicate()
    {
        return exclusionPredicate;
    }
    
    public boolean isLowerBoundIncluded()
    {
        return lowerBoundIncluded;
    }
    
    public boolean isUpperBoundIncluded()
    {
        return upperBoundIncluded;
    }
    
    public void setExclusionPredicate(boolean exclusionPredicate)
    {
        // The predicate is deleted from the tree manager while the flag still has its old value
        // and added back once it has the new one; an unchanged flag does nothing.
        if (exclusionPredicate != this.exclusionPredicate)
        {
            parent.getTreeManager().deletePredicate(this);
            this.exclusionPredicate = exclusionPredicate;
            parent.getTreeManager().addPredicate(this);
        }
    }
    
    public void setLowerBound(AtomicElement lowerBound)
    {
        // The identity test skips a no-op, and the equals test then prevents an equal but distinct
        // bound from being stored or reported. Setting null over a non-null bound passes both
        // tests.
        if (lowerBound != this.lowerBound)
        {
            if (lowerBound == null || !lowerBound.equals(this.lowerBound))
            {
                this.lowerBound = lowerBound;
                parent.getTreeManager().predicateUpdated(this);
            }
        }
    }
    
    public void setLowerBoundIncluded(boolean lowerBoundIncluded)
    {
        // The tree manager is only notified when the flag actually changes.
        if (lowerBoundIncluded != this.lowerBoundIncluded)
        {
            this.lowerBoundIncluded = lowerBoundIncluded;
            parent.getTreeManager().predicateUpdated(this);
        }
    }
    
    public void setUpperBound(AtomicElement upperBound)
    {
        if (upperBound != this.upperBound)
        {
            if (upperBound == null || !upperBound.equals(this.upperBound))
            {
                this.upperBound = upperBound;
                parent.getTreeManager().predicateUpdated(this);
            }
        }
    }
    
    public void setUpperBoundIncluded(boolean upperBoundIncluded)
    {
        if (upperBoundIncluded != this.upperBoundIncluded)
        {
            this.upperBoundIncluded = upperBoundIncluded;
            parent.getTreeManager().predicateUpdated(this);
        }
    }
    
    public void setType(PredicateType type)
    {
        // The new type must be non-null. An incompatible type throws before any field changes, so
        // the predicate keeps its old state.
        if (!type.equals(this.type))
        {
            if (!isNewTypeCompatible(type))
            {
                throw new IllegalArgumentException("New predicate type not compatible with expression.");
            }
            this.type = type;
            parent.getTreeManager().predicateUpdated(this);
        }
    }
    
    /**
     * Every interval runs between the data type's minimum and maximum values or the stored bounds.
     * For example, NOT_EQUALS 5 gives [min, 5) and (5, max]; if 5 is the minimum, only (5, max] is
     * returned.
     */
    public Interval[] getCoveredIntervals()
    {
        CoverableDataType parentType = parent.getDataType();
        switch(type)
        {
            // Null checks and the ordering constraint cover no part of the value range, so they
            // return an empty array.
            case IS_NULL: // Fallthrough
            case CONSTRAINT_NOT_SATISFIED:
                return new Interval[0];
            case ISNOT_NULL:
                return new Interval[]{new DefaultInterval(parentType.getMinValue(), parentType.getMaxValue(), true, true)};
            // The one stored value, kept in lowerBound, is the upper end of this interval.
            case LESS_THAN: // Fallthrough
            case LESS_OR_EQUAL:
                return new Interval[]{new DefaultInterval(parentType.getMinValue(), lowerBound, type.isIncludingLowerBound(), type.isIncludingUpperBound())};
            case GREATER_THAN: // Fallthrough
            case GREATER_OR_EQUAL:
                return new Interval[]{new DefaultInterval(lowerBound, parentType.getMaxValue(), type.isIncludingLowerBound(), type.isIncludingUpperBound())};
            case EQUALS:
                return new Interval[]{new DefaultInterval(lowerBound, lowerBound, type.isIncludingLowerBound(), type.isIncludingUpperBound())};
            case NOT_EQUALS:
                // The part above the excluded value is needed in both branches, so it is built
                // first.
                DefaultInterval intv = new DefaultInterval(lowerBound, parentType.getMaxValue(), false, true);
                // A value equal to the minimum would leave the lower piece [min, min) empty, so
                // that piece is dropped.
                if (parentType.getMinValue().equals(lowerBound))
                {
                    return new Interval[]{intv};
                }
                else
                {
                    return new Interval[]{new DefaultInterval(parentType.getMinValue(), lowerBound, true, false), intv};
                }
            case IN_INTERVAL:
                return new Interval[]{new DefaultInterval(lowerBound, upperBound, lowerBoundIncluded, upperBoundIncluded)};
            // Complements the stored interval by inverting each flag: IN [3, 7) becomes [min, 3)
            // and [7, max].
            case NOTIN_INTERVAL:
                return new Interval[]{new DefaultInterval(parentType.getMinValue(), lowerBound, true, !lowerBoundIncluded)
                                      , new DefaultInterval(upperBound, parentType.getMaxValue(), !upperBoundIncluded, true)};
            // The boolean types ignore the stored bounds and use the fixed TRUE and FALSE
            // constants as a single point.
            case IS_TRUE:
                return new Interval[]{new DefaultInterval(CoverableDataType.BOOLEAN.TRUE, CoverableDataType.BOOLEAN.TRUE, type.isIncludingLowerBound(), type.isIncludingUpperBound())};
            case IS_FALSE:
                return new Interval[]{new DefaultInterval(CoverableDataType.BOOLEAN.FALSE, CoverableDataType.BOOLEAN.FALSE, type.isIncludingLowerBound(), type.isIncludingUpperBound())};
            default:
                throw new RuntimeException("Unrecognized predicate type");
        }
    }
    
    public String toString()
    {
        // CONSTRAINT_NOT_SATISFIED prints the parent's variable order joined by a less-or-equal
        // sign. Every other type passes as many arguments as its constant count needs, and two
        // constants add bracket characters that show whether each end is included.
        switch (type)
        {
        case CONSTRAINT_NOT_SATISFIED:
            return String.format(type.getFormatString(), DefaultVariable.variableListToString(parent.getVariableOrder(), "\u2264")); 
        default:
            switch(type.getNumberOfConstants())
            {
                case 0:
                    return String.format(type.getFormatString(), parent.getLeftHandSide());
                case 1:
                    return String.format(type.getFormatString(), parent.getLeftHandSide(), lowerBound);
                default:
                    return String.format(type.getFormatString(), parent.getLeftHandSide(), lowerBound, upperBound, lowerBoundIncluded ? "[" : "(", upperBoundIncluded ? "]" : ")");
            }
        }
    }

    /**
     * Equality is compareTo returning zero, so two distinct objects with the same parent, bounds,
     * flags and type are equal.
     */
    public boolean equals(Object obj)
    {
        boolean ret = false;
        if (obj instanceof Predicate)
        {
            ret = this.compareTo((Predicate) obj) == 0;
        }
        return ret;
    }

    /**
     * Orders by parent first, then by lower bound, then by upper bound, and finally by type. For
     * example, [3, 7] sorts before (3, 7] because the lower values tie and only this one includes
     * its lower end.
     */
    public int compareTo(Predicate o)
    {
        // Identity is tested here, so from this point both predicates share one parent and
        // therefore one comparator.
        if (parent != o.getParent())
        {
            return parent.compareTo(o.getParent());
        }
        // A missing lower bound sorts before any present one, on either side.
        if (o.getLowerBound() != null)
        {
            if (getLowerBound() == null)
            {
                return -1;
            }
            Comparator<Object> comp = getParent().getDataType().getComparator();
            int compRes = comp.compare(getLowerBound().getValue(), o.getLowerBound().getValue());
            if (compRes != 0)
            {
                return compRes;
            }
            else
            {
                // At an equal lower value, an excluded lower end starts later, so it sorts after
                // an included one.
                if (!isLowerBoundIncluded() && o.isLowerBoundIncluded())
                {
                    return 1;
                }
                else if (isLowerBoundIncluded() && !o.isLowerBoundIncluded())
                {
                    return -1;
                }
                else if (o.getUpperBound() != null)
                {
                    if (getUpperBound() == null)
                    {
                        return -1;
                    }
                    compRes = comp.compare(getUpperBound().getValue(), o.getUpperBound().getValue());
                    if (compRes != 0)
                    {
                        return compRes;
                    }
                    else
                    {
                        // At an equal upper value, an excluded upper end stops earlier, so it
                        // sorts before an included one.
                        if (!isUpperBoundIncluded() && o.isUpperBoundIncluded())
                        {
                            return -1;
                        }
                        else if (isUpperBoundIncluded() && !o.isUpperBoundIncluded())
                        {
                            return 1;
                        }
                    }
                }
                else if (getUpperBound() != null)
                {
                    return 1;
                }
            }
        }
        else if (getLowerBound() != null)
        {
            return 1;
        }
        // The final tie-break follows the declaration order of PredicateType, since enum compareTo
        // uses the ordinal.
        return getType().compareTo(o.getType());
    }

    /**
     * Reads the attributes and child elements that saveToXML writes. Fields for a bound element
     * that is absent from the XML keep their current values.
     */
    public void loadFromXML(Element rootElement) throws DeserializeException
    {
        try 
        {
            type = PredicateType.valueOf(rootElement.getAttribute("type"));
            // The ID comes from the file rather than from getNextPredicateID, so it is passed to
            // the tree manager on the next line. A bad id or type name throws the unchecked parse
            // exception as it is, without wrapping.
            ID = Long.parseLong(rootElement.getAttribute("id"));
            parent.getTreeManager().predicateIDInUse(ID);
            exclusionPredicate = Boolean.parseBoolean(rootElement.getAttribute("exclusive"));
            String kind;
            NodeList childNodes = rootElement.getChildNodes();
            // The name test skips every child that is not a bound element, such as whitespace text
            // nodes.
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                Node node = childNodes.item(i);
                if (node.getNodeName().equals("lowerBound"))
                {
                    // A missing attribute reads as an empty string, which parses to false.
                    lowerBoundIncluded = Boolean.parseBoolean(((Element)node).getAttribute("included"));
                    kind = ((Element)node).getAttribute("kind"); 
                    if (kind.equals("null"))
                    {
                        lowerBound = null;
                    }
                    else if (kind.equals("variable"))
                    {
                        // The variable is found by name, using the element's first text child, in
                        // the tree manager's known variables.
                        lowerBound = (AtomicElement) parent.getTreeManager().getVariables().getKnownVariables().get(node.getChildNodes().item(0).getNodeValue());
                    }
                    else if (kind.equals("constant"))
                    {
                        // The dataType attribute holds a Java class name, which is resolved with
                        // Class.forName and mapped to its registered coverable data type.
                        CoverableDataType dataType = (CoverableDataType) GenericUserObjectDataType.lookupDataType(Class.forName(((Element)node).getAttribute("dataType")));
                        String serializedValue;
                        if (node.hasChildNodes())
                        {
                            serializedValue = node.getChildNodes().item(0).getNodeValue();
                        }
                        else
                        {
                            // An empty element has no text child, so an empty string is what gets
                            // passed to deserializeValue.
                            serializedValue = "";
                        }
                        lowerBound = new DefaultConstant(dataType, dataType.deserializeValue(serializedValue));
                    }
                    else
                    {
                        throw new DeserializeException("Unknown lower bound kind.");
                    }
                }
                else if (node.getNodeName().equals("upperBound"))
                {
                    upperBoundIncluded = Boolean.parseBoolean(((Element)node).getAttribute("included"));
                    kind = ((Element)node).getAttribute("kind"); 
                    if (kind.equals("null"))
                    {
                        upperBound = null;
                    }
                    else if (kind.equals("variable"))
                    {
                        upperBound = (AtomicElement) parent.getTreeManager().getVariables().getKnownVariables().get(node.getChildNodes().item(0).getNodeValue());
                    }
                    else if (kind.equals("constant"))
                    {
                        CoverableDataType dataType = (CoverableDataType) GenericUserObjectDataType.lookupDataType(Class.forName(((Element)node).getAttribute("dataType")));
                        String serializedValue;
                        if (node.hasChildNodes())
                        {
                            serializedValue = node.getChildNodes().item(0).getNodeValue();
                        }
                        else
                        {
                            serializedValue = "";
                        }
                        upperBound = new DefaultConstant(dataType, dataType.deserializeValue(serializedValue));
                    }
                    else
                    {
                        throw new DeserializeException("Unknown upper bound kind.");
                    }
                }
            }
        }
        catch (DOMException e) 
        {
            throw new DeserializeException("Error deserialising this predicate", e);
        } 
        catch (ClassNotFoundException e) 
        {
            throw new DeserializeException("Error deserialising this predicate", e);
        }
    }

    public void saveToXML(Element rootElement, Document parentDoc)
    {
        // Writes both bound elements every time, using kind "null" for a missing bound, so
        // loadFromXML can tell an absent bound from an unset one.
        rootElement.setAttributeNS(null, "type", type.name());
        rootElement.setAttributeNS(null, "id", Long.toString(ID));
        rootElement.setAttributeNS(null, "exclusive", String.valueOf(exclusionPredicate));
        Element elem = parentDoc.createElement("lowerBound");
        elem.setAttributeNS(null, "included", String.valueOf(lowerBoundIncluded));
        if (lowerBound != null)
        {
            // Constants store their data type's Java class name and their serialized value as
            // text; variables store only their name. Any other bound kind throws, leaving the
            // element half-written.
            if (lowerBound instanceof Constant)
            {
                Constant c = (Constant) lowerBound;
                elem.setAttributeNS(null, "kind", "constant");
                elem.setAttributeNS(null, "dataType", c.getDataType().getJavaDataType().getName());
                elem.appendChild(parentDoc.createTextNode(c.getDataType().serializeValue(c.getValue())));
            }
            else if (lowerBound instanceof Variable)
            {
                Variable v = (Variable) lowerBound;
                elem.setAttributeNS(null, "kind", "variable");
                elem.appendChild(parentDoc.createTextNode(v.getName()));
            }
            else
            {
                throw new RuntimeException("Serialisation for this bound type not supported.");
            }
        }
        else
        {
            elem.setAttributeNS(null, "kind", "null");
        }
        rootElement.appendChild(elem);
        elem = parentDoc.createElement("upperBound");
        elem.setAttributeNS(null, "included", String.valueOf(upperBoundIncluded));
        if (upperBound != null)
        {
            if (upperBound instanceof Constant)
            {
                Constant c = (Constant) upperBound;
                elem.setAttributeNS(null, "kind", "constant");
                elem.setAttributeNS(null, "dataType", c.getDataType().getJavaDataType().getName());
                elem.appendChild(parentDoc.createTextNode(c.getDataType().serializeValue(c.getValue())));
            }
            else if (upperBound instanceof Variable)
            {
                Variable v = (Variable) upperBound;
                elem.setAttributeNS(null, "kind", "variable");
                elem.appendChild(parentDoc.createTextNode(v.getName()));
            }
            else
            {
                throw new RuntimeException("Serialisation for this bound type not supported.");
            }
        }
        else
        {
            elem.setAttributeNS(null, "kind", "null");
        }
        rootElement.appendChild(elem);
    }
    
    public long getID()
    {
        return ID;
    }
    
    /**
     * Emits code that pushes the comparator from its local slot, then the expression value at
     * expressionIndex of the Object[] held in local variable 1, then the bound, and calls
     * Comparator.compare, leaving an int on the stack.
     */
    protected InstructionHandle writeCompare(CodeGenerator gen, int expressionIndex, int comparatorVarIndex, AtomicElement bound)
    {
        Method compareMethod;
        try 
        {
            // Comparator always declares compare(Object, Object), so these catch blocks only
            // rethrow as unchecked exceptions.
            compareMethod = Comparator.class.getDeclaredMethod("compare", Object.class, Object.class);
        } 
        catch (SecurityException e) 
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchMethodException e) 
        {
            throw new RuntimeException(e);
        }
        // Generate code:
        // Fetch comparator onto stack
        gen.addGetLocalVariable(comparatorVarIndex, Comparator.class);
        // Captured right after the first instruction, so branches from earlier tests can jump to
        // the start of this comparison.
        InstructionHandle ih = gen.getLastFirstInstruction();
        // Fetch element's value onto stack
        gen.addGetLocalVariable(1, Object[].class);
        gen.addGetArray(expressionIndex, Object.class);
        // Fetch bound's value onto stack
        if (bound instanceof Variable)
        {
            gen.addLoadVariable((Variable)bound, Object.class);
        }
        else
        {
            gen.addLoadConstant((Constant)bound);
        }
        // Generate call to the comparator method
        gen.addMethodCall(compareMethod);
        return ih;
    }

    /**
     * Emits this predicate's test and returns its first instruction, or null if none was emitted.
     * Unresolved branches are put in noMatchJumps and matchJumps for the caller to target. For the
     * null checks, a match is the fall-through after the branch.
     */
    public InstructionHandle writeCode(CodeGenerator gen, int expressionIndex, int comparatorVarIndex
                                       , List<BranchInstruction> noMatchJumps, List<BranchInstruction> matchJumps)
    {
        InstructionHandle ih = null;
        CoverableDataType dataType = parent.getDataType();
        switch(type)
        {
            case IS_NULL:
            {
                gen.addGetLocalVariable(1, Object[].class);
                ih = gen.getLastFirstInstruction();
                gen.addGetArray(expressionIndex, Object.class);
                // A non-null value goes to no-match, so only a null value falls through as a
                // match.
                BranchInstruction nullJump = new IFNONNULL(null);
                noMatchJumps.add(nullJump);
                gen.addBranchInstruction(nullJump);
                break;
            }
            case CONSTRAINT_NOT_SATISFIED:
            {
                List<Variable> variableOrder = parent.getVariableOrder();
                BranchInstruction cmpJmp;
                Method compareMethod;
                try 
                {
                    compareMethod = Comparator.class.getDeclaredMethod("compare", Object.class, Object.class);
                } 
                catch (SecurityException e) 
                {
                    throw new RuntimeException(e);
                }
                catch (NoSuchMethodException e) 
                {
                    throw new RuntimeException(e);
                }
                // Each adjacent pair of variables in the parent's order is compared. If compare
                // returns a positive value, the ordering is broken and the code jumps to match; if
                // every pair is in order, the final GOTO goes to no-match. With fewer than two
                // variables only that GOTO is emitted and the returned handle stays null.
                for (int i = 0; i < variableOrder.size() - 1; i++)
                {
                    gen.addGetLocalVariable(comparatorVarIndex, Comparator.class);
                    if (ih == null)
                    {
                        ih = gen.getLastFirstInstruction();
                    }
                    gen.addLoadVariable(variableOrder.get(i), Object.class);
                    gen.addLoadVariable(variableOrder.get(i+1), Object.class);
                    // Generate call to comparator method
                    gen.addMethodCall(compareMethod);
                    cmpJmp = new IFGT(null);
                    matchJumps.add(cmpJmp);
                    gen.addBranchInstruction(cmpJmp);
                }
                BranchInstruction noMatchJump = new GOTO(null);
                noMatchJumps.add(noMatchJump);
                gen.addBranchInstruction(noMatchJump);
                break;
            }
            case ISNOT_NULL:
            {
                gen.addGetLocalVariable(1, Object[].class);
                ih = gen.getLastFirstInstruction();
                gen.addGetArray(expressionIndex, Object.class);
                BranchInstruction nullJump = new IFNULL(null);
                noMatchJumps.add(nullJump);
                gen.addBranchInstruction(nullJump);
                break;
            }
            default:
            {
                // For an exclusion predicate, the null test runs before any comparison, so a null
                // value never reaches the comparator.
                if (isExclusionPredicate())
                {
                    gen.addGetLocalVariable(1, Object[].class);
                    ih = gen.getLastFirstInstruction();
                    gen.addGetArray(expressionIndex, Object.class);
                    BranchInstruction nullJump = new IFNULL(null);
                    noMatchJumps.add(nullJump);
                    gen.addBranchInstruction(nullJump);
                }
                // pendingJump holds the current interval's "below the lower end" branch, and
                // pendingUpperJump its "above the upper end" branch. Each is aimed at the next
                // interval's first comparison, or, after the last interval, at no-match.
                BranchInstruction pendingJump = null;
                BranchInstruction pendingUpperJump = null;
                Interval[] coveredIntervals = getCoveredIntervals();
                for (Interval intvl : coveredIntervals)
                {
                    AtomicElement lowerBound = intvl.getLowerBound();
                    AtomicElement upperBound = intvl.getUpperBound();
                    // A single point included at both ends needs one comparison, and any non-zero
                    // result leaves it. EQUALS 5 becomes compare(value, 5) followed by IFNE.
                    if (lowerBound.getClass().isAssignableFrom(upperBound.getClass()) && lowerBound.equals(upperBound)
                            && intvl.isLowerBoundIncluded() && intvl.isUpperBoundIncluded())
                    {
                        InstructionHandle ihtmp = writeCompare(gen, expressionIndex, comparatorVarIndex, lowerBound);
                        if (ih == null)
                        {
                            ih = ihtmp;
                        }
                        if (pendingJump != null)
                        {
                            pendingJump.setTarget(ihtmp);
                        }
                        if (pendingUpperJump != null)
                        {
                            pendingUpperJump.setTarget(ihtmp);
                            pendingUpperJump = null;
                        }
                        BranchInstruction cmpJmp = new IFNE(null);
                        pendingJump = cmpJmp;
                        gen.addBranchInstruction(cmpJmp);
                    }
                    else
                    {
                        boolean haveLowerBound = false;
                        // An end that is a constant equal to the type's minimum cannot exclude
                        // anything, so no comparison is emitted for it. For IN [3, 7), the value
                        // is compared to 3 with IFLT and to 7 with IFGE, and only a value inside
                        // falls through to the GOTO match.
                        if (!(lowerBound instanceof Constant) || !lowerBound.equals(dataType.getMinValue()))
                        {
                            InstructionHandle ihtmp = writeCompare(gen, expressionIndex, comparatorVarIndex, lowerBound);
                            if (ih == null)
                            {
                                ih = ihtmp;
                            }
                            if (pendingJump != null)
                            {
                                pendingJump.setTarget(ihtmp);
                            }
                            if (pendingUpperJump != null)
                            {
                                pendingUpperJump.setTarget(ihtmp);
                                pendingUpperJump = null;
                            }
                            BranchInstruction boundJump;
                            if (intvl.isLowerBoundIncluded())
                            {
                                boundJump = new IFLT(null);
                            }
                            else
                            {
                                boundJump = new IFLE(null);
                            }
                            pendingJump = boundJump;
                            gen.addBranchInstruction(boundJump);
                            haveLowerBound = true;
                        }
                        // Take NOTIN [3, 7]: the first interval [min, 3) emits only an upper test
                        // with IFGE. The second interval, (7, max], retargets that branch to its
                        // lower test with IFLE and skips its upper test.
                        if (!(upperBound instanceof Constant) || !upperBound.equals(dataType.getMaxValue()))
                        {
                            InstructionHandle ihtmp = writeCompare(gen, expressionIndex, comparatorVarIndex, upperBound);
                            if (ih == null)
                            {
                                ih = ihtmp;
                            }
                            // When a lower test was emitted for this interval, the previous
                            // interval's branches were already aimed at it, so they are only
                            // retargeted here when this upper test comes first.
                            if (!haveLowerBound)
                            {
                                if (pendingJump != null)
                                {
                                    pendingJump.setTarget(ihtmp);
                                    pendingJump = null;
                                }
                                if (pendingUpperJump != null)
                                {
                                    pendingUpperJump.setTarget(ihtmp);
                                }
                            }
                            BranchInstruction boundJump;
                            if (intvl.isUpperBoundIncluded())
                            {
                                boundJump = new IFGT(null);
                            }
                            else 
                            {
                                boundJump = new IFGE(null);    
                            }
                            pendingUpperJump = boundJump;
                            gen.addBranchInstruction(boundJump);
                        }
                    }
                    // A value that survives every test of this interval matches. The handle is
                    // kept in case the interval spans the whole range and emits no comparison at
                    // all.
                    BranchInstruction matchJump = new GOTO(null);
                    matchJumps.add(matchJump);
                    InstructionHandle ihtmp = gen.addBranchInstruction(matchJump);
                    if (ih == null)
                    {
                        ih = ihtmp;
                    }
                }
                // Branches still pending after the last interval mean that the value lies outside
                // every covered interval.
                if (pendingJump != null)
                {
                    noMatchJumps.add(pendingJump);
                }
                if (pendingUpperJump != null)
                {
                    noMatchJumps.add(pendingUpperJump);
                }
                break;
            }
        }
        return ih;
    }
}
