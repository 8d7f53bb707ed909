/* Stand-in for the Realm-generated accessor interface of MyDeviceLastSeenInfoEntity, which the first-commit proxy implements. */
package io.realm;

/**
 * Pairs a realmGet$ and realmSet$ accessor with each of five fields.
 */
public interface org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxyInterface {
    public String realmGet$deviceId();
    public void realmSet$deviceId(String value);
    public String realmGet$displayName();
    public void realmSet$displayName(String value);
    public Long realmGet$lastSeenTs();
    public void realmSet$lastSeenTs(Long value);
    public String realmGet$lastSeenIp();
    public void realmSet$lastSeenIp(String value);
    public String realmGet$lastSeenUserAgent();
    public void realmSet$lastSeenUserAgent(String value);
}
