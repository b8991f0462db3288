// Stand-in for Open Parties and Claims' OpenPACServerAPI (not the real mod): the claim the start sets
// (standin.game.Claims) is protected; nothing else is.
package xaero.pac.common.server.api;

public final class OpenPACServerAPI {
    private static final OpenPACServerAPI INSTANCE = new OpenPACServerAPI();
    private final ChunkProtection chunkProtection = (entity, level, pos) -> standin.game.Claims.holds(pos);

    private OpenPACServerAPI() {}

    public static OpenPACServerAPI get(net.minecraft.server.MinecraftServer server) { return INSTANCE; }

    public ChunkProtection getChunkProtection() { return chunkProtection; }

    /** The claim protection checks; true from onEntityPlaceBlock means the placement is cancelled. */
    public interface ChunkProtection {
        boolean onEntityPlaceBlock(net.minecraft.class_1297 entity, net.minecraft.class_3218 level, net.minecraft.class_2338 pos);
    }
}
