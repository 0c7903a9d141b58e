/*
 * Gives pooled connections statement-event listener registration that does nothing; concrete
 * subclasses supply the remaining PooledConnection methods.
 */
package com.nordelor.shaded.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection {
    @Override
    public void addStatementEventListener(StatementEventListener listener) {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
