package de.eq3.cbcs.statemanagement.rules.model.condition;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A condition of a rule: {@code operand1 operator operand2}, or {@code operator operand1} for {@link Operator#NOT}.
 * <p>
 * The first operand is a nested expression or the name of a value (a key of the substitutes the condition is
 * evaluated with); the second operand is a nested expression or a literal (string, number, boolean, or null).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Expression {

    private final Object operand1;

    private final Operator operator;

    private final Object operand2;

    @JsonCreator
    public Expression(@JsonProperty("operand1") final Object operand1, @JsonProperty("operator") final Operator operator,
            @JsonProperty("operand2") final Object operand2) {
        this.operand1 = nested(operand1);
        this.operator = operator;
        this.operand2 = nested(operand2);
    }

    public Object getOperand1() {
        return this.operand1;
    }

    public Operator getOperator() {
        return this.operator;
    }

    public Object getOperand2() {
        return this.operand2;
    }

    /** A nested expression read from JSON arrives as a map. */
    private static Object nested(final Object operand) {
        if (operand instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) operand;
            final Object operator = map.get("operator");
            return new Expression(map.get("operand1"), operator == null ? null : Operator.valueOf(operator.toString()), map.get("operand2"));
        }
        return operand;
    }
}
