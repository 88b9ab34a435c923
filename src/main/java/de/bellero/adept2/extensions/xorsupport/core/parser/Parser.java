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
 * Recursive-descent parser over the symbols produced by Scanner. Operands joined by binary
 * operators end up in one flat ArithmeticExpression, so "a+b*c" gives operands [a, b, c] with
 * operators [+, *]. Bracketed groups become nested expressions.
 */
public class Parser {
    protected static final String ERROR_NO_PRIMITIVE_RETURN_TYPE = "The return type of this expression is not a primitive type!";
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
     * State of the parse in progress. It lives in static fields shared by every call, so parse
     * calls must not overlap.
     */
    private static List<ScannerSymbolInformation> symbols;
    private static int scannerPosition;
    private static ScannerSymbolInformation current;
    private static boolean finishedCorrectly;
    private static VariableManager manager;

    /**
     * Map which specifies which functions are valid in the parsed scripts
     */
    public static final Map<String, List<FunctionSignature>> knownFunctions = new HashMap<>();

    static {
        // ParserFunctions is registered before Math. A Math overload that collides with one
        // already present goes through the same tie rule in registerFunction.
        Parser.registerAllStaticMethods(ParserFunctions.class);
        Parser.registerAllStaticMethods(Math.class);
    }

    /**
     * Goes through <code>c</code> looking for static methods. All methods found will be registered as functions with the name of the method.
     * @param c class to be searched for methods
     */
    public static void registerAllStaticMethods(Class<?> c) {
        // getMethods yields public methods only, inherited ones included. Instance methods are
        // skipped because registerFunction rejects them.
        for (Method m : c.getMethods()) {
            if ((m.getModifiers() & Modifier.STATIC) != 0)
                registerFunction(m.getName(), m);
        }
    }

    /**
     * Creates a new function signature corresponding to m and adds it to Parser.knownFunctions
     */
    public static void registerFunction(String name, Method m) {
        // Each overload list in knownFunctions is kept sorted by FunctionSignature's ordering,
        // which the binary search below depends on.
        if ((m.getModifiers() & Modifier.STATIC) == 0)
            throw new IllegalArgumentException("Static method expected!");

        FunctionSignature sig = new FunctionSignature(GenericUserObjectDataType.lookupDataType(m.getReturnType()), m, m.getName());
        // MIN_VALUE marks a name that has just been given a new list. It can never be a
        // binarySearch result, so the signature is simply appended.
        int pos = Integer.MIN_VALUE;

        for (Class<?> c : m.getParameterTypes()) {
            sig.getParameters().add(GenericUserObjectDataType.lookupDataType(c));
        }

        List<FunctionSignature> methods;

        if (!knownFunctions.containsKey(name)) {
            methods = new LinkedList<>();
            knownFunctions.put(name, methods);
        } else {
            methods = knownFunctions.get(name);
            // A negative result -k-1 means the signature is absent and its sorted insertion point
            // is k.
            pos = Collections.binarySearch(methods, sig);
        }

        if (pos < 0) {
            if (pos != Integer.MIN_VALUE)
                methods.add(-pos - 1, sig);
            else
                methods.add(sig);
        } else {
            // An equal signature already exists. A score of 0 keeps both, above 0 replaces the
            // existing one, and below 0 drops the new one.
            int score = FunctionSignature.checkConcurrentMethods(sig, methods.get(pos));
            if (score == 0)
                methods.add(pos, sig);
            else if (score > 0)
                methods.set(pos, sig);
        }
    }

    /**
     * Reads next symbol from symbol list to current.
     */
    private static void scan() {
        // At the end of input the error is reported at the end of the last symbol read.
        if (scannerPosition >= symbols.size()) {
            throw new ParserException(ERROR_UNEXPECTED_END_OF_EXPRESSION, current.endPosition, current.endPosition);
        }
        current = symbols.get(scannerPosition++);
    }

