/*
 * Declares a service that answers a Boolean query and accepts Server settings.
 */
package com.vmware.samples.globalview;

public interface GlobalService {

    Boolean getSettings();

    void setSettings(Server data);

}
