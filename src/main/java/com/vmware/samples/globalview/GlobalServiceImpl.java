/*
 * Keeps one Server seeded with three fixed strings; setSettings overwrites its fields, while
 * getSettings only bumps a call counter.
 */
package com.vmware.samples.globalview;

public class GlobalServiceImpl implements GlobalService {

    private Server _settings = new Server(new String[] { "value1", "value2", "value3" });

    private int i = 0;

    public GlobalServiceImpl() {

    }

    @Override
    public Boolean getSettings() {

        // Only counts the calls; the stored settings are not returned.
        i = i + 1;
        return true;

    }

    @Override
    public void setSettings(Server data) {

        // Copies field by field, so later changes to data do not reach the stored object.
        _settings.setting1 = data.setting1;
        _settings.setting2 = data.setting2;
        _settings.setting3 = data.setting3;
    }
}
