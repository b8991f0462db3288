/*
 * Builds a mount's inventory menu on both sides of the connection. The server builds it from the
 * live mount and, through writeOpenData, writes the entity id, a Layout, the shown side and, when
 * forOwner is set, the trusted names. fromNetwork reads the same fields in the same order and
 * rebuilds the slots from that Layout. Mount slots are added first and the 36 player slots last,
 * and the shift-click and cargo index arithmetic relies on that order. The shown side is mutable
 * state: the show buttons change it, and cargo slot activity and cargo routing read it.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.cargo.Saddlebags;
import com.galvomex.fantasy.core.taming.TrustList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3917;

/**
 * The menu of a mount's inventory. Simple mounts show the saddle, the armor
 * if they wear it, and any chest cargo laid out like a chest. Mounts with
 * saddlebags show a harness slot, four saddlebag containers and the cargo of
 * the containers on the shown side.
 */
public class MountMenu extends class_1703 {

    /**
     * Spacing between neighbouring slot positions in GUI coordinates; every grid position below
     * steps by it.
     */
    public static final int SLOT_SIZE = 18;

    // Simple-mount layout.
    public static final int EQUIPMENT_X = 8;
    public static final int EQUIPMENT_Y = 18;
    /**
     * Origin of the cargo grid; the saddlebag layout reuses it for its 9-wide cargo and as the
     * player inventory's x.
     */
    public static final int CARGO_X = 80;
    public static final int CARGO_Y = 18;
    public static final int PLAYER_X = 8;

    // Saddlebag layout.
    public static final int BAGS_WIDTH = 252;
    public static final int BAGS_EQUIPMENT_Y = 90;
    public static final int BAGS_SADDLE_X = 8;
    public static final int BAGS_ARMOR_X = 30;
    public static final int BAGS_HARNESS_X = 52;
    /**
     * Containers stack downward from here by level, one SLOT_SIZE per level, as containerY
     * computes.
     */
    public static final int BAGS_CONTAINER_Y = 140;
    public static final int BAGS_LEFT_X = 12;
    public static final int BAGS_RIGHT_X = 48;
    /**
     * Two levels of three cargo rows each; container k's rows start at Saddlebags.level(k) * 3.
     */
    public static final int BAGS_ROWS = 6;

    /** How far from the mount the menu stays valid, in blocks. */
    public static final double MAX_DISTANCE = 8.0;

    /** No particular saddlebag container was opened. */
    public static final int NO_CONTAINER = -1;

    /** The buttons that switch the shown saddlebag side. */
    private static final int SHOW_LEFT = 0;
    /**
     * Ids 0 and 1 must stay distinct from TOGGLE_ARMOR_LOOK, because method_7604 dispatches on the
     * id alone.
     */
    private static final int SHOW_RIGHT = 1;

    /** The button that toggles whether the mount's armor is hidden. */
    public static final int TOGGLE_ARMOR_LOOK = 2;

    /**
     * The inventory the mount slots index into; on the client it may be a detached container, and
     * then method_7597 is false because it demands the mount's own container.
     */
    private final class_1263 container;
    /**
     * Null on the client when the entity id does not resolve to a FantasyBeast; the null checks in
     * method_7597 and method_7595 depend on this.
     */
    private final FantasyBeast mount;
    /**
     * Zero in saddlebag mode; otherwise moveToCargo treats the last cargoRows * 5 mount slots as
     * cargo.
     */
    private final int cargoRows;
    private final boolean saddlebags;
    private final int playerInventoryX;
    private final int playerInventoryY;
    /**
     * Set only when a specific saddlebag container was opened on the server; fromNetwork always
     * passes null.
     */
    private final class_3414 closeSound;
    /**
     * Changed by the show buttons in method_7604 and read by CargoSlot.method_7682 and
     * moveToCargo.
     */
    private Saddlebags.Side side;

