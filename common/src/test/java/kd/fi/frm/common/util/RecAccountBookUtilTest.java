/*
 * Checks how RecAccountBookUtil links business books and business orgs to account books, seeding
 * rows through Rows. Each call returns a result code, and some also return the ids found. Tests
 * cover the link tables of the old book model and the per-app entry rows of the new one. Each test
 * adds data step by step, so successive calls move from success to noBook, notonly or moreBook.
 * The cached newGlAccountBook choice is cleared before the model check and forced to false only
 * inside try, with finally clearing it again.
 */
package kd.fi.frm.common.util;

import static kd.fi.frm.common.enums.ReconcilationResultEnum.moreBook;
import static kd.fi.frm.common.enums.ReconcilationResultEnum.noBook;
import static kd.fi.frm.common.enums.ReconcilationResultEnum.notonly;
import static kd.fi.frm.common.enums.ReconcilationResultEnum.Pass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconciliationParam;

class RecAccountBookUtilTest {
    /**
     * Link table names passed to the utility. ASSET is used for business books, APORG for business
     * orgs.
     */
    private static final String ASSET = "t_bd_assetbookentry";
    private static final String APORG = "t_bd_glrefaporgs";
    private static final QFilter ENABLE = new QFilter("enable", "=", "1");

    private static QFilter org(long org) {
        return new QFilter("org", "=", org);
    }

    /** The account book of a business book, its org and book type. */
    @Test
    void acctBookFromBizBook() {
        // Rows.book takes a book id, org and book type. Rows.link takes a link row id, book id and
        // business id, as the assertions on the result show.
        Rows.book(881001, 881100, 881200);
        Rows.link(ASSET, 881001, 881001, 881300);
        RecAccountBookResult r = RecAccountBookUtil.getAcctBookFromBiz(ASSET, 881300);
        assertSame(Pass, r.getCode());
        assertEquals(Set.of(881300L), r.getBizIds());
        assertEquals(881100L, r.getAcctOrgId());
        assertEquals(881200L, r.getAcctBookTypeId());

        // A business book that no book links gives noBook.
        assertSame(noBook, RecAccountBookUtil.getAcctBookFromBiz(ASSET, 881399).getCode());
        Rows.link(ASSET, 881002, 881001, 881301);
        // Once book 881001 also links 881301, asking for 881300 gives notonly: the book is not
        // tied to one business book alone.
        assertSame(notonly, RecAccountBookUtil.getAcctBookFromBiz(ASSET, 881300).getCode());
        Rows.book(881002, 881101, 881200);
        Rows.link(ASSET, 881003, 881002, 881301);
        // Two books linking 881301 give moreBook.
        assertSame(moreBook, RecAccountBookUtil.getAcctBookFromBiz(ASSET, 881301).getCode());
    }

    /** On the new book model: links held in the book's entry rows per app. */
    @Test
    void newModelBookOfBizBookAndOrg() {
        // The entry rows below refer to the app by id 881app, while the parameter carries the
        // number fa.
        Rows.add("t_meta_bizapp", "fid,fnumber", "881app", "fa");
        Rows.book(882001, 882100, 882200);
        // Entry row of book 882001 for app 881app, linking business book 882300 and business org
        // 882400.
        Rows.add("t_gl_accountbook_b", "fentryid,fid,fbizappid,fbizbookid,fbizorgid", 882001, 882001, "881app", 882300, 882400);
        ReconciliationParam p = new ReconciliationParam();
        p.setAppNumber("fa");
        p.setBizBookId(882300L);
        p.setOrgId(882400L);
        RecAccountBookResult r = RecAccountBookUtil.checkNewAcctBooksTypeId(p, "881app");
        assertSame(Pass, r.getCode());
        assertEquals(Set.of(882300L), r.getBizIds());
        assertEquals(882100L, r.getAcctOrgId());
        assertEquals(882200L, r.getAcctBookTypeId());
        // the book has no business book of this app
        p.setAppNumber("cal");
        assertSame(noBook, RecAccountBookUtil.checkNewAcctBooksTypeId(p, "881app").getCode());
        p.setAppNumber("fa");
        p.setBizBookId(882399L);
        p.setOrgId(882499L);
        assertSame(noBook, RecAccountBookUtil.checkNewAcctBooksTypeId(p, "881app").getCode());
        Rows.add("t_gl_accountbook_b", "fentryid,fid,fbizappid,fbizbookid,fbizorgid", 882002, 882001, "881app", 882301, 882401);
        p.setBizBookId(882300L);
        p.setOrgId(882400L);
        assertSame(notonly, RecAccountBookUtil.checkNewAcctBooksTypeId(p, "881app").getCode());
        Rows.book(882002, 882101, 882200);
        // This row's business org is 0, yet book 882002 still matches through business book
        // 882300, giving moreBook.
        Rows.add("t_gl_accountbook_b", "fentryid,fid,fbizappid,fbizbookid,fbizorgid", 882003, 882002, "881app", 882300, 0);
        assertSame(moreBook, RecAccountBookUtil.checkNewAcctBooksTypeId(p, "881app").getCode());
        p.setBizBookId(null);
        // With the business book id cleared, the moreBook result from book 882002 is gone. Book
        // 882001, which holds two entry rows, gives notonly.
        assertSame(notonly, RecAccountBookUtil.checkNewAcctBooksTypeId(p, "881app").getCode());
    }

