/*
 * Turns an expression string into a tree of SubExpression nodes by recursive descent over the
 * symbol list produced by Scanner. Operator support, operand compatibility, function overloads and
 * method chains are checked against data types as parsing goes. parse resets the static scanner
 * state and calls parseSubExpression, which reads operands and binary operators and hands off to
 * parseFunctionCall, parseMethodCall and parseVariable. All of these share that state and move
 * through it with scan and pushBack. Function names are resolved against the static knownFunctions
 * table, and variables come from the VariableManager passed to parse. Errors are thrown as
 * ParserException with the start and end positions of a symbol.
 */
package de.bellero.adept2.extensions.xorsupport.core.parser;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultArithmeticExpression;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultFunctionCall;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultMethodCall;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultUnaryOperation;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.ArithmeticExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Constant;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.FunctionCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.MethodCall;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.MethodOwner;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.VariableManager;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.FunctionSignature;
import de.bellero.adept2.extensions.xorsupport.model.meta.GenericUserObjectDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.OperatorType;
import de.bellero.adept2.extensions.xorsupport.model.meta.UserObjectDataType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so there is one parser state per loaded class, and each call to parse
 * overwrites it.
 */
public class Parser {

    /**
     * Each message becomes the text of a ParserException; the ones with %s are filled with
     * String.format where they are thrown.
     */
    protected static final String ERROR_NO_PRIMITIVE_RETURN_TYPE = "The return type of this expression is not a primitive type!";

    /**
     * Filled with the function or method name and the argument's data type; method calls reach it
     * too, because parseMethodCall goes through parseFunctionCall.
     */
    protected static final String ERROR_WRONG_ARGUMENT = "No overload of \"%s\" accepts a parameter of type \"%s\" here!";

    protected static final String ERROR_UNKNOWN_METHOD = "Class \"%s\" has no method called \"%s\"!";

    protected static final String ERROR_METHOD_NAME_EXPECTED = "Method name expected!";

    protected static final String ERROR_PRIMITIVE_DATATYPE_METHOD_CALL = "Variable \"%s\" is a primitive object and does not allow method calls!";

    protected static final String ERROR_UNKNOWN_IDENTIFIER = "Unknown identifier \"%s\"!";

    protected static final String ERROR_CLOSING_BRACKET_OR_COMMA_EXPECTED = "\",\" or \")\" expected!";

    protected static final String ERROR_BAD_NUMBER_OF_PARAMS = "The actual number of parameters differs from the required number of parameters!";

    protected static final String ERROR_OPENING_BRACKET_EXPECTED = "\"(\" expected!";

    protected static final String ERROR_INCOMPATIBLE_TYPES = "Operands of expression have incompatible types!";

    protected static final String ERROR_OPERATOR_NOT_APPLICABLE = "Operator \"%s\" is not applicable to operand type \"%s\"";

    protected static final String ERROR_CLOSING_BRACKET_EXPECTED = "\")\" expected!";

    protected static final String ERROR_UNEXPECTED_SYMBOL = "Unexpected symbol!";

    protected static final String ERROR_UNEXPECTED_END_OF_EXPRESSION = "Unexpected end of expression!";

    /**
     * stores all lexical symbols of the expression string
     */
    private static List<ScannerSymbolInformation> symbols;

    /**
     * stores the current scanner position;
     */
    private static int scannerPosition;

    /**
     * stores the symbol read by the last scanner operation
     */
    private static ScannerSymbolInformation current;

    /**
     * Set when any nesting level of parseSubExpression runs out of symbols right after an operand;
     * parse reads it still being false as leftover symbols after a complete expression.
     */
    private static boolean finishedCorrectly;

    /**
     * Source of variables for parseVariable and method-call owners; replaced on every parse.
     */
    private static VariableManager manager;

    /**
     * Maps a name to its overloads in the ascending order of FunctionSignature's comparison, which
     * registerFunction relies on for binary search; a name found here is always parsed as a
     * function call, so it hides a variable of the same name.
     */
    public static final Map<String, List<FunctionSignature>> knownFunctions = new HashMap<String, List<FunctionSignature>>();

