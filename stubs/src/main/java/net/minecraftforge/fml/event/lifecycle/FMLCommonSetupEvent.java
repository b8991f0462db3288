// Stand-in for Forge's FMLCommonSetupEvent (not the real loader): the common setup step; queued work runs when the host drains it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class FMLCommonSetupEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        work.add(runnable);
        return CompletableFuture.completedFuture(null);
    }

    /** Host side: runs the queued work on the main thread. */
    public void runWork() { work.forEach(Runnable::run); work.clear(); }
}
