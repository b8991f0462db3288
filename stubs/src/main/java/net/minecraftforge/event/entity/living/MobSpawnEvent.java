// Stand-in for Forge's MobSpawnEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.entity.living;

/**
 * Unlike Forge, whose MobSpawnEvent extends LivingEvent and holds the mob, level and position,
 * this base extends Event directly and holds nothing; FinalizeSpawn carries those fields itself.
 */
public abstract class MobSpawnEvent extends net.minecraftforge.eventbus.api.Event {

    public static class FinalizeSpawn extends MobSpawnEvent {
        private final net.minecraft.class_1308 entity;
        private final net.minecraft.class_5425 level;
        private final double x;
        private final double y;
        private final double z;
        private net.minecraft.class_1266 difficulty;
        private net.minecraft.class_3730 spawnType;
        private net.minecraft.class_1315 spawnData;
        private net.minecraft.class_2487 spawnTag;
        private final Object spawner;

        public FinalizeSpawn(net.minecraft.class_1308 entity, net.minecraft.class_5425 level, double x, double y, double z, net.minecraft.class_1266 difficulty, net.minecraft.class_3730 spawnType, net.minecraft.class_1315 spawnData, net.minecraft.class_2487 spawnTag, Object spawner) {
            this.entity = entity;
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.difficulty = difficulty;
            this.spawnType = spawnType;
            this.spawnData = spawnData;
            this.spawnTag = spawnTag;
            this.spawner = spawner;
        }

        public net.minecraft.class_1308 getEntity() { return entity; }
        public net.minecraft.class_5425 getLevel() { return level; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public net.minecraft.class_1266 getDifficulty() { return difficulty; }
        public void setDifficulty(net.minecraft.class_1266 difficulty) { this.difficulty = difficulty; }
        public net.minecraft.class_3730 getSpawnType() { return spawnType; }
        public void setSpawnType(net.minecraft.class_3730 spawnType) { this.spawnType = spawnType; }
        public net.minecraft.class_1315 getSpawnData() { return spawnData; }
        public void setSpawnData(net.minecraft.class_1315 spawnData) { this.spawnData = spawnData; }
        public net.minecraft.class_2487 getSpawnTag() { return spawnTag; }
        public void setSpawnTag(net.minecraft.class_2487 spawnTag) { this.spawnTag = spawnTag; }
        public Object getSpawner() { return spawner; }
        @Override public boolean isCancelable() { return true; }

    }
}
