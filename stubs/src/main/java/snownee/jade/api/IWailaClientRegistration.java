// Stand-in for Jade's IWailaClientRegistration (not the real mod): where a plugin adds its tooltip providers.
package snownee.jade.api;

public interface IWailaClientRegistration {
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends net.minecraft.class_1297> entityClass);
}
