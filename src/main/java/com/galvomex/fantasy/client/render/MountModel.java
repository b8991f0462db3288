/*
 * Turns one baked bone list into a Minecraft model and reposes it every frame. `of` builds a mesh
 * definition per bone, parent before child, and bakes it; the constructor then walks the same bone
 * order to fetch each live part by name and caches the indices of the bones it will later show or
 * hide (-1 when a bone is absent). Each frame `method_2819` hands the state's pose to `apply`,
 * which rewrites every part in place: rest or animated transform, then the head look-around, then
 * visibility. Because the parts are shared and overwritten each frame, nothing from a previous
 * frame's pose survives.
 */
package com.galvomex.fantasy.client.render;

import com.galvomex.fantasy.core.anim.bake.BakedBone;
import com.galvomex.fantasy.core.anim.bake.BakedCube;
import com.galvomex.fantasy.core.anim.bake.BakedModel;
import com.galvomex.fantasy.core.anim.clip.PoseBuffer;
import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.core.variant.Escort;
import com.galvomex.fantasy.core.variant.Look;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.class_3532;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_583;
import net.minecraft.class_630;

/// The baked model lowered onto Minecraft's mesh API. One part per bone, parented in
/// bone order; each frame's pose retunes the whole set in place.
public final class MountModel extends class_583<MountRenderState> {

    /// Bone names shown or hidden by the pose.
    public static final String SADDLE_BONE = "saddle";
    public static final String CHEST_BONE = "chest";
    public static final String ARMOR_PREFIX = "armor_";
    /// Single armour bone, shown together with the prefixed armour plates.
    public static final String LEGACY_ARMOR_BONE = "armor";
    public static final String HARNESS_BONE = "harness";
    /// Shown only with the heavy harness.
    public static final String HEAVY_HARNESS_BONE = "harness_heavy";
    public static final String[] SADDLEBAG_BONES = {"saddlebag_left_1", "saddlebag_right_1", "saddlebag_left_2", "saddlebag_right_2"};
    /// The bone turned by the idle look-around.
    private static final String HEAD_BONE = "head";

    private final class_630 root;
    private final List<BakedBone> bones;
    /// One live part per bone, in bone order.
    private final class_630[] parts;
    /**
     * These indices are -1 when the bone is missing; `setVisible` skips negatives, so a model
     * without that bone ignores the toggle.
     */
    private final int head;
    private final int saddle;

    private final int chest;
    private final int[] armorParts;
    private final int harness;
    private final int heavyHarness;
    /**
     * Slot i holds the index of `SADDLEBAG_BONES[i]`, and `apply` passes that same i to
     * `Saddlebags.fitted`.
     */
    private final int[] saddlebags = new int[4];
    /// Bones of each look, keyed by the look's bone prefix.
    private final Map<String, int[]> lookParts;
    /// Escort figures per look prefix, by escort name to bone index. Looks whose mesh
    /// ships no figures have no entry.
    private final Map<String, Map<String, Integer>> escortParts;
    /// Bones with the `plain_` prefix, shown only while no look is worn.
    private final int[] plainParts;

