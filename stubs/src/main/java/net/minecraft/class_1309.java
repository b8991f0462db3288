// Stand-in for Minecraft's living entity (intermediary class_1309): only what the mod uses. Not the real thing.
package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    /** Attribute base values per entity type, filled by the loaders' attribute registration. */
    public static final Map<class_1299<?>, class_5132> DEFAULT_ATTRIBUTES = new HashMap<>();

    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>(); // by the effect itself: any holder of it finds it
    private final Map<class_6880<class_1320>, class_1324> attributes = new HashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health = Float.NaN;
    private class_1309 attacker;
    private int lastAttackedTime;
    private boolean dead;
    private int deathTime;
    private float movementSpeed;
    public float field_6283, field_6220, field_6241, field_6259, field_6250, field_6212;
    public boolean field_6282;
    public int field_6235;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 level) { super(type, level); }

    // attributes and health
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        class_1324 instance = attributes.get(attribute);
        if (instance == null) {
            class_5132 defaults = DEFAULT_ATTRIBUTES.get(method_5864());
            Double base = defaults == null ? null : defaults.baseValues().get(attribute);
            if (base == null && attribute == class_5134.field_59674) base = 4.0; // every living entity's camera distance
            if (base == null && attribute == class_5134.SCALE) base = 1.0; // and its scale
            if (base == null) return null;
            instance = new class_1324(attribute, base);
            attributes.put(attribute, instance);
        }
        return instance;
    }
    /** Host side: the attribute instances made so far (the stand-in start sends their base values to the client). */
    public Map<class_6880<class_1320>, class_1324> attributeInstances() { return attributes; }
    public double method_45325(class_6880<class_1320> attribute) { class_1324 i = method_5996(attribute); return i == null ? 0.0 : i.method_6194(); }
    public float method_6063() { class_1324 i = method_5996(class_5134.field_23716); return i == null ? 20.0F : (float) i.method_6194(); }
    public float method_6032() { if (Float.isNaN(health)) health = method_6063(); return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(health, method_6063())); }
    public void method_6025(float amount) { if (method_6032() > 0) method_6033(method_6032() + amount); }
    public boolean method_29504() { return dead || method_6032() <= 0.0F; }
    @Override public boolean method_5805() { return super.method_5805() && !method_29504(); }
    public float method_55693() { class_1324 i = method_5996(class_5134.SCALE); return i == null ? 1.0F : (float) i.method_6194(); }
    public float method_17825() { return method_6109() ? 0.5F : 1.0F; }
    /** Whether this side moves the entity: the client of the player that drives it, else the server. */
    public boolean method_66247() { return method_5642() instanceof class_1657 driver ? driver instanceof class_746 : !method_73183().method_8608(); }
    public boolean method_6109() { return false; }
    public boolean method_6113() { return false; }
    public boolean method_6128() { return false; }
    public boolean method_6115() { return false; }
    public void method_6021() {}
    public float method_6017() { return 1.0F; }
    protected float method_6107() { return 1.0F; }
    public float method_49476() { class_1324 i = method_5996(class_5134.field_47761); return i == null ? 0.6F : (float) i.method_6194(); }
    /** Forge's name for the current step-up height. */
    public float getStepHeight() { return method_49476(); }

    // effects
    public Collection<class_1293> method_6026() { return effects.values(); }
    public boolean method_6059(class_6880<class_1291> effect) { return effects.containsKey(effect.comp_349()); }
    public class_1293 method_6112(class_6880<class_1291> effect) { return effects.get(effect.comp_349()); }
    public boolean method_6092(class_1293 effect) { return method_37222(effect, null); }
    public boolean method_37222(class_1293 effect, class_1297 source) {
        class_1293 old = effects.put(effect.method_5579().comp_349(), effect);
        if (old != null) old.method_5579().comp_349().removeModifiers(this);
        effect.method_5579().comp_349().addModifiers(this, effect.method_5578());
        effect.method_5579().comp_349().method_52520(this, effect.method_5578());
        return true;
    }
    public boolean method_6016(class_6880<class_1291> effect) {
        class_1293 old = effects.remove(effect.comp_349());
        if (old != null) old.method_5579().comp_349().removeModifiers(this);
        return old != null;
    }

    // equipment and hands
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5810 ? method_6079() : method_6047(); }
    public void method_6122(class_1268 hand, class_1799 stack) { method_5673(hand == class_1268.field_5810 ? class_1304.field_6171 : class_1304.field_6173, stack); }
    public class_1306 method_6068() { return class_1306.field_6183; }

    // combat
    public class_1309 method_6065() { return attacker; }
    public int method_6117() { return lastAttackedTime; }
    public class_1309 method_6124() { return attacker; }
    public boolean method_18395(class_1309 target) { return true; }
    public boolean method_6057(class_1297 other) { return other != null && other.method_73183() == method_73183(); }
    @Override public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        if (method_5655() || method_29504() || amount <= 0) return false;
        if (source != null && source.method_48789(class_8103.field_42246) && (method_5753() || method_6059(class_1294.field_5918))) return false;
        method_6074(level, source, amount);
        return true;
    }
    protected void method_6074(class_3218 level, class_1282 source, float amount) {
        if (source != null && source.method_5529() instanceof class_1309 living) { attacker = living; lastAttackedTime = field_6012; }
        field_6235 = 10;
        method_6033(method_6032() - armoured(amount));
        if (method_29504() && !dead) method_6078(source);
    }
    /** A fall hurts a point for each block past the first three (times the multiplier), on the server. */
    @Override public boolean method_5747(double distance, float multiplier, class_1282 source) {
        int damage = (int) Math.ceil((distance - 3.0) * multiplier);
        if (damage <= 0 || !(method_73183() instanceof class_3218 level)) return false;
        method_64397(level, source, damage);
        return true;
    }
    /**
     * What armour leaves of a hit: the armour, less 4 x the damage / (8 + the toughness) and kept between a fifth of
     * the armour and 20, takes that many 25ths off.
     */
    private float armoured(float amount) {
        double armour = method_45325(class_5134.field_23724), toughness = method_45325(class_5134.field_23725);
        return (float) (amount * (1.0 - Math.min(20.0, Math.max(armour / 5.0, armour - 4.0 * amount / (8.0 + toughness))) / 25.0));
    }
    public void method_6078(class_1282 source) { dead = true; if (method_73183() instanceof class_3218 level) method_16078(level); }
    protected void method_16078(class_3218 level) {}
    protected class_3414 method_6011(class_1282 source) { return null; }
    protected class_3414 method_6002() { return null; }

    // saving: the health, the attributes' base values, by attribute name, and the effects
    @Override protected void method_5652(class_11372 output) {
        super.method_5652(output);
        output.method_71464("Health", method_6032());
        class_11372 saved = output.method_71461("Attributes");
        attributes.forEach((attribute, instance) -> saved.method_71463(attribute.comp_349().toString(), instance.method_6201()));
        class_11372.class_11373<class_2487> active = output.method_71467("active_effects", class_2487.field_25128);
        effects.values().forEach(effect -> active.method_71484(effect.save()));
    }
    @Override protected void method_5749(class_11368 input) {
        super.method_5749(input);
        method_5847(method_36454()); method_5636(method_36454()); // the head and body face the saved yaw
        class_5132 defaults = DEFAULT_ATTRIBUTES.get(method_5864());
        input.method_71420("Attributes").ifPresent(saved -> {
            if (defaults != null) for (class_6880<class_1320> attribute : defaults.baseValues().keySet()) {
                double base = saved.method_71422(attribute.comp_349().toString(), Double.NaN);
                if (!Double.isNaN(base) && method_5996(attribute) != null) method_5996(attribute).method_6192(base);
            }
        });
        float saved = input.method_71423("Health", Float.NaN);
        if (!Float.isNaN(saved)) method_6033(saved);
        // each effect back with its time left, its modifiers applied again as adding it does
        input.method_71435("active_effects", class_2487.field_25128).ifPresent(active -> active.forEach(tag -> class_1293.load(tag).ifPresent(effect -> {
            effects.put(effect.method_5579().comp_349(), effect);
            effect.method_5579().comp_349().addModifiers(this, effect.method_5578());
        })));
    }

    // movement
    /**
     * The travel step, on the side that moves the entity (and not for a passenger). A ridden mount takes its driver's
     * input (ridden input, ridden tick, ridden speed) and goes that fast along its facing; a mob its move control walks
     * steps its pace along its facing; otherwise what speed it has slows down. It moves by its motion against the
     * blocks, then falls: gravity pulls it (gently with slow falling, less in water and lava, where it also slows down
     * and jumping swims it up), unless it has no gravity.
     */
    public void method_6091(class_243 input) {
        if (!method_5805() || method_5765()) return;
        class_1657 driver = method_5642() instanceof class_1657 player ? player : null;
        class_243 ridden = driver == null ? class_243.field_1353 : method_49482(driver, input);
        if (driver != null) method_49481(driver, ridden);
        if (!method_66247()) return;
        class_243 motion = method_18798();
        if (this instanceof class_1308 && method_5642() == null && input.field_1350 > 0) {
            double sin = Math.sin(Math.toRadians(method_36454())), cos = Math.cos(Math.toRadians(method_36454()));
            motion = new class_243(-sin * movementSpeed, motion.field_1351, cos * movementSpeed);
        }
        double x = ridden.field_1352, z = ridden.field_1350, length = Math.sqrt(x * x + z * z);
        if (length >= 1.0E-4) {
            double speed = method_49485(driver) / Math.max(1.0, length);
            double sin = Math.sin(Math.toRadians(method_36454())), cos = Math.cos(Math.toRadians(method_36454()));
            motion = new class_243((x * cos - z * sin) * speed, motion.field_1351, (z * cos + x * sin) * speed);
        }
        method_18799(motion);
        if (motion.field_1351 < 0 && method_6059(class_1294.field_5906)) method_38785(); // falling slowly gathers no fall
        method_5784(class_1313.field_6308, motion);
        motion = method_18798();
        boolean water = method_5799(), lava = method_5771();
        double drag = lava ? 0.5 : water ? 0.8 : method_24828() ? 0.5 : 0.91;
        double gravity = method_5740() ? 0 : motion.field_1351 < 0 && method_6059(class_1294.field_5906) ? 0.01 : water || lava ? 0.02 : 0.08;
        double vertical = water || lava ? motion.field_1351 * drag - gravity + (field_6282 ? 0.04 : 0) : (motion.field_1351 - gravity) * 0.98;
        method_18800(Math.abs(motion.field_1352 * drag) < 0.003 ? 0 : motion.field_1352 * drag, method_5740() ? motion.field_1351 : vertical,
                Math.abs(motion.field_1350 * drag) < 0.003 ? 0 : motion.field_1350 * drag);
    }
    /** The movement step: the entity travels by its input (the mod's mounts move themselves here). */
    public void method_6007() { method_6091(new class_243(field_6212, 0, field_6250)); }
    public void method_6100(boolean jumping) { field_6282 = jumping; }
    /** Getting off: on the server the rider is put where its vehicle says a rider gets off. */
    @Override public void method_5848() {
        class_1297 vehicle = method_5854();
        super.method_5848();
        if (vehicle != null && method_5854() == null && !method_31481() && !method_73183().method_8608()) {
            class_243 at = vehicle.method_24829(this);
            method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }
    protected void method_6043() { field_64356 = true; }
    public void method_6125(float speed) { this.movementSpeed = speed; }
    public boolean method_6062() { return false; }
    protected void method_6070() {}
    protected class_243 method_49482(class_1657 player, class_243 input) { return input; }
    protected float method_49485(class_1657 player) { return movementSpeed; }
    protected void method_49481(class_1657 player, class_243 input) {}
    /** A living entity's dimensions: its default ones in the pose, times its scale. */
    @Override public class_4048 method_18377(class_4050 pose) { return method_55694(pose).method_18383(method_55693()); }
    protected class_4048 method_55694(class_4050 pose) { return super.method_18377(pose); }
    public void method_29242(boolean flutter) {}
    @Override public void method_5847(float yaw) { field_6241 = yaw; super.method_5847(yaw); }
    @Override public void method_5636(float yaw) { field_6283 = yaw; super.method_5636(yaw); }

    /**
     * One game tick: on the server a rider whose eyes are in water gets off a vehicle whose riders dismount under water;
     * fire and lava, effects, then the movement step. A dead entity (but a player: the stand-in has no respawning) is
     * removed after its death time, 20 ticks.
     */
    @Override public void method_5773() {
        super.method_5773();
        if (!method_73183().method_8608() && method_5854() != null && method_5869() && method_5854().method_49693()) method_5848();
        if (field_6235 > 0) field_6235--;
        if (method_73183() instanceof class_3218 level) {
            burn(level);
            if (method_29504() && !(this instanceof class_1657) && ++deathTime >= 20) method_5650(class_5529.field_26998);
        }
        effects.values().removeIf(e -> { boolean keep = e.tick(this); if (!keep) e.method_5579().comp_349().removeModifiers(this); return !keep; });
        method_6007();
    }
    /**
     * Lava sets what isn't fire-immune alight for 15 seconds and hurts it (4) each time its hurt time is over; burning
     * hurts it (1) each second out of lava until it goes out. A fire-immune entity burns out four times as fast.
     */
    private void burn(class_3218 level) {
        boolean lava = method_5771();
        if (lava && !method_5753()) {
            method_5639(15.0F);
            if (field_6235 == 0) method_64397(level, level.method_48963().lava(), 4.0F);
        }
        if (fireTicks <= 0) return;
        if (method_5753()) fireTicks = Math.max(0, fireTicks - 4);
        else if (fireTicks-- % 20 == 0 && !lava) method_64397(level, level.method_48963().onFire(), 1.0F);
    }
}
