package com.galvomex.fantasy.data;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.save.Migrations;
import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4080;

/**
 * Loads the mount data from the data packs; the raw files it reads are also the network format
 * (see {@link MountData}).
 */
public final class MountDataListener extends class_4080<MountData.RawFiles> {

    public static final class_2960 ID = Fantasy.id("mount_data");

    @Override
    protected MountData.RawFiles method_18789(class_3300 resources, class_3695 profiler) {
        return new MountData.RawFiles(
                read(resources, MountData.MOUNTS),
                read(resources, MountData.TEMPLATES),
                read(resources, MountData.SEAT_LAYOUTS),
                read(resources, MountData.VARIANT_SETS),
                read(resources, MountData.SPAWNS),
                read(resources, MountData.SKILL_TREES),
                read(resources, MountData.QUESTS),
                read(resources, MountData.QUEST_SPEAKERS));
    }

    @Override
    protected void method_18788(MountData.RawFiles files, class_3300 resources, class_3695 profiler) {
        // Mount data is published before the migration recipes are applied.
        MountData.applyServer(files);
        // Migration recipes are loaded with the same reload.
        Migrations.applyServer(read(resources, "fantasy_migrations"));
    }

    private static Map<Id, JsonElement> read(class_3300 resources, String folder) {
        // Only ".json" files are read. Misnamed files are logged and skipped, unreadable ones logged
        // and read as JSON null; neither is fatal.
        return JsonResources.read(resources, folder, ".json");
    }
}
