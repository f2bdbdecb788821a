/*
 * Holds three public string settings, set directly or from an array.
 */
package com.vmware.samples.globalview;

public class Server {
    public String setting1;
    public String setting2;
    public String setting3;

    public Server() {

    }

    /**
     * Needs at least three elements; any extra entries are ignored.
     */
    public Server(String[] data) {
        setting1 = data[0];
        setting2 = data[1];
        setting3 = data[2];
    }
}
