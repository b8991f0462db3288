/*
 * Defines a ghost entity that stands in for a fallen mount. of() builds it with the mount and
 * owner ids, appearance strings and size, all kept in synced data entries so both sides read the
 * same values. On the client each tick only spawns drifting particles. On the server each tick
 * returns it home if it drops below the level's minimum Y, runs Revival.checkSpirit on a staggered
 * schedule, and drops a stale remembering hold. The owner sneak-using with an empty main hand
 * advances a ReviveHold, and when the hold is done Revival.remember is called. Identity, looks,
 * size and home round-trip through a FantasySpirit save child.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.MobHomes;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.compat.SaveIO;
import com.galvomex.fantasy.compat.SaveReader;
import com.galvomex.fantasy.compat.SaveWriter;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.revival.ReviveHold;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.registry.ModSounds;
import com.galvomex.fantasy.revival.Revival;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1347;
import net.minecraft.class_1361;
import net.minecraft.class_1370;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3730;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_7;
import net.minecraft.class_8111;

/**
 * The spirit of a fallen mount. Its owner remembers it by holding
 * sneak-use on it with an empty main hand.
 */
public class MountSpirit extends class_1314 implements GhostSource {

    /**
     * Hold length given to both remembering.use and remembering.done in method_5992, so progress
     * and completion are measured against the same value.
     */
    public static final int REMEMBER_TICKS = 100;
    public static final int TINT = 0x8FE6FF;