    private MountModel(class_630 root, BakedModel baked) {
        super(root);
        this.root = root;
        // `empty()` passes null, which leaves no bones, so `parts` is empty and `isEmpty` is true.
        this.bones = baked == null ? List.of() : baked.bones();
        this.parts = new class_630[bones.size()];
        for (int i = 0; i < parts.length; i++) {
            BakedBone bone = bones.get(i);
            // `parts[bone.parent()]` must already be filled, so a bone's parent index has to come
            // before its own; names must match the children that `of` created.
            parts[i] = bone.isRoot() ? root.method_32086(bone.name()) : parts[bone.parent()].method_32086(bone.name());
        }
        this.head = index(HEAD_BONE);
        this.saddle = index(SADDLE_BONE);
        this.chest = index(CHEST_BONE);
        int legacyArmor = index(LEGACY_ARMOR_BONE);
        int[] plates = prefixed(ARMOR_PREFIX);
        // The legacy bone goes first, then the plates; bones `armor` at 3, `armor_l` at 5 and
        // `armor_r` at 6 give {3, 5, 6}. `armor` lacks the underscore, so it is never counted
        // twice.
        this.armorParts = legacyArmor < 0
            ? plates
            : IntStream.concat(IntStream.of(legacyArmor), IntStream.of(plates)).toArray();
        this.harness = index(HARNESS_BONE);
        this.heavyHarness = index(HEAVY_HARNESS_BONE);
        for (int i = 0; i < saddlebags.length; i++) {
            saddlebags[i] = index(SADDLEBAG_BONES[i]);
        }
        Map<String, int[]> looks = new HashMap<>();
        Map<String, Map<String, Integer>> escorts = new HashMap<>();
        for (String look : Look.bonePrefixes()) {
            int[] own = prefixed(look);
            // A look with no bones of its own gets no entry in either map, so its escorts are
            // never looked up.
            if (own.length == 0) {
                continue;
            }
            looks.put(look, own);
            Map<String, Integer> figures = Escort.figures(bones, look);
            if (!figures.isEmpty()) {
                escorts.put(look, Map.copyOf(figures));
            }
        }
        this.lookParts = Map.copyOf(looks);
        this.escortParts = Map.copyOf(escorts);
        this.plainParts = prefixed("plain_");
    }

    /// Indices of every bone whose name starts with the prefix.
    private int[] prefixed(String prefix) {
        // Indices come out in ascending bone order.
        return IntStream.range(0, bones.size())
            .filter(i -> bones.get(i).name().startsWith(prefix))
            .toArray();
    }

    /// Lowers one baked model into a renderable figure.
    public static MountModel of(BakedModel baked) {
        class_5609 mesh = new class_5609();
        // One definition per bone, filled in bone order so a child can attach to its parent's
        // definition.
        class_5610[] definitions = new class_5610[baked.boneCount()];
        for (int i = 0; i < definitions.length; i++) {
            BakedBone bone = baked.bones().get(i);
            class_5610 parent = bone.isRoot() ? mesh.method_32111() : definitions[bone.parent()];
            class_5606 cubes = class_5606.method_32108();
            for (BakedCube cube : bone.cubes()) {
                // Each cube keeps its UV offset, mirror flag, box size and inflate.
                cubes.method_32101(cube.u(), cube.v())
                    .method_32106(cube.mirror())
                    .method_32098(cube.x(), cube.y(), cube.z(),
                        cube.width(), cube.height(), cube.depth(), new class_5605(cube.inflate()));
            }
            // The bone's rest offset and rotation become the part's initial pose, which `apply`
            // also restores.
            definitions[i] = parent.method_32117(bone.name(), cubes,
                class_5603.method_32091(bone.x(), bone.y(), bone.z(), bone.xRot(), bone.yRot(), bone.zRot()));
        }
        // The baked texture size sets the UV scale; baking yields the root part the constructor
        // searches.
        class_630 root = class_5607.method_32110(mesh, baked.textureWidth(), baked.textureHeight()).method_32109();
        return new MountModel(root, baked);
    }

    /// A model without parts, so nothing renders.
    public static MountModel empty() {
        return new MountModel(class_5607.method_32110(new class_5609(), 16, 16).method_32109(), null);
    }

    public boolean isEmpty() {
        return parts.length == 0;
    }

