// Stand-in for the HR base layer's entity service helper, reading and writing the in-memory database.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import standin.Db;

/**
 * Every read and write goes through the in-memory Db for the entity named at construction. In this
 * stub, loadOne, load, query and queryOne ignore their fields argument and return whole rows,
 * unlike the platform helper, which loads only the listed properties. queryOriginalCollection,
 * queryOriginalArray, queryOriginalOne and queryDataSet do pass the fields on.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return Db.findByPk(entityName, pk);
    }

    public DynamicObject loadOne(String fields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = Db.load(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Db.load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Db.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return loadDynamicObject(filter);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return Db.query(entityName, fields, filters, null, 0);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, byPk(pk));
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !Db.load(entityName, filters, null).isEmpty();
    }

    public Object saveOne(DynamicObject obj) {
        Db.save(entityName, obj);
        return obj.getPkValue();
    }

    public Object[] save(DynamicObject[] objs) {
        Db.save(entityName, objs);
        return Db.ids(Arrays.asList(objs)).toArray();
    }

    public void update(DynamicObject[] objs) {
        Db.save(entityName, objs);
    }

    public void updateOne(DynamicObject obj) {
        Db.save(entityName, obj);
    }

    public void deleteByFilter(QFilter[] filters) {
        Db.delete(entityName, Db.ids(Db.load(entityName, filters, null)));
    }

    /** The rows as a data set, its fields named as written or by alias. */
    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (String[] field : Db.fieldSpecs(fields)) {
            names.add(field[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Db.query(entityName, fields, filters, orderBy, 0)) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                Object v = row.values().get(names.get(i));
                values[i] = v instanceof LocaleString ? v.toString() : v;
            }
            rows.add(values);
        }
        return new DataSet(new RowMeta(names.toArray(new String[0])), rows);
    }
}
