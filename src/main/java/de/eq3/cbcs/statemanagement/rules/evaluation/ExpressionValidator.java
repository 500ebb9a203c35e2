/*
 * Evaluates a rule condition by turning an Expression into a JEXL string and running it against a
 * context filled from the substitutes map. The outcome counts as true only when the evaluation
 * yields Boolean true.
 */
package de.eq3.cbcs.statemanagement.rules.evaluation;

import de.eq3.cbcs.statemanagement.rules.model.condition.Expression;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

public class ExpressionValidator {

    private static JexlEngine JEXL;

    static {
        // In silent mode JEXL logs errors instead of throwing and yields null, which
        // evaluateExpression turns into false.
        JEXL = new JexlBuilder().silent(true).create();
    }

    public static boolean evaluateExpression(Expression expression, Map<String, Object> substitutes) {

        // A null expression, or one with operands and operator all null, counts as no condition
        // and passes as true.
        if (expression != null && (expression.getOperand1() != null || expression.getOperand2() != null || expression.getOperator() != null)) {

            JexlContext jexlContext = new MapContext();

            // substitutes must be non-null whenever the expression has content.
            for (String key : substitutes.keySet()) {
                jexlContext.set(key, substitutes.get(key));
            }

            //generate expression string
            String jexlExpressionString = ExpressionStringGenerator.generateJexlExpression(expression);

            JexlExpression jexlExpression = JEXL.createExpression(jexlExpressionString);
            Object result = jexlExpression.evaluate(jexlContext);
            // A non-Boolean result such as the string "true" or the number 1 gives false.
            return (result instanceof Boolean) && ((Boolean) result).booleanValue();

        }

        return true;
    }

}