    static {
        // Runs once when the class is loaded, so these functions exist before the first parse.
        registerAllStaticMethods(ParserFunctions.class);
        registerAllStaticMethods(Math.class);
    }

    /**
     * Registers methods of the given class to be allowed in expressions.
     *
     * @param c the class from which you want to register all (static) methods.
     */
    public static void registerAllStaticMethods(Class<?> c) {
        // getMethods returns public methods, inherited ones included; instance methods are
        // skipped, so registerFunction never throws from here.
        for (Method m : c.getMethods()) {
            if ((m.getModifiers() & Modifier.STATIC) != 0) {
                registerFunction(m.getName(), m);
            }
        }
    }

    /**
     * Registers the given function so that it may be used in expressions.
     */
    public static void registerFunction(String name, Method method) {
        if ((method.getModifiers() & Modifier.STATIC) == 0) {
            throw new IllegalArgumentException("Static method expected!");
        }
        FunctionSignature f = new FunctionSignature(GenericUserObjectDataType.lookupDataType(method.getReturnType()), method, method.getName());
        // Marks that the name had no list yet, so the signature is simply appended; binarySearch
        // cannot return this value for a list of any realistic size.
        int insertionIndex = Integer.MIN_VALUE;
        for (Class<?> c : method.getParameterTypes()) {
            f.getParameters().add(GenericUserObjectDataType.lookupDataType(c));
        }
        List<FunctionSignature> l;
        if (!knownFunctions.containsKey(name)) {
            l = new LinkedList<FunctionSignature>();
            knownFunctions.put(name, l);
        } else {
            l = knownFunctions.get(name);
            // Binary search is valid only while the list stays sorted, which holds as long as
            // signatures are added only through this method.
            insertionIndex = Collections.binarySearch(l, f);
        }
        if (insertionIndex < 0) {
            if (insertionIndex != Integer.MIN_VALUE) {
                // On a miss binarySearch returns -(insertion point) - 1; for example -3 becomes
                // index 2, keeping the list ordered.
                l.add(-insertionIndex - 1, f);
            } else {
                l.add(f);
            }
        } else {
            // A hit means an existing signature compares equal: a score of 0 keeps both with the
            // new one placed first, a positive score replaces the old one, and a negative score
            // drops the new one.
            int scoring = FunctionSignature.checkConcurrentMethods(f, l.get(insertionIndex));
            if (scoring == 0) {
                l.add(insertionIndex, f);
            } else if (scoring > 0) {
                l.set(insertionIndex, f);
            }
        }
    }

    /**
     * Reads the next symbol from the {@link #symbols} list and caches the result in {@link #current}. The current
     * position of the "scanner" is stored in {@link #scannerPosition}.
     */
    private static void scan() {
        if (scannerPosition >= symbols.size()) {
            // The error points at the end of the last symbol read; parse only gets here with a
            // non-empty list, so the first scan always succeeds.
            throw new ParserException(ERROR_UNEXPECTED_END_OF_EXPRESSION, current.endPosition, current.endPosition);
        } else {
            // The post-increment keeps the rule that after a scan current is
            // symbols[scannerPosition - 1].
            current = symbols.get(scannerPosition++);
        }
    }

    /**
     * Backs up the scanner by one position, so the next {@link #scan()} operation will return the same token as the last
     * one.
     */
    private static void pushBack() {
        if (scannerPosition > 1) {
            // Example: at position 3 with current symbols[2], this moves to position 2 and sets
            // current to symbols[1], so the next scan returns symbols[2] again.
            current = symbols.get(--scannerPosition - 1);
        } else {
            // At position 0 or 1 only current is reset to the first symbol; the position stays as
            // it is.
            current = symbols.get(0);
        }
    }

    /**
     * Returns {@code true}, if the scanner has reached the end of the {@link #symbols} list.
     */
    private static boolean endReached() {
        return scannerPosition == symbols.size();
    }

