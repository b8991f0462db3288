/*
 * Connects the portable client layer to Forge: a config screen factory, mod-bus listeners for
 * load-time registrations (renderers, particles, reload listeners, keys, HUD overlay, menu screen,
 * render layers, whistle item property, tint and slot decoration), and game-bus listeners that
 * pass runtime client events to FantasyClient. register runs once, while the mod is being
 * constructed, and only adds listeners and installs helpers; the listeners run later, when Forge
 * fires each event. Several game-bus listeners cancel their event when FantasyClient reports it
 * handled the input. The screen listener reads the refusal that ForgeHandshake stored during the
 * server handshake, which links this class to that one.
 */
package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.client.FantasyClient;
import com.galvomex.fantasy.client.FantasyKeys;
import com.galvomex.fantasy.client.SettingsCommand;
import com.galvomex.fantasy.client.WhistleDisplay;
import com.galvomex.fantasy.client.gui.ConfigHubScreen;
import com.galvomex.fantasy.client.gui.GuiCanvas;
import com.galvomex.fantasy.client.gui.MountScreen;
import com.galvomex.fantasy.client.gui.WhistleSlot;
import com.galvomex.fantasy.client.gui.theme.Themes;
import com.galvomex.fantasy.client.render.MountAssets;
import com.galvomex.fantasy.compat.Dyes;
import com.galvomex.fantasy.core.math.CameraShake;
import com.galvomex.fantasy.registry.ModItems;
import com.galvomex.fantasy.registry.ModMenus;

