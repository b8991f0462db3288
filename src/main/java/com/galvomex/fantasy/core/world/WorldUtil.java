/*
 * Looks up an entity by UUID inside a cube centred on a block position. The four shorter overloads
 * take the world and block position from a given entity, and fill in a default search distance of
 * 2000 where none is passed. All of them then delegate to the five-argument form, which does the
 * scan. Passing a null entity to those overloads throws when its world is read.
 */
package com.galvomex.fantasy.core.world;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IWorld;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorldUtil {

    /**
     * Used only to report a UUID that matches more than one entity.
     */
    private static final Logger logger = LogManager.getLogger();

    public static Entity findEntityByUuid(UUID entityUuid, Entity fromEntity) {
        return findEntityByUuid(entityUuid, fromEntity.func_130014_f_(), Entity.class, fromEntity.func_233580_cy_(), 2000);
    }

    public static Entity findEntityByUuid(UUID entityUuid, Entity fromEntity, Class<? extends Entity> entityType) {
        return findEntityByUuid(entityUuid, fromEntity.func_130014_f_(), entityType, fromEntity.func_233580_cy_(), 2000);
    }

    public static Entity findEntityByUuid(UUID entityUuid, Entity fromEntity, Class<? extends Entity> entityType, int searchDistance) {
        return findEntityByUuid(entityUuid, fromEntity.func_130014_f_(), entityType, fromEntity.func_233580_cy_(), searchDistance);
    }

    public static Entity findEntityByUuid(UUID entityUuid, IWorld world, Class<? extends Entity> entityType, BlockPos fromPos) {
        return findEntityByUuid(entityUuid, world, entityType, fromPos, 2000);
    }

    public static Entity findEntityByUuid(UUID entityUuid, IWorld world, Class<? extends Entity> entityType, BlockPos fromPos, int searchDistance) {
        double x = fromPos.func_177958_n();
        double y = fromPos.func_177956_o();
        double z = fromPos.func_177952_p();
        // The box reaches searchDistance blocks each way on every axis. For example, (10, 64, -5)
        // with 2000 spans (-1990, -1936, -2005) to (2010, 2064, 1995).
        AxisAlignedBB scanBox = new AxisAlignedBB(x - searchDistance, y - searchDistance, z - searchDistance,
                x + searchDistance, y + searchDistance, z + searchDistance);
        // Returns only entities of entityType inside the box whose id equals entityUuid, so a
        // wrong type filter misses the entity even when the UUID matches.
        List<? extends Entity> entities = world.func_175647_a(entityType, scanBox, (entity -> entity.func_110124_au().equals(entityUuid)));
        // An empty result yields null, so every caller has to check for it.
        if(entities.size() < 1) {
            return null;
        }
        // A duplicate UUID is logged rather than rejected, and the order of the list decides which
        // entity is returned.
        if(entities.size() > 1) {
            logger.warn("Found more than one entity with the UUID '" + entityUuid.toString() + "', returning the first");
        }
        return entities.get(0);
    }

}
