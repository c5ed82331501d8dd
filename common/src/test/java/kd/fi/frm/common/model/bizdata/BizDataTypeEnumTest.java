/*
 * Checks how recon amount types map to sets of biz data type codes, how a clicked detail item
 * narrows such a set, and the code lookups on both enums.
 */
package kd.fi.frm.common.model.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

class BizDataTypeEnumTest {

    @Test
    void detailTypesOfAmountTypeFilteredByClickedItem() {
        Set<Integer> types = BizDataTypeEnum.getDetailTypesByReconAmountType(ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE);
        // For DEBIT_CREDIT_CLOSE the detail types are codes 2 and 3, while its close-period set
        // below also holds 1 and 4.
        assertEquals(Set.of(2, 3), types);
        // Filtering works in place: the same set object comes back, and a debit-diff click leaves
        // only code 2 in it.
        assertSame(types, BizDataTypeEnum.filterDataTypeByClickItem(DetailTypeEnum.DEBIT_DIFF, types));
        assertEquals(Set.of(2), types);
        assertEquals(Set.of(1, 2, 3, 4),
            BizDataTypeEnum.getClosePeriodTypesByReconAmountType(ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE));
        assertEquals(Set.of(0), BizDataTypeEnum.getInitTypes());
        // On the close-period set of DEBIT_CREDIT, a credit-diff click keeps only code 3.
        assertEquals(Set.of(3), BizDataTypeEnum.filterDataTypeByClickItem(DetailTypeEnum.CREDIT_DIFF,
            BizDataTypeEnum.getClosePeriodTypesByReconAmountType(ReconAmountTypeEnum.DEBIT_CREDIT)));
    }

    @Test
    void codeLookUps() {
        assertSame(BizDataTypeEnum.Close, BizDataTypeEnum.getEnum(4));
        // An unknown code (9) and a name string both give null rather than an error.
        assertNull(BizDataTypeEnum.getEnum(9));
        assertNull(BizDataTypeEnum.getEnum("DEBIT"));
        assertSame(ReconAmountTypeEnum.CREDIT, ReconAmountTypeEnum.getReconAmountTypeByBizDataType(BizDataTypeEnum.Credit));
    }
}
