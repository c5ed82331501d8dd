// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.formula.excel;

import java.util.List;

public class FunCall extends Expr {
    private final String name;
    private final List<Expr> params;

    public FunCall(String name, List<Expr> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public List<Expr> getParams() {
        return params;
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        for (Expr param : params) {
            param.accept(visitor);
        }
    }
}
