/*
 * Connects the shared client code in FantasyClient and its neighbours to Fabric's client APIs when
 * the client starts. It registers network receivers, render layers, renderers, particles, reload
 * listeners, key bindings, the mount menu screen and a HUD element first. Then it runs
 * FantasyClient.install() and routes client tick, command, connection and pre-attack events to
 * FantasyClient handlers. The network comes from FabricEntrypoint.platform(), which casts
 * Services.PLATFORM to FabricPlatform.
 */
package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.client.FantasyClient;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.SettingsCommand;
import com.galvomex.fantasy.client.WhistleDisplay;
import com.galvomex.fantasy.client.gui.GuiCanvas;
import com.galvomex.fantasy.client.gui.MountScreen;
import com.galvomex.fantasy.client.gui.theme.Themes;
import com.galvomex.fantasy.client.render.MountAssets;
import com.galvomex.fantasy.registry.ModMenus;

import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.class_11515;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_304;
import net.minecraft.class_3264;
import net.minecraft.class_3929;
import net.minecraft.class_4002;
import net.minecraft.class_707;

/**
 * Fabric client entrypoint: the {@link FantasyClient#install() shared install} plus this loader's bridges.
 */
public final class FabricClientEntrypoint implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Registers a play receiver for each clientbound channel of the shared FabricNetwork, plus
        // the configuration-phase handshake receiver.
        FabricClientNetwork.registerReceivers(FabricEntrypoint.platform().network());
        FantasyClient.cutoutBlocks(block -> BlockRenderLayerMap.putBlock(block, class_11515.field_60925));
        FantasyClient.registerRenderers(EntityRendererRegistry::register);
        // An anonymous class is needed here because ParticleSink.register is generic, and a Java
        // lambda cannot implement a generic method.
        FantasyClient.registerParticles(new FantasyClient.ParticleSink() {
            @Override
            public <T extends class_2394> void register(class_2396<T> type, Function<class_4002, class_707<T>> factory) {
                // factory::apply adapts the plain Function to the factory type that Fabric's
                // particle registry expects.
                ParticleFactoryRegistry.getInstance().register(type, factory::apply);
            }
        });
        // MountAssets and Themes are registered with the same resource type, so both reload
        // together with the client's resources.
        FabricReloadListeners.register(class_3264.field_14188, MountAssets.ID, MountAssets.INSTANCE);
        FabricReloadListeners.register(class_3264.field_14188, Themes.ID, Themes.INSTANCE);
        class_304.class_11900.method_74698(FantasyKeys.CATEGORY.comp_4879());
        FantasyKeys.all().forEach(KeyBindingHelper::registerKeyBinding);
        // Each time the ModMenus.MOUNT menu is opened, a new MountScreen is built for it.
        class_3929.method_17542(ModMenus.MOUNT.get(), (menu, inventory, title) -> new MountScreen(menu, inventory, title));
        // HUD
        HudElementRegistry.addLast(Fantasy.id("mount_hud"), (graphics, deltaTracker) -> FantasyClient.renderHud(new GuiCanvas(graphics)));
        WhistleDisplay.install();

        // The shared install, and its tick/command/connection/attack wiring
        FantasyClient.install();
        // FantasyClient.tick runs once at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(FantasyClient::tick);
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, context) -> dispatcher.register(SettingsCommand.build())
        );
        // DISCONNECT maps to onLogout and JOIN maps to onLogin, so the shared client state follows
        // each connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FantasyClient.onLogout());
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> FantasyClient.onLogin());
        // The attack is cancelled when the player isn't using an item and the shared handler takes the key
        ClientPreAttackCallback.EVENT.register((client, player, clickCount) ->
                !player.method_6115() && FantasyClient.onAttackKey());
    }
}
