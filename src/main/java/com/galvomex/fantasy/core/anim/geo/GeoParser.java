/*
 * Turns geometry JSON into a GeoFile plus a list of problems. The root's format version is checked
 * first. Each entry of minecraft:geometry is then read through parseGeometry, parseBone,
 * parseCube, parseUv and parseLocators, and each finished model goes straight to GeoValidator.
 * Malformed structure, such as a wrong JSON type or a vector of the wrong length, throws a
 * DefinitionException and stops the parse. Unsupported or ignored features are recorded in one
 * shared Problems instance, and parsing carries on. Keys this code handles itself are passed to
 * ignore on their reader, present or not, before that reader's finish is called.
 */
package com.galvomex.fantasy.core.anim.geo;

import com.galvomex.fantasy.core.anim.FormatVersion;
import com.galvomex.fantasy.core.anim.JsonPaths;
import com.galvomex.fantasy.core.anim.ParseResult;
import com.galvomex.fantasy.core.anim.Problems;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Parses Bedrock geometry files ({@code minecraft:geometry}) into {@link GeoFile}.
 *
 * <p>The bone hierarchy is the {@code parent} chain as written. A {@code parent} reference may point
 * to a bone defined later in the array, so the parser collects every bone before the validator
 * checks references.
 */
public final class GeoParser {

    /** Oldest geometry format accepted. */
    private static final FormatVersion MIN_FORMAT = FormatVersion.of(1, 12, 0);

    private GeoParser() {
    }

    public static ParseResult<GeoFile> parse(String json, String source) {
        return parse(JsonPaths.parse(json, source), source);
    }

    public static ParseResult<GeoFile> parse(JsonElement root, String source) {
        Problems problems = new Problems(source);
        JsonObjectReader file = JsonObjectReader.root(root, source);
        String formatText = file.string("format_version");
        FormatVersion format = FormatVersion.parse(formatText, source, "format_version");
        // An old format_version throws instead of becoming a problem, so nothing else in such a
        // file is read.
        if (format.compareTo(MIN_FORMAT) < 0) {
            throw file.error("format_version", "geometry format " + formatText
                + " is too old; re-export from Blockbench as a \"Bedrock Entity\" model"
                + " (format 1.12.0 or newer)");
        }
        JsonArray geometries = file.array("minecraft:geometry");
        file.finish();

        List<GeoModel> models = new ArrayList<>();
        for (int i = 0; i < geometries.size(); i++) {
            String path = JsonPaths.index("minecraft:geometry", i);
            JsonElement element = geometries.get(i);
            if (!element.isJsonObject()) {
                throw new DefinitionException(source, path, "expected a JSON object but got " + element);
            }
            GeoModel model = parseGeometry(new JsonObjectReader(element.getAsJsonObject(), source, path), problems);
            // Each model is validated as soon as it is parsed, so the list holds one model's parse
            // problems, then its validation problems, in array order.
            problems.addAll(GeoValidator.validate(model));
            models.add(model);
        }
        // An empty geometry array is reported as an error but still yields a GeoFile with no
        // models, on which single() and model() would throw.
        if (models.isEmpty()) {
            problems.error("minecraft:geometry", "the file contains no geometry");
        }
        return new ParseResult<>(new GeoFile(source, format, models), problems.toList());
    }

    private static GeoModel parseGeometry(JsonObjectReader geometry, Problems problems) {
        JsonObjectReader description = geometry.object("description");
        String identifier = description.string("identifier");
        int textureWidth = requiredInt(description, "texture_width");
        int textureHeight = requiredInt(description, "texture_height");
        // Visible-bounds hints are not used.
        description.ignore("visible_bounds_width");
        description.ignore("visible_bounds_height");
        description.ignore("visible_bounds_offset");
        description.finish();

        // These keys only warn when present; ignore is called for each whether or not it is
        // present.
        for (String ignored : List.of("cape", "item_display_transforms")) {
            if (geometry.has(ignored)) {
                problems.warning(geometry.childPath(ignored), "'" + ignored + "' is ignored by the mount renderer");
            }
            geometry.ignore(ignored);
        }

        List<GeoBone> bones = geometry.objectList("bones", bone -> parseBone(bone, problems));
        if (bones.isEmpty()) {
            problems.error(geometry.childPath("bones"), "geometry '" + identifier + "' has no bones");
        }
        geometry.finish();
        return new GeoModel(geometry.source(), geometry.path(), identifier, textureWidth, textureHeight, bones);
    }