    /**
     * Upper bounds applied to counts and sizes read from the network; TRUST_NAME_LENGTH is also
     * the string limit used when writing names.
     */
    private static final int MAX_CARGO_ROWS = 64;
    private static final int MAX_CONTAINER_SIZE = 4096;
    private static final int TRUST_NAME_LENGTH = 16;

    /**
     * Opens without targeting a container, so the left side shows and no close sound is chosen.
     */
    public MountMenu(class_3917<?> type, int id, class_1661 playerInventory, FantasyBeast mount) {
        this(type, id, playerInventory, mount, NO_CONTAINER);
    }

    /**
     * The server side of the menu, built on the mount's own container.
     *
     * @param openedAt the saddlebag container that was clicked, or
     *                 {@link #NO_CONTAINER}
     */
    public MountMenu(class_3917<?> type, int id, class_1661 playerInventory, FantasyBeast mount, int openedAt) {
        // openedAt is passed through openedAt(mount, openedAt) first, so an unfitted or
        // out-of-range index falls back to NO_CONTAINER.
        this(type, id, playerInventory, mount, mount.inventory().container(), Layout.of(mount), openedAt(mount, openedAt));
    }

    /**
     * The shape of a mount's inventory, sent to the client so both sides build
     * the same slots.
     */
    public record Layout(boolean saddle, boolean armor, int cargoRows, boolean saddlebags, int containerSize) {

        static Layout of(FantasyBeast mount) {
            // Without a definition the mount counts as saddled and without body armor.
            boolean saddle = mount.definition().map(definition -> definition.equipment().saddle()).orElse(true);
            boolean armor = mount.definition().map(definition -> definition.equipment().bodyArmor()).orElse(false);
            boolean saddlebags = mount.inventory().hasSaddlebags();
            int rows = mount.inventory().chestRows();
            // Cargo shows only without saddlebags and, for species that need a
            // chest item, only while the mount has its chest.
            boolean needsChestItem = mount.definition()
                    .map(definition -> definition.equipment().chestItem().isPresent())
                    .orElse(false);
            // Example: 3 chest rows and no saddlebags gives 3 cargo rows if the species needs no
            // chest item; if it needs one and hasChest() is false, it gives 0.
            int cargoRows = !saddlebags && rows > 0 && (mount.hasChest() || !needsChestItem) ? rows : 0;
            // The live container size is sent so the client can check whether its copy of the
            // mount's container matches.
            return new Layout(saddle, armor, cargoRows, saddlebags, mount.inventory().container().method_5439());
        }

        /**
         * The field order here must match read exactly, since neither side writes field tags.
         */
        void write(class_2540 buf) {
            buf.method_52964(saddle);
            buf.method_52964(armor);
            buf.method_10804(cargoRows);
            buf.method_52964(saddlebags);
            buf.method_10804(containerSize);
        }

        static Layout read(class_2540 buf) {
            boolean saddle = buf.readBoolean();
            boolean armor = buf.readBoolean();
            // A negative or oversized row count is clamped into 0..MAX_CARGO_ROWS.
            int cargoRows = Math.max(0, Math.min(MAX_CARGO_ROWS, buf.method_10816()));
            boolean saddlebags = buf.readBoolean();
            // Without saddlebags the layout uses two equipment indices plus five per cargo row, so
            // 3 rows need 2 + 15 = 17; the received size is capped at MAX_CONTAINER_SIZE and then
            // raised to this.
            int needs = saddlebags
                    ? MountInventory.SADDLEBAGS.size()
                    : 2 + cargoRows * 5;
            // Clamped, and never smaller than the slots the layout places.
            int size = Math.max(needs, Math.min(MAX_CONTAINER_SIZE, buf.method_10816()));
            return new Layout(saddle, armor, cargoRows, saddlebags, size);
        }
    }