import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.class_3929;
import net.minecraft.class_442;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.class_707;
import net.minecraft.class_4002;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.class_1921;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2561;
import net.minecraft.class_5636;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.ModMismatchDisconnectedScreen;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Wires {@link FantasyClient}'s portable client helpers onto the Forge mod and event buses.
 * Present only on the client (it touches client-only API), so {@link ForgeEntrypoint} calls
 * {@link #register} behind a {@code dist.isClient()} guard and it is otherwise never loaded.
 */
final class ForgeClient {

    private ForgeClient() {
    }

    static void register(IEventBus modBus, ModContainer container) {
        // The factory ignores the game argument and builds a ConfigHubScreen over the parent
        // screen it is given.
        container.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new ConfigHubScreen(parent)));

        // The method reference turns Forge's registerEntityRenderer into the registration callback
        // FantasyClient.registerRenderers expects.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                FantasyClient.registerRenderers(event::registerEntityRenderer));
        modBus.addListener((RegisterParticleProvidersEvent event) ->
                FantasyClient.registerParticles(new FantasyClient.ParticleSink() {
                    // Adapts the portable ParticleSink to Forge, so FantasyClient never sees the
                    // Forge event type.
                    @Override
                    public <T extends class_2394> void register(class_2396<T> type,
                                                                      Function<class_4002, class_707<T>> provider) {
                        // provider::apply turns the portable Function into the sprite-set provider
                        // type Forge's registerSpriteSet expects.
                        event.registerSpriteSet(type, provider::apply);
                    }
                }));
        // Both singletons join the client resource reload, so they are run again on every resource
        // reload and not just at startup.
        modBus.addListener((RegisterClientReloadListenersEvent event) -> {
            event.registerReloadListener(MountAssets.INSTANCE);
            event.registerReloadListener(Themes.INSTANCE);
        });
        // Registers every mapping in FantasyKeys.all(); a key left out of that list is never
        // registered with Forge.
        modBus.addListener((RegisterKeyMappingsEvent event) ->
                FantasyKeys.all().forEach(event::register));
        // Registered above every other overlay, so it is drawn last. partialTick, width and height
        // are ignored, and a new GuiCanvas wraps the graphics on every frame.
        modBus.addListener((RegisterGuiOverlaysEvent event) ->
                event.registerAboveAll("mount_hud", (gui, graphics, partialTick, width, height) ->
                        FantasyClient.renderHud(new GuiCanvas(graphics))));
        // Forge runs the setup event in parallel, and enqueueWork moves these shared registrations
        // onto the main thread.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            // Binds the ModMenus.MOUNT menu type to a factory that builds a MountScreen from the
            // menu, inventory and title.
            class_3929.method_17542(ModMenus.MOUNT.get(),
                    (menu, inventory, title) -> new MountScreen(menu, inventory, title));
            // Each block that FantasyClient.cutoutBlocks supplies gets the class_1921.m_110463_()
            // render layer.
            FantasyClient.cutoutBlocks(block ->
                    ItemBlockRenderTypes.setRenderLayer(block, class_1921.m_110463_()));
            // The predicate returns 1.0 for a dyed whistle and 0.0 otherwise, so model overrides
            // keyed on WhistleDisplay.DYED_PREDICATE can switch on it. level, entity and seed are
            // unused.
            ItemProperties.register(ModItems.MOUNT_WHISTLE.get(), WhistleDisplay.DYED_PREDICATE,
                    (stack, level, entity, seed) -> Dyes.isDyed(stack) ? 1.0f : 0.0f);
        }));
        modBus.addListener((RegisterColorHandlersEvent.Item event) ->
                event.register(WhistleDisplay::tint, ModItems.MOUNT_WHISTLE.get()));
        modBus.addListener((RegisterItemDecorationsEvent event) ->
                event.register(ModItems.MOUNT_WHISTLE.get(), (graphics, font, stack, x, y) ->
                        WhistleSlot.render(new GuiCanvas(graphics), font, stack, x, y)));
        // These install calls run right away during construction, not from an event, so they
        // happen before any of the listeners above fire.
        WhistleDisplay.install();

        FantasyClient.install();

        IEventBus game = MinecraftForge.EVENT_BUS;
        // Forge fires ClientTickEvent in both the START and END phases. Checking for END makes
        // FantasyClient.tick run once per tick instead of twice.
        game.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) {
                FantasyClient.tick(class_310.method_1551());
            }
        });
        game.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> FantasyClient.onLogout());
        game.addListener((RegisterClientCommandsEvent event) ->
                event.getDispatcher().register(SettingsCommand.build()));
        game.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> FantasyClient.onLogin());
        game.addListener((ScreenEvent.Opening event) -> {
            // When the release handshake refused the server, Forge's mod mismatch screen is
            // replaced with a disconnect screen that carries the refusal reason.
            if (!(event.getNewScreen() instanceof ModMismatchDisconnectedScreen)) {
                return;
            }
            // takeRefusal clears the stored reason, so one refusal replaces only one screen. With
            // no refusal stored, Forge's mismatch screen is left as it is. The new screen returns
            // to a JoinMultiplayerScreen built over a new class_442.
            ForgeHandshake.takeRefusal().ifPresent(reason ->
                    event.setNewScreen(new DisconnectedScreen(new JoinMultiplayerScreen(new class_442()),
                            class_2561.method_43471("connect.failed"), reason)));
        });
        game.addListener((ViewportEvent.RenderFog event) -> {
            // -1 marks "no override". It is used for any fog type other than
            // class_5636.field_27885, and a non-positive lavaFogDistance() also leaves the fog
            // unchanged.
            float distance = event.getType() == class_5636.field_27885 ? FantasyClient.lavaFogDistance() : -1f;
            if (distance > 0f) {
                event.setNearPlaneDistance(0f);
                event.setFarPlaneDistance(distance);
                // Forge applies the new near and far distances only when the event is canceled.
                // For example, a lavaFogDistance of 4 gives near 0 and far 4.
                event.setCanceled(true);
            }
        });
        game.addListener((ViewportEvent.ComputeCameraAngles event) -> {
            // The event gives the partial tick as a double; it is cast to the float that
            // cameraOffsets takes.
            CameraShake.Offsets shake = FantasyClient.cameraOffsets((float) event.getPartialTick());
            if (!shake.isNone()) {
                // accumulate onto the current camera rotation
                event.setYaw(event.getYaw() + shake.yaw());
                event.setPitch(event.getPitch() + shake.pitch());
                event.setRoll(event.getRoll() + shake.roll());
            }
        });
        // FantasyClient receives both the original modifier and the current new modifier, so
        // changes made by earlier listeners are passed along and its result replaces them.
        game.addListener((ComputeFovModifierEvent event) ->
                event.setNewFovModifier(FantasyClient.fovModifier(
                        event.getPlayer(), event.getFovModifier(), event.getNewFovModifier())));
        game.addListener((InputEvent.MouseScrollingEvent event) -> {
            // Forge reports only a vertical scroll delta, so 0.0 is passed as the horizontal one.
            // A true result consumes the scroll so the game does not also handle it.
            if (FantasyClient.onScroll(0.0, event.getScrollDelta())) {
                event.setCanceled(true);
            }
        });
        game.addListener((InputEvent.MouseButton.Pre event) -> {
            // Canceling the Pre event stops the game from handling the button press when
            // FantasyClient has used it.
            if (FantasyClient.onMousePress(event.getButton(), event.getAction(), event.getModifiers())) {
                event.setCanceled(true);
            }
        });
        game.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            // Only attack triggers are checked. Turning off the swing and canceling the event
            // means a handled attack key neither animates the arm nor performs an attack.
            if (event.isAttack() && FantasyClient.onAttackKey()) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        });
    }
}