    /**
     * Checks presence first, so a missing key throws with "is required" instead of being handled
     * by integer.
     */
    private static int requiredInt(JsonObjectReader reader, String key) {
        if (!reader.has(key)) {
            throw reader.error(key, "is required");
        }
        return reader.integer(key, 0, 1, 8192);
    }

    /**
     * Missing pivot and rotation default to zero, mirror to false and inflate to 0.0. Bindings and
     * mesh data are errors and render hints are warnings; each such key is passed to ignore
     * whether present or not.
     */
    private static GeoBone parseBone(JsonObjectReader bone, Problems problems) {
        String name = bone.string("name");
        Optional<String> parent = bone.optionalString("parent");
        Vec3 pivot = bone.vec3("pivot", Vec3.ZERO);
        Vec3 rotation = bone.vec3("rotation", Vec3.ZERO);
        boolean mirror = bone.bool("mirror", false);
        double inflate = bone.number("inflate", 0.0);

        if (bone.has("binding")) {
            problems.error(bone.childPath("binding"), "bone '" + name + "' uses a Molang 'binding', which is not"
                + " supported; parent the bone in the model instead");
        }
        bone.ignore("binding");
        for (String unsupported : List.of("poly_mesh", "texture_meshes")) {
            if (bone.has(unsupported)) {
                problems.error(bone.childPath(unsupported), "bone '" + name + "' uses '" + unsupported
                    + "', which vanilla model parts cannot render; use cubes only");
            }
            bone.ignore(unsupported);
        }
        for (String ignored : List.of("reset", "material", "render_group_id")) {
            if (bone.has(ignored)) {
                problems.warning(bone.childPath(ignored), "bone '" + name + "': '" + ignored + "' is ignored");
            }
            bone.ignore(ignored);
        }

        // The bone's mirror and inflate become defaults for its cubes: with bone inflate 0.5, a
        // cube without inflate gets 0.5, while a cube that sets 0 keeps 0.
        List<GeoCube> cubes = bone.objectList("cubes", cube -> parseCube(cube, mirror, inflate));
        List<GeoLocator> locators = parseLocators(bone, name, problems);
        return new GeoBone(name, bone.path(), parent, pivot, rotation, mirror, inflate, cubes, locators);
    }

    /**
     * Origin and size are read with no fallback value, unlike the other cube keys.
     */
    private static GeoCube parseCube(JsonObjectReader cube, boolean boneMirror, double boneInflate) {
        Vec3 origin = cube.vec3("origin");
        Vec3 size = cube.vec3("size");
        // Inherited from the bone when absent.
        double inflate = cube.number("inflate", boneInflate);
        boolean mirror = cube.bool("mirror", boneMirror);
        // A missing pivot stays empty rather than becoming zero, which is how GeoValidator tells
        // an unpivoted rotated cube from one pivoted at the origin.
        Optional<Vec3> pivot = cube.has("pivot") ? Optional.of(cube.vec3("pivot")) : Optional.empty();
        cube.ignore("pivot");
        Vec3 rotation = cube.vec3("rotation", Vec3.ZERO);
        CubeUv uv = parseUv(cube);
        return new GeoCube(cube.path(), origin, size, uv, inflate, mirror, pivot, rotation);
    }