    /**
     * Parses a string containing an arithmetic expression and transforms it into a SubExpression object for later
     * evaluation.
     *
     * @param input   the expression string to be parsed.
     * @param manager the variable manager providing the known variables
     * @return an object representation of the parsed expression, or {@code null} if the input contains no symbols.
     */
    public static SubExpression parse(String input, VariableManager manager) {
        symbols = Scanner.scan(input + " ");
        // Position, flag and manager are reset for every call; current keeps its old value until
        // the first scan.
        scannerPosition = 0;
        finishedCorrectly = false;
        Parser.manager = manager;
        if (symbols.size() == 0) {
            return null;
        }
        SubExpression ex = parseSubExpression();
        // Still false when the top-level expression stopped at a symbol that is not a binary
        // operator, for example the ")" in "a)" or the b in "a b".
        if (!finishedCorrectly) {
            throw new ParserException(ERROR_UNEXPECTED_SYMBOL, current.startPosition, current.endPosition);
        } else if (!(ex.getDataType() instanceof CoverableDataType)) {
            // The reported range runs from the first symbol to the current one.
            throw new ParserException(ERROR_NO_PRIMITIVE_RETURN_TYPE, symbols.get(0).startPosition, current.endPosition);
        }
        return ex;
    }

    /**
     * <pre>{@code
     * SubExpression ::= {UnaryOperator} (Identifier | Constant | '('SubExpression')') {BinaryOperator {UnaryOperator} (Identifier | Constant | '('SubExpression')')}
     * }</pre>
     *
     * @return a SubExpression object which was read from the {@link #symbols} list.
     */
    private static SubExpression parseSubExpression() {
        SubExpression res = null;
        // Each pass reads one operand, with an optional unary operator, and then looks ahead for a
        // binary operator that would continue the loop.
        do {
            scan();
            boolean subExpr = false;
            OperatorType unOp = null;
            // A symbol that is a unary operator is taken as unary only here, where an operand
            // starts; after an operand the same symbol is tested as binary below.
            if (current.symbol instanceof OperatorType && ((OperatorType) current.symbol).isUnary()) {
                unOp = (OperatorType) current.symbol;
                scan();
            }
            SubExpression tmp;
            if (current.symbol == DelimiterSymbol.OPENING_BRACKET) { // parse (..)
                // Only a bracketed first operand sets this, so the group is wrapped as a whole
                // instead of being extended: "(a+b)*c" yields operands [(a+b), c] with operator
                // [*], not a flat a+b*c.
                subExpr = res == null;
                tmp = parseSubExpression();
                // The nested call pushed back its lookahead, so this scan re-reads the symbol
                // after the inner expression, which must be ")".
                scan();
                if (current.symbol != DelimiterSymbol.CLOSING_BRACKET) {
                    throw new ParserException(ERROR_CLOSING_BRACKET_EXPECTED, current.startPosition, current.endPosition);
                }
            } else if (current.symbol instanceof IdentifierSymbol) { // parse identifier

                String id = ((IdentifierSymbol) current.symbol).name;
                if (knownFunctions.containsKey(id)) {
                    tmp = parseFunctionCall(knownFunctions.get(((IdentifierSymbol) current.symbol).name));
                } else { // identifier is variable -> may also be a method call
                    // One symbol of lookahead tells a variable from a method call; it is only
                    // taken when symbols remain.
                    boolean needsPushBack = false;
                    if (!endReached()) {
                        needsPushBack = true;
                        scan();
                    }
                    // A dot that is the very last symbol does not start a method call.
                    if (!endReached() && current.symbol == DelimiterSymbol.DOT) { // parse method call
                        if (needsPushBack) {
                            // Stepping back leaves current on the identifier, as parseMethodCall
                            // and parseVariable expect.
                            pushBack();
                        }
                        tmp = parseMethodCall();
                    } else { // parse variable
                        if (needsPushBack) {
                            pushBack();
                        }
                        tmp = parseVariable();
                    }
                }
            } else if (current.symbol instanceof Constant) { // parse constant
                // The scanner's Constant symbol is used directly as the expression node.
                tmp = (Constant) current.symbol;
            } else {
                throw new ParserException(ERROR_UNEXPECTED_SYMBOL, current.startPosition, current.endPosition);
            }
            if (unOp != null) {
                // The check is made against the operand's own type, before it is wrapped.
                if (!tmp.getDataType().getSupportedUnaryOperators().contains(unOp)) {
                    throw new ParserException(String.format(ERROR_OPERATOR_NOT_APPLICABLE, unOp, tmp.getDataType()), current.startPosition, current.endPosition);
                }
                tmp = new DefaultUnaryOperation(unOp, tmp);
            }
            if (res == null) {
                res = tmp;
            } else if (res instanceof ArithmeticExpression && !subExpr) {
                // The new operand must fit the type of the expression built so far.
                if (!res.getDataType().isDataTypeCompatible(tmp.getDataType())) {
                    throw new ParserException(ERROR_INCOMPATIBLE_TYPES, current.startPosition, current.endPosition);
                }
                ((ArithmeticExpression) res).getSubExpressions().add(tmp);
            }
            // Running out right after an operand is the only way the loop ends as a complete
            // expression.
            if (endReached()) {
                finishedCorrectly = true;
                break;
            }
            // Lookahead: if this is not a binary operator, the loop ends and the symbol is handed
            // back below.
            scan();
            if (current.symbol instanceof OperatorType && ((OperatorType) current.symbol).isBinary()) {
                OperatorType op = (OperatorType) current.symbol;
                // The operator is checked against the accumulated expression's type, not against
                // the next operand's.
                if (!res.getDataType().getSupportedBinaryOperators().contains(op)) {
                    throw new ParserException(String.format(ERROR_OPERATOR_NOT_APPLICABLE, op, res.getDataType()), current.startPosition, current.endPosition);
                }
                // Operands and operators are kept as flat lists in source order; no precedence is
                // resolved here.
                if (res instanceof ArithmeticExpression && !subExpr) {
                    ((ArithmeticExpression) res).getOperators().add(op);
                } else {
                    // The first operator wraps the first operand, or a bracketed first group, into
                    // a new arithmetic expression.
                    tmp = res;
                    res = new DefaultArithmeticExpression();
                    ((ArithmeticExpression) res).getSubExpressions().add(tmp);
                    ((ArithmeticExpression) res).getOperators().add(op);
                }
            }
        } while (current.symbol instanceof OperatorType && ((OperatorType) current.symbol).isBinary());
        // Also runs after the break, stepping back from the end; the caller's next scan then
        // returns the last symbol again, so "(a" fails with the closing-bracket error.
        pushBack();
        return res;
    }

