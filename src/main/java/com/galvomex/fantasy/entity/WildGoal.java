package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.wild.WildBrain;

import java.util.EnumSet;

import net.minecraft.class_1352;

/**
 * Bridges a fantasy beast's wild behaviours into vanilla's goal scheduler.
 *
 * <p>The goal holds no rules of its own: the {@link WildBrain} judges when a
 * behaviour may start and runs it, and behaviours that fail are logged.</p>
 */
final class WildGoal extends class_1352 {
    private final FantasyBeast mount;

    WildGoal(FantasyBeast mount) {
        this.mount = mount;
        // These two flags decide which other goals this one shares control with.
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        WildBrain brain = mount.wildBrain();
        if (brain == null) return false;
        // mayStart is the gate on tick, tame state and method_6109. tryStart runs only after it
        // passes.
        if (!brain.mayStart(mount.method_73183().method_75260(), mount.isTame(), mount.method_6109())) return false;

        boolean started = brain.tryStart(mount.wildContext(), mount.wildStatus());
        // Failures are reported even when nothing started.
        report(brain);
        return started;
    }

    @Override
    public boolean method_6266() {
        WildBrain brain = mount.wildBrain();
        return brain != null && brain.running();
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    @Override
    public void method_6268() {
        WildBrain brain = mount.wildBrain();
        if (brain == null) return;

        brain.tick(mount.wildContext(), mount.wildStatus());
        report(brain);
    }

    @Override
    public void method_6270() {
        // Stopping is left to the mount, which owns the running behaviour.
        mount.stopWild();
    }

    private void report(WildBrain brain) {
        if (brain == null || !brain.hasFailures()) return;

        // takeFailures hands each failure over once, so each is logged only once.
        for (WildBrain.Outcome failure : brain.takeFailures()) {
            Fantasy.LOGGER.error("A {}'s wild behaviour {} failed and is retired on it until it reloads: {}",
                    mount.mountType().name(), failure.behavior(), failure.error());
        }
    }
}
