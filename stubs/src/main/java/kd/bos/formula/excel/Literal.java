// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula.excel;

/** A constant: BigDecimal, String, Boolean or null. */
public class Literal extends Expr {
    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
