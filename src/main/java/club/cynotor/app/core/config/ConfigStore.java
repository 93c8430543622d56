/*
 * Read-only source of integer settings where the caller supplies the default to use.
 */
package club.cynotor.app.core.config;

public interface ConfigStore {

    int getInt(String key, int defValue);

}
