// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula.excel;

/** A variable, possibly a dotted path such as entry.amount. */
public class Identifier extends Expr {
    private final String name;

    public Identifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
