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

public class DefaultPredicate implements Predicate
{

	/**
	 * Predicate type
	 */
	protected PredicateType	type;

	/**
	 * Lower bound
	 */
	protected AtomicElement lowerBound;

	/**
	 * Upper bound
	 */
	protected AtomicElement upperBound;

	/**
	 * Whether upper bound is included
	 */
	protected boolean upperBoundIncluded;

	/**
	 * Whether lower bound is included
	 */
	protected boolean lowerBoundIncluded;

	/**
	 * Parent expression
	 */
	protected Expression	parent;

	/**
	 * Whether this is an exclusion predicate
	 */
	protected boolean exclusionPredicate;

	/**
	 * ID assigned by the tree manager
	 */
	protected long ID;

	/**
	 * Creates a new predicate
	 * @param type predicate type
	 * @param parent parent expression
	 * @param lowerBound lower bound
	 * @param upperBound upper bound
	 * @param lowerBoundIncluded does interval include lower bound
	 * @param upperBoundIncluded does interval include upper bound
	 */
	public DefaultPredicate(PredicateType type, Expression parent, AtomicElement lowerBound, AtomicElement upperBound,
			boolean lowerBoundIncluded, boolean upperBoundIncluded)
	{
		this.type = type;
		this.parent = parent;
		this.upperBound = upperBound;
		this.lowerBound = lowerBound;
		this.upperBoundIncluded = upperBoundIncluded;
		this.lowerBoundIncluded = lowerBoundIncluded;

		// Constructing a predicate has side effects. It draws a new ID from the parent's tree
		// manager and adds itself to the parent's predicate list, so parent must not be null.
		ID = parent.getTreeManager().getNextPredicateID();

		parent.getPredicates().add(this);
	}

	/**
	 * Creates a new predicate
	 * @param type predicate type
	 * @param parent parent expression
	 * @param value predicate value
	 */
	public DefaultPredicate(PredicateType type, Expression parent, AtomicElement value)
	{
		// The single value is kept as the lower bound, and the upper bound stays null.
		this(type, parent, value, null, type.isIncludingLowerBound(), type.isIncludingUpperBound());
	}

	/**
	 * Creates a new predicate
	 * @param type predicate type
	 * @param parent parent expression
	 */
	public DefaultPredicate(PredicateType type, Expression parent)
	{
		this(type, parent, null, null, type.isIncludingLowerBound(), type.isIncludingUpperBound());
	}

	/**
	 * Tests whether the new type is supported for the parent expression
	 * @param type New type to test
	 * @return True if new type is compatible, false otherwise
	 */
	protected boolean isNewTypeCompatible(PredicateType type)
	{
		// The supported set is looked up by the parent's expression type. A type without an entry
		// yields null here, and the contains call then throws.
		return ((Set) parent.getDataType().getSupportedPredicateMap().get(parent.getType())).contains(type);
	}

	@Override
	public Expression getParent()
	{
		return parent;
	}

	@Override
	public PredicateType getType()
	{
		return type;
	}

	@Override
	public AtomicElement getLowerBound()
	{
		return lowerBound;
	}

	@Override
	public AtomicElement getUpperBound()
	{
		return upperBound;
	}

	@Override
	public boolean isExclusionPredicate()
	{
		return exclusionPredicate;
	}

	@Override
	public boolean isLowerBoundIncluded()
	{
		return lowerBoundIncluded;
	}

	@Override
	public boolean isUpperBoundIncluded()
	{
		return upperBoundIncluded;
	}

	@Override
	public void setExclusionPredicate(boolean exclusionPredicate)
	{
		// The predicate is removed from the tree under its old flag and re-added under the new
		// one. Changing the flag without this round trip would leave the tree out of step with the
		// predicate.
		if (exclusionPredicate != this.exclusionPredicate)
		{
			// Remove ourselves from the tree
			parent.getTreeManager().deletePredicate(this);

			// Update predicate type
			this.exclusionPredicate = exclusionPredicate;

			parent.getTreeManager().addPredicate(this);
		}
	}

