/*
 * Maps MyDeviceLastSeenInfoEntity objects onto rows of a Realm table. Rows are keyed by a string
 * deviceId and carry nullable displayName, lastSeenTs, lastSeenIp and lastSeenUserAgent columns. A
 * managed proxy reads and writes its own row through the column keys held in
 * MyDeviceLastSeenInfoEntityColumnInfo. The static helpers move data in and out: copyOrUpdate
 * looks up the primary key and routes to update or copy, insert and insertOrUpdate write straight
 * through native table calls, the JSON readers build rows from JSON, and createDetachedCopy turns
 * a managed row back into a plain object. Every proxy is constructed right after
 * BaseRealm.objectContext is filled for the current thread, and realm$injectObjectContext reads
 * that context, so it must be set before and cleared after each construction.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity;

/**
 * Subclasses the model so a proxy can be handed out wherever a MyDeviceLastSeenInfoEntity is
 * expected. Each realmGet$/realmSet$ accessor is overridden to go to the bound row instead of to
 * Java fields.
 */
public class org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy extends org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity
    implements RealmObjectProxy, org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface {

    /**
     * Holds the native column key of each persisted field, resolved once by name from the schema.
     * The accessors and static helpers then address columns by key and never by name.
     */
    static final class MyDeviceLastSeenInfoEntityColumnInfo extends ColumnInfo {
        long deviceIdColKey;
        long displayNameColKey;
        long lastSeenTsColKey;
        long lastSeenIpColKey;
        long lastSeenUserAgentColKey;

        MyDeviceLastSeenInfoEntityColumnInfo(OsSchemaInfo schemaInfo) {
            // Sizes the base for five columns, matching the five addColumnDetails calls below and
            // the property count given to the schema builder in createExpectedObjectSchemaInfo.
            // Adding a field means changing all three places.
            super(5);
            // The lookup uses the internal class name, which must match getSimpleClassName,
            // ClassNameHelper and the name given to the schema builder, or no schema entry is
            // found.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("MyDeviceLastSeenInfoEntity");
            this.deviceIdColKey = this.addColumnDetails("deviceId", "deviceId", objectSchemaInfo);
            this.displayNameColKey = this.addColumnDetails("displayName", "displayName", objectSchemaInfo);
            this.lastSeenTsColKey = this.addColumnDetails("lastSeenTs", "lastSeenTs", objectSchemaInfo);
            this.lastSeenIpColKey = this.addColumnDetails("lastSeenIp", "lastSeenIp", objectSchemaInfo);
            this.lastSeenUserAgentColKey = this.addColumnDetails("lastSeenUserAgent", "lastSeenUserAgent", objectSchemaInfo);
        }

        /**
         * Copying constructor reached through copy(boolean): the base constructor takes the
         * mutability flag and copy(src, this) then fills in the five keys.
         */
        MyDeviceLastSeenInfoEntityColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new MyDeviceLastSeenInfoEntityColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // Both casts assume the arguments are this same ColumnInfo subclass; passing the info
            // of another model throws ClassCastException.
            final MyDeviceLastSeenInfoEntityColumnInfo src = (MyDeviceLastSeenInfoEntityColumnInfo) rawSrc;
            final MyDeviceLastSeenInfoEntityColumnInfo dst = (MyDeviceLastSeenInfoEntityColumnInfo) rawDst;
            dst.deviceIdColKey = src.deviceIdColKey;
            dst.displayNameColKey = src.displayNameColKey;
            dst.lastSeenTsColKey = src.lastSeenTsColKey;
            dst.lastSeenIpColKey = src.lastSeenIpColKey;
            dst.lastSeenUserAgentColKey = src.lastSeenUserAgentColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class loads and shared by every caller of getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Both fields stay null until realm$injectObjectContext runs, and every accessor, equals and
     * hashCode reads them directly, so those methods are only usable on a proxy whose context was
     * injected.
     */
    private MyDeviceLastSeenInfoEntityColumnInfo columnInfo;
    private ProxyState<org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity> proxyState;

    org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy() {
        // Marks construction done, after which the setters take their managed path: deviceId can
        // no longer be set and other fields write straight to the row.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // Returns early when already injected, so a second call never rebinds a live proxy to
        // another row or column info.
        if (this.proxyState != null) {
            return;
        }
        // The context is per thread and is set by the callers in this class just before they
        // construct a proxy, so the row, column info, default-value flag and excluded fields all
        // come from that set call.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (MyDeviceLastSeenInfoEntityColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @Override
    public java.lang.String realmGet$deviceId() {
        proxyState.getRealm$realm().checkIfValid();
        // deviceId is a nullable key column, so this may return null for the row stored under a
        // null key.
        return proxyState.getRow$realm().getString(columnInfo.deviceIdColKey);
    }

    @Override
    public void realmSet$deviceId(java.lang.String value) {
        // During creation the key has already been passed to createObjectInternal or
        // OsObjectBuilder, so the value here is ignored. After construction any call, even with
        // the unchanged value, throws.
        if (proxyState.isUnderConstruction()) {
            // Primary Key
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // Validity is checked first, so a proxy on an unusable Realm reports that instead of the
        // primary-key error.
        throw new RealmException("Primary key field 'deviceId' cannot be changed after object was created.");
    }

    @Override
    public java.lang.String realmGet$displayName() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.displayNameColKey);
    }

    @Override
    public void realmSet$displayName(java.lang.String value) {
        // Under construction, writes go through only when the context allowed default values.
        // newProxyInstance, copyOrUpdate and createOrUpdateUsingJsonObject all pass false, so sets
        // made while those paths construct a proxy never reach the existing row.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row curRow = proxyState.getRow$realm();
            if (value == null) {
                // The trailing true is the table call's default-value flag, marking this write as
                // an initial value rather than a user change.
                curRow.getTable().setNull(columnInfo.displayNameColKey, curRow.getObjectKey(), true);
            } else {
                curRow.getTable().setString(columnInfo.displayNameColKey, curRow.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // Null clears the column, which the schema allows because displayName is not marked
        // required.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.displayNameColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.displayNameColKey, value);
    }

    @Override
    public java.lang.Long realmGet$lastSeenTs() {
        proxyState.getRealm$realm().checkIfValid();
        // lastSeenTs is a nullable integer column, so a stored null is tested first and returned
        // as a null Long instead of being read as a number.
        if (proxyState.getRow$realm().isNull(columnInfo.lastSeenTsColKey)) {
            return null;
        }
        return (java.lang.Long) proxyState.getRow$realm().getLong(columnInfo.lastSeenTsColKey);
    }

    @Override
    public void realmSet$lastSeenTs(java.lang.Long value) {
        // Same flow as realmSet$displayName, but for a long. The Long is unboxed only on the
        // non-null branches, so passing null clears the column instead of throwing.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row curRow = proxyState.getRow$realm();
            if (value == null) {
                curRow.getTable().setNull(columnInfo.lastSeenTsColKey, curRow.getObjectKey(), true);
            } else {
                curRow.getTable().setLong(columnInfo.lastSeenTsColKey, curRow.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.lastSeenTsColKey);
            return;
        }
        proxyState.getRow$realm().setLong(columnInfo.lastSeenTsColKey, value);
    }

    @Override
    public java.lang.String realmGet$lastSeenIp() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.lastSeenIpColKey);
    }

    @Override
    public void realmSet$lastSeenIp(java.lang.String value) {
        // Same construction and null handling as realmSet$displayName, applied to the lastSeenIp
        // column.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row curRow = proxyState.getRow$realm();
            if (value == null) {
                curRow.getTable().setNull(columnInfo.lastSeenIpColKey, curRow.getObjectKey(), true);
            } else {
                curRow.getTable().setString(columnInfo.lastSeenIpColKey, curRow.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.lastSeenIpColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.lastSeenIpColKey, value);
    }

    @Override
    public java.lang.String realmGet$lastSeenUserAgent() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.lastSeenUserAgentColKey);
    }

    @Override
    public void realmSet$lastSeenUserAgent(java.lang.String value) {
        // Same construction and null handling as realmSet$displayName, applied to the
        // lastSeenUserAgent column.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row curRow = proxyState.getRow$realm();
            if (value == null) {
                curRow.getTable().setNull(columnInfo.lastSeenUserAgentColKey, curRow.getObjectKey(), true);
            } else {
                curRow.getTable().setString(columnInfo.lastSeenUserAgentColKey, curRow.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.lastSeenUserAgentColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.lastSeenUserAgentColKey, value);
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Describes the table the Realm must contain for this model: not embedded, five persisted
        // properties and no computed ones. Names and types here must agree with the ColumnInfo
        // lookups above.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "MyDeviceLastSeenInfoEntity", false, 5, 0);
        // The three flags are primary key, indexed and required. deviceId is the primary key and
        // no column is required, which is why every lookup in this class also handles a null key.
        builder.addPersistedProperty(NO_ALIAS, "deviceId", RealmFieldType.STRING, true, false, false);
        builder.addPersistedProperty(NO_ALIAS, "displayName", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "lastSeenTs", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "lastSeenIp", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty(NO_ALIAS, "lastSeenUserAgent", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Each call resolves the column keys anew against the given schema, so the result belongs to
     * that schema only.
     */
    public static MyDeviceLastSeenInfoEntityColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MyDeviceLastSeenInfoEntityColumnInfo(schemaInfo);
    }

    public static String getSimpleClassName() {
        return "MyDeviceLastSeenInfoEntity";
    }

    /**
     * Holds the same internal name as getSimpleClassName and the schema lookups, as a compile-time
     * constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "MyDeviceLastSeenInfoEntity";
    }

    /**
     * With update true, an existing row whose deviceId matches is wrapped and its fields
     * overwritten; otherwise a new row is created with that key. Only keys present in the JSON are
     * written, so absent fields keep their stored or initial values, while an explicit JSON null
     * writes null. A JSON value of 1.9 for lastSeenTs is stored as 1, because getLong narrows the
     * number.
     */
    @SuppressWarnings("cast")
    public static org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity createOrUpdateUsingJsonObject(Realm realm,
            JSONObject json, boolean update) throws JSONException {
        // Nothing is excluded when a new object is created from JSON.
        final List<String> excludeFields = Collections.<String> emptyList();
        org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity obj = null;
        if (update) {
            Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
            MyDeviceLastSeenInfoEntityColumnInfo columnInfo = (MyDeviceLastSeenInfoEntityColumnInfo) realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
            long pkColumnKey = columnInfo.deviceIdColKey;
            long objKey = Table.NO_MATCH;
            // JSONObject.isNull is also true for an absent key, so with update true a JSON without
            // deviceId looks for the null-keyed row. The missing-key exception below is thrown
            // only if that lookup finds nothing.
            if (json.isNull("deviceId")) {
                objKey = table.findFirstNull(pkColumnKey);
            } else {
                objKey = table.findFirstString(pkColumnKey, json.getString("deviceId"));
            }
            if (objKey != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // acceptDefaultValue is false, so constructing the proxy leaves the matched
                    // row as stored. The finally clears the per-thread context even if
                    // construction throws, so a later proxy cannot pick up this row.
                    objectContext.set(realm, table.getUncheckedRow(objKey), realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class), false, Collections.emptyList());
                    obj = new io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            if (json.has("deviceId")) {
                if (json.isNull("deviceId")) {
                    // The new row is created with its key already set, which is why the fields
                    // below never include deviceId.
                    obj = (io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy) realm.createObjectInternal(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy) realm.createObjectInternal(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class, json.getString("deviceId"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'deviceId'.");
            }
        }
        // The object here is a fully constructed proxy, so each setter below writes straight to
        // its row.
        final org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface objProxy = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) obj;
        if (json.has("displayName")) {
            if (json.isNull("displayName")) {
                objProxy.realmSet$displayName(null);
            } else {
                objProxy.realmSet$displayName((String) json.getString("displayName"));
            }
        }
        if (json.has("lastSeenTs")) {
            if (json.isNull("lastSeenTs")) {
                objProxy.realmSet$lastSeenTs(null);
            } else {
                objProxy.realmSet$lastSeenTs((long) json.getLong("lastSeenTs"));
            }
        }
        if (json.has("lastSeenIp")) {
            if (json.isNull("lastSeenIp")) {
                objProxy.realmSet$lastSeenIp(null);
            } else {
                objProxy.realmSet$lastSeenIp((String) json.getString("lastSeenIp"));
            }
        }
        if (json.has("lastSeenUserAgent")) {
            if (json.isNull("lastSeenUserAgent")) {
                objProxy.realmSet$lastSeenUserAgent(null);
            } else {
                objProxy.realmSet$lastSeenUserAgent((String) json.getString("lastSeenUserAgent"));
            }
        }
        return obj;
    }

    /**
     * Reads the stream into a plain unmanaged object and only then hands it to
     * copyToRealmOrUpdate. An existing row with the same deviceId is therefore overwritten in
     * full, not merged: fields missing from the stream are written with whatever the new unmanaged
     * object holds. Unknown names are skipped.
     */
    @SuppressWarnings("cast")
    public static org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity createUsingJsonStream(Realm realm,
            JsonReader reader) throws IOException {
        boolean jsonHasPrimaryKey = false;
        final org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity obj = new org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity();
        final org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface objProxy = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) obj;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("deviceId")) {
                // peek is checked first because nextString cannot read a JSON null. The null token
                // is consumed with skipValue so the reader advances before null is stored.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$deviceId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$deviceId(null);
                }
                // Set for an explicit null as well, so deviceId: null passes the key check and
                // maps to the null-keyed row.
                jsonHasPrimaryKey = true;
            } else if (name.equals("displayName")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$displayName((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$displayName(null);
                }
            } else if (name.equals("lastSeenTs")) {
                if (reader.peek() != JsonToken.NULL) {
                    // nextLong rejects a value that is not exactly a long, so 1.5 fails here,
                    // whereas the JSONObject path above would store 1.
                    objProxy.realmSet$lastSeenTs((long) reader.nextLong());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$lastSeenTs(null);
                }
            } else if (name.equals("lastSeenIp")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$lastSeenIp((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$lastSeenIp(null);
                }
            } else if (name.equals("lastSeenUserAgent")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$lastSeenUserAgent((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$lastSeenUserAgent(null);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The check runs after the whole object is read, so a stream without deviceId is fully
        // consumed before the exception is thrown.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'deviceId'.");
        }
        // Inserts a new row, or overwrites the row that already holds this deviceId.
        return realm.copyToRealmOrUpdate(obj);
    }

    /**
     * Wraps an existing row without writing to it: defaults are off and no fields are excluded, so
     * constructing the proxy leaves the row's contents unchanged.
     */
    static io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy newProxyInstance(
            BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class), false, Collections.emptyList());
        io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy obj = new io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy();
        objectContext.clear();
        return obj;
    }

    public static org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity copyOrUpdate(Realm realm,
            MyDeviceLastSeenInfoEntityColumnInfo columnInfo, org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity object,
            boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // An unfrozen object already managed by a Realm at the same path is returned as it is; one
        // managed on another thread is rejected. Frozen objects skip this block and are copied
        // like unmanaged ones.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to the managed objects made for them during one copy
        // operation, so a source met twice resolves to the same result.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity) cachedRealmObject;
        }

        org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity realmObject = null;
        // canUpdate drops to false when no row holds the key. With update true and a deviceId not
        // found in the table, the object is handed to copy and becomes a new row.
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
            long pkColumnKey = columnInfo.deviceIdColKey;
            long objKey = Table.NO_MATCH;
            String value = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$deviceId();
            if (value == null) {
                objKey = table.findFirstNull(pkColumnKey);
            } else {
                objKey = table.findFirstString(pkColumnKey, value);
            }
            if (objKey == Table.NO_MATCH) {
                canUpdate = false;
            } else {
                try {
                    // The proxy wraps the found row with defaults off, and is cached before update
                    // runs so the same source later resolves to it.
                    objectContext.set(realm, table.getUncheckedRow(objKey), columnInfo, false, Collections.emptyList());
                    realmObject = new io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy();
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Builds the whole row in one OsObjectBuilder pass with all five values, key and nulls
     * included, then wraps it through newProxyInstance. Values are read through the interface
     * getters, so the source may be unmanaged or a frozen proxy.
     */
    public static org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity copy(Realm realm,
            MyDeviceLastSeenInfoEntityColumnInfo columnInfo, org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity newObject,
            boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity) cachedRealmObject;
        }

        org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface unmanagedSource = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) newObject;

        Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        // The caller's import flags are passed to the builder unchanged.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.deviceIdColKey, unmanagedSource.realmGet$deviceId());
        builder.addString(columnInfo.displayNameColKey, unmanagedSource.realmGet$displayName());
        builder.addInteger(columnInfo.lastSeenTsColKey, unmanagedSource.realmGet$lastSeenTs());
        builder.addString(columnInfo.lastSeenIpColKey, unmanagedSource.realmGet$lastSeenIp());
        builder.addString(columnInfo.lastSeenUserAgentColKey, unmanagedSource.realmGet$lastSeenUserAgent());

        // Create the underlying object and cache it
        Row row = builder.createNewObject();
        io.realm.org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy managedCopy = newProxyInstance(realm, row);
        // Caching by the source object lets a repeat of the same source within this operation
        // return this copy instead of building another row.
        cache.put(newObject, managedCopy);
        return managedCopy;
    }

    /**
     * Writes one object through native table calls without creating a proxy and returns the row's
     * object key. A source already managed at this Realm's path just returns its own key. An
     * existing row with the same deviceId leads to throwDuplicatePrimaryKeyException rather than
     * an overwrite.
     */
    public static long insert(Realm realm, org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity object,
            Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)
                && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null
                && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long tableNativePtr = table.getNativePtr();
        MyDeviceLastSeenInfoEntityColumnInfo columnInfo = (MyDeviceLastSeenInfoEntityColumnInfo) realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long pkColumnKey = columnInfo.deviceIdColKey;
        // A null key is searched with the null lookup, so a second insert with a null deviceId
        // counts as a duplicate, just as a repeated string does.
        String primaryKeyValue = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$deviceId();
        long objKey = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        if (objKey == Table.NO_MATCH) {
            objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        cache.put(object, objKey);
        String realmGet$displayName = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$displayName();
        // Null values are skipped here, while insertOrUpdate writes them as null because its
        // target row may already hold data.
        if (realmGet$displayName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, objKey, realmGet$displayName, false);
        }
        java.lang.Long realmGet$lastSeenTs = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenTs();
        if (realmGet$lastSeenTs != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.lastSeenTsColKey, objKey, realmGet$lastSeenTs, false);
        }
        String realmGet$lastSeenIp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenIp();
        if (realmGet$lastSeenIp != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.lastSeenIpColKey, objKey, realmGet$lastSeenIp, false);
        }
        String realmGet$lastSeenUserAgent = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenUserAgent();
        if (realmGet$lastSeenUserAgent != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.lastSeenUserAgentColKey, objKey, realmGet$lastSeenUserAgent, false);
        }
        return objKey;
    }

    /**
     * Resolves the table, native pointer and column info once for the whole iterator. Sources
     * already in the cache are skipped, so one repeated in the iterator is written once, and
     * already-managed sources only record their key. A duplicate key stops the loop, and the rows
     * written for earlier objects are not undone by this method.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long tableNativePtr = table.getNativePtr();
        MyDeviceLastSeenInfoEntityColumnInfo columnInfo = (MyDeviceLastSeenInfoEntityColumnInfo) realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long pkColumnKey = columnInfo.deviceIdColKey;
        org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity object = null;
        while (objects.hasNext()) {
            // The cast assumes every element is this model; an element of another type throws
            // ClassCastException.
            object = (org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity) objects.next();
            if (!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)
                        && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null
                        && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object,
                            ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
                String primaryKeyValue = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$deviceId();
                long objKey = Table.NO_MATCH;
                if (primaryKeyValue == null) {
                    objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (objKey == Table.NO_MATCH) {
                    objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                } else {
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, objKey);
                String realmGet$displayName = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$displayName();
                if (realmGet$displayName != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, objKey, realmGet$displayName, false);
                }
                java.lang.Long realmGet$lastSeenTs = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenTs();
                if (realmGet$lastSeenTs != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.lastSeenTsColKey, objKey, realmGet$lastSeenTs, false);
                }
                String realmGet$lastSeenIp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenIp();
                if (realmGet$lastSeenIp != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.lastSeenIpColKey, objKey, realmGet$lastSeenIp, false);
                }
                String realmGet$lastSeenUserAgent = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenUserAgent();
                if (realmGet$lastSeenUserAgent != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.lastSeenUserAgentColKey, objKey, realmGet$lastSeenUserAgent, false);
                }
            }
        }
    }

    /**
     * Like insert, but an existing row with the same deviceId is reused instead of rejected, and
     * every non-key column is written, nulls included, so the row ends up matching the object.
     * With displayName stored as x and the object's displayName null, the column becomes null.
     */
    public static long insertOrUpdate(Realm realm, org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity object,
            Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)
                && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null
                && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long tableNativePtr = table.getNativePtr();
        MyDeviceLastSeenInfoEntityColumnInfo columnInfo = (MyDeviceLastSeenInfoEntityColumnInfo) realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long pkColumnKey = columnInfo.deviceIdColKey;
        String primaryKeyValue = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$deviceId();
        long objKey = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // Only a missing key creates a row; a found row is overwritten in place.
        if (objKey == Table.NO_MATCH) {
            objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, objKey);
        String realmGet$displayName = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$displayName();
        if (realmGet$displayName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, objKey, realmGet$displayName, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.displayNameColKey, objKey, false);
        }
        java.lang.Long realmGet$lastSeenTs = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenTs();
        if (realmGet$lastSeenTs != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.lastSeenTsColKey, objKey, realmGet$lastSeenTs, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.lastSeenTsColKey, objKey, false);
        }
        String realmGet$lastSeenIp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenIp();
        if (realmGet$lastSeenIp != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.lastSeenIpColKey, objKey, realmGet$lastSeenIp, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.lastSeenIpColKey, objKey, false);
        }
        String realmGet$lastSeenUserAgent = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenUserAgent();
        if (realmGet$lastSeenUserAgent != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.lastSeenUserAgentColKey, objKey, realmGet$lastSeenUserAgent, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.lastSeenUserAgentColKey, objKey, false);
        }
        return objKey;
    }

    /**
     * Batch form of insertOrUpdate, with the same cache and managed-object skips as the batch
     * insert, so an object appearing twice is written only on its first occurrence.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long tableNativePtr = table.getNativePtr();
        MyDeviceLastSeenInfoEntityColumnInfo columnInfo = (MyDeviceLastSeenInfoEntityColumnInfo) realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        long pkColumnKey = columnInfo.deviceIdColKey;
        org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity object = null;
        while (objects.hasNext()) {
            object = (org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity) objects.next();
            if (!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)
                        && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null
                        && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object,
                            ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                    continue;
                }
                String primaryKeyValue = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$deviceId();
                long objKey = Table.NO_MATCH;
                if (primaryKeyValue == null) {
                    objKey = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
                } else {
                    objKey = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
                }
                if (objKey == Table.NO_MATCH) {
                    objKey = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                }
                cache.put(object, objKey);
                String realmGet$displayName = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$displayName();
                if (realmGet$displayName != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, objKey, realmGet$displayName, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.displayNameColKey, objKey, false);
                }
                java.lang.Long realmGet$lastSeenTs = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenTs();
                if (realmGet$lastSeenTs != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.lastSeenTsColKey, objKey, realmGet$lastSeenTs, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.lastSeenTsColKey, objKey, false);
                }
                String realmGet$lastSeenIp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenIp();
                if (realmGet$lastSeenIp != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.lastSeenIpColKey, objKey, realmGet$lastSeenIp, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.lastSeenIpColKey, objKey, false);
                }
                String realmGet$lastSeenUserAgent = ((org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) object).realmGet$lastSeenUserAgent();
                if (realmGet$lastSeenUserAgent != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.lastSeenUserAgentColKey, objKey, realmGet$lastSeenUserAgent, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.lastSeenUserAgentColKey, objKey, false);
                }
            }
        }
    }

    /**
     * Returns null when the depth passes maxDepth or the object is null. The cache keeps, for each
     * source, its copy and the shallowest depth it was copied at. A hit at the same or a deeper
     * depth returns that copy as it is. A hit at a shallower depth reuses the copy, lowers
     * minDepth and copies the fields again. Seen first at depth 3 and then at depth 1, the fields
     * are recopied and minDepth becomes 1.
     */
    public static org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity createDetachedCopy(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity realmObject,
            int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = (CacheData) cache.get(realmObject);
        org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity();
            cache.put(realmObject, new RealmObjectProxy.CacheData(currentDepth, unmanagedObject));
        } else {
            if (currentDepth >= cachedObject.minDepth) {
                return (org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity) cachedObject.object;
            }

            unmanagedObject = (org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface unmanagedCopy = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) unmanagedObject;
        org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface realmSource = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) realmObject;
        Realm realm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        // Deep copy of deviceId
        unmanagedCopy.realmSet$deviceId(realmSource.realmGet$deviceId());
        // Deep copy of displayName
        unmanagedCopy.realmSet$displayName(realmSource.realmGet$displayName());
        // Deep copy of lastSeenTs
        unmanagedCopy.realmSet$lastSeenTs(realmSource.realmGet$lastSeenTs());
        // Deep copy of lastSeenIp
        unmanagedCopy.realmSet$lastSeenIp(realmSource.realmGet$lastSeenIp());
        // Deep copy of lastSeenUserAgent
        unmanagedCopy.realmSet$lastSeenUserAgent(realmSource.realmGet$lastSeenUserAgent());
        return unmanagedObject;
    }

    /**
     * Rewrites every column of the existing row from newObject, nulls included, and returns the
     * same managed object it was given. deviceId is written with the value copyOrUpdate used to
     * find this row, so the key stays the same.
     */
    static org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity update(Realm realm,
            MyDeviceLastSeenInfoEntityColumnInfo columnInfo, org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity realmObject,
            org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity newObject, Map<RealmModel, RealmObjectProxy> cache,
            Set<ImportFlag> flags) {
        org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface realmObjectTarget = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) realmObject;
        org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface realmObjectSource = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface) newObject;
        Table table = realm.getTable(org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        builder.addString(columnInfo.deviceIdColKey, realmObjectSource.realmGet$deviceId());
        builder.addString(columnInfo.displayNameColKey, realmObjectSource.realmGet$displayName());
        builder.addInteger(columnInfo.lastSeenTsColKey, realmObjectSource.realmGet$lastSeenTs());
        builder.addString(columnInfo.lastSeenIpColKey, realmObjectSource.realmGet$lastSeenIp());
        builder.addString(columnInfo.lastSeenUserAgentColKey, realmObjectSource.realmGet$lastSeenUserAgent());
        builder.updateExistingTopLevelObject();
        return realmObject;
    }

    @Override
    public String toString() {
        // RealmObject.isValid is false for a deleted row or a closed Realm; returning fixed text
        // avoids reading fields that would fail.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("MyDeviceLastSeenInfoEntity = proxy[");
        stringBuilder.append("{deviceId:");
        // Each getter is called twice, once for the null test and once for the value, giving text
        // such as MyDeviceLastSeenInfoEntity = proxy[{deviceId:A},{displayName:null},...].
        stringBuilder.append(realmGet$deviceId() != null ? realmGet$deviceId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{displayName:");
        stringBuilder.append(realmGet$displayName() != null ? realmGet$displayName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastSeenTs:");
        stringBuilder.append(realmGet$lastSeenTs() != null ? realmGet$lastSeenTs() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastSeenIp:");
        stringBuilder.append(realmGet$lastSeenIp() != null ? realmGet$lastSeenIp() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lastSeenUserAgent:");
        stringBuilder.append(realmGet$lastSeenUserAgent() != null ? realmGet$lastSeenUserAgent() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        // Combines the Realm path, table name and object key with the usual 17 and 31 scheme.
        // Equal proxies share all three, so they always hash alike; field values take no part, so
        // editing a field leaves the hash unchanged.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int: a key of 0x100000001 gives 0x100000001 ^ 0x1 =
        // 0x100000000, which casts to 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two proxies are equal only when they share the file path, frozen state, version, table
        // and row key. A live and a frozen proxy of one row are not equal, and neither are two
        // frozen ones from different versions. Field contents are never compared.
        if (this == o)
            return true;
        // getClass rather than instanceof, so a plain unmanaged MyDeviceLastSeenInfoEntity is
        // never equal to a proxy.
        if (o == null || getClass() != o.getClass())
            return false;
        org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy aMyDeviceLastSeenInfoEntity = (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy) o;

        BaseRealm realm = proxyState.getRealm$realm();
        BaseRealm otherRealm = aMyDeviceLastSeenInfoEntity.proxyState.getRealm$realm();
        String path = realm.getPath();
        String otherPath = otherRealm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null)
            return false;
        if (realm.isFrozen() != otherRealm.isFrozen())
            return false;
        // Comparing version IDs ties equality to the version each Realm currently reads, so the
        // same row seen at two versions does not compare equal.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID()))
            return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aMyDeviceLastSeenInfoEntity.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null)
            return false;

        return proxyState.getRow$realm().getObjectKey() == aMyDeviceLastSeenInfoEntity.proxyState.getRow$realm()
                .getObjectKey();
    }
}
