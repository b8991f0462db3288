package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.save.Migrations;

import java.util.Optional;

import net.minecraft.class_11352;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_4844;
import net.minecraft.class_6335;
import net.minecraft.class_7923;
import net.minecraft.class_8942;

/**
 * The placeholder for a saved mount of this mod's namespace whose type this build doesn't have. The
 * marker keeps the mount's saved tree (without its passengers) and stands where the mount stood;
 * once the type is registered again, the marker is replaced by the mount loaded from that tree.
 *
 * <p>Entities of other namespaces are left exactly as found.
 */
public final class DormantMount extends class_6335 {

  /** The tag key the mount tree lives under. */
  public static final String MOUNT_KEY = "DormantMount";
  private static final String PASSENGERS = "Passengers";

  /**
   * A prefix check on raw id strings decides which entities are considered at all.
   */
  private static final String NAMESPACE = "fantasy:";

  /**
   * Never null: loading substitutes an empty tree when the key is missing.
   */
  private class_2487 mount = new class_2487();
  /** Once set, the marker may be removed for any reason. */
  private boolean released;

  public DormantMount(class_1299<? extends DormantMount> type, class_1937 level) {
    super(type, level);
  }

  /** A copy of the kept mount tree. */
  public class_2487 mountSave() {
    return mount.method_10553();
  }

  /** The mount's registry id, or empty when the tree carries none. */
  public String mountId() {
    return id(mount);
  }

  /**
   * Replaces a loading entity tag: a dormant marker whose mount type is registered again wakes as
   * that mount, and a mount of this namespace whose type is missing goes dormant. Everything else
   * (other namespaces, registered or renamed types) yields empty. Failures are logged and yield
   * empty. Client levels are never touched.
   */
  public static Optional<class_1297> replace(class_2487 tag, class_1937 level,
      class_3730 reason) {
    if (level.method_8608()) return Optional.empty();
    try {
      return replaceOrThrow(tag, level, reason);
    } catch (RuntimeException e) {
      // The tag's own id tells a failed wake from a failed sleep, which decides the message
      // logged.
      if (Fantasy.id("dormant_mount").toString().equals(id(tag))) {
        Fantasy.LOGGER.error("Couldn't wake the dormant {} {}: it stays dormant, its save kept",
            id(mountOf(tag)), uuidOf(tag), e);
      } else {
        Fantasy.LOGGER.error(
            "Couldn't keep {} {} dormant: this build can't load it, so it is left out",
            id(tag), uuidOf(tag), e);
      }
      return Optional.empty();
    }
  }

  // Diagnostic identity of a tag: best-effort, never throws - it runs on error paths.
  private static String uuidOf(class_2487 tag) {
    // Only a four-int array is read as a UUID; anything else logs "?".
    return tag.method_10580("UUID") instanceof class_2495 a && a.method_10588().length == 4
        ? class_4844.method_26276(a.method_10588()).toString() : "?";
  }

  private static Optional<class_1297> replaceOrThrow(class_2487 tag, class_1937 level,
      class_3730 reason) {
    String id = id(tag);
    // Other namespaces and malformed ids are left untouched.
    if (!id.startsWith(NAMESPACE)) return Optional.empty();
    // An id that fails to parse is left to normal loading.
    Optional<class_2960> key = key(id);
    if (key.isEmpty()) return Optional.empty();

    // A marker's own tag always takes the wake path and is never put back to sleep.
    if (key.get().equals(Fantasy.id("dormant_mount"))) return wake(tag, level, reason);

    // A registered type loads normally.
    if (class_7923.field_41177.method_10250(key.get())) return Optional.empty();

    // A renamed type gets its id repaired in place and loads normally.
    if (renamed(tag)) return Optional.empty();

    // Null when the marker can't be created, which becomes empty.
    return Optional.ofNullable(sleep(tag, level, reason));
  }

