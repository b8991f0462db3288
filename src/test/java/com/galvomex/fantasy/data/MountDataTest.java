/*
 * Round-trips the mount registry's gzip-compressed JSON blob through MountData.encode and decode
 * and checks which inputs decode refuses, including its nesting and size limits. It then checks
 * how JsonResources lists data pack files, using a stub resource manager built from a map of
 * namespace:path keys to file text.
 */
package com.galvomex.fantasy.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.core.Id;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import org.junit.jupiter.api.Test;

/** The mount registry's wire blob and the data pack file listing: what is kept, what is refused. */
class MountDataTest {

    private static Map<Id, JsonElement> one(String id, String json) {
        return Map.of(Id.parse(id), JsonParser.parseString(json));
    }

    /**
     * The try block closes the stream, which writes the gzip trailer, before toByteArray reads the
     * bytes; an IOException here becomes a test failure.
     */
    private static byte[] gzip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    @Test
    void everyFolderComesBackUnderItsOwnName() {
        // A different file in each folder, so a folder read back into another's place shows.
        var files = new MountData.RawFiles(one("fantasy:m", "{\"a\":1}"), one("fantasy:t", "{\"b\":2}"),
                one("other:s", "{\"c\":3}"), one("fantasy:v", "[4]"), one("fantasy:sp", "{\"d\":5}"),
                one("fantasy:k", "{\"e\":6}"), one("fantasy:q", "{\"f\":7}"), one("fantasy:w", "{\"g\":8}"));
        // Eight folders, each with a distinct entry, including one in the other namespace and one
        // whose value is an array, must compare equal after the round trip.
        assertEquals(files, MountData.decode(MountData.encode(files)));
        // A folder the blob lacks decodes as empty.
        var sparse = MountData.decode(gzip("{\"mounts\":{\"unicorn\":{}}}"));
        // The bare key unicorn decodes under the fantasy namespace.
        assertEquals(Set.of(Id.fantasy("unicorn")), sparse.mounts().keySet());
        assertTrue(sparse.quests().isEmpty());
    }

    @Test
    void corruptDeepOrInflatedBlobsAreRefused() {
        // Bytes that aren't gzip at all, an array root, JSON cut short and a key that isn't a
        // valid id.
        for (byte[] bad : List.of(new byte[] {1, 2, 3}, gzip("[1]"), gzip("{\"mounts\":"),
                gzip("{\"mounts\":{\"Not An Id\":{}}}"))) {
            assertThrows(IllegalArgumentException.class, () -> MountData.decode(bad));
        }
        // The root is level 1: 64 levels pass, 65 are refused.
        assertTrue(MountData.decode(gzip("{\"x\":" + "[".repeat(MountData.MAX_NESTING - 1)
                + "]".repeat(MountData.MAX_NESTING - 1) + "}")).mounts().isEmpty());
        // MAX_NESTING arrays inside the root object make one level past the limit.
        assertThrows(IllegalArgumentException.class, () -> MountData.decode(gzip("{\"x\":"
                + "[".repeat(MountData.MAX_NESTING) + "]".repeat(MountData.MAX_NESTING) + "}")));
        // Padding past the decompressed limit is refused before parsing.
        String atLimit = "{}" + " ".repeat(MountData.MAX_DECOMPRESSED_BYTES - 2);
        // The text is ASCII, so its byte count equals its length: exactly MAX_DECOMPRESSED_BYTES
        // passes and one more space fails.
        assertTrue(MountData.decode(gzip(atLimit)).mounts().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> MountData.decode(gzip(atLimit + " ")));
    }

    /** A resource manager holding the given files. */
    private static class_3300 pack(Map<String, String> files) {
        return new class_3300() {
            // Reports the two namespaces the test files use.
            @Override public Set<String> method_14487() { return Set.of("fantasy", "other"); }
            @Override public List<class_3298> method_14489(class_2960 id) { return List.of(); }
            // Turns each key into an id by splitting at the first colon, keeps those whose path
            // lies under folder/ and passes filter, and gives each a supplier that opens a fresh
            // stream over the text.
            @Override public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
                Map<class_2960, class_3298> out = new java.util.LinkedHashMap<>();
                files.forEach((key, text) -> {
                    class_2960 id = class_2960.method_60655(key.substring(0, key.indexOf(':')), key.substring(key.indexOf(':') + 1));
                    if (id.method_12832().startsWith(folder + "/") && filter.test(id)) {
                        out.put(id, new class_3298("test", () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
                    }
                });
                return out;
            }
        };
    }

    @Test
    void filesAreNamedByTheirPathBelowTheFolderAndBrokenOnesReadAsNull() {
        // A nested file in another namespace, a plain file, broken JSON, a .txt file and a file in
        // another folder; only .json files under the folder MountData.MOUNTS names are read.
        Map<Id, JsonElement> read = JsonResources.read(pack(Map.of(
                "other:fantasy_mount/wild/horse.json", "{\"speed\":1}",
                "fantasy:fantasy_mount/unicorn.json", "{}",
                "fantasy:fantasy_mount/broken.json", "{\"unclosed\":",
                "fantasy:fantasy_mount/notes.txt", "{}",
                "fantasy:fantasy_spawn/unicorn.json", "{}")), MountData.MOUNTS, ".json");
        // Ids drop the folder and suffix but keep subfolders, and come back sorted by namespace
        // then path; notes.txt and the spawn file are absent.
        assertEquals(List.of(Id.fantasy("broken"), Id.fantasy("unicorn"), Id.of("other", "wild/horse")), List.copyOf(read.keySet()));
        // Unparseable JSON is kept as JsonNull rather than dropped or thrown.
        assertEquals(JsonNull.INSTANCE, read.get(Id.fantasy("broken")));
        assertEquals(JsonParser.parseString("{\"speed\":1}"), read.get(Id.of("other", "wild/horse")));
    }
}
