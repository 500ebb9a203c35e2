package de.eq3.cbcs.statemanagement.rules.model.condition;

/**
 * Operators of a rule condition {@link Expression} with their JEXL symbol.
 */
public enum Operator {

    AND("&&"),

    OR("||"),

    NOT("!"),

    EQUAL("=="),

    NOT_EQUAL("!="),

    LESS("<"),

    LESS_OR_EQUAL("<="),

    GREATER(">"),

    GREATER_OR_EQUAL(">=");

    private final String symbol;

    Operator(final String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return this.symbol;
    }

    /**
     * @return whether the operator takes only {@link Expression#getOperand1()}
     */
    public boolean isUnary() {
        return this == NOT;
    }
}
