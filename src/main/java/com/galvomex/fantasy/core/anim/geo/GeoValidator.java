/*
 * Checks one parsed GeoModel for semantic faults and returns them as a list of problems, without
 * throwing in the code shown. validate first indexes bones by name. For each bone it then resolves
 * the parent chain with checkParent, checks vectors with checkFinite, runs checkCube on each cube
 * and checks locator names across the whole model. Problems come out in bone order, with a bone's
 * own checks before those of its cubes and locators.
 */
package com.galvomex.fantasy.core.anim.geo;

import com.galvomex.fantasy.core.anim.Problem;
import com.galvomex.fantasy.core.anim.Problems;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Semantic rules for a geometry model: parents resolve with no cycle, finite vectors, rotated cubes
 *  carry a pivot, per-face and malformed box UV are errors, and out-of-bounds UV warns. */
public final class GeoValidator {

    private GeoValidator() {
    }

    public static List<Problem> validate(GeoModel model) {
        Problems problems = new Problems(model.source());

        // The index keeps the first bone of each name; empty names are reported and left out, so a
        // parent naming "" counts as unknown.
        Map<String, GeoBone> byName = new HashMap<>();
        for (GeoBone bone : model.bones()) {
            if (bone.name().isEmpty()) {
                problems.error(bone.path() + ".name", "bone names must not be empty");
                continue;
            }
            // putIfAbsent leaves the first bone in place, so the message points back to the
            // earlier path.
            if (byName.putIfAbsent(bone.name(), bone) != null) {
                problems.error(bone.path() + ".name", "duplicate bone name '" + bone.name()
                    + "' (also at " + byName.get(bone.name()).path() + ")");
            }
        }

        // One set serves the whole model, so two bones using the same locator name clash even
        // though neither bone repeats it.
        Set<String> locatorNames = new HashSet<>();
        for (GeoBone bone : model.bones()) {
            // Parents are checked only after the full index exists, so a parent defined later in
            // the array still resolves.
            checkParent(bone, byName, problems);
            checkFinite(problems, bone.path() + ".pivot", "bone '" + bone.name() + "' pivot", bone.pivot());
            checkFinite(problems, bone.path() + ".rotation", "bone '" + bone.name() + "' rotation", bone.rotation());

            for (int i = 0; i < bone.cubes().size(); i++) {
                checkCube(model, bone, i, bone.cubes().get(i), problems);
            }
            for (GeoLocator locator : bone.locators()) {
                if (!locatorNames.add(locator.name())) {
                    problems.error(locator.path(), "duplicate locator name '" + locator.name() + "' (bone '"
                        + bone.name() + "'); locator names must be unique across the model");
                }
                checkFinite(problems, locator.path(),
                    "locator '" + locator.name() + "'", locator.offset());
                checkFinite(problems, locator.path(),
                    "locator '" + locator.name() + "' rotation", locator.rotation());
            }
        }
        return problems.toList();
    }

    /**
     * Seeds the seen set with the bone's own name and walks up the chain. With A's parent B and
     * B's parent A, checking A adds B, then fails to add A and reports a cycle through A. A chain
     * that runs into a loop above the bone is reported as well. A chain ending in an unknown name
     * stops quietly, because the bone holding that name reports it.
     */
    private static void checkParent(GeoBone bone, Map<String, GeoBone> byName, Problems problems) {
        if (bone.parent().isEmpty()) {
            return;
        }
        String parent = bone.parent().get();
        String path = bone.path() + ".parent";
        if (!byName.containsKey(parent)) {
            problems.error(path, "bone '" + bone.name() + "' has unknown parent '" + parent + "'");
            return;
        }
        // Walk the chain from the parent; a revisit means the chain loops.
        Set<String> seen = new HashSet<>();
        seen.add(bone.name());
        for (String current = parent; current != null;) {
            if (!seen.add(current)) {
                problems.error(path, "bone '" + bone.name() + "' is part of a parent cycle through '"
                    + current + "'");
                return;
            }
            GeoBone next = byName.get(current);
            current = next == null ? null : next.parent().orElse(null);
        }
    }

    /**
     * Each rule reports on its own, so one cube can yield several errors; the UV bounds check runs
     * only once the box UV is whole and non-negative.
     */
    private static void checkCube(GeoModel model, GeoBone bone, int index, GeoCube cube, Problems problems) {
        String what = "bone '" + bone.name() + "', cube " + index;
        checkFinite(problems, cube.path() + ".origin", what + " origin", cube.origin());
        checkFinite(problems, cube.path() + ".size", what + " size", cube.size());
        checkFinite(problems, cube.path() + ".rotation", what + " rotation", cube.rotation());
        cube.pivot().ifPresent(pivot -> checkFinite(problems, cube.path() + ".pivot", what + " pivot", pivot));
        if (!Double.isFinite(cube.inflate())) {
            problems.error(cube.path() + ".inflate", what + ": inflate must be a finite number");
        }

        Vec3 size = cube.size();
        // Zero size passes; only a negative extent is an error.
        if (size.x() < 0 || size.y() < 0 || size.z() < 0) {
            problems.error(cube.path() + ".size", what + " has a negative size " + format(size)
                + "; move the origin instead");
        }

        // A rotated cube must carry its own pivot rather than one being guessed.
        if (cube.isRotated() && cube.pivot().isEmpty()) {
            problems.error(cube.path() + ".pivot", what + " is rotated but has no pivot; set the cube's"
                + " pivot point in Blockbench so the rotation is unambiguous");
        }

        if (cube.uv() instanceof CubeUv.PerFace perFace) {
            problems.error(cube.path() + ".uv", what + " uses per-face UV (" + String.join(", ", perFace.faces())
                + "); vanilla model parts only support box UV. Enable 'Box UV' for this cube in Blockbench");
        } else if (cube.uv() instanceof CubeUv.Box uv) {
            // Box UV must be whole-pixel, non-negative, and fit inside the texture.
            if (uv.u() != Math.rint(uv.u()) || uv.v() != Math.rint(uv.v())) {
                problems.error(cube.path() + ".uv", what + " has a fractional box UV [" + uv.u() + ", "
                    + uv.v() + "]; vanilla model parts need whole pixels");
            } else if (uv.u() < 0 || uv.v() < 0) {
                problems.error(cube.path() + ".uv", what + " has a negative box UV [" + uv.u() + ", "
                    + uv.v() + "]");
            } else {
                // The box net spans 2*(depth+width) across and depth+height down, with sizes
                // rounded up. Size [4, 6, 2] at uv [8, 0] gives sx 2, sy 6 and sz 4, so right is
                // 8+12=20 and bottom is 8, which warns on a 16x16 texture. Inflate is not counted.
                double sx = Math.ceil(size.z()), sy = Math.ceil(size.y()), sz = Math.ceil(size.x());
                double right = uv.u() + 2 * (sx + sz);
                double bottom = uv.v() + sx + sy;
                // Overflow is only a warning; a NaN size makes both comparisons false, so it adds
                // no warning here.
                if (right > model.textureWidth() || bottom > model.textureHeight()) {
                    problems.warning(cube.path() + ".uv", what + "'s UV net reaches past the "
                        + model.textureWidth() + "x" + model.textureHeight() + " texture");
                }
            }
        }
    }

    private static void checkFinite(Problems problems, String path, String what, Vec3 value) {
        if (!value.isFinite()) {
            problems.error(path, what + " must be finite numbers but was " + format(value));
        }
    }

    private static String format(Vec3 value) {
        return "[" + value.x() + ", " + value.y() + ", " + value.z() + "]";
    }
}
