/*
 * Checks the Saddlebags helpers. The tests cover harness levels held as bit masks, packing a
 * harness and its fitted containers into one byte, the slot layout of containers and their cargo,
 * and choosing a container box along a view ray. Each test calls static methods and builds records
 * directly, so no test depends on another.
 */
package com.galvomex.fantasy.core.cargo;

import com.galvomex.fantasy.core.math.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.OptionalInt;

import static com.galvomex.fantasy.core.cargo.Saddlebags.Harness.*;
import static com.galvomex.fantasy.core.cargo.Saddlebags.Side.*;
import static org.junit.jupiter.api.Assertions.*;

class SaddlebagsTest {

    @Test
    void harnessesHoldLevelsAndGuardReplacement() {
        // BASIC holds only levels 0 and 1. When containers 0 and 1 are already fitted, HEAVY's
        // first free level is 2.
        assertEquals(0b0011, BASIC.mask());
        assertEquals(2, Saddlebags.firstFree(HEAVY, 0b0011));
        // Level 2 is outside BASIC's mask. On the next line, HEAVY refuses level 2 because bit 2
        // is already set.
        assertFalse(Saddlebags.mayFit(BASIC, 0, 2));
        assertFalse(Saddlebags.mayFit(HEAVY, 0b0100, 2));
        // a top container stops a downgrade; a stray high bit is never held
        assertFalse(Saddlebags.mayReplaceHarness(0b0101, BASIC));
        // Bit 4 lies above every four-bit level mask.
        assertFalse(HEAVY.holdsAll(0b10000));
        // The expected value is IRON for the unknown id -1.
        assertEquals(ArmorMaterial.IRON, ArmorMaterial.byId(-1));
    }

    @Test
    void encodingRoundTripsInOneByte() {
        byte b = Saddlebags.encode(HEAVY, 0b1111);
        // The expected values put the fitted mask in bits 2 to 5 and the harness in the low two
        // bits, so 62 is 2 + (0b1111 << 2) = 2 + 60.
        assertEquals(62, b);
        assertEquals(0b1111, Saddlebags.fittedMask(b));
        // the mask is cut to four bits so it cannot spill; a negative byte still decodes
        byte cut = Saddlebags.encode(BASIC, 0xFF);
        // Because the mask is cut to 0xF, BASIC still decodes from the low bits.
        assertEquals(BASIC, Saddlebags.harness(cut));
        assertEquals(0b1111, Saddlebags.fittedMask(cut));
        // Low bits 0b11 decode to NONE.
        assertEquals(NONE, Saddlebags.harness((byte) 0b11));
        // Bits 2 to 5 of 0b1110_1000 are 1010, so the sign bits above them do not reach the mask.
        assertEquals(0b1010, Saddlebags.fittedMask((byte) 0b1110_1000));
    }

    @Test
    void layoutIndexesCargoAfterContainers() {
        Saddlebags.Layout l = new Saddlebags.Layout(0);
        // With the figures here, cargo starts after five slots and each container holds 27.
        // Container 2, index 5 is 5 + 2*27 + 5 = 64, and the size is 5 + 4*27 = 113.
        assertEquals(64, l.cargoSlot(2, 5));
        assertEquals(113, l.size());
        // Slot 4 is before the cargo, and (112 - 5) / 27 = 3 places the last slot in container 3.
        assertEquals(-1, l.containerOfCargo(4));
        assertEquals(3, l.containerOfCargo(112));
        assertEquals(-1, l.containerOfCargo(113));
        // Index 27 is one past the 0..26 range of a container.
        assertThrows(IllegalArgumentException.class, () -> l.cargoSlot(0, 27));
    }

    @Test
    void pickFindsTheNearestFittedBoxOnTheEyesSide() {
        // The left boxes span x 0.5 to 1 and the right box spans x -1 to -0.5. The low boxes span
        // y 0 to 0.5 and the top box spans y 0.5 to 1.
        Saddlebags.Box lowLeft = new Saddlebags.Box(LEFT, 0, new Vec3(0.5, 0, -0.5), new Vec3(1, 0.5, 0.5));
        Saddlebags.Box topLeft = new Saddlebags.Box(LEFT, 1, new Vec3(0.5, 0.5, -0.5), new Vec3(1, 1, 0.5));
        Saddlebags.Box lowRight = new Saddlebags.Box(RIGHT, 0, new Vec3(-1, 0, -0.5), new Vec3(-0.5, 0.5, 0.5));
        List<Saddlebags.Box> boxes = List.of(lowLeft, topLeft, lowRight);
        Vec3 eye = new Vec3(3, 0.25, 0);
        // A ray from x = 3 along -x meets lowLeft's face at x = 1, a distance of 2, which is
        // inside reach 5.
        assertEquals(OptionalInt.of(0), Saddlebags.pick(boxes, 0b1111, eye, new Vec3(-1, 0, 0), 5));
        // out of reach, not fitted, or pointing away
        assertEquals(OptionalInt.empty(), Saddlebags.pick(boxes, 0b1111, eye, new Vec3(-1, 0, 0), 1.9));
        // Clearing bit 0 leaves the box on the ray unfitted, and nothing else is returned.
        assertEquals(OptionalInt.empty(), Saddlebags.pick(boxes, 0b1110, eye, new Vec3(-1, 0, 0), 5));
        assertEquals(OptionalInt.empty(), Saddlebags.pick(boxes, 0b1111, eye, new Vec3(1, 0, 0), 5));
        // a ray through the left boxes toward the right one never picks the far side
        assertEquals(OptionalInt.empty(), Saddlebags.pick(List.of(lowRight), 0b1111, eye, new Vec3(-1, 0, 0), 9));
        // looking up and across picks the top box
        assertEquals(OptionalInt.of(2), Saddlebags.pick(boxes, 0b1111, new Vec3(3, 0.75, 0), new Vec3(-1, 0, 0), 5));
        // A box at level 2 is refused when it is built.
        assertThrows(IllegalArgumentException.class, () -> new Saddlebags.Box(LEFT, 2, Vec3.ZERO, new Vec3(1, 1, 1)));
    }
}
