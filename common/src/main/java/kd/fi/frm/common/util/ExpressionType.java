/*
 * Lists expression kinds, each tied to a fixed integer code that getValue returns.
 */
package kd.fi.frm.common.util;

public enum ExpressionType {
    Formula(0), Condition(1), DynamicText(2), AiFormula(3), AiAcct(4);//condition=1,formula=0,DynamicText=2
    private int value;

    ExpressionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
