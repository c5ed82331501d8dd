/*
 * Parses a spreadsheet-style formula with the platform formula engine and evaluates it per row.
 * Compiling extracts the variable names, parses the expression and collects user-defined function
 * names, then classifies each variable as a source-bill field, a nested formula or an unknown
 * name. Evaluation fills a map from variable name to value, from either a dynamic object via the
 * expression context or a row via a name-to-column map, and runs the parsed expression with it.
 * Parse and evaluation failures are rethrown as a business exception quoting the formula.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Paren;
import kd.fi.frm.common.builder.ISingleTaskContext;

public class FormulaMode<T>
  implements IGetValueMode<T>
{
  private static final String GET_SUB_ENTRY_VERTICAL_ASS_DATA = "GetSubEntryVerticalAssData";
  private static final String ENTRIES_ACCOUNT = "'\"entries.account\"'";
  private static final String GET_ACC_EVENT_VOUCHER = "GetAccEventVoucher";
  protected String formula;
  protected ISingleTaskContext taskContext;
  /**
   * Filled by CompileFormula, one entry per variable the engine extracts from the formula.
   */
  protected List<IVariableMode> vars = new ArrayList<>();
  /**
   * Created in the constructor after compilation and reused by every dynamic-object evaluation.
   */
  protected CRExpressionContext expContext;
  protected Set<String> funcs = new HashSet<>();
  /**
   * The parsed expression, set by a successful CompileFormula and reused for every evaluation.
   */
  protected Expr expr;
  
  public FormulaMode(ISingleTaskContext taskContext, String formula)
  {
    this.taskContext = taskContext;
    // Compilation reads the task context, so the context must be assigned first.
    preSetFormula(formula);
    this.expContext = new CRExpressionContext(null, null, null);
  }
  
  public void setFormula(String formula)
  {
    CompileFormula(formula);
  }
  
  public String getFormula()
  {
    return this.formula;
  }
  
  public List<IVariableMode> getVars()
  {
    return this.vars;
  }
  
  public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
  {
    // Each call overwrites the shared context's active row and field map before variables are
    // read, so interleaved calls on one instance would mix rows.
    this.expContext.setActiveRow(sourceRow);
    this.expContext.setFldProperties(fldProperties);
    T value = null;
    Map<String, Object> ctx = getVarValues(this.expContext);
    try
    {
      // Any Throwable from evaluation is wrapped with the formula text and the cause's message;
      // the cast to T is unchecked and does not itself throw.
      value = (T)FormulaEngine.execExcelFormula(this.expr, ctx, null);
    }
    catch (Throwable exp)
    {
      throw new KDBizException(String.format(ResManager.loadKDString("%1$s表达式解析出错：%2$s", "FormulaMode_0", "fi-frm-common", new Object[0]), new Object[] { this.formula, exp.getMessage() }));
    }
    return value;
  }
  
  public Object GetValue(Row row, Map<String, String> dic)
  {
    T value = null;
    Map<String, Object> ctx = getVarValues(row, dic);
    try
    {
      value = (T)FormulaEngine.execExcelFormula(this.expr, ctx, null);
    }
    catch (Throwable exp)
    {
      throw new KDBizException(String.format(ResManager.loadKDString("%1$s表达式解析出错：%2$s", "FormulaMode_0", "fi-frm-common", new Object[0]), new Object[] { this.formula, exp.getMessage() }));
    }
    return value;
  }
  
  protected Map<String, Object> getVarValues(CRExpressionContext expContext)
  {
    // Every variable gets a key; one the context cannot resolve maps to null, so the engine still
    // finds the name.
    Map<String, Object> ctx = new HashMap<>(getVars().size());
    for (IVariableMode var : getVars())
    {
      OutValue<Object> value = new OutValue<>();
      if (!expContext.tryGetValue(var.getVar(), value))
      {
        ctx.put(var.getVar(), null);
      }
      else
      {
        ctx.put(var.getVar(), value.get());
      }
    }
    return ctx;
  }
  
  protected Map<String, Object> getVarValues(Row row, Map<String, String> dic)
  {
    Map<String, Object> ctx = new HashMap<>(getVars().size());
    for (IVariableMode var : getVars()) {
      // dic maps the variable text to a row column; for variable "a.b" mapped to "a_b", the row's
      // "a_b" value is stored under "a.b".
      ctx.put(var.getVar(), row.get(dic.get(var.getVar())));
    }
    return ctx;
  }
  
  protected void CompileFormula(String formula)
  {
    // Stored before parsing so the error message can quote the formula text.
    this.formula = formula;
    String[] varStrings = new String[0];
    try
    {
      // Variables are extracted before parsing; if either step throws, vars is left unchanged.
      varStrings = FormulaEngine.extractVariables(this.formula);
      this.expr = FormulaEngine.parseFormula(this.formula);
      UDFunctionVisitor visitor = new UDFunctionVisitor();
      // The visitor collects names of user-defined functions used in the expression; funcs is
      // never cleared, so repeated compiles accumulate names.
      this.expr.accept(visitor);
      this.funcs.addAll(visitor.getFuncNames());
    }
    catch (Throwable exp)
    {
      throw new KDBizException(String.format(ResManager.loadKDString("%1$s表达式解析出错：%2$s", "FormulaMode_0", "fi-frm-common", new Object[0]), new Object[] { this.formula, exp.getMessage() }));
    }
    MainEntityType mainEntityType = this.taskContext.getSrcEntityType();
    
    // Each extracted variable is split on dots and classified; vars is never cleared here, so
    // every compile appends to the list.
    for (String varString : varStrings)
    {
      String[] keyItems = StringUtils.split(varString, ".");
      IVariableMode var = buildVarMode(mainEntityType, varString, keyItems);
      this.vars.add(var);
    }
  }
  
  protected IVariableMode buildVarMode(MainEntityType mainEntityType, String varString, String[] keyItems)
  {
    // First tries the trimmed first segment; if that fails, falls back to the untrimmed key in the
    // entity's property map.
    IDataEntityProperty property = mainEntityType.findProperty(keyItems[0].trim());
    if ((property == null) && (mainEntityType.getProperties().containsKey(keyItems[0]))) {
      property = mainEntityType.getProperties().get(keyItems[0]);
    }
    IVariableMode var;
    if (property != null)
    {
      var = new SourceBillFieldMode(varString, keyItems, property);
    }
    else
    {
      // An unresolved name containing "(" is treated as a nested formula, for example "ABS(x)"; a
      // name like "foo.bar" without one becomes an unknown variable.
      int funStartIndex = varString.indexOf("(");
      
      if (funStartIndex >= 0)
      {
        var = new FormulaVariableMode(this.taskContext, varString);
      }
      else
      {
        var = new UnknownVariableMode(varString, keyItems);
      }
    }
    return var;
  }
  
  private void preSetFormula(String formula)
  {
    setFormula(formula);
  }
  
  public boolean isFunCall()
  {
    return isFun(this.expr);
  }
  
  /**
   * Walks binary operands left then right and unwraps parentheses; "(a+F(b))" goes through Paren
   * and BinaryExpr to reach FunCall F on the right, so it returns true. Any other node type
   * returns false.
   */
  private boolean isFun(Expr expr)
  {
    if (expr instanceof FunCall) {
      return true;
    }
    if (expr instanceof BinaryExpr)
    {
      Expr left = ((BinaryExpr)expr).getLeft();
      boolean isLeftFunCall = isFun(left);
      if (isLeftFunCall) {
        return true;
      }
      Expr right = ((BinaryExpr)expr).getRight();
      return isFun(right);
    }
    if (expr instanceof Paren)
    {
      expr = ((Paren)expr).getExpr();
      return isFun(expr);
    }
    return false;
  }
}
