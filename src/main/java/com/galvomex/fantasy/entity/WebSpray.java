package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.registry.ModEntities;

import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

/**
 * A short-lived spray of web from an origin toward an end point. It syncs its length and half
 * angle to clients and removes itself after {@link #LIFE} ticks.
 */
public final class WebSpray extends WebEntity {

    /** Ticks before the spray removes itself. */
    public static final int LIFE = 12;

    /** How far it carries. */
    private static final class_2940<Float> DATA_LENGTH =
            class_2945.method_12791(WebSpray.class,
                    class_2943.field_13320);

    /** Half the cone's opening angle. */
    private static final class_2940<Float> DATA_HALF_ANGLE =
            class_2945.method_12791(WebSpray.class,
                    class_2943.field_13320);

    public WebSpray(class_1299<? extends WebSpray> type, class_1937 level) {
        super(type, level);
    }

    /**
     * Spawns a spray at {@code origin} facing {@code end}; nothing is spawned when the two points
     * coincide.
     */
    public static void spawn(class_3218 level, class_243 origin,
                             class_243 end, double halfAngle) {
        class_243 along = end.method_1020(origin);
        // A squared length under 1e-6, that is points less than 0.001 apart, has no usable
        // direction.
        if (along.method_1027() < 1.0E-6) return;
        WebSpray spray = ModEntities.WEB_SPRAY.get().method_5883(
                level, class_3730.field_16461);
        // Creation may give null; then nothing is spawned.
        if (spray == null) return;
        spray.method_5814(origin.field_1352, origin.field_1351, origin.field_1350);
        // Yaw from atan2(-x, z): along (0,0,1) gives 0 and along (-1,0,0) gives 90.
        spray.method_36456((float) Math.toDegrees(Math.atan2(-along.field_1352, along.field_1350)));
        // Pitch is negative when aiming up: along (0,1,1) has horizontal length 1, giving -45.
        spray.method_36457((float) Math.toDegrees(-Math.atan2(along.field_1351, along.method_37267())));
        // The length is the full distance from origin to end, in blocks.
        spray.field_6011.method_12778(DATA_LENGTH, (float) along.method_1033());
        spray.field_6011.method_12778(DATA_HALF_ANGLE, (float) halfAngle);
        level.method_8649(spray);
    }

    public float length() {
        return this.field_6011.method_12789(DATA_LENGTH);
    }

    public float halfAngle() {
        return this.field_6011.method_12789(DATA_HALF_ANGLE);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // Both start at 0 until spawn sets them.
        builder.method_56912(DATA_LENGTH, 0.0f);
        builder.method_56912(DATA_HALF_ANGLE, 0.0f);
    }

    @Override
    public void method_5773() {
        // Only the server removes the spray, once age reaches 12 ticks; clients follow that
        // removal.
        if (!this.method_73183().method_8608() && this.field_6012 >= LIFE) this.method_31472();
    }
}
