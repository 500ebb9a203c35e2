/*
 * Checks ExpressionValidator.evaluateExpression against one fixed value map. A leaf compares a
 * named value with a constant, and an AND node combines two sub-expressions. Malformed expressions
 * must evaluate to false, not throw.
 */
package de.eq3.cbcs.statemanagement.rules.evaluation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.statemanagement.rules.model.condition.Expression;
import de.eq3.cbcs.statemanagement.rules.model.condition.Operator;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionValidatorTest {

	/**
	 * Builds a fresh map on each call, so no test sees another's changes. LEVEL 0.7 makes GREATER
	 * 0.5 true and LESS 0.5 false.
	 */
	private static Map<String, Object> values() {

		final Map<String, Object> values = new HashMap<>();
		values.put("LEVEL", 0.7);
		values.put("STATE", "OPEN");
		return values;
	}

	@Test
	void validExpressionIsEvaluated() {

		final Expression levelHigh = new Expression("LEVEL", Operator.GREATER, 0.5);
		final Expression open = new Expression("STATE", Operator.EQUAL, "OPEN");

		// 0.7 > 0.5 and STATE equals OPEN, so the AND is true.
		assertTrue(ExpressionValidator.evaluateExpression(new Expression(levelHigh, Operator.AND, open), values()));
		assertFalse(ExpressionValidator.evaluateExpression(new Expression("LEVEL", Operator.LESS, 0.5), values()));
	}

	@Test
	void malformedExpressionIsRejected() {

		// A null operator, an operand that is expression text, and an AND with a null left side
		// each give false.
		assertFalse(ExpressionValidator.evaluateExpression(new Expression("LEVEL", null, 0.5), values()));
		assertFalse(ExpressionValidator.evaluateExpression(new Expression("LEVEL > 0 ||", Operator.GREATER, 0.5), values()));
		assertFalse(ExpressionValidator.evaluateExpression(new Expression(null, Operator.AND, new Expression("LEVEL", Operator.GREATER, 0.5)),
				values()));
	}
}