    /**
     * Undoes one <code>scan()</code> operation
     */
    private static void pushBack() {
        // The position never drops below 1. At 1, this only resets current to the first symbol.
        if (scannerPosition > 1) current = symbols.get(--scannerPosition - 1); else current = symbols.get(0);
    }

    /**
     * Returns true if <code>current</code> was the last symbol in the expression
     * @return true if <code>current</code> was the last symbol in the expression
     */
    private static boolean endReached() {
        // True once current is the last symbol, not after stepping past it.
        if (scannerPosition == symbols.size()) return true;
        return false;
    }

    /**
     * Parses a string expression into an element that can be calculated.
     * <code>manager.getKnownVariables()</code> needs to be set.
     * @param input Script to be parsed.
     * @param vars VariableManager object containing all used variables
     * @return Root object of given script.
     */
    public static SubExpression parse(String input, VariableManager vars) {
        // The appended space lets BOOL_CONSTANT, which needs a following character, match "true"
        // or "false" at the very end of the input.
        symbols = Scanner.scan(input + " ");
        scannerPosition = 0;
        finishedCorrectly = false;
        manager = vars;
        // Empty or whitespace-only input yields null instead of an error.
        if (symbols.size() == 0) return null;
        SubExpression res = parseSubExpression();
        // Only set when every symbol was consumed. A leftover symbol, such as the ")" in "a)",
        // lands here.
        if (!finishedCorrectly) {
            throw new ParserException(ERROR_UNEXPECTED_SYMBOL, current.startPosition, current.endPosition);
        }
        // The whole expression must evaluate to a CoverableDataType, so a bare user object or
        // method call returning one is rejected.
        if (!(res.getDataType() instanceof CoverableDataType)) {
            throw new ParserException(ERROR_NO_PRIMITIVE_RETURN_TYPE, symbols.get(0).startPosition, current.endPosition);
        } else {
            return res;
        }
    }

