// Stand-in for WTHIT's IWailaClientPlugin (not the real mod): a plugin's client-side registration.
package mcp.mobius.waila.api;

public interface IWailaClientPlugin {
    void register(IClientRegistrar registrar);
}
