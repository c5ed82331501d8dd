/*
 * Checks which bill fields DapCache reports as holding the business book and the book type: for a
 * fixed-asset bill, for a test bill whose fields sit in entries and sub-entries, and for an app
 * with no book configuration.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

class DapCacheTest {

    /** The bill field holding the app's business book or book type, searched through entries. */
    @Test
    void bookFieldsOfBill() {
        assertEquals("assetbook", DapCache.getBillBookField("fa_card_fin"));
        assertEquals("depreuse", DapCache.getBillBookTypeField("fa_card_fin"));
        assertEquals("e1.policy", DapCache.getBillBookField("test_bill"));
        assertEquals("e2.ptype", DapCache.getBillBookTypeField("test_bill"));
        Map<String, EntityType> entities = EntityMetadataCache.getDataEntityType("test_bill").getAllEntities();
        // With an entity given, the result depends on where the search starts: from sub-entry s2
        // it returns the path e2.s2.policy2 instead of e1.policy.
        assertEquals("e2.s2.policy2", DapCache.getBillBookField("test_bill", entities.get("s2")));
        // Starting at e1, no book-type field is found, even though the bill as a whole has
        // e2.ptype.
        assertNull(DapCache.getBillBookTypeField("test_bill", entities.get("e1")));
        assertEquals("e1.policy", DapCache.getBillBookField("test_bill", entities.get("e1")));
        // an app without book config has no such field
        assertNull(DapCache.getBillBookField("ap_journal"));
        // The app number still resolves when there is no book field.
        assertEquals("ap", DapCache.getBillEntityAppNumber("ap_journal"));
    }
}
