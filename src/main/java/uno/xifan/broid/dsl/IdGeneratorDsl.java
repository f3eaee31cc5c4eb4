/*
 * Checks a list of generator definitions for every broken rule, and turns definitions into
 * generators that pack component values into one 64-bit id. validate only collects messages and
 * never throws. build does not call validate, so it expects definitions that already pass it; it
 * resolves named strategies once and throws IllegalArgumentException when one is not found. Each
 * id is made by shifting in each component's masked value, with the first component highest unless
 * the bit order is LSB_FIRST. Sequence counters belong to one generator, while a strategy bean may
 * be shared by several.
 */
package uno.xifan.broid.dsl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import uno.xifan.broid.core.api.IdGenerator;
import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.dsl.model.ComponentDefinition;
import uno.xifan.broid.dsl.model.ConstantComponentDefinition;
import uno.xifan.broid.dsl.model.GeneratorDefinition;
import uno.xifan.broid.dsl.model.SequenceComponentDefinition;
import uno.xifan.broid.dsl.model.TimestampComponentDefinition;

/**
 * Checks generator definitions and turns them into IdGenerators.
 */
public final class IdGeneratorDsl {

    private IdGeneratorDsl() {
    }

    /**
     * Looks a strategy up by name; null when there is none.
     */
    @FunctionalInterface
    public interface StrategyProvider {
        IdGeneratorComponentStrategy get(String name);
    }

    /**
     * Every error found, so that all can be mended at once; empty when valid.
     */
    public static List<String> validate(final List<GeneratorDefinition> defs) {
        final List<String> errors = new ArrayList<>();
        // Set.add returns false for a name already seen, which marks the second and later uses as
        // duplicates.
        final Set<String> names = new HashSet<>();
        for (int i = 0; i < defs.size(); i++) {
            final GeneratorDefinition d = defs.get(i);
            final boolean named = d.getName() != null && !d.getName().isBlank();
            // A null or blank name is reported by position, e.g. the first definition becomes
            // "generators[0]".
            final String g = named ? d.getName() : "generators[" + i + "]";
            if (!named || !names.add(d.getName())) {
                errors.add(g + (named ? ": duplicate name" : ": no name"));
            }
            if (d.getComponents().isEmpty()) {
                errors.add(g + ": no components");
            }
            // A null totalBits allows the full 64 bits.
            final int limit = d.getTotalBits() != null ? d.getTotalBits() : Long.SIZE;
            if (limit < 1 || limit > Long.SIZE) {
                errors.add(g + ": totalBits not in 1..64");
            }
            // Components with bad bits are left out of the sum, so one bad component does not also
            // raise a size error.
            int sum = 0;
            for (int j = 0; j < d.getComponents().size(); j++) {
                final ComponentDefinition c = d.getComponents().get(j);
                // An unnamed component is labelled by position, e.g. "c.components[1]".
                final String n = g + "." + (c.getName() != null ? c.getName() : "components[" + j + "]");
                final Integer bits = c.getBits();
                if (bits == null || bits < 1) {
                    errors.add(n + ": bits not set or below 1");
                    // Skips the kind checks, which need valid bits.
                    continue;
                }
                sum += bits;
                if (c instanceof ConstantComponentDefinition k) {
                    final Long value = k.getValue();
                    // True when both are null or both are set, so exactly one is required.
                    if ((value == null) == (k.getStrategy() == null)) {
                        errors.add(n + ": needs one of value and strategy");
                    } else if (value != null && (value < 0 || bits < Long.SIZE && value >> bits != 0)) {
                        errors.add(n + ": value does not fit " + bits + " bits");
                    }
                }
                if (c instanceof SequenceComponentDefinition s && Boolean.TRUE.equals(s.getDistributed())
                        && s.getStrategy() == null) {
                    errors.add(n + ": distributed without strategy");
                }
            }
            if (sum > limit) {
                errors.add(g + ": " + sum + " bits exceed " + limit);
            }
        }
        return errors;
    }

    /**
     * One generator per definition, by name in definition order. Strategies are resolved here, once, so that
     * a missing one fails the start rather than the first id.
     */
    public static Map<String, IdGenerator<?>> build(final List<GeneratorDefinition> defs
            , final StrategyProvider provider) {
        // LinkedHashMap keeps definition order; a later definition with the same name replaces the
        // earlier one.
        final Map<String, IdGenerator<?>> built = new LinkedHashMap<>();
        for (final GeneratorDefinition d : defs) {
            // A copy, so reversing it leaves the definition's own list unchanged.
            final List<ComponentDefinition> components = new ArrayList<>(d.getComponents());
            // Values are shifted in one after another, so the first ends highest unless the order is reversed
            if (d.getBitOrder() == GeneratorDefinition.BitOrderType.LSB_FIRST) {
                Collections.reverse(components);
            }
            final int[] bits = components.stream().mapToInt(ComponentDefinition::getBits).toArray();
            // Strategies are looked up here, so a missing one throws during build.
            final LongSupplier[] values = components.stream().map(c -> value(d, c, provider)).toArray(LongSupplier[]::new);
            final LongSupplier packed = () -> {
                long id = 0;
                for (int j = 0; j < bits.length; j++) {
                    // The mask keeps the low bits[j] bits of each value; for 64 bits it is -1L,
                    // because 1L << 64 would give 1. Example with 41, 10 and 12 bits, time t, node
                    // 5 and sequence 7: ((t << 10 | 5) << 12) | 7.
                    id = (id << bits[j]) | (values[j].getAsLong() & (bits[j] < Long.SIZE ? (1L << bits[j]) - 1 : -1L));
                }
                return id;
            };
            // Unsigned decimal keeps an id with its top bit set from printing as negative.
            built.put(d.getName(), d.getOutput() == GeneratorDefinition.OutputType.STRING
                    ? (IdGenerator<String>) () -> Long.toUnsignedString(packed.getAsLong())
                    : (IdGenerator<Long>) packed::getAsLong);
        }
        return built;
    }

    private static LongSupplier value(final GeneratorDefinition d, final ComponentDefinition c
            , final StrategyProvider provider) {
        // A strategy name is used only for a constant without a value or for a distributed
        // sequence.
        final String strategy = c instanceof ConstantComponentDefinition k && k.getValue() == null ? k.getStrategy()
                : c instanceof SequenceComponentDefinition s && Boolean.TRUE.equals(s.getDistributed()) ? s.getStrategy()
                : null;
        if (strategy != null) {
            final IdGeneratorComponentStrategy found = provider.get(strategy);
            if (found == null) {
                throw new IllegalArgumentException("No strategy '" + strategy + "' for generator " + d.getName());
            }
            return found::next;
        }
        if (c instanceof TimestampComponentDefinition t) {
            // A null epoch counts as 0.
            final long epoch = t.getEpoch() != null ? t.getEpoch() : 0;
            return () -> System.currentTimeMillis() - epoch;
        }
        if (c instanceof ConstantComponentDefinition k) {
            // The Long is taken when the generator is built, so later changes to the definition do
            // not reach it.
            return k.getValue()::longValue;
        }
        // Each generator counts its own sequence
        return c instanceof SequenceComponentDefinition ? new AtomicLong()::getAndIncrement
                : () -> ThreadLocalRandom.current().nextLong();
    }
}
