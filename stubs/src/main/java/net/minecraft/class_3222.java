// Stand-in for Minecraft's server player (intermediary class_3222): only what the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public class_3244 field_13987;
    private final MinecraftServer server;
    private final Advancements advancements = new Advancements();
    private class_10766 respawnConfig;
    private boolean disconnected;
    private int nextContainerId;
    /** Where an opened menu, its title and the opening data written for the client go (the stand-in start shows it on the player's client). */
    public MenuOpened menuOpened = (menu, title, data) -> {};
    /** Where system messages go (the stand-in start prints them as chat). */
    public Consumer<class_2561> messages = message -> {};
    /** Where a boss bar it watches goes: its name and progress when added or changed, no progress when removed (the stand-in start shows it on the player's client). */
    public java.util.function.BiConsumer<class_2561, Float> bossBar = (name, progress) -> {};

    public class_3222(MinecraftServer server, class_3218 level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public class_3218 method_51469() { return (class_3218) method_73183(); }
    public Advancements method_14236() { return advancements; }
    public boolean method_14239() { return disconnected; }
    /** Marks the player as gone (the stand-in server calls this on logout). */
    public void disconnect() { disconnected = true; }
    public ChunkView method_52372() { return ChunkView.ALL; }
    public class_10766 method_67564() { return respawnConfig; }

    public void method_64398(class_2561 message) { messages.accept(message); }
    /** Where action-bar messages go (the stand-in start shows them on the client's HUD). */
    public Consumer<class_2561> overlay = message -> {};
    @Override public void method_7353(class_2561 message, boolean actionBar) { if (actionBar) overlay.accept(message); else messages.accept(message); }

    /** NeoForge's menu opening with extra data, which goes to the client with the menu. */
    public OptionalInt openMenu(class_3908 provider, Consumer<class_9129> extraData) {
        class_9129 data = new class_9129(io.netty.buffer.Unpooled.buffer(), method_51469().method_30349() instanceof class_5455 access ? access : null);
        extraData.accept(data);
        return open(provider, data);
    }

    /** Opens the provider's menu for this player. */
    public OptionalInt method_17355(class_3908 provider) { return open(provider, null); }

    /** Opens the provider's menu with the loader's opening data (none given: what Fabric API's hook writes, if anything). */
    public OptionalInt open(class_3908 provider, class_2540 data) {
        if (provider == null) return OptionalInt.empty();
        int id = ++nextContainerId;
        class_1703 menu = provider.createMenu(id, method_31548(), this);
        if (menu == null) return OptionalInt.empty();
        field_7512 = menu;
        byte[] bytes = data == null ? standin.patch.Patches.current.openingData(this, provider, menu) : new byte[data.readableBytes()];
        if (data != null) data.method_52979(bytes);
        menuOpened.accept(menu, provider.method_5476(), bytes);
        return OptionalInt.of(id);
    }

    /** Where an opened menu goes. */
    @FunctionalInterface
    public interface MenuOpened {
        void accept(class_1703 menu, class_2561 title, byte[] data);
    }

    /** Where this player respawns and whether that is forced. */
    public record class_10766(RespawnPoint comp_4913, boolean comp_3686) {
    }

    /** A respawn point: the dimension and position. */
    public record RespawnPoint(class_4208 comp_4915) {
    }

    /** Which chunks the player's client tracks; the stand-in's client sees the whole flat level. */
    public interface ChunkView {
        ChunkView ALL = (x, z) -> true;
        boolean method_52356(int chunkX, int chunkZ);
    }

    /** This player's advancement progress: the criteria done per advancement. */
    public static final class Advancements {
        private final Map<class_2960, Set<String>> done = new HashMap<>();

        public boolean method_12878(class_8779 advancement, String criterion) {
            return advancement.criteria().contains(criterion) && done.computeIfAbsent(advancement.id(), id -> new HashSet<>()).add(criterion);
        }
        public Progress method_12882(class_8779 advancement) {
            return new Progress(done.getOrDefault(advancement.id(), Set.of()).containsAll(advancement.criteria()));
        }
    }

    /** Whether an advancement is complete. */
    public record Progress(boolean done) {
        public boolean method_740() { return done; }
    }
}