  /** Creates a marker holding the mount tree, placed where the save says the mount stood. */
  private static DormantMount sleep(class_2487 tag, class_1937 level, class_3730 reason) {
    DormantMount marker = ModEntities.DORMANT_MOUNT.get().method_5883(level,
        reason);
    if (marker == null) return null;

    // The kept tree drops the passengers.
    class_2487 kept = tag.method_10553();
    kept.method_10551(PASSENGERS);

    try {
      // Loading the tree into the marker gives it the mount's saved position. If that fails, the
      // marker stays where it was created.
      marker.method_5651(class_11352.method_71417(class_8942.field_60348, level.method_30349(), kept));
    } catch (RuntimeException e) {
      Fantasy.LOGGER.warn("Couldn't read where the dormant {} stood; it waits at the world origin",
          id(tag), e);
    }
    // Set after the read, so the marker keeps the tree even if reading its position threw.
    marker.mount = kept;
    Fantasy.LOGGER.info(
        "Keeping {} {} at {} dormant: this build doesn't have it", id(tag), marker.method_5667(),
        marker.method_24515().method_23854());
    return marker;
  }

  /** Loads the kept mount tree as an entity, if its type is registered. */
  private static Optional<class_1297> wake(class_2487 tag, class_1937 level,
      class_3730 reason) {
    class_2487 kept = mountOf(tag);
    // The type may have been renamed since this was saved.
    renamed(kept);
    // The id is read again, after a possible rename in place.
    Optional<class_2960> key = key(id(kept));
    if (key.isEmpty() || !class_7923.field_41177.method_10250(key.get())) {
      // Still missing: nothing replaces the marker.
      return Optional.empty();
    }

    // Only the kept tree is loaded; nothing from the marker itself carries over.
    Optional<class_1297> mount = class_1299.method_72384(
        (class_1299<?>) class_7923.field_41177.method_63535(key.get()),
        class_11352.method_71417(class_8942.field_60348, level.method_30349(), kept), level,
        reason);
    mount.ifPresent(
        m -> Fantasy.LOGGER.info("Waking dormant {} {}: this build has it", key.get(),
            m.method_5667()));
    return mount;
  }

  /**
   * If the mount's type was renamed by an update and the new name is registered, repairs the tree's
   * id in place. Returns whether it did.
   */
  private static boolean renamed(class_2487 tag) {
    Optional<Id> saved;
    try {
      saved = Optional.of(Id.parse(id(tag)));
    } catch (IllegalArgumentException e) {
      return false;
    }
    // A migration that maps the id onto itself counts as no rename.
    var now = saved.flatMap(Migrations.current()::mount).filter(id -> !id.equals(saved.get()));
    // Renames only to a registered new name. Otherwise the caller treats the type as missing.
    if (now.isEmpty() || !class_7923.field_41177.method_10250(Lookup.identifier(now.get())))
      return false;
    Fantasy.LOGGER.info("Loading {} as {}: an update renamed it", saved.get(), now.get());
    // Mutates the tag passed in.
    tag.method_10582("id", now.get().toString());
    return true;
  }

  /** Allows the marker to be removed for the reason {@link #method_5650} otherwise refuses. */
  public void release() {
    // Nothing in this class clears the flag again.
    released = true;
  }

  // This removal reason is refused until the marker has been released.
  @Override
  public void method_5650(class_1297.class_5529 reason) {
    // Every other removal reason goes through at once.
    if (reason == class_1297.class_5529.field_26999 && !released) return;
    super.method_5650(reason);
  }

  // The mount tree is stored as is under one key.
  @Override
  protected void method_5749(class_11368 input) {
    // A missing key leaves an empty tree rather than null.
    mount = input.method_71426(MOUNT_KEY, class_2487.field_25128).orElseGet(class_2487::new);
  }

  @Override
  protected void method_5652(class_11372 output) {
    output.method_71468(MOUNT_KEY, class_2487.field_25128, mount);
  }

  private static class_2487 mountOf(class_2487 tag) {
    return tag.method_68568(MOUNT_KEY);
  }

  private static String id(class_2487 tag) {
    // An id-less tree yields an empty string, which fails the namespace check, so such tags are
    // left alone.
    return tag.method_68564("id", "");
  }

  private static Optional<class_2960> key(String id) {
    try {
      return Optional.of(Lookup.identifier(Id.parse(id)));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }
}
