/*
 * Adapts a Preferences object to ConfigStore, delegating reads and adding the string setter
 * OnlineConfig uses to store fetched items.
 */
package club.cynotor.app.core.config;

import club.cynotor.base.db.preference.Preferences;

class PreferenceConfigStore implements ConfigStore {

    protected Preferences preferences;

    public PreferenceConfigStore(Preferences preference) {

        preferences = preference;

    }

    @Override
    public int getInt(String key, int defValue) {

        return preferences.getInt(key, defValue);

    }

    public void setString(String key, String value) {

        preferences.putString(key, value);

    }

}