    /**
     * Linear scan returning the first bone with that exact name, or -1.
     */
    private int index(String name) {
        for (int i = 0; i < bones.size(); i++) {
            if (bones.get(i).name().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void method_2819(MountRenderState state) {
        // The base update runs first, so the pose applied here is what stays on the parts.
        super.method_2819(state);
        apply(state.pose);
    }

    private void apply(MountPose pose) {
        PoseBuffer buffer = pose.buffer();
        // The buffer is used only when its bone count equals the part count; a 20-bone buffer on a
        // 22-part model puts every part at rest.
        boolean animated = buffer != null && buffer.boneCount() == parts.length;
        for (int i = 0; i < parts.length; i++) {
            BakedBone bone = bones.get(i);
            class_630 part = parts[i];
            // Synthetic bones keep their rest transform even while animated.
            if (!animated || bone.synthetic()) {
                part.field_3657 = bone.x();
                part.field_3656 = bone.y();
                part.field_3655 = bone.z();
                part.field_3654 = bone.xRot();
                part.field_3675 = bone.yRot();
                part.field_3674 = bone.zRot();
                part.field_37938 = 1.0F;
                part.field_37939 = 1.0F;
                part.field_37940 = 1.0F;
            } else {
                // Position and rotation are offsets added to the rest values; scale is taken from
                // the buffer outright.
                part.field_3657 = bone.x() + buffer.posX(i);
                part.field_3656 = bone.y() + buffer.posY(i);
                part.field_3655 = bone.z() + buffer.posZ(i);
                part.field_3654 = bone.xRot() + buffer.rotX(i);
                part.field_3675 = bone.yRot() + buffer.rotY(i);
                part.field_3674 = bone.zRot() + buffer.rotZ(i);
                part.field_37938 = buffer.scaleX(i);
                part.field_37939 = buffer.scaleY(i);
                part.field_37940 = buffer.scaleZ(i);
            }
            // Every part starts visible; the toggles below then set the final state of the bones
            // they cover.
            part.field_3665 = true;
        }

        // Idle look-around: clamped head yaw and pitch, in degrees, added to the head at 60%.
        if (head >= 0 && pose.lookAround()) {
            // Yaw 60 clamps to 40, which is about 0.698 rad, times 0.6 gives about 0.419 rad added
            // to the head; pitch -45 clamps to -30 and adds about -0.314 rad.
            parts[head].field_3675 += class_3532.method_15363(pose.headYaw(), -40.0F, 40.0F)
                * 0.017453292F * 0.6F;
            parts[head].field_3654 += class_3532.method_15363(pose.headPitch(), -30.0F, 30.0F)
                * 0.017453292F * 0.6F;
        }

        setVisible(saddle, pose.saddled());
        setVisible(chest, pose.chest());
        for (int bone : armorParts) {
            setVisible(bone, pose.armored());
        }
        // Any harness other than NONE shows the base harness, so HEAVY shows both harness bones.
        setVisible(harness, pose.harness() != Saddlebags.Harness.NONE);
        setVisible(heavyHarness, pose.harness() == Saddlebags.Harness.HEAVY);
        for (int i = 0; i < saddlebags.length; i++) {
            setVisible(saddlebags[i], Saddlebags.fitted(pose.containers(), i));
        }
        // Each look's bones show only when its prefix equals `pose.look()`; a null look hides them
        // all.
        for (Map.Entry<String, int[]> look : lookParts.entrySet()) {
            boolean worn = look.getKey().equals(pose.look());
            for (int bone : look.getValue()) {
                setVisible(bone, worn);
            }
        }
        // Only the worn look's figures are toggled, by name in `pose.escorts()`; running after the
        // look pass, this decides their final visibility.
        Map<String, Integer> figures = pose.look() == null ? null : escortParts.get(pose.look());
        if (figures != null) {
            for (Map.Entry<String, Integer> figure : figures.entrySet()) {
                setVisible(figure.getValue(), pose.escorts().contains(figure.getKey()));
            }
        }
        // Plain bones show only while no look is worn.
        for (int bone : plainParts) {
            setVisible(bone, pose.look() == null);
        }
    }

    private void setVisible(int bone, boolean visible) {
        if (bone >= 0) {
            parts[bone].field_3665 = visible;
        }
    }
}
