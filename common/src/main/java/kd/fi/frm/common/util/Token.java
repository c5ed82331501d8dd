/*
 * Three token kinds, each with a fixed int code: 0, 1 and 2.
 */
package kd.fi.frm.common.util;

public enum Token {
    Text(0),
    Variable(1),
    Escape(2);
    private int value;

    private Token(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