    /** Book types of the org's books that list the business book. */
    @Test
    void acctBookByBizBook() {
        Rows.book(883001, 883100, 883200);
        Rows.link(ASSET, 883001, 883001, 883300);
        Set<Long> types = new HashSet<>();
        // Success here leaves the code null, unlike Pass above. Matching book types are added to
        // the caller's set.
        assertNull(RecAccountBookUtil.getAcctBookByBizBook("fa", 883300L, org(883100), ENABLE, types).getCode());
        assertEquals(Set.of(883200L), types);
        assertSame(noBook, RecAccountBookUtil.getAcctBookByBizBook("fa", 883399L, org(883100), ENABLE, new HashSet<>()).getCode());
        Rows.book(883002, 883100, 883201);
        Rows.link(ASSET, 883002, 883002, 883300);
        assertSame(moreBook, RecAccountBookUtil.getAcctBookByBizBook("fa", 883300L, org(883100), ENABLE, new HashSet<>()).getCode());
        Rows.link(ASSET, 883003, 883002, 883301);
        // Two books still link 883300, but book 883002 now links 883301 too, and notonly wins over
        // moreBook.
        assertSame(notonly, RecAccountBookUtil.getAcctBookByBizBook("fa", 883300L, org(883100), ENABLE, new HashSet<>()).getCode());
    }

    /** The org's main book and whether it lists the business org. */
    @Test
    void acctBookOfOrg() {
        // Books of type 884200 and 884201 (faccounttype 1) count as the org's main book. Book
        // 884002, of type 884202, never does.
        Rows.add("t_bd_accountbookstype", "fid,faccounttype", 884200, "1");
        Rows.add("t_bd_accountbookstype", "fid,faccounttype", 884201, "1");
        Rows.add("t_bd_accountbookstype", "fid,faccounttype", 884202, "2");
        Rows.book(884001, 884100, 884200);
        Rows.book(884002, 884100, 884202);
        Rows.link(APORG, 884001, 884001, 884300);
        Set<Long> types = new HashSet<>();
        // With a link table, the main book must list the business org. Only 884200 is collected,
        // not 884202.
        assertNull(RecAccountBookUtil.getAcctBook4Org(APORG, 884300L, org(884100), ENABLE, types).getCode());
        assertEquals(Set.of(884200L), types);
        assertSame(noBook, RecAccountBookUtil.getAcctBook4Org(APORG, 884399L, org(884100), ENABLE, new HashSet<>()).getCode());
        // With a null link table no link is checked, and the org's single type-1 book gives Pass
        // even for an unlinked org.
        assertSame(Pass, RecAccountBookUtil.getAcctBook4Org(null, 884399L, org(884100), ENABLE, new HashSet<>()).getCode());
        Rows.link(APORG, 884002, 884001, 884301);
        // A second business org on the main book gives moreBook here, whereas a business book in
        // the same case gave notonly.
        assertSame(moreBook, RecAccountBookUtil.getAcctBook4Org(APORG, 884300L, org(884100), ENABLE, new HashSet<>()).getCode());
        assertSame(noBook, RecAccountBookUtil.getAcctBook4Org(APORG, 884399L, org(884100), ENABLE, new HashSet<>()).getCode());
        Rows.book(884003, 884100, 884201);
        // Without a link table, a second type-1 book gives moreBook, and an org with no book gives
        // noBook.
        assertSame(moreBook, RecAccountBookUtil.getAcctBook4Org(null, 884300L, org(884100), ENABLE, new HashSet<>()).getCode());
        assertSame(noBook, RecAccountBookUtil.getAcctBook4Org(null, 884300L, org(884199), ENABLE, new HashSet<>()).getCode());
    }