    /** What opening this mount writes for the client. */
    public static void writeOpenData(class_2540 buf, FantasyBeast mount, int openedAt, boolean forOwner) {
        // Written in this order: entity id, layout, side ordinal, name count, then an id and a
        // name per entry; fromNetwork reads the same order.
        buf.method_10804(mount.method_5628());
        Layout.of(mount).write(buf);
        // Saddlebags.side is consulted only for an actual container index; otherwise the left side
        // shows.
        Saddlebags.Side side = openedAt != NO_CONTAINER
                ? Saddlebags.side(openedAt)
                : Saddlebags.Side.LEFT;
        buf.method_10804(side.ordinal());
        // Only the owner receives the trusted names.
        List<TrustList.Entry> names = forOwner ? mount.trustedPlayers() : List.of();
        buf.method_10804(names.size());
        for (TrustList.Entry entry : names) {
            buf.method_10797(entry.id());
            buf.method_10788(entry.name(), TRUST_NAME_LENGTH);
        }
    }

    /**
     * The saddlebag container to open: the requested one if the mount has
     * saddlebags and that container is fitted, else {@link #NO_CONTAINER}.
     */
    public static int openedAt(FantasyBeast mount, int openedAt) {
        MountInventory inventory = mount.inventory();
        // Indices 0 to 3 are the four containers; the range test comes before Saddlebags.fitted so
        // that call only sees valid indices.
        return inventory.hasSaddlebags() && openedAt >= 0 && openedAt < 4
                && Saddlebags.fitted(inventory.fittedContainers(), openedAt)
                ? openedAt
                : NO_CONTAINER;
    }

    private MountMenu(class_3917<?> type, int id, class_1661 playerInventory, FantasyBeast mount,
                      class_1263 container, Layout layout, int openedAt) {
        // Derives the shown side and the close sound from the validated index; without a container
        // the left side shows and no sound is set.
        this(type, id, playerInventory, mount, container, layout,
                openedAt != NO_CONTAINER ? Saddlebags.side(openedAt) : Saddlebags.Side.LEFT,
                openedAt != NO_CONTAINER ? mount.inventory().containerSound(openedAt, false) : null);
    }

    /**
     * The client side, built from the layout the server wrote. Uses the mount's
     * container when its size matches the layout, else a detached one.
     */
    public static MountMenu fromNetwork(class_3917<MountMenu> type, int id, class_1661 playerInventory, class_2540 data) {
        int entityId = data.method_10816();
        Layout layout = Layout.read(data);
        // Any ordinal other than RIGHT's falls back to LEFT.
        int sideIndex = data.method_10816();
        Saddlebags.Side side = sideIndex == Saddlebags.Side.RIGHT.ordinal()
                ? Saddlebags.Side.RIGHT
                : Saddlebags.Side.LEFT;
        // At most 16 name entries are read, whatever count was written.
        int named = Math.max(0, Math.min(16, data.method_10816()));
        List<TrustList.Entry> names = new ArrayList<>(named);
        for (int i = 0; i < named; i++) {
            names.add(new TrustList.Entry(data.method_10790(), data.method_10800(TRUST_NAME_LENGTH)));
        }
        // The entity is looked up by id in the player's level; a missing or foreign entity leaves
        // mount null.
        class_1297 entity = playerInventory.field_7546.method_73183().method_8469(entityId);
        FantasyBeast mount = entity instanceof FantasyBeast beast ? beast : null;
        if (mount != null) {
            // The received trusted names are handed to the client-side mount when it exists.
            mount.learnTrustedNames(names);
        }
        // The mount's container is reused only when its size equals the layout's, so every slot
        // index placed from the layout stays in range; otherwise a fresh container of that size is
        // used.
        class_1263 container = mount != null && mount.inventory().container().method_5439() == layout.containerSize()
                ? mount.inventory().container()
                : new class_1277(layout.containerSize());
        return new MountMenu(type, id, playerInventory, mount, container, layout, side, null);
    }

