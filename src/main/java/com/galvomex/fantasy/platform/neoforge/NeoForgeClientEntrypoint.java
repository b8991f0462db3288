/*
 * Connects NeoForge's client events to the shared FantasyClient code at mod construction time.
 * Registration-style events (renderers, particles, reload listeners, keys, menu screens, HUD
 * layer, item decorations) go on the mod bus. Per-frame and per-tick events (ticks, fog, input,
 * FOV, camera) go on NeoForge.EVENT_BUS. Most game-bus handlers ask a FantasyClient method for a
 * value or a yes/no answer and apply it to the event. Input events are cancelled only when
 * FantasyClient reports that it handled them.
 */
package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.Fantasy;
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
import com.galvomex.fantasy.core.math.CameraShake;
import com.galvomex.fantasy.registry.ModItems;
import com.galvomex.fantasy.registry.ModMenus;

import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_707;
import net.minecraft.class_4002;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_5636;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge client entrypoint: wires the loader's client events into the shared {@code FantasyClient}. */
@Mod(value = "fantasymounts", dist = Dist.CLIENT)
public final class NeoForgeClientEntrypoint {

    public NeoForgeClientEntrypoint(IEventBus modBus, ModContainer container) {
        // Supplies the mod's config button: each request builds a new ConfigHubScreen whose parent
        // is the calling screen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new ConfigHubScreen(parent));

        // Hands FantasyClient the event's registerEntityRenderer method reference, so the shared
        // code registers renderers without depending on NeoForge types.
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class,
                event -> FantasyClient.registerRenderers(event::registerEntityRenderer));
        // FantasyClient registers particles through its own ParticleSink interface; this anonymous
        // class forwards each registration to the NeoForge event.
        modBus.addListener(RegisterParticleProvidersEvent.class, event ->
                FantasyClient.registerParticles(
                        new FantasyClient.ParticleSink() {
                            @Override
                            public <T extends class_2394> void register(
                                    class_2396<T> type, Function<class_4002, class_707<T>> provider) {
                                // provider::apply adapts the sink's Function into the provider
                                // type that registerSpriteSet accepts.
                                event.registerSpriteSet(type, provider::apply);
                            }
                        }));
        modBus.addListener(AddClientReloadListenersEvent.class, event -> {
            event.addListener(MountAssets.ID, MountAssets.INSTANCE);
            event.addListener(Themes.ID, Themes.INSTANCE); // themes reload along with resources
        });
        // The category is registered first, then every mapping returned by FantasyKeys.all().
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> {
            event.registerCategory(FantasyKeys.CATEGORY);
            FantasyKeys.all().forEach(event::register);
        });
        // Links the MOUNT menu type to MountScreen, building a new screen from the menu, inventory
        // and title each time it opens.
        modBus.addListener(RegisterMenuScreensEvent.class, event ->
                event.register(ModMenus.MOUNT.get(),
                        (menu, inventory, title) -> new MountScreen(menu, inventory, title)));
        // The mount HUD is a layer above all others, drawn through a GuiCanvas wrapped around the
        // frame's extractor.
        modBus.addListener(RegisterGuiLayersEvent.class, event ->
                event.registerAboveAll(Fantasy.id("mount_hud"),
                        (extractor, deltaTracker) ->
                                FantasyClient.renderHud(new GuiCanvas(extractor))));
        // Draws the whistle's slot decoration.
        modBus.addListener(RegisterItemDecorationsEvent.class, event ->
                event.register(ModItems.MOUNT_WHISTLE.get(),
                        (extractor, font, stack, x, y) ->
                                WhistleSlot.render(new GuiCanvas(extractor), font, stack, x, y)));
        // These install calls run directly in the constructor, after the mod-bus listeners above
        // are added and before the game-bus listeners below.
        WhistleDisplay.install();

        FantasyClient.install();

        IEventBus game = NeoForge.EVENT_BUS;
        // Runs after each client tick, passing class_310.method_1551() to the shared tick logic.
        game.addListener(ClientTickEvent.Post.class, event -> FantasyClient.tick(class_310.method_1551()));
        game.addListener(RegisterClientCommandsEvent.class, event -> event.getDispatcher().register(SettingsCommand.build()));
        // Logging out and logging in are forwarded separately, so FantasyClient can reset or set
        // up its per-session state.
        game.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> FantasyClient.onLogout());
        game.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> FantasyClient.onLogin());
        // Lava fog is shortened to the distance FantasyClient asks for, if any.
        game.addListener(ViewportEvent.RenderFog.class, event -> {
            // Only the class_5636.field_27885 fog type asks FantasyClient. Every other type gets
            // -1 and is left as it is.
            float distance = event.getType() == class_5636.field_27885 ? FantasyClient.lavaFogDistance() : -1.0f;
            // A value of zero or less from lavaFogDistance also leaves fog untouched. A return of
            // 4.0 sets near to 0 and far to 4.
            if (distance > 0.0f) {
                event.setNearPlaneDistance(0.0f);
                event.setFarPlaneDistance(distance);
            }
        });
        // The scroll is cancelled only when onScroll reports that it used it; otherwise it reaches
        // normal handling.
        game.addListener(InputEvent.MouseScrollingEvent.class, event -> {
            if (FantasyClient.onScroll(event.getScrollDeltaX(), event.getScrollDeltaY())) event.setCanceled(true);
        });
        // Button, action and modifier bits are passed unchanged; a true result cancels the click.
        game.addListener(InputEvent.MouseButton.Pre.class, event -> {
            if (FantasyClient.onMousePress(event.getButton(), event.getAction(), event.getModifiers())) event.setCanceled(true);
        });
        game.addListener(InputEvent.InteractionKeyMappingTriggered.class, event -> {
            // isAttack is checked first, so onAttackKey is called only for attack triggers. When
            // it handles one, the hand swing is turned off and the attack is cancelled.
            if (event.isAttack() && FantasyClient.onAttackKey()) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        });
        // FantasyClient receives both the original and the current new modifier, and its result
        // replaces the new one.
        game.addListener(ComputeFovModifierEvent.class, event ->
                event.setNewFovModifier(FantasyClient.fovModifier(event.getPlayer(), event.getFovModifier(), event.getNewFovModifier())));
        // The computed detached-camera distance replaces the event's distance, and the current
        // distance is passed in as the base.
        game.addListener(CalculateDetachedCameraDistanceEvent.class, event ->
                event.setDistance(FantasyClient.cameraDistance(event.getCamera(), event.getDistance())));
        game.addListener(ViewportEvent.ComputeCameraAngles.class, event -> {
            CameraShake.Offsets offsets = FantasyClient.cameraOffsets(event.getPartialTick());
            // Offsets are added to the existing angles rather than replacing them: a yaw of 90
            // with a yaw offset of 1.5 becomes 91.5.
            if (!offsets.isNone()) {
                event.setYaw(event.getYaw() + offsets.yaw());
                event.setPitch(event.getPitch() + offsets.pitch());
                event.setRoll(event.getRoll() + offsets.roll());
            }
        });
    }
}