    /** Business books and orgs of an accounting org and book type, on the new and the old book model. */
    @Test
    void bizIdsOfAcctOrg() {
        Rows.add("t_meta_bizapp", "fid,fnumber", "885app", "fa");
        // Registers app 885app with entity fa_assetbook. t_fa_assetbook then supplies 885400 as
        // the org of business book 885300.
        Rows.add("t_gl_bookregister", "fid,fbizappid,fbookentity", 885001, "885app", "fa_assetbook");
        Rows.add("t_bd_accountbooks", "fid,forgid,fbookstypeid,fenable,faccountingsysid", 885001, 885100, 885200, "1", 885700);
        Rows.add("t_gl_accountbook_b", "fentryid,fid,fbizappid,fbizbookid", 885001, 885001, "885app", 885300);
        Rows.add("t_fa_assetbook", "fid,forgid", 885300, 885400);
        // Clears the cached model choice so isNewAccountBook decides again from the seeded rows.
        AppCacheHelper.removeResultCache("newGlAccountBook");
        assertTrue(RecAccountBookUtil.isNewAccountBook());
        RecAccountBookResult r = RecAccountBookUtil.getAccountBookResultFromFRM("fa", 885100L, 885200L, false);
        assertNull(r.getCode());
        // The ids combine business book 885300, its org 885400 and the accounting org 885100. On
        // success the code stays null.
        assertEquals(Set.of(885300L, 885400L, 885100L), r.getBizIds());
        assertEquals(885200L, r.getAcctBookTypeId());
        assertSame(noBook, RecAccountBookUtil.getAccountBookResultFromFRM("fa", 885101L, 885200L, false).getCode());
        // an app not registered falls back to the business orgs of the accounting system
        Rows.add("t_bd_accountingsys", "fid", 885700);
        // Accounting system 885700, the book's faccountingsysid, links business org 885600 to
        // accounting org 885100.
        Rows.add("t_bd_accountingsysentry", "fentryid,fid,fbizorgid,fbizacctorgid", 885701, 885700, 885600, 885100);
        assertEquals(Set.of(885100L, 885600L), RecAccountBookUtil.getAccountBookResultFromFRM("zz", 885100L, 885200L, false).getBizIds());

        Rows.link(ASSET, 885001, 885001, 885300);
        Rows.link(APORG, 885001, 885001, 885500);
        // Reads the ASSET links of book 885001 and adds the org of each business book found.
        assertEquals(Set.of(885300L, 885400L), RecAccountBookUtil.getAcctBookFromFRM("fa", ASSET, 885001));
        AppCacheHelper.putResultCache("newGlAccountBook", false);
        try {
            assertEquals(Set.of(885300L, 885400L, 885100L),
                RecAccountBookUtil.getAccountBookResultFromFRM("fa", 885100L, 885200L, false).getBizIds());
            // App ap goes through the APORG link and gives business org 885500 plus the accounting
            // org.
            assertEquals(Set.of(885500L, 885100L), RecAccountBookUtil.getAccountBookResultFromFRM("ap", 885100L, 885200L, false).getBizIds());
        } finally {
            AppCacheHelper.removeResultCache("newGlAccountBook");
        }
    }
}
