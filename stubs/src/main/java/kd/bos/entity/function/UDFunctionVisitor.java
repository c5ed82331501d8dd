// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;
import kd.bos.formula.excel.FunCall;

/** Collects the names of the functions a formula calls that are not built into the formula engine. */
public class UDFunctionVisitor implements ExprVisitor {
    private final Set<String> funcNames = new LinkedHashSet<>();

    @Override
    public void visit(Expr expr) {
        if (expr instanceof FunCall && !FormulaEngine.isBuiltInFunction(((FunCall) expr).getName())) {
            funcNames.add(((FunCall) expr).getName());
        }
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