    private MountMenu(class_3917<?> type, int id, class_1661 playerInventory, FantasyBeast mount,
                      class_1263 container, Layout layout, Saddlebags.Side side,
                      class_3414 closeSound) {
        super(type, id);
        this.mount = mount;
        this.container = container;
        this.saddlebags = layout.saddlebags();
        this.side = side;
        this.closeSound = closeSound;
        // Paired with container.method_5432 in method_7595 when the menu closes.
        container.method_5435(playerInventory.field_7546);

        boolean saddle = layout.saddle();
        boolean armor = layout.armor();
        // Saddlebag mode ignores layout.cargoRows and uses the fixed saddlebag grid.
        if (saddlebags) {
            this.cargoRows = 0;
            addSaddlebagSlots(saddle, armor);
            this.playerInventoryX = CARGO_X;
            // playerInventoryTop(6) is 18 + 6 * 18 + 14 = 140.
            this.playerInventoryY = playerInventoryTop(BAGS_ROWS);
        } else {
            this.cargoRows = layout.cargoRows();
            if (saddle) {
                // Container index 0 holds the saddle and 1 the armor, with cargo from 2; slots are
                // added only when present, so the number of mount slots varies.
                method_7621(new EquipmentSlot(container, 0, EQUIPMENT_X, EQUIPMENT_Y, true));
            }
            if (armor) {
                method_7621(new EquipmentSlot(container, 1, EQUIPMENT_X, EQUIPMENT_Y + SLOT_SIZE, false));
            }
            for (int row = 0; row < cargoRows; row++) {
                for (int column = 0; column < 5; column++) {
                    // Example: row 1, column 2 uses container index 2 + 5 + 2 = 9 at x 80 + 36 =
                    // 116, y 18 + 18 = 36.
                    method_7621(new class_1735(container, 2 + row * 5 + column,
                            CARGO_X + column * SLOT_SIZE, CARGO_Y + row * SLOT_SIZE));
                }
            }
            this.playerInventoryX = PLAYER_X;
            // With no cargo rows this is 18 + 3 * 18 + 14 = 86, as playerInventoryTop keeps room
            // for three rows.
            this.playerInventoryY = playerInventoryTop(cargoRows);
        }

        // Player inventory indices 9 to 35 in three rows of nine; these 27 plus the 9 below make
        // the 36 slots method_7601 counts off the end.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                method_7621(new class_1735(playerInventory, column + row * 9 + 9,
                        playerInventoryX + column * SLOT_SIZE, playerInventoryY + row * SLOT_SIZE));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Indices 0 to 8 in one row, placed 4 units below the third row.
            method_7621(new class_1735(playerInventory, column, playerInventoryX + column * SLOT_SIZE, playerInventoryY + 3 * SLOT_SIZE + 4));
        }
    }

    /**
     * Saddlebag slots: saddle and armor if worn, the harness, the four
     * containers, then the 27 cargo slots of each container in turn.
     */
    private void addSaddlebagSlots(boolean saddle, boolean armor) {
        // The cargo slots are added last and in container order, so moveToCargo can find container
        // k's 27 cargo slots at firstCargo + k * 27.
        Saddlebags.Layout layout = MountInventory.SADDLEBAGS;

        if (saddle) {
            method_7621(new EquipmentSlot(container, 0, BAGS_SADDLE_X, BAGS_EQUIPMENT_Y, true));
        }
        if (armor) {
            method_7621(new EquipmentSlot(container, 1, BAGS_ARMOR_X, BAGS_EQUIPMENT_Y, false));
        }
        // The harness slot is added in every saddlebag layout, even when saddle and armor are
        // absent.
        method_7621(new HarnessSlot(layout.harnessSlot(), BAGS_HARNESS_X, BAGS_EQUIPMENT_Y));

        for (int k = 0; k < 4; k++) {
            // Each container's icon sits in its side's column at its level's row.
            method_7621(new ContainerSlot(k, containerX(Saddlebags.side(k)), containerY(Saddlebags.level(k))));
        }

        for (int k = 0; k < 4; k++) {
            // Level 0 fills cargo rows 0 to 2 and level 1 rows 3 to 5. Both sides share these
            // positions, and CargoSlot.method_7682 shows one side at a time. Example: a level-1
            // container's item 10 lands at row 4, column 1, so x 98 and y 90.
            int firstRow = Saddlebags.level(k) * 3;
            for (int i = 0; i < 27; i++) {
                int row = firstRow + i / 9;
                int column = i % 9;
                method_7621(new CargoSlot(k, layout.cargoSlot(k, i), CARGO_X + column * SLOT_SIZE, CARGO_Y + row * SLOT_SIZE));
            }
        }
    }

    public static int containerX(Saddlebags.Side side) {
        return side == Saddlebags.Side.LEFT ? BAGS_LEFT_X : BAGS_RIGHT_X;
    }

    /**
     * Level 0 sits at 140 and level 1 at 158.
     */
    public static int containerY(int level) {
        return BAGS_CONTAINER_Y + level * SLOT_SIZE;
    }

    /** Top of the player inventory, below at least three rows of content. */
    public static int playerInventoryTop(int cargoRows) {
        // playerInventoryTop(0) and playerInventoryTop(3) both give 86; playerInventoryTop(6)
        // gives 140.
        int contentRows = Math.max(BAGS_ROWS / 2, cargoRows);
        return CARGO_Y + contentRows * SLOT_SIZE + 14;
    }

    public int cargoRows() {
        return cargoRows;
    }

    public boolean saddlebags() {
        return saddlebags;
    }

    public int playerInventoryX() {
        return playerInventoryX;
    }

    public int playerInventoryY() {
        return playerInventoryY;
    }

    public FantasyBeast mount() {
        return mount;
    }

    public Saddlebags.Side side() {
        return side;
    }

    /**
     * Gives the button id that method_7604 maps back to this side.
     */
    public static int showButton(Saddlebags.Side side) {
        return side == Saddlebags.Side.LEFT ? SHOW_LEFT : SHOW_RIGHT;
    }

    @Override
    public boolean method_7604(class_1657 player, int id) {
        if (id == TOGGLE_ARMOR_LOOK) {
            // Refused when method_8608 is true on the player's level or when the menu is no longer
            // valid for this player.
            if (player.method_73183().method_8608() || !method_7597(player)) {
                return false;
            }
            mount.setArmorHidden(!mount.armorHidden());
            return true;
        }
        // The show buttons count only in saddlebag mode; any other id is rejected.
        if (!saddlebags || (id != SHOW_LEFT && id != SHOW_RIGHT)) {
            return false;
        }
        side = id == SHOW_LEFT ? Saddlebags.Side.LEFT : Saddlebags.Side.RIGHT;
        return true;
    }

    /** The harness in the harness slot, or none without saddlebags. */
    public Saddlebags.Harness harness() {
        return saddlebags
                ? MountInventory.harnessOf(container.method_5438(MountInventory.SADDLEBAGS.harnessSlot()))
                : Saddlebags.Harness.NONE;
    }

    /** Bit mask of the containers currently in their slots. */
    public int fittedContainers() {
        // Bit k is set when container slot k holds an item, so fitted containers 0 and 2 give
        // 0b101, which is 5.
        if (!saddlebags) {
            return 0;
        }
        int mask = 0;
        for (int k = 0; k < 4; k++) {
            if (!container.method_5438(MountInventory.SADDLEBAGS.containerSlot(k)).method_7960()) {
                mask |= 1 << k;
            }
        }
        return mask;
    }

    /**
     * True only when all 27 cargo slots of the container are empty; ContainerSlot lets the
     * container be taken only then.
     */
    public boolean containerEmpty(int containerIndex) {
        for (int i = 0; i < 27; i++) {
            if (!container.method_5438(MountInventory.SADDLEBAGS.cargoSlot(containerIndex, i)).method_7960()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Requires a mount that passes method_5805, lies closer than MAX_DISTANCE by method_5739,
        // allows mayOpenInventory and still backs this menu with its own container.
        return mount != null && mount.method_5805() && mount.method_5739(player) < MAX_DISTANCE && mount.mayOpenInventory(player) && container == mount.inventory().container();
    }

    @Override
    public void method_7593(int slotId, int button, class_1713 clickType, class_1657 player) {
        // These two click types stop here before the base handling; other click types still go
        // through HarnessSlot's own checks.
        if ((clickType == class_1713.field_7791 || clickType == class_1713.field_7794) && swapsHarnessOff(slotId)) {
            // These clicks may not move the harness while containers are fitted.
            return;
        }
        super.method_7593(slotId, button, clickType, player);
    }

    /** Whether the slot is the harness slot while any container is fitted. */
    private boolean swapsHarnessOff(int slotId) {
        // slotId may lie outside the slot list, so it is bounds-checked before the lookup.
        return slotId >= 0 && slotId < field_7761.size()
                && field_7761.get(slotId) instanceof HarnessSlot
                && fittedContainers() > 0;
    }

    /** Drags only reach active slots. */
    @Override
    public boolean method_7613(class_1799 stack, class_1735 slot) {
        // Inactive slots, such as cargo of the hidden side, are never drag targets.
        return slot.method_7682() && super.method_7613(stack, slot);
    }

    /**
     * Shift-click: mount slots move to the player inventory; player items go
     * to an empty equipment slot that accepts them, else to the cargo.
     */
    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        class_1735 source = field_7761.get(index);
        if (!source.method_7681()) {
            return class_1799.field_8037;
        }
        class_1799 stack = source.method_7677();
        // A copy taken before moving, returned as the result once something moved.
        class_1799 original = stack.method_7972();
        // The 36 player slots are always last, so every earlier slot belongs to the mount.
        int mountSlots = field_7761.size() - 36;

        if (index < mountSlots) {
            if (!method_7616(stack, mountSlots, field_7761.size(), true)) {
                return class_1799.field_8037;
            }
        } else {
            boolean moved = false;
            // Tries each empty equipment-like slot that accepts the stack, in order, until a move
            // succeeds.
            for (int i = 0; i < mountSlots && !moved; i++) {
                class_1735 target = field_7761.get(i);
                if (isEquipment(target) && target.method_7680(stack) && !target.method_7681()) {
                    moved = method_7616(stack, i, i + 1, false);
                }
            }
            // Falls back to cargo; when neither route moved anything, the empty stack is returned.
            if (!moved && !moveToCargo(stack, mountSlots)) {
                return class_1799.field_8037;
            }
        }

        if (stack.method_7960()) {
            // An emptied source is set to the empty stack; otherwise the partly moved source gets
            // method_7668.
            source.method_53512(class_1799.field_8037);
        } else {
            source.method_7668();
        }
        return original;
    }

    private static boolean isEquipment(class_1735 slot) {
        return slot instanceof EquipmentSlot || slot instanceof HarnessSlot || slot instanceof ContainerSlot;
    }

    private boolean moveToCargo(class_1799 stack, int mountSlots) {
        if (!saddlebags) {
            // Without saddlebags cargo is the last cargoRows * 5 mount slots; with saddle, armor
            // and 3 rows that is mountSlots 17, range 2 to 17.
            return cargoRows > 0
                    && method_7616(stack, mountSlots - cargoRows * 5, mountSlots, false);
        }
        // The shown side first, then the other one.
        int firstCargo = mountSlots - 108;
        boolean moved = false;
        Saddlebags.Side[] order = {side, side == Saddlebags.Side.LEFT ? Saddlebags.Side.RIGHT : Saddlebags.Side.LEFT};
        for (Saddlebags.Side flank : order) {
            // Each side's two levels are tried in turn, stopping once the stack is empty; moved is
            // true if any part of the stack moved.
            for (int level = 0; level < 2 && !stack.method_7960(); level++) {
                int k = Saddlebags.container(flank, level);
                int start = firstCargo + k * 27;
                moved |= method_7616(stack, start, start + 27, false);
            }
        }
        return moved;
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        container.method_5432(player);
        // Plays only when a close sound was chosen, a mount is present and method_8608 is false
        // for its level; volume 0.5, pitch 0.9 plus 0.1 times method_43057's value.
        if (closeSound != null && mount != null && !mount.method_73183().method_8608()) {
            mount.method_5783(closeSound, 0.5F, 0.9F + mount.method_59922().method_43057() * 0.1F);
        }
    }

    /** The saddle or the worn armor, chosen by which. */
    public static final class EquipmentSlot extends class_1735 {
        /**
         * Selects both the acceptance rule and the sprite id.
         */
        private final boolean saddle;

        EquipmentSlot(class_1263 container, int slot, int x, int y, boolean saddle) {
            super(container, slot, x, y);
            this.saddle = saddle;
        }

        public boolean isSaddle() {
            return saddle;
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return saddle ? MountInventory.isSaddle(stack) : MountInventory.isArmor(stack);
        }

        @Override
        public int method_7675() {
            return 1;
        }

        @Override
        public class_2960 method_7679() {
            return class_2960.method_60656(saddle ? "container/slot/saddle" : "container/slot/horse_armor");
        }
    }

    /**
     * An inner class, so its checks read the enclosing menu's current fitted containers and
     * carried stack.
     */
    public final class HarnessSlot extends class_1735 {
        HarnessSlot(int slot, int x, int y) {
            super(MountMenu.this.container, slot, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            // Only a harness that holds every fitted container.
            return MountInventory.isHarness(stack)
                    && MountInventory.harnessOf(stack).holdsAll(MountMenu.this.fittedContainers());
        }

        @Override
        public boolean method_7674(class_1657 player) {
            // Taking is allowed when the carried stack may replace this harness.
            return Saddlebags.mayReplaceHarness(MountMenu.this.fittedContainers(),
                    MountInventory.harnessOf(MountMenu.this.method_34255()));
        }

        @Override
        public int method_7675() {
            return 1;
        }
    }

    /**
     * Maps a container index 0 to 3 onto that container's slot in the saddlebag layout.
     */
    public final class ContainerSlot extends class_1735 {
        private final int containerIndex;

        ContainerSlot(int containerIndex, int x, int y) {
            super(MountMenu.this.container, MountInventory.SADDLEBAGS.containerSlot(containerIndex), x, y);
            this.containerIndex = containerIndex;
        }

        public int containerIndex() {
            return containerIndex;
        }

        public boolean held() {
            // Asks the harness currently in the harness slot.
            return MountMenu.this.harness().holds(containerIndex);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return MountInventory.isSaddlebagContainer(stack) && held();
        }

        @Override
        public boolean method_7674(class_1657 player) {
            return MountMenu.this.containerEmpty(containerIndex);
        }

        @Override
        public int method_7675() {
            return 1;
        }

        @Override
        public boolean method_7682() {
            // Also active while it holds an item, so a container can still be reached when the
            // current harness does not hold it.
            return held() || method_7681();
        }
    }

    /** Cargo of one container, active only while its side is shown. */
    public final class CargoSlot extends class_1735 {
        private final int containerIndex;

        CargoSlot(int containerIndex, int slot, int x, int y) {
            super(MountMenu.this.container, slot, x, y);
            this.containerIndex = containerIndex;
        }

        private boolean fitted() {
            // Reads the container slot through this slot's own inventory.
            return !field_7871.method_5438(MountInventory.SADDLEBAGS.containerSlot(containerIndex)).method_7960();
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            // Any item is accepted while the container is fitted; nothing is accepted otherwise.
            return fitted();
        }

        @Override
        public boolean method_7682() {
            // Items left without a fitted container stay reachable.
            return Saddlebags.side(containerIndex) == MountMenu.this.side && (fitted() || method_7681());
        }
    }
}
