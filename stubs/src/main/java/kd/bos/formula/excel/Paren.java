// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula.excel;

public class Paren extends Expr {
    private final Expr expr;

    public Paren(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        expr.accept(visitor);
    }
}
