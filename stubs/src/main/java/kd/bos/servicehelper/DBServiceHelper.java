/* Stands in for the host platform: id generation. */
package kd.bos.servicehelper;

import kd.bos.stub.Database;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Database.newId();
    }
}
