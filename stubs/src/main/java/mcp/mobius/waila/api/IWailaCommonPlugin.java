// Stand-in for WTHIT's IWailaCommonPlugin (not the real mod): a plugin's common-side registration.
package mcp.mobius.waila.api;

public interface IWailaCommonPlugin {
    void register(ICommonRegistrar registrar);
}
