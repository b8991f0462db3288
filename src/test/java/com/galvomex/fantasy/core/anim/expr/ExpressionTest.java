/*
 * Tests Expression parsing and evaluation over a fixed table of variables. It covers operator
 * precedence and associativity, division by zero, conditions with ability: and wild: atoms,
 * collection of variables and abilities, short-circuit evaluation, and the wording of parse
 * errors, which name the column and quote the source. The resolver answers speed with 4, every
 * other number with 10 and every flag with true. It treats only fantasy:charge as an active
 * ability and graze as the only active wild behaviour, and it logs each variable name it is asked
 * for.
 */
package com.galvomex.fantasy.core.anim.expr;

import com.galvomex.fantasy.core.Id;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ExpressionTest {

    /**
     * These are the only names a parse may refer to; any other name is an unknown variable.
     */
    static final Map<String, ExprType> VARS = Map.of("speed", ExprType.NUMBER, "flying", ExprType.BOOLEAN,
            "height", ExprType.NUMBER);

    /**
     * The resolver fills this so a test can see which variables an evaluation read.
     */
    final List<String> asked = new ArrayList<>();

    final ExprResolver resolver = new ExprResolver() {
        @Override public double number(String name) { asked.add(name); return name.equals("speed") ? 4 : 10; }
        @Override public boolean flag(String name) { asked.add(name); return true; }
        @Override public boolean abilityActive(Id id) { return id.equals(Id.fantasy("charge")); }
        @Override public boolean wildActive(String behavior) { return behavior.equals("graze"); }
    };

    static String fail(String text, ExprType expected) {
        return assertThrows(ExpressionException.class, () -> Expression.parse(text, VARS, expected)).getMessage();
    }

    @Test
    void precedenceAssociativityAndEvaluation() {
        // Left associative: (8 − 3) − 2 = 3.
        assertEquals(3, Expression.number("8 - 3 - 2", VARS).evaluate(resolver));
        // -4 / 2 = -2.
        assertEquals(-2, Expression.number("-speed / 2", VARS).evaluate(resolver));
        // 2 + 4 × 3 = 14.
        assertEquals(14, Expression.number("2 + speed * (1 + 2)", VARS).evaluate(resolver));
        // Division by zero yields 0.
        assertEquals(0, Expression.number("speed / 0", VARS).evaluate(resolver));
        assertEquals(0.5, Expression.number(".5", VARS).evaluate(resolver));
        // && binds tighter than ||. 4 > 3 and true == true both hold, so the left side is already
        // true.
        assertTrue(Expression.condition("speed > 3 && flying == true || false", VARS).test(resolver));
        // A bare ability id takes the fantasy namespace, and minecraft:roar, which stays as
        // written, is not active.
        assertTrue(Expression.condition("ability:charge && !ability:minecraft:roar", VARS).test(resolver));
        // graze is active and sleep is not, so the two differ.
        assertTrue(Expression.condition("wild:graze != wild:sleep", VARS).test(resolver));
        Expression e = Expression.condition("speed < 1 && height > 0 || ability:charge", VARS);
        // variables lists only names from the table, and abilities lists only the ability atoms.
        assertEquals(Set.of("speed", "height"), e.variables());
        assertEquals(Set.of(Id.fantasy("charge")), e.abilities());
        // && short-circuits: height is never asked
        asked.clear();
        assertTrue(e.test(resolver));
        // speed < 1 is false for 4, so && skips height, and || goes on to ability:charge, which
        // asks for no variable.
        assertEquals(List.of("speed"), asked);
        // Calling test on a number expression throws.
        assertThrows(IllegalStateException.class, () -> Expression.number("1", VARS).test(resolver));
    }

    @Test
    void errorsNameTheColumnAndTheToken() {
        // The allowed names are listed in sorted order.
        assertEquals("unknown variable 'sped' (allowed: flying, height, speed) at column 1 in \"sped > 1\"",
                fail("sped > 1", ExprType.BOOLEAN));
        // Columns are 1-based and point at the operator.
        assertEquals("'+' needs a number but \"flying\" is true/false at column 3 in \"1 + flying\"",
                fail("1 + flying", ExprType.NUMBER));
        assertEquals("expected a condition (true/false) but this is a number at column 1 in \"speed\"",
                fail("speed", ExprType.BOOLEAN));
        assertTrue(fail("1 < speed < 3", ExprType.BOOLEAN).startsWith("comparisons cannot be chained"));
        assertTrue(fail("flying == true == false", ExprType.BOOLEAN).startsWith("'==' and '!=' cannot be chained"));
        assertTrue(fail("speed == flying", ExprType.BOOLEAN).startsWith("'==' compares"));
        assertEquals("unexpected character '&' (did you mean '&&'?) at column 8 in \"flying & true\"",
                fail("flying & true", ExprType.BOOLEAN));
        assertTrue(fail("(speed", ExprType.NUMBER).startsWith("expected ')' at column 7"));
        assertTrue(fail("1.", ExprType.NUMBER).startsWith("expected a digit after '.'"));
        // The number ends at 1.2, which leaves .3 unparsed.
        assertTrue(fail("1.2.3", ExprType.NUMBER).startsWith("unexpected '.3' at column 4"));
        assertTrue(fail("Speed", ExprType.NUMBER).startsWith("invalid name 'Speed'"));
        assertTrue(fail("ability:", ExprType.BOOLEAN).startsWith("expected an ability id after 'ability:'"));
        assertTrue(fail("wild:Graze", ExprType.BOOLEAN).startsWith("invalid behaviour name 'Graze'"));
        assertTrue(fail("   ", ExprType.NUMBER).startsWith("expected an expression at column 1"));
        assertTrue(fail("1 +", ExprType.NUMBER).startsWith("expected a value but the expression ended at column 4"));
        // 33 minus signs exceed the limit of 32 nesting levels. 32 still parse and cancel out to
        // 1.
        assertTrue(fail("-".repeat(33) + "1", ExprType.NUMBER).startsWith("expression is nested more than 32 levels deep"));
        assertEquals(1, Expression.number("-".repeat(32) + "1", VARS).evaluate(resolver));
        // 256 copies of "1+" plus "1" make 513 characters, one past 512.
        assertTrue(fail("1+".repeat(256) + "1", ExprType.NUMBER).startsWith("expression is longer than 512 characters"));
        // A table holding a keyword or a badly formed name is a programming error and throws
        // IllegalArgumentException, not an ExpressionException.
        assertThrows(IllegalArgumentException.class, () -> Expression.condition("true", Map.of("true", ExprType.BOOLEAN)));
        assertThrows(IllegalArgumentException.class, () -> Expression.condition("true", Map.of("Bad", ExprType.BOOLEAN)));
    }
}
