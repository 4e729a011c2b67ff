/*
 * Stands in for the host platform: the developer portal's grants. A grant gives each user a
 * bos_app_isolation row with the apps and clouds chosen (COVER replaces what a row held, APPEND adds).
 */
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devportal.api.DevPortalServiceResult;
import kd.bos.devportal.enums.AssignPermMode;
import kd.bos.devportal.enums.AuthorizeType;
import kd.bos.devportal.service.result.DevPortalResultCodeEnum;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class DevPortalServiceHelp {
    private static final String ISOLATION = "bos_app_isolation";

    private DevPortalServiceHelp() {
    }

    public static DevPortalServiceResult authorizeDevPortalPermission(List<Object> userIds, AuthorizeType type, AssignPermMode mode,
            List<Object> appIds, List<Object> cloudIds) {
        List<Object> failed = new ArrayList<>();
        for (Object userId : userIds) {
            try {
                List<DynamicObject> rows = Store.load(ISOLATION, null, new QFilter[]{new QFilter("account", "=", userId)}, null, 1);
                DynamicObject row = rows.isEmpty() ? new DynamicObject(EntityMetadataCache.getDataEntityType(ISOLATION)) : rows.get(0);
                row.set("account", userId);
                put(row, "isolationapp", appIds, mode);
                put(row, "isolationcloud", cloudIds, mode);
                Store.save(row);
            } catch (RuntimeException e) {
                failed.add(userId);
            }
        }
        return failed.isEmpty() ? new DevPortalServiceResult(true, "success", null, null)
                : new DevPortalServiceResult(false, DevPortalResultCodeEnum.ERROR.getCode(), "some users failed", failed);
    }

    private static void put(DynamicObject row, String key, List<Object> ids, AssignPermMode mode) {
        DynamicObjectCollection items = row.getDynamicObjectCollection(key);
        if (mode == AssignPermMode.COVER) {
            items.clear();
        }
        for (Object id : ids == null ? List.of() : ids) {
            if (items.stream().noneMatch(i -> String.valueOf(id).equals(String.valueOf(i.get("fbasedataid_id"))))) {
                items.addNew().set("fbasedataid_id", id);
            }
        }
    }
}
