// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.botp.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.formula.OutValue;

/**
 * Supplies formula variables for one row: first from the extra variables, then from the field
 * property registered under the variable name, then by walking the dotted path from the active row
 * (e.g. "org.number" reads row.get("org").get("number")).
 */
public class CRExpressionContext {
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> fldProperties;
    private final Map<String, Object> variables;

    public CRExpressionContext(DynamicObject activeRow, Map<String, DynamicProperty> fldProperties,
            Map<String, Object> variables) {
        this.activeRow = activeRow;
        this.fldProperties = fldProperties;
        this.variables = variables;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    public boolean tryGetValue(String name, OutValue<Object> value) {
        if (variables != null && variables.containsKey(name)) {
            value.set(variables.get(name));
            return true;
        }
        if (activeRow == null) {
            return false;
        }
        DynamicProperty prop = fldProperties == null ? null : fldProperties.get(name);
        if (prop != null) {
            value.set(prop.getValueFast(activeRow));
            return true;
        }
        Object cur = activeRow;
        for (String seg : name.split("\\.")) {
            if (cur == null) {
                break;
            }
            if (!(cur instanceof DynamicObject)
                    || !((DynamicObject) cur).getDataEntityType().getProperties().containsKey(seg)) {
                return false;
            }
            cur = ((DynamicObject) cur).get(seg);
        }
        value.set(cur);
        return true;
    }
}
