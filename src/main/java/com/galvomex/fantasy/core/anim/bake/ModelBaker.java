package com.galvomex.fantasy.core.anim.bake;

import com.galvomex.fantasy.core.anim.Problems;
import com.galvomex.fantasy.core.anim.geo.CubeUv;
import com.galvomex.fantasy.core.anim.geo.GeoBone;
import com.galvomex.fantasy.core.anim.geo.GeoCube;
import com.galvomex.fantasy.core.anim.geo.GeoLocator;
import com.galvomex.fantasy.core.anim.geo.GeoModel;
import com.galvomex.fantasy.core.anim.geo.GeoValidator;
import com.galvomex.fantasy.core.math.Mat3;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flattens a {@link GeoModel} into a {@link BakedModel}.
 *
 * <p>In the source every pivot is absolute rather than relative to a parent.
 * This class resolves bones relative to their parents and converts locator
 * positions into entity space:
 *
 * <pre>
 *   entity.x  =  model.x / 16
 *   entity.y  =  (24 - model.y) / 16
 *   entity.z  = -model.z / 16
 * </pre>
 *
 * <h2>Rotated cubes</h2>
 * Baked cubes are axis-aligned. A cube with a non-zero rotation is instead
 * moved onto its own synthesised bone that holds the pivot and the angle;
 * cubes sharing a pivot and rotation share one bone. Synthesised bones are
 * named {@code <bone>_r1}, {@code <bone>_r2} and so on, skipping names already
 * in use.
 */
public final class ModelBaker {

    /**
     * Y of the model-space rest plane: in entity space
     * {@code y = (ROOT_Y - modelY) / 16}.
     */
    static final double ROOT_Y = 24.0;

    private ModelBaker() {
    }