	@Override
	public void setLowerBound(AtomicElement lowerBound)
	{
		// The tree manager is notified only on a real change. Identical or equal bounds are
		// skipped, and replacing a non-null bound with null counts as a change.
		if (lowerBound != this.lowerBound && (lowerBound == null || !lowerBound.equals(this.lowerBound)))
		{
			this.lowerBound = lowerBound;
			parent.getTreeManager().predicateUpdated(this);
		}
	}

	@Override
	public void setLowerBoundIncluded(boolean lowerBoundIncluded)
	{
		if (lowerBoundIncluded != this.lowerBoundIncluded)
		{
			this.lowerBoundIncluded = lowerBoundIncluded;
			parent.getTreeManager().predicateUpdated(this);

		}
	}

	@Override
	public void setUpperBound(AtomicElement upperBound)
	{
		if (upperBound != this.upperBound && (upperBound == null || !upperBound.equals(this.upperBound)))
		{
			this.upperBound = upperBound;
			parent.getTreeManager().predicateUpdated(this);
		}
	}

	@Override
	public void setUpperBoundIncluded(boolean upperBoundIncluded)
	{
		if (upperBoundIncluded != this.upperBoundIncluded)
		{
			this.upperBoundIncluded = upperBoundIncluded;
			parent.getTreeManager().predicateUpdated(this);
		}
	}

	@Override
	public void setType(PredicateType type)
	{
		// A null type throws here. An incompatible type is rejected before any state changes.
		if (!type.equals(this.type))
		{
			if (!isNewTypeCompatible(type))
				throw new IllegalArgumentException("New predicate type not compatible with expression.");

			this.type = type;
			parent.getTreeManager().predicateUpdated(this);
		}
	}

