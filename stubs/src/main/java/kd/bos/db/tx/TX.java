/* Stands in for the host platform: transactions on the one database; a nested scope joins the outer one. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.stub.Database;

public final class TX {
    private static int depth;
    private static boolean rollback;

    private TX() {
    }

    public static synchronized TXHandle required() {
        boolean owner = depth == 0;
        if (owner) {
            try {
                Database.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            rollback = false;
        }
        depth++;
        return new TXHandle(owner);
    }

    public static TXHandle required(String name) {
        return required();
    }

    /**
     * Unlike the platform, where requiresNew starts a separate transaction, here it joins any open
     * scope, so marking rollback undoes the outer work too.
     */
    public static TXHandle requiresNew() {
        return required();
    }

    public static TXHandle requiresNew(String name) {
        return required();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end(TXHandle handle, boolean owner) {
        depth--;
        if (owner) {
            Connection c = Database.connection();
            try {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            rollback = false;
        }
    }
}