    /**
     * Bakes {@code model}.
     *
     * @param model the parsed model
     * @return the baked form
     * @throws com.galvomex.fantasy.core.json.DefinitionException if the model is not self-consistent
     */
    public static BakedModel bake(final GeoModel model) {
        // Baking trusts the model's invariants: unique names, known parents
        Problems.throwIfErrors(GeoValidator.validate(model));

        // taken starts with every real bone name, so a synthetic name can never reuse a real
        // bone's name, even one baked later.
        final Map<String, GeoBone> sources = new HashMap<>();
        final Set<String> taken = new HashSet<>();
        for (final GeoBone bone : model.bones()) {
            sources.put(bone.name(), bone);
            taken.add(bone.name());
        }

        final List<BakedBone> baked = new ArrayList<>();
        final Map<String, Integer> indexOf = new HashMap<>();
        final Map<String, Transform> worldOf = new HashMap<>();

        // Parents are processed first, so indexOf and worldOf already hold the parent when its
        // child is reached.
        for (final GeoBone source : parentFirst(model.bones(), sources)) {
            final GeoBone parent = source.parent().map(sources::get).orElse(null);
            // A root bone's Y is flipped about ROOT_Y: pivot (0, 24, 0) becomes (0, 0, 0), and
            // pivot y 12 becomes 12.
            final Vec3 position = parent == null
                    ? new Vec3(source.pivot().x(), ROOT_Y - source.pivot().y(), source.pivot().z())
                    : relative(source.pivot(), parent.pivot());
            final Vec3 euler = radians(source.rotation());
            final int parentIndex = parent == null ? -1 : indexOf.get(parent.name());

            final List<BakedCube> own = new ArrayList<>();
            // LinkedHashMap keeps the groups in first-seen cube order, so the _r1, _r2 names
            // follow cube order from run to run. Cubes share a group only when both pivot and
            // rotation match. orElseThrow fails for a rotated cube without a pivot.
            final Map<RotationKey, List<GeoCube>> rotated = new LinkedHashMap<>();
            for (final GeoCube cube : source.cubes()) {
                if (cube.isRotated()) {
                    final RotationKey key = new RotationKey(cube.pivot().orElseThrow(), cube.rotation());
                    rotated.computeIfAbsent(key, k -> new ArrayList<>()).add(cube);
                } else {
                    own.add(bakeCube(cube, source.pivot()));
                }
            }

            // The index is taken before adding, so the synthetic bones added just after this bone
            // can name it as parent and parents-first order still holds.
            final int boneIndex = baked.size();
            indexOf.put(source.name(), boneIndex);
            baked.add(bone(source.name(), parentIndex, position, euler, own, false));

            // Only real bones get a world transform. It is composed from the same position and
            // angles as the baked bone, so locators follow the rest pose.
            final Transform parentWorld = parent == null ? Transform.IDENTITY : worldOf.get(parent.name());
            worldOf.put(source.name(), parentWorld.then(position, euler));

            // The counter restarts at 1 for each bone. taken.add returns false for a name already
            // in use, so a real bone "arm_r1" pushes arm's first group to "arm_r2".
            int synthetic = 1;
            for (final Map.Entry<RotationKey, List<GeoCube>> group : rotated.entrySet()) {
                String name;
                do {
                    name = source.name() + "_r" + synthetic++;
                } while (!taken.add(name));

                // The synthetic bone sits at the group pivot relative to its owner's pivot, and
                // its cubes are expressed relative to that group pivot.
                final Vec3 pivot = group.getKey().pivot();
                final List<BakedCube> cubes = new ArrayList<>();
                for (final GeoCube cube : group.getValue()) {
                    cubes.add(bakeCube(cube, pivot));
                }
                baked.add(bone(
                        name,
                        boneIndex,
                        relative(pivot, source.pivot()),
                        radians(group.getKey().rotation()),
                        cubes,
                        true
                ));
            }
        }

        final List<BakedLocator> locators = new ArrayList<>();
        // Locators are read in file order. This is safe because worldOf is complete for every real
        // bone by now.
        for (final GeoBone bone : model.bones()) {
            for (final GeoLocator locator : bone.locators()) {
                // Locator offsets are absolute, so they are made relative to the owning bone's
                // pivot, with the same Y flip as bone positions.
                final Vec3 local = relative(locator.offset(), bone.pivot());
                final Vec3 world = worldOf.get(bone.name()).apply(local);
                locators.add(new BakedLocator(
                        locator.name(),
                        indexOf.get(bone.name()),
                        local,
                        radians(locator.rotation()),
                        toEntitySpace(world)
                ));
            }
        }

        return new BakedModel(
                model.identifier(),
                model.textureWidth(),
                model.textureHeight(),
                baked,
                locators
        );
    }

    /**
     * Converts a point from model space (units of 1/16 block) to entity space
     * (units of blocks).
     */
    public static Vec3 toEntitySpace(final Vec3 modelSpace) {
        // Example: (8, 8, 16) becomes (0.5, 1.0, -1.0).
        return new Vec3(
                modelSpace.x() / 16.0,
                (ROOT_Y - modelSpace.y()) / 16.0,
                -modelSpace.z() / 16.0
        );
    }

    /** Converts a point from entity space back to model space; the inverse of {@link #toEntitySpace}. */
    public static Vec3 toModelSpace(final Vec3 entitySpace) {
        // Example: (0.5, 1.0, -1.0) becomes (8, 8, 16), undoing toEntitySpace exactly.
        return new Vec3(
                entitySpace.x() * 16.0,
                ROOT_Y - entitySpace.y() * 16.0,
                -entitySpace.z() * 16.0
        );
    }

    /** Returns the bones in an order where parents come before children. */
    private static List<GeoBone> parentFirst(final List<GeoBone> bones, final Map<String, GeoBone> byName) {
        final List<GeoBone> ordered = new ArrayList<>(bones.size());
        final Set<String> done = new HashSet<>();
        for (final GeoBone bone : bones) {
            place(bone, byName, done, ordered);
        }
        return ordered;
    }

