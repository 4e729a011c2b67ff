/*
 * Tests the lock dialog bos_devp_lockapp. With flag false it locks a page named by bizId, bizAppId
 * and bizUnitId, and with flag true it unlocks by page number. The lock row in t_meta_applocking
 * copies the page number and name from t_meta_formdesign and its _l table, and the app number and
 * name from t_meta_bizapp and its _l table. The group name comes from the group inside the app's
 * fdata JSON. Each completed lock or unlock adds a t_log_operation entry.
 */
package kd.bos.devportal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Database;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/** Lock a page of a group, then unlock it by the lock's holder. */
class LockAppTest {
    @BeforeEach
    void rows() {
        Host.reset();
        Database.clear();
        // The group u1 and its name exist only inside app1's fdata JSON, and the lock row's
        // funitname is read from there.
        Database.execute("insert into t_meta_bizapp (fid, fnumber, fdata) values ('app1', 'dev_gl', "
                + "'{\"appFunctionPackets\":[{\"id\":\"u1\",\"number\":\"g1\",\"name\":{\"zh_CN\":\"凭证\"}}]}')");
        // The zh_CN name rows supply the page and app names that the lock row stores.
        Database.execute("insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('1', 'app1', 'zh_CN', '总账')");
        Database.execute("insert into t_meta_formdesign (fid, fnumber, fbizappid) values ('f1', 'dev_voucher', 'app1')");
        Database.execute("insert into t_meta_formdesign_l (fpkid, fid, flocaleid, fname) values ('1', 'f1', 'zh_CN', '凭证')");
    }

    private static List<Map<String, Object>> logs() {
        // Ordered by foptime so the lock entry comes before the unlock entry.
        return Database.rows("select fopkey, fbizobjid from t_log_operation order by foptime");
    }

    @Test
    void okLocksThePageAndTheHolderUnlocksIt() {
        // The message param is shown as the dialog's text, and type is stored as the lock's
        // account type.
        FormView lock = Host.openForm("bos_devp_lockapp", Map.of("message", "锁定页面？", "flag", false, "type", "sys",
                "bizId", "f1", "bizAppId", "app1", "bizUnitId", "u1"));
        assertEquals("锁定页面？", lock.getControlState("message", "text"));
        lock.click("btnok");
        assertEquals("SUCCESS", lock.getReturnData());
        assertTrue(lock.isClosed());
        Map<String, Object> row = Database.rows("select * from t_meta_applocking").get(0);
        // The lock row records the current user as account user100000, beside the page, group and
        // app numbers and names.
        assertEquals(List.of("dev_voucher", "凭证", "u1", "凭证", "dev_gl", "总账", "sys", "user100000"), List.of(row.get("fformnumber"),
                row.get("fformname"), row.get("funitid"), row.get("funitname"), row.get("fbizappnumber"), row.get("fbizappname"),
                row.get("faccounttype"), row.get("faccount")));
        assertEquals(Map.of("fopkey", "lock", "fbizobjid", "dev_voucher"), logs().get(0));

        // Unlocking needs only the page number and type, not the ids used to lock.
        FormView unlock = Host.openForm("bos_devp_lockapp", Map.of("flag", true, "type", "sys", "number", "dev_voucher"));
        unlock.click("btnok");
        assertTrue(Database.rows("select * from t_meta_applocking").isEmpty());
        assertEquals("unlock", logs().get(1).get("fopkey"));
        assertEquals("SUCCESS", unlock.getReturnData());
    }

    @Test
    void anotherHoldersLockStays() {
        // A lock on dev_voucher held by another account.
        Database.execute("insert into t_meta_applocking (fid, fformnumber, faccount) values (1, 'dev_voucher', 'someone')");
        FormView unlock = Host.openForm("bos_devp_lockapp", Map.of("flag", true, "type", "sys", "number", "dev_voucher"));
        unlock.click("btnok");
        // Unlocking another holder's lock shows a message naming the holder and leaves the row in
        // place.
        assertTrue(unlock.getEvents().contains("message: 该页面已被“someone”锁定。"));
        assertEquals(1, Database.rows("select * from t_meta_applocking").size());
        // The dialog still returns SUCCESS, so a caller cannot tell a refused unlock from its
        // return data alone.
        assertEquals("SUCCESS", unlock.getReturnData());
    }
}