    /**
     * No uv gives Box(0, 0), an object gives PerFace and a two-element array gives Box, so [16, 0]
     * becomes Box(16.0, 0.0); [1, 2, 3] or a string throws.
     */
    private static CubeUv parseUv(JsonObjectReader cube) {
        if (!cube.has("uv")) {
            cube.ignore("uv");
            return new CubeUv.Box(0.0, 0.0);   // a missing uv defaults to [0, 0]
        }
        JsonElement uv = cube.raw().get("uv");
        cube.ignore("uv");
        String path = cube.childPath("uv");
        if (uv.isJsonObject()) {
            // Only the face names are kept; the per-face contents are not read, since GeoValidator
            // reports per-face UV as an error regardless.
            List<String> faces = new ArrayList<>(uv.getAsJsonObject().keySet());
            return new CubeUv.PerFace(faces);
        }
        if (uv.isJsonArray() && uv.getAsJsonArray().size() == 2) {
            JsonArray array = uv.getAsJsonArray();
            return new CubeUv.Box(number(array.get(0), cube.source(), JsonPaths.index(path, 0)),
                number(array.get(1), cube.source(), JsonPaths.index(path, 1)));
        }
        throw new DefinitionException(cube.source(), path, "expected [u, v] or a per-face object but got " + uv);
    }

    /**
     * No locators key gives an empty list. Each entry is either an [x, y, z] offset shorthand with
     * zero rotation, or an object needing offset and allowing rotation; anything else throws.
     */
    private static List<GeoLocator> parseLocators(JsonObjectReader bone, String boneName, Problems problems) {
        if (!bone.has("locators")) {
            bone.ignore("locators");
            return List.of();
        }
        JsonObjectReader locators = bone.object("locators");
        List<GeoLocator> result = new ArrayList<>();
        // Entries come from the raw object, so each key is passed to ignore by hand; the result
        // keeps the object's entry order.
        for (Map.Entry<String, JsonElement> entry : locators.raw().entrySet()) {
            String name = entry.getKey();
            locators.ignore(name);
            String path = JsonPaths.child(locators.path(), name);
            JsonElement value = entry.getValue();
            if (value.isJsonArray()) {
                result.add(new GeoLocator(name, path, vec3(value.getAsJsonArray(), bone.source(), path), Vec3.ZERO));
            } else if (value.isJsonObject()) {
                JsonObjectReader locator = new JsonObjectReader(value.getAsJsonObject(), bone.source(), path);
                Vec3 offset = locator.vec3("offset");
                Vec3 rotation = locator.vec3("rotation", Vec3.ZERO);
                if (locator.has("ignore_inherited_scale")) {
                    problems.warning(locator.childPath("ignore_inherited_scale"),
                        "locator '" + name + "' on bone '" + boneName + "': 'ignore_inherited_scale' is ignored");
                }
                locator.ignore("ignore_inherited_scale");
                locator.finish();
                result.add(new GeoLocator(name, path, offset, rotation));
            } else {
                throw new DefinitionException(bone.source(), path,
                    "expected [x, y, z] or {\"offset\": [x, y, z]} but got " + value);
            }
        }
        return result;
    }

    /**
     * Exactly three elements are required, and each must be a number; a bad element is reported
     * with its own index in the path.
     */
    private static Vec3 vec3(JsonArray array, String source, String path) {
        if (array.size() != 3) {
            throw new DefinitionException(source, path, "expected [x, y, z] but got " + array);
        }
        return new Vec3(number(array.get(0), source, JsonPaths.index(path, 0)),
            number(array.get(1), source, JsonPaths.index(path, 1)),
            number(array.get(2), source, JsonPaths.index(path, 2)));
    }

    /**
     * Only a JSON number primitive passes; strings, booleans, null and nested values throw, even
     * where Gson could convert some of them.
     */
    private static double number(JsonElement element, String source, String path) {
        if (element instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        throw new DefinitionException(source, path, "expected a number but got " + element);
    }
}