    private static void place(
            final GeoBone bone,
            final Map<String, GeoBone> byName,
            final Set<String> done,
            final List<GeoBone> out
    ) {
        // The done set ensures that a parent shared by several children is emitted only once.
        if (done.contains(bone.name())) {
            return;
        }
        // The parent is placed before the bone itself. A parent name with no matching bone maps to
        // empty, and the bone is then placed without it.
        bone.parent().map(byName::get).ifPresent(parent -> place(parent, byName, done, out));
        done.add(bone.name());
        out.add(bone);
    }

    private static Vec3 relative(final Vec3 absolutePivot, final Vec3 parentPivot) {
        // Only Y is subtracted the other way round, because baked space is Y-down. Parent (0, 24,
        // 0) and child (2, 20, -1) give (2, 4, -1).
        return new Vec3(
                absolutePivot.x() - parentPivot.x(),
                parentPivot.y() - absolutePivot.y(),
                absolutePivot.z() - parentPivot.z()
        );
    }

    private static Vec3 radians(final Vec3 degrees) {
        return new Vec3(Math.toRadians(degrees.x()), Math.toRadians(degrees.y()), Math.toRadians(degrees.z()));
    }

    /**
     * Converts one cube into the frame whose origin is {@code frameOrigin}.
     *
     * <p>The cube's own {@code rotation} is not written here: this is called
     * either for axis-aligned cubes or for cubes already moved onto a bone
     * carrying that rotation.
     */
    private static BakedCube bakeCube(final GeoCube cube, final Vec3 frameOrigin) {
        final Vec3 origin = cube.origin();
        final Vec3 size = cube.size();
        // Only box UV is handled, and any other kind fails the cast. The (int) casts truncate, so
        // u = 3.7 becomes 3.
        final CubeUv.Box uv = (CubeUv.Box) cube.uv();
        return new BakedCube(
                (float) (origin.x() - frameOrigin.x()),
                (float) (frameOrigin.y() - origin.y() - size.y()),
                (float) (origin.z() - frameOrigin.z()),
                (float) size.x(),
                (float) size.y(),
                (float) size.z(),
                (int) uv.u(),
                (int) uv.v(),
                (float) cube.inflate(),
                cube.mirror()
        );
    }

    private static BakedBone bone(
            final String name,
            final int parent,
            final Vec3 position,
            final Vec3 rotation,
            final List<BakedCube> cubes,
            final boolean synthetic
    ) {
        return new BakedBone(
                name,
                parent,
                (float) position.x(),
                (float) position.y(),
                (float) position.z(),
                (float) rotation.x(),
                (float) rotation.y(),
                (float) rotation.z(),
                cubes,
                synthetic
        );
    }

    private record RotationKey(Vec3 pivot, Vec3 rotation) {
    }

    /**
     * A rigid transform: rotate by {@code basis}, then translate by
     * {@code translation}. Composing two of them is a 3×3 multiply and a
     * vector add.
     */
    record Transform(double[] basis, Vec3 translation) {

        static final Transform IDENTITY = new Transform(Mat3.identity(), Vec3.ZERO);

        /**
         * Applies this transform, then a further child transform
         * ({@code position}, {@code rotation} in radians, ZYX Euler).
         */
        Transform then(final Vec3 position, final Vec3 rotation) {
            final double[] child = Mat3.rotationZyx(rotation);
            // The child's position is rotated by the parent's basis only, before the child's own
            // rotation is folded in. The child's rotation therefore moves its descendants but not
            // itself.
            return new Transform(Mat3.multiply(this.basis, child), this.translation.add(Mat3.apply(this.basis, position)));
        }

        /** Applies this transform to a point expressed relative to it. */
        Vec3 apply(final Vec3 point) {
            // The point is rotated by the accumulated basis and then shifted by the accumulated
            // translation, matching how then builds them.
            return this.translation.add(Mat3.apply(this.basis, point));
        }
    }
}
