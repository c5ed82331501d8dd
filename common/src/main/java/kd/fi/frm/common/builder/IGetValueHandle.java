/*
 * Contract for an object that compiles a source expression once and then yields a value per data
 * row, exposing the variables it reads and a readable description.
 */
package kd.fi.frm.common.builder;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public interface IGetValueHandle<T>
{
  List<IVariableMode> getVars();
  
  String getDescription();
  
  void Compile();
  
  Object GetVchFldValue(Row row, Map<String, String> dic);
}
