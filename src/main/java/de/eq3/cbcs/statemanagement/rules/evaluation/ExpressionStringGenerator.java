/*
 * Turns an Expression tree into a JEXL string by recursion: generate writes the operator, and
 * firstOperand and secondOperand recurse into nested expressions and wrap each in parentheses. Any
 * IllegalArgumentException thrown anywhere in the tree unwinds to generateJexlExpression, so one
 * bad sub-expression makes the whole condition "false". For example, Expression(Expression("a",
 * GREATER, 5), AND, Expression("b", EQUAL, "x")) becomes "(a > 5) && (b == 'x')".
 */
package de.eq3.cbcs.statemanagement.rules.evaluation;

import de.eq3.cbcs.statemanagement.rules.model.condition.Expression;
import de.eq3.cbcs.statemanagement.rules.model.condition.Operator;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.regex.Pattern;

/**
 * Writes a rule condition {@link Expression} as a JEXL expression. A malformed condition (no operator, a first
 * operand that is neither a nested expression nor a value name) is written as {@code false}: it never holds.
 */
public class ExpressionStringGenerator {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ExpressionStringGenerator.class);

    /**
     * Plain or dotted identifiers: "device.temperature" matches, while "1abc" and "a-b" do not, so
     * only a name goes into the expression unquoted.
     */
    private static final Pattern VALUE_NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    private ExpressionStringGenerator() {
    }

    public static String generateJexlExpression(final Expression expression) {
        try {
            return generate(expression);
        } catch (IllegalArgumentException e) {
            logger.warn("Malformed condition, it never holds: {}", e.getMessage());
            return "false";
        }
    }

    private static String generate(final Expression expression) {
        final Operator operator = expression.getOperator();
        if (operator == null) {
            throw new IllegalArgumentException("no operator");
        }
        final String operand1 = firstOperand(expression.getOperand1());
        // The second operand is ignored here: NOT with "a" gives "!a", and with a nested
        // expression it gives "!(a > 5)".
        if (operator.isUnary()) {
            return operator.getSymbol() + operand1;
        }
        return operand1 + " " + operator.getSymbol() + " " + secondOperand(expression.getOperand2());
    }

    private static String firstOperand(final Object operand) {
        if (operand instanceof Expression) {
            return "(" + generate((Expression) operand) + ")";
        }
        if (operand instanceof String && VALUE_NAME.matcher((String) operand).matches()) {
            return (String) operand;
        }
        throw new IllegalArgumentException("first operand is no expression and no value name: " + operand);
    }

    private static String secondOperand(final Object operand) {
        if (operand instanceof Expression) {
            return "(" + generate((Expression) operand) + ")";
        }
        // A null literal becomes JEXL null, so "a == null" compares against absence.
        if (operand == null) {
            return "null";
        }
        if (operand instanceof Number || operand instanceof Boolean) {
            return operand.toString();
        }
        if (operand instanceof String) {
            // Backslashes are escaped before quotes, otherwise the backslash added for a quote
            // would be doubled. "it's" becomes 'it\'s', and "a\b" becomes 'a\\b'.
            return "'" + ((String) operand).replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
        throw new IllegalArgumentException("second operand of unsupported type: " + operand.getClass().getName());
    }
}