	@Override
	public Interval[] getCoveredIntervals()
	{
		CoverableDataType parentType = parent.getDataType();

		switch (type)
		{
		// These types cover no value of the data type, so no interval is returned.
		case IS_NULL:
		case CONSTRAINT_NOT_SATISFIED:
			return new Interval[0];
		case ISNOT_NULL:
			return new Interval[]
			{ new DefaultInterval(parentType.getMinValue(), parentType.getMaxValue(), true, true) };
		// Single-constant types keep their constant in lowerBound, here used as the upper end.
		// Inclusion comes from the type; the fields are consulted only for IN_INTERVAL and
		// NOTIN_INTERVAL.
		case LESS_THAN:
		case LESS_OR_EQUAL:
			return new Interval[]
			{ new DefaultInterval(parentType.getMinValue(), lowerBound, type.isIncludingLowerBound(),
					type.isIncludingUpperBound()) };
		case EQUALS:
			return new Interval[]
			{ new DefaultInterval(lowerBound, lowerBound, type.isIncludingLowerBound(),
					type.isIncludingUpperBound()) };
		case NOT_EQUALS:
			Interval intv = new DefaultInterval(lowerBound, parentType.getMaxValue(), false, true);
			// A value equal to the minimum leaves the lower part [min, min) empty, so that part is
			// omitted. Otherwise the result is [min, v) and (v, max].
			if (parentType.getMinValue().equals(lowerBound))
				return new Interval[]
				{ intv };
			else
				return new Interval[]
				{ new DefaultInterval(parentType.getMinValue(), lowerBound, true, false), intv };
		case GREATER_OR_EQUAL:
		case GREATER_THAN:
			return new Interval[]
			{ new DefaultInterval(lowerBound, parentType.getMaxValue(), type.isIncludingLowerBound(),
					type.isIncludingUpperBound()) };
		case IN_INTERVAL:
			return new Interval[]
			{ new DefaultInterval(lowerBound, upperBound, lowerBoundIncluded, upperBoundIncluded) };
		// This is the complement of IN_INTERVAL, with the inclusion flags flipped. For example,
		// (3, 7] yields [min, 3] and (7, max].
		case NOTIN_INTERVAL:
			return new Interval[]
			{ new DefaultInterval(parentType.getMinValue(), lowerBound, true, !lowerBoundIncluded),
					new DefaultInterval(upperBound, parentType.getMaxValue(), !upperBoundIncluded, true) };
		case IS_TRUE:
			return new Interval[]
			{ new DefaultInterval(CoverableDataType.BOOLEAN.TRUE, CoverableDataType.BOOLEAN.TRUE,
					type.isIncludingLowerBound(), type.isIncludingUpperBound()) };
		case IS_FALSE:
			return new Interval[]
			{ new DefaultInterval(CoverableDataType.BOOLEAN.FALSE, CoverableDataType.BOOLEAN.FALSE,
					type.isIncludingLowerBound(), type.isIncludingUpperBound()) };
		default:
			throw new RuntimeException("Unrecognized predicate type");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString()
	{
		switch (type)
		{
		case CONSTRAINT_NOT_SATISFIED:
			// Variables are listed in their required order, joined by the less-or-equal sign.
			return String.format(type.getFormatString(),
					DefaultVariable.variableListToString(parent.getVariableOrder(), "\u2264"));
		default:
			switch (type.getNumberOfConstants())
			{
			case 0:
				return String.format(type.getFormatString(), parent.getLeftHandSide());
			case 1:
				return String.format(type.getFormatString(), parent.getLeftHandSide(), lowerBound);
			default:
				// The format string receives the left-hand side, both bounds, and then the opening
				// and closing brackets for the inclusion flags.
				return String.format(type.getFormatString(), parent.getLeftHandSide(), lowerBound, upperBound,
						lowerBoundIncluded ? "[" : "(", upperBoundIncluded ? "]" : ")");
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;

		if (obj instanceof Predicate)
		{
			// Equality follows compareTo. Two predicates of one parent with the same bounds and
			// type are equal even when their IDs or exclusion flags differ.
			ret = this.compareTo((Predicate) obj) == 0;
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Predicate o)
	{
		// Parents are first compared by identity. Predicates of different expressions are ordered
		// by their parents.
		if (parent != o.getParent())
		{
			return parent.compareTo(o.getParent());
		}

		// Firstly we'll order by the lower bound
		if (o.getLowerBound() != null)
		{
			// If we don't have a lower bound, then we come before it
			if (getLowerBound() == null)
			{
				// A missing lower bound sorts before any present one. For example, a predicate
				// without bounds precedes [3, 7].
				return -1;
			}

			// We have a lower bound
			Comparator<Object> comp = getParent().getDataType().getComparator();
			int compRes = comp.compare(getLowerBound().getValue(), o.getLowerBound().getValue());

			// If lower bounds differ, we use that as our comparison
			if (compRes != 0)
				return compRes;

			// Now we regard inclusivity of the lower bound
			// An open lower bound means we come after the other
			if (!isLowerBoundIncluded() && o.isLowerBoundIncluded())
			{
				return 1;
			}

			// A closed lower bound means we come before the other
			if (isLowerBoundIncluded() && !o.isLowerBoundIncluded())
			{
				return -1;
			}

			// We're still the same, so we look to the upper bound
			if (o.getUpperBound() != null)
			{
				// If they have an upper bound and we don't, we're below
				if (getUpperBound() == null)
					return -1;

				// We have an upper bound too
				compRes = comp.compare(getUpperBound().getValue(), o.getUpperBound().getValue());

				// We now take upper bounds into account
				if (compRes != 0)
					return compRes;

				// Same upper bounds also need us to match regarding
				// inclusivity
				if (!isUpperBoundIncluded() && o.isUpperBoundIncluded())
					return -1;
				if (isUpperBoundIncluded() && !o.isUpperBoundIncluded())
					return 1;
				// Both lower and upper bounds are now identical!
			}
			else
			{
				// No upper bound on the predicate we compared to ourselves
				// If we have an upper bound, we're greater than them
				if (!(getUpperBound() == null))
					return 1;
			}
		}
		else
		{
			// No lower bound on the predicate we compared to ourselves
			// If we have a lower bound, we're greater than them
			if (!(getLowerBound() == null))
				return 1;
		}

		// Now, finally, we consider the predicate type
		return getType().compareTo(o.getType());
	}

	@Override
	public void loadFromXML(Element rootElement) throws DeserializeException
	{
		try
		{
			// An unknown type name escapes as IllegalArgumentException from Enum.valueOf, not as
			// DeserializeException.
			type = PredicateType.valueOf(rootElement.getAttribute("type"));
			ID = Long.parseLong(rootElement.getAttribute("id"));
			// The loaded ID replaces the one drawn in the constructor. It is reported as in use so
			// that later predicates do not receive it.
			parent.getTreeManager().predicateIDInUse(ID);

			// A missing attribute reads as an empty string, which parses as false.
			exclusionPredicate = Boolean.parseBoolean(rootElement.getAttribute("exclusive"));

			NodeList childNodes = rootElement.getChildNodes();
			// Child nodes other than lowerBound and upperBound, such as whitespace text, are
			// ignored.
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node node = childNodes.item(i);
				if (node.getNodeName().equals("lowerBound"))
				{
					lowerBoundIncluded = Boolean.parseBoolean(((Element) node).getAttribute("included"));
					String kind = ((Element) node).getAttribute("kind");

					if (kind.equals("null"))
						lowerBound = null;
					else if (kind.equals("variable"))
						lowerBound = (AtomicElement) parent.getTreeManager().getVariables().getKnownVariables()
								.get(node.getChildNodes().item(0).getNodeValue());
					else if (kind.equals("constant"))
					{

						// The dataType attribute holds a Java class name, written by saveToXML,
						// and the loader resolves it back to the coverable data type.
						CoverableDataType dataType = (CoverableDataType) GenericUserObjectDataType
								.lookupDataType(Class.forName(((Element) node).getAttribute("dataType")));

						String serializedValue;
						// A constant serialised to an empty string may be read back without a text
						// child, so an empty string is deserialised instead.
						if (node.hasChildNodes())
							serializedValue = node.getChildNodes().item(0).getNodeValue();
						else
							serializedValue = "";

						lowerBound = new DefaultConstant(dataType, dataType.deserializeValue(serializedValue));
					}
					else
					{
						throw new DeserializeException("Unknown lower bound kind.");
					}
				}
				else if (node.getNodeName().equals("upperBound"))
				{
					upperBoundIncluded = Boolean.parseBoolean(((Element) node).getAttribute("included"));
					String kind = ((Element) node).getAttribute("kind");

					if (kind.equals("null"))
						upperBound = null;
					else if (kind.equals("variable"))
						upperBound = (AtomicElement) parent.getTreeManager().getVariables().getKnownVariables()
								.get(node.getChildNodes().item(0).getNodeValue());
					else if (kind.equals("constant"))
					{

						CoverableDataType dataType = (CoverableDataType) GenericUserObjectDataType
								.lookupDataType(Class.forName(((Element) node).getAttribute("dataType")));

						String serializedValue;
						if (node.hasChildNodes())
							serializedValue = node.getChildNodes().item(0).getNodeValue();
						else
							serializedValue = "";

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

	@Override
	public void saveToXML(Element rootElement, Document parentDoc)
	{
		rootElement.setAttributeNS(null, "type", type.name());
		rootElement.setAttributeNS(null, "id", Long.toString(ID));
		rootElement.setAttributeNS(null, "exclusive", String.valueOf(exclusionPredicate));

		Element elem = parentDoc.createElement("lowerBound");
		elem.setAttributeNS(null, "included", String.valueOf(lowerBoundIncluded));
		if (lowerBound != null)
		{
			if (lowerBound instanceof Constant)
			{
				Constant c = (Constant) lowerBound;
				elem.setAttributeNS(null, "kind", "constant");
				// Attribute names and kind values must match those read in loadFromXML.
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

	@Override
	public long getID()
	{
		return ID;
	}

	protected InstructionHandle writeCompare(CodeGenerator gen, int expressionIndex, int comparatorVarIndex,
			AtomicElement bound)
	{
		InstructionHandle ih;

		Method compareMethod;
		try
		{
			// Comparator declares compare(Object, Object), so these exceptions are not expected.
			// They are rethrown unchecked.
			compareMethod = Comparator.class.getDeclaredMethod("compare", Object.class, Object.class);
		}
		catch (final SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch (final NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}

		// Execute comparison of bound to current expression value
		gen.addGetLocalVariable(comparatorVarIndex, Comparator.class);
		// The handle of the first instruction is returned so that earlier pending jumps can target
		// this comparison.
		ih = gen.getLastFirstInstruction();
		// Local variable 1 holds the Object[] of expression values, and expressionIndex picks this
		// expression's slot. The stack is comparator, value, bound, which yields compare(value,
		// bound) as an int.
		gen.addGetLocalVariable(1, Object[].class);
		gen.addGetArray(expressionIndex, Object.class);
		if (bound instanceof Variable)
		{
			gen.addLoadVariable((Variable) bound, Object.class);
		}
		else
		{
			gen.addLoadConstant((Constant) bound);
		}
		gen.addMethodCall(compareMethod);

		return ih;
	}

	@Override
	public InstructionHandle writeCode(CodeGenerator gen, int expressionIndex, int comparatorVarIndex,
			List<BranchInstruction> noMatchJumps, List<BranchInstruction> matchJumps)
	{
		InstructionHandle ih = null;
		CoverableDataType dataType = parent.getDataType();

		switch (type)
		{
		case IS_NULL:
		{
			// IS_NULL and ISNOT_NULL record only the mismatch jump. A match falls through past
			// this code instead of using matchJumps.
			gen.addGetLocalVariable(1, Object[].class);
			ih = gen.getLastFirstInstruction();
			gen.addGetArray(expressionIndex, Object.class);

			IFNONNULL nullJump = new IFNONNULL(null);
			noMatchJumps.add(nullJump);
			gen.addBranchInstruction(nullJump);
			break;
		}
		case ISNOT_NULL:
		{
			gen.addGetLocalVariable(1, Object[].class);
			ih = gen.getLastFirstInstruction();
			gen.addGetArray(expressionIndex, Object.class);

			IFNULL nullJump = new IFNULL(null);
			noMatchJumps.add(nullJump);
			gen.addBranchInstruction(nullJump);
			break;
		}
		case CONSTRAINT_NOT_SATISFIED:
		{
			// Compare each pair of neighbouring variables in the variable order
			// If compare returns >0 for any pair, the constraint is violated and the predicate matches
			List<Variable> variableOrder = parent.getVariableOrder();
			Method compareMethod;
			try
			{
				compareMethod = Comparator.class.getDeclaredMethod("compare", Object.class, Object.class);
			}
			catch (final SecurityException e)
			{
				throw new RuntimeException(e);
			}
			catch (final NoSuchMethodException e)
			{
				throw new RuntimeException(e);
			}

			// With fewer than two variables no comparison is written. Only the GOTO below is
			// emitted, and ih stays null.
			for (int i = 0; i < variableOrder.size() - 1; i++)
			{
				gen.addGetLocalVariable(comparatorVarIndex, Comparator.class);
				if (ih == null)
					ih = gen.getLastFirstInstruction();
				gen.addLoadVariable(variableOrder.get(i), Object.class);
				gen.addLoadVariable(variableOrder.get(i + 1), Object.class);
				gen.addMethodCall(compareMethod);
				IFGT cmpJmp = new IFGT(null);
				matchJumps.add(cmpJmp);
				gen.addBranchInstruction(cmpJmp);
			}

			// Drop into the list of no-match jumps
			GOTO noMatchJump = new GOTO(null);
			noMatchJumps.add(noMatchJump);
			gen.addBranchInstruction(noMatchJump);
			break;
		}
		default:
		{
			// For exclusion predicates, a null value jumps to no-match before any comparator call.
			if (isExclusionPredicate())
			{
				gen.addGetLocalVariable(1, Object[].class);
				ih = gen.getLastFirstInstruction();
				gen.addGetArray(expressionIndex, Object.class);

				IFNULL nullJump = new IFNULL(null);
				noMatchJumps.add(nullJump);
				gen.addBranchInstruction(nullJump);
			}

			// We use the covered intervals in a general test
			// Constant values will cause simplified bytecode due to
			// comparisons with them being unnecessary
			BranchInstruction pendingLowerJump = null;
			BranchInstruction pendingUpperJump = null;

			for (Interval intvl : getCoveredIntervals())
			{
				AtomicElement lowerBound = intvl.getLowerBound();
				AtomicElement upperBound = intvl.getUpperBound();

				// We do things simple due to straight equality
				if (lowerBound.getClass().isAssignableFrom(upperBound.getClass()) && lowerBound.equals(upperBound)
						&& intvl.isLowerBoundIncluded() && intvl.isUpperBoundIncluded())
				{
					InstructionHandle ihtmp = writeCompare(gen, expressionIndex, comparatorVarIndex, lowerBound);
					if (ih == null)
						ih = ihtmp;

					// If there's one dangling, point it to here
					if (pendingLowerJump != null)
						pendingLowerJump.setTarget(ihtmp);
					if (pendingUpperJump != null)
					{
						pendingUpperJump.setTarget(ihtmp);
						pendingUpperJump = null;
					}

					// For a single-point interval, any non-zero compare result means the value
					// differs and this interval is left.
					IFNE cmpJmp = new IFNE(null);
					pendingLowerJump = cmpJmp;
					gen.addBranchInstruction(cmpJmp);
				}
				else
				{
					// Otherwise do interval comparison
					// Only bounds that are not the data type's endpoints need a comparison
					boolean haveLowerBound = false;
					// A constant bound equal to the type's minimum holds for every non-null value,
					// so no comparison is written for it.
					if (!(lowerBound instanceof Constant) || !lowerBound.equals(dataType.getMinValue()))
					{
						InstructionHandle ihtmp = writeCompare(gen, expressionIndex, comparatorVarIndex, lowerBound);

						if (ih == null)
							ih = ihtmp;

						// If there's one dangling, point it to here
						if (pendingLowerJump != null)
							pendingLowerJump.setTarget(ihtmp);
						if (pendingUpperJump != null)
						{
							pendingUpperJump.setTarget(ihtmp);
							pendingUpperJump = null;
						}

						// The comparator is called as compare(value, bound). For an included lower
						// bound of 5, a value of 4 gives a negative result, and IFLT leaves the
						// interval. For an excluded bound, IFLE also leaves on 5 itself.
						BranchInstruction jump;
						if (intvl.isLowerBoundIncluded())
							jump = new IFLT(null);
						else
							jump = new IFLE(null);

						pendingLowerJump = jump;
						gen.addBranchInstruction(jump);
						haveLowerBound = true;
					}

					if (!(upperBound instanceof Constant) || !upperBound.equals(dataType.getMaxValue()))
					{
						InstructionHandle ihtmp = writeCompare(gen, expressionIndex, comparatorVarIndex, upperBound);

						if (ih == null)
							ih = ihtmp;

						// If this interval already emitted a lower comparison, the older pending
						// jumps were aimed there. pendingLowerJump is now this interval's own exit
						// and must stay pending for the next interval.
						if (!haveLowerBound)
						{
							// If there's one dangling, point it to here
							if (pendingLowerJump != null)
							{
								pendingLowerJump.setTarget(ihtmp);
								pendingLowerJump = null;
							}
							if (pendingUpperJump != null)
								pendingUpperJump.setTarget(ihtmp);
						}

						// This mirrors the lower side. For an included upper bound of 9, IFGT
						// leaves only above 9. For an excluded one, IFGE also leaves on 9.
						BranchInstruction jump;
						if (intvl.isUpperBoundIncluded())
							jump = new IFGT(null);
						else
							jump = new IFGE(null);

						pendingUpperJump = jump;
						gen.addBranchInstruction(jump);
					}
				}

				// Reaching this point means the value lies within the interval
				BranchInstruction matchJump = new GOTO(null);
				matchJumps.add(matchJump);
				InstructionHandle ihtmp = gen.addBranchInstruction(matchJump);
				// When neither bound needed a comparison, as for ISNOT_NULL, this GOTO is the
				// predicate's first instruction.
				if (ih == null)
					ih = ihtmp;
			}

			// Any jump still dangling must be added to the no-match jumps
			if (pendingLowerJump != null)
			{
				noMatchJumps.add(pendingLowerJump);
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
