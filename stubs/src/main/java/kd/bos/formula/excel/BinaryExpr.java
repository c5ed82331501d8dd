// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula.excel;

/** Infix operator: OR AND = <> < <= > >= + - * /. */
public class BinaryExpr extends Expr {
    private final String op;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(String op, Expr left, Expr right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public String getOp() {
        return op;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        left.accept(visitor);
        right.accept(visitor);
    }
}
