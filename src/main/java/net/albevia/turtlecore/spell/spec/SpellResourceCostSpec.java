/*
 * Pairs a resource location with a cost amount, a minimum remaining amount, a recurring flag and
 * an optional key, along with the JSON codec that reads them. The compact constructor rechecks
 * that both amounts are finite and nonnegative.
 */
package net.albevia.turtlecore.spell.spec;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.data.json.JsonSchema;

import org.jetbrains.annotations.Nullable;

public record SpellResourceCostSpec(@Nullable String key, ResourceLocation resourceLocation,
                                    double costAmount, double minimumRemaining, boolean recurring) {
    public static final JsonCodec<Double> AMOUNT_CODEC = JsonCodecs.decimal(0.0D, 1.0E9D);
    /**
     * Built eagerly during class initialization, so it must stay declared after AMOUNT_CODEC,
     * which createCodec reads. Declared earlier, it would find that field still null.
     */
    public static final JsonCodec<SpellResourceCostSpec> CODEC = createCodec();

    /**
     * The constructor accepts a cost of 0, but the codec's amount field requires a value above 0.
     * So JSON "amount": 0 fails, while code may still build a zero cost.
     */
    public SpellResourceCostSpec {
        Objects.requireNonNull(resourceLocation, "resourceLocation");
        if (!Double.isFinite(costAmount) || costAmount < 0.0D
                || !Double.isFinite(minimumRemaining) || minimumRemaining < 0.0D) {
            throw new IllegalArgumentException("Spell resource amounts must be finite and nonnegative");
        }
    }

    private static JsonCodec<SpellResourceCostSpec> createCodec() {
        JsonSchema.Fields<SpellResourceCostSpec> f = JsonSchema.fields();
        var key = f.optional("key", JsonCodecs.KEY, null, SpellResourceCostSpec::key);
        var resource = f.required("resource", JsonCodecs.RESOURCE_LOCATION,
                SpellResourceCostSpec::resourceLocation);
        // The extra validate step narrows AMOUNT_CODEC's 0 to 1e9 range to exclude 0 itself.
        var amount = f.required("amount",
                AMOUNT_CODEC.validate(value -> {
                    if (value <= 0.0D) throw new IllegalArgumentException("amount must be positive");
                }),
                SpellResourceCostSpec::costAmount);
        var minimumRemaining = f.optional("minimum_remaining", JsonCodecs.decimal(0.0D, 1.0E9D), 0.0D,
                SpellResourceCostSpec::minimumRemaining);
        var recurring = f.optional("recurring", JsonCodecs.BOOLEAN, false,
                SpellResourceCostSpec::recurring);
        return f.build(v -> new SpellResourceCostSpec(
                v.get(key), v.get(resource), v.get(amount), v.get(minimumRemaining), v.get(recurring)));
    }

    /**
     * Returns null when the JSON had no key field.
     */
    public @Nullable String key() { return key; }
}
