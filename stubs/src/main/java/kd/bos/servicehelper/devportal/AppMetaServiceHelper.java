/* Stands in for the host platform: loads and saves app metadata (kept by kd.bos.stub.MetaStore; nothing is cached). */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.MetaStore;

public final class AppMetaServiceHelper {
    private AppMetaServiceHelper() {
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean runtime) {
        return MetaStore.loadApp(appId);
    }

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean runtime) {
        return MetaStore.loadApp(appId);
    }

    public static void save(AppMetadata metadata) {
        MetaStore.saveApp(metadata);
    }

    /** Deletes an app's metadata: its row, texts, groups and menus. */
    public static void delete(String appId) {
        MetaStore.deleteApp(appId);
    }

    public static AppFunctionPacketElement CreateBlankAppFunctionPacketElement() {
        return new AppFunctionPacketElement();
    }

    public static AppMenuElement CreateBlankAppMenuElement() {
        return new AppMenuElement();
    }

    public static AppFunctionPacketElement getFunctionPacketById(String unitId, String appId, boolean runtime) {
        AppMetadata meta = MetaStore.loadApp(appId);
        if (meta != null && unitId != null) {
            for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
                if (unitId.equals(p.getId())) {
                    return p;
                }
            }
        }
        return null;
    }

    public static AppFunctionPacketElement getFunctionPacketByNumber(String number, String appId, boolean runtime) {
        AppMetadata meta = MetaStore.loadApp(appId);
        if (meta != null && number != null) {
            for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
                if (number.equalsIgnoreCase(p.getNumber())) {
                    return p;
                }
            }
        }
        return null;
    }

    public static AppMenuElement getMenuById(String menuId, String appId, boolean runtime) {
        AppMetadata meta = MetaStore.loadApp(appId);
        if (meta != null && menuId != null) {
            for (AppMenuElement m : meta.getAppMenus()) {
                if (menuId.equals(m.getId())) {
                    return m;
                }
            }
        }
        return null;
    }
}
