/*
 * Holds the fire types, a FireEffect factory per type, one default type and the blocks that apply
 * a type on contact, all in static maps guarded by the class lock. The register methods first
 * require the STATUS_EFFECTS common module, and all but register require that the given type be
 * the very instance stored under its id. Contact blocks are kept as factories and are resolved
 * into a Block-to-type map only on the first getContactEffect call after a registration. getEffect
 * calls the factory on every lookup and checks that the result points back at the same type.
 */
package net.albevia.turtlecore.effect.util.fire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.jetbrains.annotations.Nullable;

public final class FireTypeRegistry {
    /**
     * Insertion order makes getFireTypes and isRegisteredFireDamage iterate in registration order.
     */
    private static final Map<ResourceLocation, FireType> FIRE_TYPES = new LinkedHashMap<>();
    private static final Map<FireType, Supplier<? extends FireEffect>> FIRE_EFFECTS = new LinkedHashMap<>();
    private static final List<ContactBlock> CONTACT_BLOCKS = new ArrayList<>();
    /**
     * Identity map: blocks are matched by instance, not by equals.
     */
    private static final Map<Block, FireType> CONTACT_TYPES = new IdentityHashMap<>();
    /**
     * False whenever CONTACT_BLOCKS has changed since CONTACT_TYPES was last rebuilt.
     */
    private static boolean contactTypesResolved;
    private static FireType defaultFireType;

    public static synchronized FireType register(FireType fireType) {
        CoreModules.requireCommonEnabled(CoreModule.STATUS_EFFECTS);
        Objects.requireNonNull(fireType);
        // Re-registering an equal record is allowed and returns the instance stored first. Callers
        // should keep that returned instance, because requireRegistered compares by identity.
        // Record equality also compares the scaling and particle supplier by their own equals.
        FireType existing = FIRE_TYPES.putIfAbsent(fireType.id(), fireType);
        if (existing != null && !existing.equals(fireType)) {
            throw new IllegalArgumentException("Fire type already registered: " + fireType.id());
        }
        return existing != null ? existing : fireType;
    }

    public static synchronized void registerEffect(FireType fireType,
                                                   Supplier<? extends FireEffect> effectFactory) {
        CoreModules.requireCommonEnabled(CoreModule.STATUS_EFFECTS);
        requireRegistered(fireType);
        Objects.requireNonNull(effectFactory);
        Supplier<? extends FireEffect> existing = FIRE_EFFECTS.putIfAbsent(fireType, effectFactory);
        // Factories are compared by reference: the same supplier may be registered again, but a
        // different supplier object is rejected.
        if (existing != null && existing != effectFactory) {
            throw new IllegalArgumentException("Fire effect already registered: " + fireType.id());
        }
    }

    public static synchronized void registerBlock(FireType fireType,
                                                  Supplier<? extends Block> blockFactory) {
        CoreModules.requireCommonEnabled(CoreModule.STATUS_EFFECTS);
        requireRegistered(fireType);
        Objects.requireNonNull(blockFactory);
        // Duplicates and conflicts are accepted here; a block bound to two different types is only
        // caught when getContactEffect resolves the list.
        CONTACT_BLOCKS.add(new ContactBlock(fireType, blockFactory));
        contactTypesResolved = false;
    }

    public static synchronized void setDefaultFireType(FireType fireType) {
        CoreModules.requireCommonEnabled(CoreModule.STATUS_EFFECTS);
        requireRegistered(fireType);
        // Only one default is allowed; setting the same instance again changes nothing.
        if (defaultFireType != null && defaultFireType != fireType) {
            throw new IllegalStateException("Default fire type already registered: " + defaultFireType.id());
        }
        defaultFireType = fireType;
    }

    public static synchronized @Nullable FireType get(ResourceLocation id) {
        return FIRE_TYPES.get(id);
    }

    public static synchronized Collection<FireType> getFireTypes() {
        return List.copyOf(FIRE_TYPES.values());
    }

    public static synchronized FireEffect getEffect(FireType fireType) {
        requireRegistered(fireType);
        Supplier<? extends FireEffect> factory = FIRE_EFFECTS.get(fireType);
        if (factory == null) {
            throw new IllegalStateException("No effect registered for fire type: " + fireType.id());
        }

        FireEffect effect = Objects.requireNonNull(factory.get(), "Registered fire effect: " + fireType.id());
        // Guards against a factory wired to another type, compared by identity.
        if (effect.getFireType() != fireType) {
            throw new IllegalStateException("Registered effect uses a different fire type: " + fireType.id());
        }
        return effect;
    }

    public static synchronized FireEffect getDefaultFireEffect() {
        if (defaultFireType == null) {
            throw new IllegalStateException("No default fire type registered");
        }
        return getEffect(defaultFireType);
    }

    public static synchronized @Nullable FireEffect getContactEffect(BlockState state) {
        // Resolves into a local map first, so a conflict throws before CONTACT_TYPES is touched;
        // the flag then stays false and the next call retries.
        if (!contactTypesResolved) {
            Map<Block, FireType> resolvedTypes = new IdentityHashMap<>();
            for (ContactBlock contactBlock : CONTACT_BLOCKS) {
                Block block = Objects.requireNonNull(contactBlock.block().get(), "Registered fire contact block");
                FireType existing = resolvedTypes.putIfAbsent(block, contactBlock.fireType());
                // The same block listed twice for one type is fine; the same block for two
                // different types is an error.
                if (existing != null && existing != contactBlock.fireType()) {
                    throw new IllegalStateException("Block is registered for different fire types: "
                            + existing.id() + " and " + contactBlock.fireType().id());
                }
            }
            CONTACT_TYPES.clear();
            CONTACT_TYPES.putAll(resolvedTypes);
            contactTypesResolved = true;
        }
        FireType fireType = CONTACT_TYPES.get(state.m_60734_());
        return fireType == null ? null : getEffect(fireType);
    }

    public static synchronized boolean isRegisteredFireDamage(DamageSource source) {
        for (FireType fireType : FIRE_TYPES.values()) {
            // Linear scan that returns true as soon as the source's type matches any registered
            // type's damage-type key via m_203373_.
            if (source.m_269150_().m_203373_(fireType.damageType().m_135782_())) {
                return true;
            }
        }
        return false;
    }

    private static void requireRegistered(FireType fireType) {
        Objects.requireNonNull(fireType);
        // Identity check: an equal but separate FireType instance counts as unregistered.
        if (FIRE_TYPES.get(fireType.id()) != fireType) {
            throw new IllegalArgumentException("Fire type is not registered: " + fireType.id());
        }
    }

    private record ContactBlock(FireType fireType, Supplier<? extends Block> block) {
    }
}
