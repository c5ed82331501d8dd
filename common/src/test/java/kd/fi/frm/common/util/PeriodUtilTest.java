/*
 * Seeds t_bd_period rows and checks PeriodUtil's lookups by date within a period type and of the
 * previous period.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class PeriodUtilTest {

    /**
     * Each row gets period type 887900 and midnight timestamps for its begin and end dates.
     */
    private static void period(long id, int year, int number, String begin, String end) {
        Rows.add("t_bd_period", "fid,fperiodtypeid,fperiodyear,fperiodnumber,fbegindate,fenddate", id, 887900, year, number,
            Timestamp.valueOf(begin + " 00:00:00"), Timestamp.valueOf(end + " 00:00:00"));
    }

    /** The period holding a date, and the period before a period. */
    @Test
    void periodByDateAndPrevious() {
        period(887012, 2023, 12, "2023-12-01", "2023-12-31");
        period(887101, 2024, 1, "2024-01-01", "2024-01-31");
        period(887102, 2024, 2, "2024-02-01", "2024-02-29");
        // A date equal to January's end date still finds January. The unseeded type 887901 finds
        // nothing.
        assertEquals(887101L, PeriodUtil.getPeriodByDate(Timestamp.valueOf("2024-01-31 00:00:00"), 887900).getLong("id"));
        assertEquals(2024, PeriodUtil.getPeriodByDate(Timestamp.valueOf("2024-02-10 00:00:00"), 887900).getInt("periodyear"));
        assertNull(PeriodUtil.getPeriodByDate(Timestamp.valueOf("2024-02-10 00:00:00"), 887901));

        // The step back crosses the year boundary. The id may be passed as a Long or a String, and
        // the earliest period or null gives null.
        assertEquals(887101L, PeriodUtil.getPreviousPeriod(887102L).getLong("id"));
        assertEquals(887012L, PeriodUtil.getPreviousPeriod("887101").getLong("id"));
        assertNull(PeriodUtil.getPreviousPeriod(887012L));
        assertNull(PeriodUtil.getPreviousPeriod(null));
    }
}
