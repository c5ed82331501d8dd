/*
 * Base for value handles; it stores the shared task context and a description that subclass
 * Compile methods fill in, leaving variable listing, compiling and value retrieval to subclasses.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.frm.common.builder.IGetValueHandle;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public abstract class AbstractGetValueHandle<T>
  implements IGetValueHandle<T>
{
  /**
   * Null until a subclass Compile assigns it; the shown subclasses run Compile from their
   * constructors.
   */
  protected String description;
  protected ISingleTaskContext taskContext;
  
  public AbstractGetValueHandle(ISingleTaskContext taskContext)
  {
    this.taskContext = taskContext;
  }
  
  public abstract List<IVariableMode> getVars();
  
  public abstract void Compile();
  
  public String getDescription()
  {
    return this.description;
  }
  
  public abstract Object GetVchFldValue(Row row, Map<String, String> dic);
}
