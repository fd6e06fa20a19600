// Stand-in for the platform's ORM: ids for new rows come from the in-memory database.
package kd.bos.orm;

import standin.Db;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Db.newId();
    }
}
