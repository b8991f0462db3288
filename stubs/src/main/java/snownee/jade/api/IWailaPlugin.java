// Stand-in for Jade's IWailaPlugin (not the real mod): a plugin Jade calls on the client.
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {}
}
