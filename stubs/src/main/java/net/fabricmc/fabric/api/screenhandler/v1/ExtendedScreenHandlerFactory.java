// Stand-in for Fabric API's ExtendedScreenHandlerFactory (not the real library): a menu provider that also sends opening data.
package net.fabricmc.fabric.api.screenhandler.v1;

public interface ExtendedScreenHandlerFactory<D> extends net.minecraft.class_3908 {
    D getScreenOpeningData(net.minecraft.class_3222 player);
}