    /**
     * Parses the next sub-expression starting from the next symbol to read where all operators are on the same operator level.
     * @return Sub-expression starting at next symbol to read.
     */
    private static SubExpression parseSubExpression() {
        // Parses operands separated by binary operators. It stops before the first symbol that is
        // not a binary operator and leaves that symbol for the caller.
        SubExpression res = null;
        SubExpression operand;

        boolean subExpr;
        OperatorType unOp;

        do {
            subExpr = false;
            unOp = null;

            scan();

            // Only one unary operator is allowed per operand. In "--a", the second "-" is then an
            // unexpected symbol.
            if (current.symbol instanceof OperatorType && ((OperatorType) current.symbol).isUnary()) {
                // Read unary operator
                unOp = (OperatorType) current.symbol;
                scan();
            }

            if (current.symbol == DelimiterSymbol.OPENING_BRACKET) {
                // It's a sub-expression
                subExpr = res == null;
                operand = parseSubExpression();
                scan();
                if (current.symbol != DelimiterSymbol.CLOSING_BRACKET) {
                    throw new ParserException(ERROR_CLOSING_BRACKET_EXPECTED, current.startPosition, current.endPosition);
                }
            } else if (current.symbol instanceof IdentifierSymbol) {
                String id = ((IdentifierSymbol) current.symbol).name;
                if (knownFunctions.containsKey(id)) {
                    // It's a function call
                    operand = parseFunctionCall(Parser.knownFunctions.get(((IdentifierSymbol) current.symbol).name));
                } else {
                    // One symbol of lookahead: an identifier followed by "." starts a method call.
                    // The peeked symbol is pushed back either way.
                    boolean needsPushBack = false;
                    if (!endReached()) {
                        needsPushBack = true;
                        scan();
                    }
                    if (!endReached() && current.symbol == DelimiterSymbol.DOT) {
                        // It's a method call
                        if (needsPushBack)
                            pushBack();
                        operand = parseMethodCall();
                    } else {
                        // It's a variable
                        if (needsPushBack)
                            pushBack();
                        operand = parseVariable();
                    }
                }
            } else if (current.symbol instanceof Constant) {
                // The constant produced by the scanner is itself the tree node.
                operand = (Constant) current.symbol;
            } else {
                throw new ParserException(ERROR_UNEXPECTED_SYMBOL, current.startPosition, current.endPosition);
            }

            // The operator is checked against the operand's type, and the error is placed at the
            // operand's last symbol.
            if (unOp != null) {
                if (!operand.getDataType().getSupportedUnaryOperators().contains(unOp)) {
                    throw new ParserException(String.format(ERROR_OPERATOR_NOT_APPLICABLE, unOp, operand.getDataType()), current.startPosition, current.endPosition);
                }
                operand = new DefaultUnaryOperation(unOp, operand);
            }

            // operand has just been parsed. If res already is an ArithmeticExpression, add operand to it
            // operand must be compatible with res
            if (res == null) {
                // Operands after the first are added only to an ArithmeticExpression built below.
                // Each must be type-compatible with it.
                res = operand;
            } else if (res instanceof ArithmeticExpression && !subExpr) {
                if (!res.getDataType().isDataTypeCompatible(operand.getDataType()))
                    throw new ParserException(ERROR_INCOMPATIBLE_TYPES, current.startPosition, current.endPosition);
                ((ArithmeticExpression) res).getSubExpressions().add(operand);
            }

            // The operand ended the input, which is the only way finishedCorrectly becomes true.
            if (endReached()) {
                finishedCorrectly = true;
                break;
            }

            scan();

            // Anything other than a binary operator, such as ")" or ",", ends this level. It is
            // pushed back at the end.
            if (!(current.symbol instanceof OperatorType) || !((OperatorType) current.symbol).isBinary()) break;

            // add or create new ArithmeticExpression
            OperatorType op = (OperatorType) current.symbol;

            if (!res.getDataType().getSupportedBinaryOperators().contains(op)) {
                throw new ParserException(String.format(ERROR_OPERATOR_NOT_APPLICABLE, op, res.getDataType()), current.startPosition, current.endPosition);
            }

            // A group marked by subExpr is wrapped as the first operand of a new expression
            // instead of being appended to.
            if (res instanceof ArithmeticExpression && !subExpr) {
                ((ArithmeticExpression) res).getOperators().add(op);
            } else {
                operand = res;
                res = new DefaultArithmeticExpression();
                ((ArithmeticExpression) res).getSubExpressions().add(operand);
                ((ArithmeticExpression) res).getOperators().add(op);
            }

        } while (current.symbol instanceof OperatorType && ((OperatorType) current.symbol).isBinary());

        // Returns the terminating symbol so that the caller's own scan reads it.
        pushBack();
        return res;
    }

