// Stands in for the LitePal library's ClusterQuery, what DataSupport.where and order return.
package org.litepal.crud;

import java.util.List;

/**
 * Collects a where clause with its arguments and an order clause, then runs them with
 * find(Class). The clauses are the callers' SQL; the values always go as parameters.
 */
public class ClusterQuery {

    String[] mConditions;
    String mOrderBy;

    ClusterQuery() {
    }

    public ClusterQuery order(String column) {
        mOrderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, mConditions, mOrderBy);
    }
}
