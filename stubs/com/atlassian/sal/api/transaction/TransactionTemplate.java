// Stand-in for SAL's TransactionTemplate. The stand-in content store has no transactions, so the
// work runs as it is, one callback at a time.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {

    public synchronized <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