    /**
     * Parses a function call.
     * @param sig <code>FunctionSignature</code>s of all overloads of the function called in this statement
     * @return Function call object
     */
    private static FunctionCall parseFunctionCall(List<FunctionSignature> sig) {
        List<FunctionSignature> possibleSigs;
        FunctionCall res;
        FunctionSignature fitting;
        int numParams;
        SubExpression argument;

        // Works on a copy so that discarding overloads leaves knownFunctions untouched.
        possibleSigs = new LinkedList<>();
        possibleSigs.addAll(sig);
        res = new DefaultFunctionCall(((IdentifierSymbol) current.symbol).name);

        scan();

        if (current.symbol != DelimiterSymbol.OPENING_BRACKET) throw new ParserException(ERROR_OPENING_BRACKET_EXPECTED, current.startPosition, current.endPosition);

        // Reads ahead to detect "f()". Otherwise this symbol starts the first argument.
        scan();

        numParams = 0;

        // For a call without arguments, only the first overload in list order is checked against
        // the count of 0.
        fitting = sig.get(0);

        while (current.symbol != DelimiterSymbol.CLOSING_BRACKET) {
            // The first argument's opening symbol was already read above. After a comma,
            // parseSubExpression skips the comma itself.
            if (numParams == 0) pushBack();

            // parse next argument
            argument = parseSubExpression();

            // check if it fits at least one signature
            fitting = null;
            // Keeps the first remaining overload, in list order, that accepts this argument at
            // this index. Overloads that do not accept it are dropped for the rest of the call.
            for (Iterator<FunctionSignature> it = possibleSigs.iterator(); it.hasNext();) {
                FunctionSignature candidate = it.next();
                if (candidate.getParameters().size() > numParams && candidate.getParameters().get(numParams).isDataTypeCompatible(argument.getDataType())) {
                    if (fitting == null) fitting = candidate;
                } else
                    it.remove();
            }

            // if it doesn't, throw new exception
            if (fitting == null) throw new ParserException(String.format(ERROR_WRONG_ARGUMENT, res.getFuncName(), argument.getDataType()), current.startPosition, current.endPosition);

            numParams++;

            // else add it
            res.getParameters().add(argument);

            scan();

            if (current.symbol != DelimiterSymbol.COMMA && current.symbol != DelimiterSymbol.CLOSING_BRACKET) throw new ParserException(ERROR_CLOSING_BRACKET_OR_COMMA_EXPECTED, current.startPosition, current.endPosition);

        }

        // The argument count is compared only against the overload chosen for the last argument.
        if (numParams != fitting.getParameters().size()) {
            // check if number of arguments is correct
            throw new ParserException(ERROR_BAD_NUMBER_OF_PARAMS, current.startPosition, current.endPosition);
        }
        res.setResultType(fitting.getResultType());
        res.setMethod(fitting.getMethod());

        return res;
    }

    /**
     * Looks up the variable named by the current identifier.
     * All used variables had been previously registered in <code>manager</code>
     * @return <code>Variable</code> object which is an entry in <code>manager.getKnownVariables()</code>
     */
    private static Variable parseVariable() {
        String id = ((IdentifierSymbol) current.symbol).getName();
        // Variables are never created here. They must be present in the manager beforehand.
        if (!Parser.manager.getKnownVariables().containsKey(id)) throw new ParserException(String.format(ERROR_UNKNOWN_IDENTIFIER, id), current.startPosition, current.endPosition);

        return Parser.manager.getKnownVariables().get(id);
    }

    /**
     * Parses a sequence of method calls to an object.
     * @return Object containing the last method that has been called. All parent references can be resolved recursively
     */
    private static MethodCall parseMethodCall() {
        // Entered on the variable name, with "." as the next symbol. The scan consumes that dot.
        MethodOwner owner = parseVariable();
        scan();
        boolean scanned = false;

        do {
            UserObjectDataType type;

            // Every link in a chain such as "v.a().b()" needs a user-object type on its left side.
            if (!(owner.getDataType() instanceof UserObjectDataType)) {
                throw new ParserException(String.format(ERROR_PRIMITIVE_DATATYPE_METHOD_CALL, owner), current.startPosition, current.endPosition);
            }

            scan();
            if (!(current.symbol instanceof IdentifierSymbol)) {
                throw new ParserException(ERROR_METHOD_NAME_EXPECTED, current.startPosition, current.endPosition);
            } else {
                String methodName = ((IdentifierSymbol) current.symbol).getName();
                type = (UserObjectDataType) owner.getDataType();

                if (!type.getMethods().containsKey(methodName)) throw new ParserException(String.format(ERROR_UNKNOWN_METHOD, type, methodName), current.startPosition, current.endPosition);

                // Method overloads are resolved exactly like function calls. current is on the
                // method name here.
                FunctionCall call = parseFunctionCall(type.getMethods().get(methodName));
                // Each call wraps the previous owner, so the last call in the chain is the root.
                owner = new DefaultMethodCall(call, owner);
            }

            // Moves past the ")" of the call to test for another ".".
            scanned = !endReached();
            if (scanned) scan();

        } while (!endReached() && current.symbol == DelimiterSymbol.DOT);

        if (scanned)
            pushBack();

        // The loop always runs at least once, so owner is a MethodCall here.
        return (MethodCall) owner;
    }

}
