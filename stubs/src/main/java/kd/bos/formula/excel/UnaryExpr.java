// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula.excel;

/** Prefix operator: "-" or "NOT". */
public class UnaryExpr extends Expr {
    private final String op;
    private final Expr expr;

    public UnaryExpr(String op, Expr expr) {
        this.op = op;
        this.expr = expr;
    }

    public String getOp() {
        return op;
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
