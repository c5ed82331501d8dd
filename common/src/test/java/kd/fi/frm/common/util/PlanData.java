package kd.fi.frm.common.util;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

/** Objects of the module's and the host's entities, put into the stand-in's store by the plan and rule tests. */
public final class PlanData {
    private PlanData() {
    }

    public static DynamicObject obj(String entity, Object... kv) {
        return set(ORM.create().newDynamicObject(entity), kv);
    }

    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A new row of an entry, sub-entry or multi base data collection. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        return set(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /** Adds the ids to a multi base data property. */
    public static void mul(DynamicObject o, String prop, Object... ids) {
        for (Object id : ids) {
            row(o, prop, "fbasedataid_id", id);
        }
    }

    /** Saves the object; returns its id, or 0 for a text id. */
    public static long save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o.getPkValue() instanceof Long ? (Long) o.getPkValue() : 0;
    }

    public static long save(String entity, Object... kv) {
        return save(obj(entity, kv));
    }

    public static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    /** Sets (value != null) or removes an enabled fa_billparam switch of the module. */
    public static void param(String key, String value) {
        DB.execute(DBRoute.of("fa"), "delete from t_fa_billparam where fparam = ?", new Object[] { key });
        if (value != null) {
            save("fa_billparam", "param", key, "value", value, "enable", true, "bizcloud", "83bfebc8000002ac",
                    "bizapp", "1VUEMJU4W57X");
        }
    }

    /**
     * A plan of app "77app" for the org (book type org + 1, account table org + 2, amount types org + 3 and org + 4,
     * debit and credit) with one account detail, and its rule: a Debit row of the first amount type and a Credit row
     * of the second, both read from bill "77bill" with bill filter "billno like 'B%'". Returns the plan model as
     * ReconciliationUtil.getPlanModel gives it, with the book type and the period (June 2024) set on it.
     */
    public static BizReconPlanModel planAndRule(long org) {
        long bookType = org + 1, table = org + 2;
        save("gl_accountbook", "org", org, "bookstype", bookType, "accounttable", table, "enable", "1");
        long period = save("bd_period", "enddate", day(2024, 6, 30));
        long acct = save("bd_accountview", "number", "1122", "accounttable", table, "useorg", org,
                "startdate", day(2000, 1, 1), "enddate", day(2100, 1, 1));
        DynamicObject cf = obj("frm_rec_common_filter", "bizorg", "org", "bizdate", "bizdate", "period", "period");
        row(cf, "entryentity", "basedata0", "org");
        row(cf, "fieldmapentry", "fieldkey", "basedata0", "datatype", "1", "entityid", "bos_org");
        long cfId = save(cf);
        DynamicObject rule = obj("frm_recdatarule", "bizapp", "77app", "createorg", org, "useorg", org);
        for (int i = 0; i < 2; i++) {
            row(rule, "entryentity", "datatype", String.valueOf(2 + i), "amttype", org + 3 + i, "commonfilter", cfId,
                    "bizobj", "77bill", "datafilter_tag", "{\"expression\":\"billno like 'B%'\"}", "tasksize", 100);
        }
        DynamicObject plan = obj("frm_reconciliation_scheme", "bizapp", "77app", "accounttable", table, "enable", "1",
                "createorg", org, "useorg", org, "booktype", bookType, "reconamounttype", "2", "balancebasis", "2",
                "reconciliactionconfig", save(rule));
        DynamicObject detail = row(plan, "modularentryentity", "viewdetail", true);
        mul(detail, "accounts", acct);
        mul(detail, "amounttype", org + 3, org + 4);
        save(plan);
        BizReconPlanModel model = ReconciliationUtil.getPlanModel(bookType, org, "77app", period, null);
        model.setBookTypeId(bookType);
        model.setPeriodId(period);
        return model;
    }
}
