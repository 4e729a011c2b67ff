/* Stands in for the host platform: reads app numbers from the apps' rows. */
package kd.bos.metadata.devportal;

import kd.bos.stub.MetaStore;

public final class AppReader {
    private AppReader() {
    }

    public static String getAppNumberById(String appId) {
        return MetaStore.appNumber(appId);
    }
}
