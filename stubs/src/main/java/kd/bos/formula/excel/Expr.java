// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula.excel;

/** A node of a parsed formula. accept visits this node, then its children. */
public abstract class Expr {
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }
}