    /**
     * <pre>{@code
     * FunctionCall ::= Identifier '(' [SubExpression {',' SubExpression}] ')'
     * }</pre>
     *
     * @return the FunctionCall object read, containing the argument(s) and the matching signature's method.
     */
    private static FunctionCall parseFunctionCall(List<FunctionSignature> sig) {
        // Clone signatures so we do not modify the original list!
        List<FunctionSignature> possibleSigs = new LinkedList<FunctionSignature>();
        // Overloads that fail an argument are removed from this copy, leaving the shared table
        // untouched.
        possibleSigs.addAll(sig);
        FunctionCall res = new DefaultFunctionCall(((IdentifierSymbol) current.symbol).name);
        // On entry current is the function or method name.
        scan();
        if (current.symbol != DelimiterSymbol.OPENING_BRACKET) {
            throw new ParserException(ERROR_OPENING_BRACKET_EXPECTED, current.startPosition, current.endPosition);
        }
        scan();
        int numParams = 0;
        // Fallback for a call with no arguments: the first overload in sorted order must then take
        // no parameters.
        FunctionSignature fitting = sig.get(0);
        while (current.symbol != DelimiterSymbol.CLOSING_BRACKET) {
            if (numParams == 0) {
                // Hands the first argument's symbol back so parseSubExpression's own scan reads
                // it; later arguments start after the comma.
                pushBack();
            }
            SubExpression e = parseSubExpression();
            // Expression was parsed successfully -> get appropriate method signature ...
            fitting = null;
            Iterator<FunctionSignature> it = possibleSigs.iterator();
            while (it.hasNext()) {
                FunctionSignature f = it.next();
                // Keeps overloads that have a parameter at this position accepting the argument's
                // type; the first survivor in list order becomes the candidate.
                if (f.getParameters().size() > numParams && f.getParameters().get(numParams).isDataTypeCompatible(e.getDataType())) {
                    if (fitting == null) {
                        fitting = f;
                    }
                } else {
                    it.remove();
                }
            }
            if (fitting == null) {
                // Thrown as soon as no overload accepts the arguments read so far.
                throw new ParserException(String.format(ERROR_WRONG_ARGUMENT, res.getFuncName(), e.getDataType()), current.startPosition, current.endPosition);
            }
            numParams++;
            res.getParameters().add(e);
            // parseSubExpression pushed its lookahead back, so this reads the separator after the
            // argument.
            scan();
            if (current.symbol != DelimiterSymbol.COMMA && current.symbol != DelimiterSymbol.CLOSING_BRACKET) {
                throw new ParserException(ERROR_CLOSING_BRACKET_OR_COMMA_EXPECTED, current.startPosition, current.endPosition);
            }
        }
        // Only the first surviving overload is checked for arity, so with "f(a)" an earlier
        // two-parameter overload makes the call fail.
        if (numParams != fitting.getParameters().size()) {
            throw new ParserException(ERROR_BAD_NUMBER_OF_PARAMS, current.startPosition, current.endPosition);
        }
        res.setResultType(fitting.getResultType());
        // Current is left on ")" with no pushback, so the caller's next scan reads the symbol
        // after the call.
        res.setMethod(fitting.getMethod());
        return res;
    }