    // Ghost appearance, synced so the client can dress the ghost like the
    // living mount.
    private static final class_2940<String> DATA_TYPE =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13326);
    private static final class_2940<String> DATA_VARIANT =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MARKING =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13326);
    private static final class_2940<Boolean> DATA_SHINY =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13323);
    private static final class_2940<String> DATA_SEASON =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13326);

    /**
     * Mount and owner are stored as UUID text and parsed back by uuid(), so an empty default or a
     * malformed value reads as absent rather than throwing.
     */
    private static final class_2940<String> DATA_OWNER =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13326);
    private static final class_2940<String> DATA_MOUNT =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13326);
    private static final class_2940<String> DATA_NAME =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13326);
    /**
     * Width and height feed mountSize; their defaults here and in load are 0.9 and 1.4.
     */
    private static final class_2940<Float> DATA_WIDTH =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13320);
    private static final class_2940<Float> DATA_HEIGHT =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13320);
    /**
     * Hold progress from 0 to 1 and the entity id of the player holding, -1 when nobody is; both
     * are written only through setRemember.
     */
    private static final class_2940<Float> DATA_REMEMBER =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13320);
    private static final class_2940<Integer> DATA_REMEMBERER =
            class_2945.method_12791(MountSpirit.class, class_2943.field_13327);

    /**
     * Null until setHome runs; while null, the below-world recovery does nothing and save writes
     * no Home keys.
     */
    private class_2338 home;
    /**
     * Kept only in memory and not written by save, so a reload starts any hold over.
     */
    private final ReviveHold remembering = new ReviveHold();

    public MountSpirit(class_1299<? extends MountSpirit> type, class_1937 level) {
        super(type, level);
        method_5971();
        method_5941(class_7.field_18, -1.0F);
    }

    public static class_5132.class_5133 attributes() {
        return class_1314.method_26828()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23719, 0.12);
    }

    /** Creates a spirit; its size mirrors the living mount. */
    public static Optional<MountSpirit> of(class_3218 level, UUID mount, UUID owner, String typeId,
                                           String name, String variant, String marking,
                                           boolean shiny, String season, float width, float height) {
        // Creation can return null, so of() reports that as an empty Optional instead of throwing.
        MountSpirit spirit = ModEntities.SPIRIT.get()
                .method_5883(level, class_3730.field_16461);
        if (spirit == null) return Optional.empty();
        spirit.field_6011.method_12778(DATA_MOUNT, mount.toString());
        spirit.field_6011.method_12778(DATA_OWNER, owner.toString());
        // Null text arguments become empty strings, which the readers treat as unset; mount and
        // owner get no such guard and must be non-null.
        spirit.field_6011.method_12778(DATA_TYPE, typeId == null ? "" : typeId);
        spirit.field_6011.method_12778(DATA_NAME, name == null ? "" : name);
        spirit.field_6011.method_12778(DATA_VARIANT, variant == null ? "" : variant);
        spirit.field_6011.method_12778(DATA_MARKING, marking == null ? "" : marking);
        spirit.field_6011.method_12778(DATA_SHINY, shiny);
        spirit.field_6011.method_12778(DATA_SEASON, season == null ? "" : season);
        spirit.field_6011.method_12778(DATA_WIDTH, width);
        spirit.field_6011.method_12778(DATA_HEIGHT, height);
        // Called after the size entries are written, as load also does, so the dimensions come
        // from mountSize and not from the builder defaults.
        spirit.method_18382();
        return Optional.of(spirit);
    }

    /**
     * Sets the spot the spirit stays near, within the configured wander
     * range. Persisted.
     */
    public void setHome(class_2338 at) {
        this.home = at.method_10062();
        // The wander range is read from server config on every call, so a spirit restored by load
        // gets the current setting, not the one in force when it was made.
        MobHomes.set(this, this.home,
                FantasyConfigs.server().get(FantasySettings.Server.REVIVAL_SPIRIT_WANDER).intValue());
    }

    @Override
    protected void method_5959() {
        this.field_6201.method_6277(0, new class_1347(this));
        this.field_6201.method_6277(1, new class_1370(this, 1.0));
        this.field_6201.method_6277(2, new class_1394(this, 0.6));
        this.field_6201.method_6277(3, new class_1361(this, class_1657.class, 8.0F));
        this.field_6201.method_6277(4, new class_1376(this));
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // These defaults match the fallbacks in load: size 0.9 by 1.4, progress 0, and -1 for no
        // holder.
        super.method_5693(builder);
        builder.method_56912(DATA_TYPE, "");
        builder.method_56912(DATA_VARIANT, "");
        builder.method_56912(DATA_MARKING, "");
        builder.method_56912(DATA_SHINY, false);
        builder.method_56912(DATA_SEASON, "");
        builder.method_56912(DATA_OWNER, "");
        builder.method_56912(DATA_MOUNT, "");
        builder.method_56912(DATA_NAME, "");
        builder.method_56912(DATA_WIDTH, 0.9F);
        builder.method_56912(DATA_HEIGHT, 1.4F);
        builder.method_56912(DATA_REMEMBER, 0F);
        builder.method_56912(DATA_REMEMBERER, -1);
    }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        // A width or height change received on either side refreshes the dimensions, which keeps
        // the client's size in step with the synced values.
        if (DATA_WIDTH.equals(key) || DATA_HEIGHT.equals(key)) method_18382();
    }

    /**
     * Each side is floored at 0.3, so a zero or negative size from of() or a save still gives a
     * usable box; for example, width 0.0 and height 1.6 give 0.3 by 1.6.
     */
    private class_4048 mountSize() {
        return class_4048.method_18384(
                Math.max(0.3F, field_6011.method_12789(DATA_WIDTH)),
                Math.max(0.3F, field_6011.method_12789(DATA_HEIGHT)));
    }

    @Override
    protected class_4048 method_55694(class_4050 pose) {
        // The pose argument is ignored, so every pose gets the same size.
        return mountSize();
    }

    // ---- identity ---------------------------------------------------

    /** The mount this spirit belongs to. */
    public Optional<UUID> mountId() {
        return uuid(field_6011.method_12789(DATA_MOUNT));
    }

    public Optional<UUID> ownerId() {
        return uuid(field_6011.method_12789(DATA_OWNER));
    }

    /**
     * False whenever the owner entry is empty or unparsable, so an ownerless spirit cannot be
     * remembered by anyone.
     */
    public boolean isOwner(class_1657 player) {
        return ownerId().filter(player.method_5667()::equals).isPresent();
    }

    public String mountName() {
        return field_6011.method_12789(DATA_NAME);
    }

    public String mountType() {
        return field_6011.method_12789(DATA_TYPE);
    }

    /** 0..1 of the current remembering hold. */
    public float rememberProgress() {
        return field_6011.method_12789(DATA_REMEMBER);
    }

    /** Entity id of who is remembering right now, or -1. */
    public int remembererId() {
        return field_6011.method_12789(DATA_REMEMBERER);
    }

    public class_2561 mountLabel() {
        // Prefers the stored name; an unnamed mount falls back to the kind name looked up from its
        // type id.
        return mountName().isEmpty()
                ? CompanionMemoryItem.kindName(mountType())
                : class_2561.method_43470(mountName());
    }

    @Override
    protected class_2561 method_23315() {
        return class_2561.method_43469(
                "entity.fantasy.mount_spirit.of", mountLabel());
    }

    /**
     * The empty default and any text UUID.fromString rejects both become an empty Optional, so a
     * corrupt entry reads as absent.
     */
    private static Optional<UUID> uuid(String text) {
        try {
            return text.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    // ---- ghost appearance: the apparition wears the mount it was -------

    @Override public int ghostSourceId() { return -1; }

    @Override
    public Optional<String> ghostTypeName() {
        String type = mountType();
        // Keeps only the part after the first colon: "ns:stag" gives "stag", "stag" stays "stag",
        // and "ns:" or an empty type gives no name.
        int colon = type.indexOf(':');
        String name = colon >= 0 ? type.substring(colon + 1) : type;
        return name.isEmpty() ? Optional.empty() : Optional.of(name);
    }

    /**
     * Alpha swings between 0.50 and 0.60; adding the entity id to the phase keeps nearby spirits
     * from flickering in unison.
     */
    @Override
    public float ghostAlpha(float partialTick) {
        // Faint flicker around 0.55 alpha.
        return (float) (0.55 + 0.05 * Math.sin((this.field_6012 + partialTick) * 0.15 + this.method_5628()));
    }

    @Override public int ghostTint() { return TINT; }
    @Override public boolean ghostGlows() { return true; }

    @Override
    public void dressGhost(FantasyBeast ghost) {
        // Passes the four synced appearance values to the ghost model; the type is supplied
        // separately through ghostTypeName.
        ghost.ghostLooks(field_6011.method_12789(DATA_VARIANT), field_6011.method_12789(DATA_MARKING),
                field_6011.method_12789(DATA_SHINY), field_6011.method_12789(DATA_SEASON));
    }

    // ---- behaviour --------------------------------------------------

    @Override
    public void method_5773() {
        super.method_5773();
        // Only a server level is a class_3218, so any other level runs just the particle branch
        // and returns before the server logic.
        if (!(this.method_73183() instanceof class_3218 level)) {
            // Client: faint rising motes.
            if (this.field_6012 % 5 == 0 && this.field_5974.method_43057() < 0.6F) {
                // On ticks divisible by 5, with a 60% roll, one particle starts at a random
                // fraction of method_17682 up the body and rises at 0.015 to 0.035 per tick.
                this.method_73183().method_8406(class_2398.field_11207,
                        this.method_23322(0.6), this.method_23318() + this.field_5974.method_43058() * this.method_17682(),
                        this.method_23325(0.6), 0.0, 0.015 + this.field_5974.method_43058() * 0.02, 0.0);
            }
            return;
        }

        // Fell below the world: put it back at its home.
        if (this.method_23318() < Levels.minY(level)) {
            // Without a home the spirit is left where it is, even below the world.
            if (home != null) {
                this.method_5859(home.method_10263() + 0.5, home.method_10264(), home.method_10260() + 0.5);
                // Motion is reset after the move so leftover fall speed is not kept.
                this.method_18799(class_243.field_1353);
            }
        }

        // Runs on tick 1 and then once every 20 ticks, offset by entity id to spread the work; for
        // id 7 it fires at ticks 13, 33, 53 and so on.
        if (this.field_6012 == 1 || (this.field_6012 + this.method_5628()) % 20 == 0) {
            Revival.checkSpirit(this, level);
            // checkSpirit may leave the spirit removed, so stop before any hold handling touches
            // it.
            if (method_31481()) return;
            if (remembering.holder().isPresent()) {
                class_1657 holder = MountDowned.holder(level, remembering.holder().get());
                // The hold is cancelled and the synced bar cleared when ReviveHold reports it
                // stale, when the holder can't be found, or when method_5858 to the holder exceeds
                // 64.0. This is what ends a hold the player simply stopped using.
                if (remembering.stale(level.method_75260()) || holder == null
                        || holder.method_5858(this) > 64.0) {
                    remembering.cancel();
                    setRemember(0f, -1);
                }
            }
        }
    }

    /**
     * Only field_44869 damage counts: it discards the spirit and returns true. All other damage
     * returns false with no effect.
     */
    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Only this damage type removes it; any other damage is ignored.
        if (source.method_49708(class_8111.field_44869)) {
            this.method_31472();
            return true;
        }
        return false;
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Only an empty main hand goes on; off-hand clicks or a held item pass so that other
        // interactions can handle them.
        if (hand != class_1268.field_5808 || !player.method_5998(hand).method_7960()) {
            return class_1269.field_5811;
        }
        // The client returns at once. The rest needs a server player in a server level, and
        // spectators pass.
        if (this.method_73183().method_8608()) return class_1269.field_5812;
        if (!(player instanceof class_3222 sp) || !(this.method_73183() instanceof class_3218 level)
                || player.method_7325()) {
            return class_1269.field_5811;
        }
        // Non-owners, and owners who are not sneaking, get an action-bar message and the click is
        // consumed, so no progress builds for them.
        if (!isOwner(player)) {
            Players.actionBar(player, class_2561.method_43469(
                    "fantasy.revival.spirit_not_yours", mountLabel()));
            return class_1269.field_21466;
        }
        if (!player.method_21823()) {
            Players.actionBar(player, class_2561.method_43469(
                    "fantasy.revival.spirit_hint", mountLabel()));
            return class_1269.field_21466;
        }
        // use gives the fraction held so far, or a negative value when this use does not count, in
        // which case the synced state is left unchanged.
        double progress = remembering.use(player.method_5667(), level.method_75260(), REMEMBER_TICKS);
        if (progress < 0) return class_1269.field_21466;
        setRemember((float) progress, player.method_5628());
        // The hold and synced bar are reset before Revival.remember runs, so the bar is already
        // clear when remember acts on the spirit.
        if (remembering.done(REMEMBER_TICKS)) {
            remembering.cancel();
            setRemember(0f, -1);
            Revival.remember(this, sp);
        }
        return class_1269.field_21466;
    }

    /**
     * Progress and holder id are always set together, so the client never shows progress without
     * knowing whose hold it is.
     */
    private void setRemember(float progress, int who) {
        field_6011.method_12778(DATA_REMEMBER, progress);
        field_6011.method_12778(DATA_REMEMBERER, who);
    }

    @Override
    protected class_3414 method_5994() {
        return ModSounds.REVIVAL_SPIRIT.get();
    }

    @Override
    public int method_5970() {
        return 240;
    }

    @Override
    protected float method_6107() {
        return 0.35F;
    }

    @Override
    public boolean method_5974(double distanceSquared) {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    protected void method_6070() {
    }

    @Override
    public boolean method_5822(boolean allowPassengers) {
        return false;
    }

    @Override
    public boolean method_5931() {
        return false;
    }

    // ---- persistence -------------------------------------------------

    @Override
    protected void method_5652(class_11372 output) {
        super.method_5652(output);
        // All fields go under a single FantasySpirit child, which method_5749 looks up by the same
        // name.
        save(SaveIO.writer(output).child("FantasySpirit"));
    }

    @Override
    protected void method_5749(class_11368 input) {
        super.method_5749(input);
        // A save without that child keeps the builder defaults and no home.
        input.method_71420("FantasySpirit").ifPresent(sub -> load(SaveIO.reader(sub)));
    }

    private void save(SaveWriter out) {
        out.putInt("DataVersion", 2);
        // Mount and Owner are skipped when their entries are empty or invalid, and load then
        // leaves them empty.
        mountId().ifPresent(id -> out.putUuid("Mount", id));
        ownerId().ifPresent(id -> out.putUuid("Owner", id));
        out.putString("Type", mountType());
        out.putString("Name", mountName());
        out.putString("Variant", field_6011.method_12789(DATA_VARIANT));
        out.putString("Marking", field_6011.method_12789(DATA_MARKING));
        out.putBoolean("Shiny", field_6011.method_12789(DATA_SHINY));
        out.putString("Season", field_6011.method_12789(DATA_SEASON));
        out.putFloat("Width", field_6011.method_12789(DATA_WIDTH));
        out.putFloat("Height", field_6011.method_12789(DATA_HEIGHT));
        // HomeX is the key load checks for; the three Home keys are written only together.
        if (home != null) {
            out.putInt("HomeX", home.method_10263());
            out.putInt("HomeY", home.method_10264());
            out.putInt("HomeZ", home.method_10260());
        }
    }

    private void load(SaveReader in) {
        in.getUuid("Mount").ifPresent(id -> field_6011.method_12778(DATA_MOUNT, id.toString()));
        in.getUuid("Owner").ifPresent(id -> field_6011.method_12778(DATA_OWNER, id.toString()));
        in.getString("Type").ifPresent(v -> field_6011.method_12778(DATA_TYPE, v));
        in.getString("Name").ifPresent(v -> field_6011.method_12778(DATA_NAME, v));
        in.getString("Variant").ifPresent(v -> field_6011.method_12778(DATA_VARIANT, v));
        in.getString("Marking").ifPresent(v -> field_6011.method_12778(DATA_MARKING, v));
        // Shiny, Width and Height are always set, falling back to the builder defaults, while each
        // string key overwrites only when it is present.
        field_6011.method_12778(DATA_SHINY, in.getBoolean("Shiny", false));
        in.getString("Season").ifPresent(v -> field_6011.method_12778(DATA_SEASON, v));
        field_6011.method_12778(DATA_WIDTH, in.getFloat("Width", 0.9F));
        field_6011.method_12778(DATA_HEIGHT, in.getFloat("Height", 1.4F));
        // The size entries were just set directly, so the dimensions are refreshed explicitly
        // here.
        method_18382();
        if (in.keys().contains("HomeX")) {
            // setHome also applies the current wander range from config; a missing HomeY or HomeZ
            // falls back to 0.
            setHome(new class_2338(in.getInt("HomeX", 0), in.getInt("HomeY", 0), in.getInt("HomeZ", 0)));
        }
    }
}
