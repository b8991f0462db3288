/*
 * Holds the ClientPlatform implementation, looked up through Services when this class initialises.
 */
package com.galvomex.fantasy.platform;

public final class ClientServices {

    public static final ClientPlatform CLIENT = Services.load(ClientPlatform.class);

    private ClientServices() {}
}