    /**
     * Looks up the current identifier among the variables known to the {@link #manager}.
     *
     * @return the variable named by the current identifier.
     */
    private static Variable parseVariable() {
        // Current must already be an identifier symbol.
        String id = ((IdentifierSymbol) current.symbol).getName();
        if (!manager.getKnownVariables().containsKey(id)) {
            throw new ParserException(String.format(ERROR_UNKNOWN_IDENTIFIER, id), current.startPosition, current.endPosition);
        }
        return manager.getKnownVariables().get(id);
    }

    /**
     * <pre>Method ::= Identifier '.' Method {'.' Method}</pre>
     *
     * @return the outermost method call of the chain.
     */
    private static MethodCall parseMethodCall() {
        // Entered with current on the variable's identifier; the next scan re-reads the dot that
        // the caller peeked at.
        MethodOwner owner = parseVariable();
        scan();
        boolean scanned = false;
        do {
            // Every link needs an owner of user object type, including results of earlier calls in
            // the chain.
            if (!(owner.getDataType() instanceof UserObjectDataType)) {
                throw new ParserException(String.format(ERROR_PRIMITIVE_DATATYPE_METHOD_CALL, owner), current.startPosition, current.endPosition);
            }
            // Moves past the dot to the method name.
            scan();
            if (!(current.symbol instanceof IdentifierSymbol)) {
                throw new ParserException(ERROR_METHOD_NAME_EXPECTED, current.startPosition, current.endPosition);
            }
            String methodName = ((IdentifierSymbol) current.symbol).getName();
            UserObjectDataType type = (UserObjectDataType) owner.getDataType();
            if (!type.getMethods().containsKey(methodName)) {
                throw new ParserException(String.format(ERROR_UNKNOWN_METHOD, type, methodName), current.startPosition, current.endPosition);
            }
            // parseFunctionCall takes the method name, brackets and arguments, and chooses among
            // this type's overloads.
            FunctionCall call = parseFunctionCall(type.getMethods().get(methodName));
            // Each call becomes the owner of the next: "x.a().b(1)" builds b's call around a's
            // call around x.
            owner = new DefaultMethodCall(call, owner);
            // Lookahead for a further dot, taken only when symbols remain.
            scanned = !endReached();
            if (scanned) {
                scan();
            }
        } while (!endReached() && current.symbol == DelimiterSymbol.DOT);
        if (scanned) {
            // Hands the lookahead back so the caller sees the symbol that followed the chain.
            pushBack();
        }
        // The loop always builds at least one method call before it can exit, so owner is a
        // DefaultMethodCall here.
        return (MethodCall) owner;
    }

}
