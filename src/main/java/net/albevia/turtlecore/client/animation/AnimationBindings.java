/*
 * Chooses, for each hand of the local player, which animation binding drives the held-item
 * animation, and exposes the sampled pose to renderers. Bindings come from three sources: code
 * calls to register, resource bindings that are resolved against loaded assets on each reload, and
 * file definitions read by AnimationProcessor. rebuildCandidates merges these into one list
 * ordered by priority, and refresh walks that list each tick to build a Session per hand and to
 * tell drivers about selection changes. sample, shouldReplace and getClip then read those
 * sessions. Attack definitions never become held bindings; attack sends them to the server
 * instead. Most entry points reload lazily while loaded is false.
 */
package net.albevia.turtlecore.client.animation;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.combat.animation.AttackTimeline;
import net.albevia.turtlecore.data.animation.AnimationBinding;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationProcessor;
import net.albevia.turtlecore.data.animation.GripSettings;
import net.albevia.turtlecore.item.weapon.WeaponHands;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.animation.TimelineSync;
import net.albevia.turtlecore.particle.client.AnimationEmitterHandler;
import net.albevia.turtlecore.particle.client.ParticleViewState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class AnimationBindings {
    /**
     * Code-registered bindings, plus resource bindings once a reload has resolved them; keyed by
     * binding id in insertion order.
     */
    private static final Map<String, Binding> REGISTERED = new LinkedHashMap<>();
    /**
     * Resource bindings waiting to be resolved against loaded assets; each reload turns every
     * entry into a Binding stored in REGISTERED under the same id.
     */
    private static final Map<String, ResourceBinding> RESOURCE_BINDINGS = new LinkedHashMap<>();
    /**
     * Held bindings built from file definitions; on an id clash these replace the REGISTERED entry
     * in candidates.
     */
    private static final Map<String, Binding> FILE_BINDINGS = new LinkedHashMap<>();
    /**
     * The current session per hand; a hand has no entry while no candidate matches it.
     */
    private static final EnumMap<InteractionHand, Session> SESSIONS = new EnumMap<>(InteractionHand.class);
    /**
     * All loaded definitions, ATTACK ones included, sorted by descending priority and then id, so
     * attack and getEditorBinding take the first match.
     */
    private static List<AnimationBinding> definitions = List.of();
    /**
     * REGISTERED and FILE_BINDINGS merged and sorted; this is the scan order for selectBindings.
     */
    private static List<Binding> candidates = List.of();
    /**
     * Drivers active after the last refresh, each with the context it was selected for; refresh
     * compares it with the new set to decide which callbacks to fire.
     */
    private static Map<Driver, Context> activeDrivers = Map.of();
    /**
     * Set only after reloadResources commits, so a failed reload leaves it false and lazy callers
     * retry on their next call.
     */
    private static boolean loaded;

    /**
     * No-op driver used as a sentinel: getDriver and setDriverId treat it as "no driver of its
     * own".
     */
    private static final Driver NONE = (context, perspective, part, transform) -> {
    };

    /**
     * Removes any resource binding with the same id, because reloadResources writes resolved
     * resource bindings over REGISTERED copies and would replace this one.
     */
    public static void register(Binding binding) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        RESOURCE_BINDINGS.remove(binding.id());
        setDriverId(binding);
        REGISTERED.put(binding.id(), binding);
        // reload already ends in rebuildCandidates, so returning here avoids a second rebuild.
        if (loaded) {
            reload();
            return;
        }
        rebuildCandidates();
    }

    /**
     * Only stores the request; the animation is looked up in the assets on the next reload, and
     * that reload throws if the location has no clips.
     */
    public static void registerResource(
            String id,
            ResourceLocation animation,
            int priority,
            AnimationBinding.Hands hands,
            Predicate<Context> active,
            @Nullable Driver driver
    ) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        // The return value is discarded, so this call only matters if it rejects the id by
        // throwing.
        AnimationProcessor.getAnimationId(id);
        RESOURCE_BINDINGS.put(id, new ResourceBinding(animation, priority, hands, active, driver));
        if (loaded) {
            reload();
        }
    }

    /**
     * Stamps the binding id onto clips that have no driver id yet, so getDriver can later find the
     * driver from a clip alone through REGISTERED; a clip that already carries an id keeps it.
     */
    private static void setDriverId(Binding binding) {
        if (binding.driver() == null || binding.driver() == NONE) {
            return;
        }
        if (binding.first() != null && binding.first().getDriverId().isBlank()) {
            binding.first().setDriverId(binding.id());
        }
        if (binding.third() != null && binding.third().getDriverId().isBlank()) {
            binding.third().setDriverId(binding.id());
        }
    }

    /**
     * Also drops a resolved resource binding, since it lives in REGISTERED under the same id. A
     * file binding with that id stays, and existing sessions last until the next refresh selects
     * again.
     */
    public static void unregister(String id) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        RESOURCE_BINDINGS.remove(id);
        REGISTERED.remove(id);
        rebuildCandidates();
    }

    /**
     * Swaps each registered clip for a saved clip with the same perspective and name; if the
     * collection holds two such clips, the later one wins. reloadBindings then reloads from disk.
     */
    public static void refreshSavedClips(Collection<AnimationClip> clips) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        var saved = List.copyOf(clips);
        REGISTERED.replaceAll((id, binding) -> {
            var first = binding.first();
            var third = binding.third();
            for (var clip : saved) {
                if (isSameClip(first, clip)) first = clip;
                if (isSameClip(third, clip)) third = clip;
            }
            return new Binding(
                    binding.id(),
                    binding.priority(),
                    binding.hands(),
                    binding.active(),
                    first,
                    third,
                    binding.driver()
            );
        });
        reloadBindings();
    }

    public static Path getBindingsPath() {
        return AnimationBinding.getBindingsPath();
    }

    /**
     * Logging wrapper around reloadResources: failures are reported instead of thrown and loaded
     * stays false.
     */
    public static void reload() {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        try {
            reloadResources();
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Cannot load animation bindings: {}", exception.getMessage(), exception);
        }
    }

    /**
     * Builds all new state in locals and commits it only after every definition has validated, so
     * a missing animation throws with the previous bindings, sessions and candidates untouched.
     */
    public static void reloadResources() {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        try {
            List<AnimationBinding> definitions = AnimationProcessor.loadBindings();
            var assets = AnimationProcessor.loadAll();
            var fileBindings = new LinkedHashMap<String, Binding>();
            // Works on a copy so a failure partway through leaves REGISTERED as it was.
            var registered = new LinkedHashMap<>(REGISTERED);
            for (var entry : RESOURCE_BINDINGS.entrySet()) {
                // Resolved resource bindings overwrite code bindings that share the key; resolve
                // throws IllegalArgumentException when the location has no clips.
                registered.put(entry.getKey(), entry.getValue().resolve(entry.getKey(), assets));
            }
            for (var entry : registered.entrySet()) {
                var binding = entry.getValue();
                // Every clip is fetched again from the new assets, so edits on disk reach code
                // bindings too.
                var first = reloadClip(binding.first(), assets);
                var third = reloadClip(binding.third(), assets);
                var reloaded = new Binding(
                        binding.id(),
                        binding.priority(),
                        binding.hands(),
                        binding.active(),
                        first,
                        third,
                        binding.driver()
                );
                // reloadClip can return new clip objects, so the driver id is stamped again on
                // them.
                setDriverId(reloaded);
                entry.setValue(reloaded);
            }
            for (var definition : definitions) {
                var clips = assets.get(definition.animation());
                if (clips == null) {
                    throw new IOException("Binding " + definition.id() + ": missing animation " + definition.animation());
                }
                definition.validateTracks(clips);
                // Attack definitions are still validated but stay out of the held bindings; they
                // remain in definitions for attack.
                if (definition.condition() == AnimationBinding.Condition.ATTACK) {
                    continue;
                }
                var first = clips.get(AnimationClip.AnimationPerspective.FIRST_PERSON);
                var third = clips.get(AnimationClip.AnimationPerspective.THIRD_PERSON);
                // The Binding constructor throws if the asset group has neither a first-person nor
                // a third-person clip.
                fileBindings.put(definition.id(), new Binding(
                        definition.id(),
                        definition.priority(),
                        definition.hands(),
                        context -> matchesCondition(definition, context),
                        first,
                        third,
                        NONE
                ));
            }
            // Sessions hold the old Binding instances; clearing them fires cleared on the active
            // drivers, and the next refresh builds fresh sessions.
            clear();
            REGISTERED.clear();
            REGISTERED.putAll(registered);
            // Ties on priority fall back to id, so equal-priority definitions keep a stable order
            // between reloads.
            AnimationBindings.definitions = definitions.stream()
                    .sorted(Comparator.comparingInt(AnimationBinding::priority)
                            .reversed()
                            .thenComparing(AnimationBinding::id))
                    .toList();
            FILE_BINDINGS.clear();
            FILE_BINDINGS.putAll(fileBindings);
        } catch (IOException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
        loaded = true;
        rebuildCandidates();
    }

    /**
     * Looks the clip's asset group up by the id derived from its name. With no group, the existing
     * clip is kept. With a group that lacks this perspective, the result is null, which removes
     * that view from the binding.
     */
    @Nullable
    private static AnimationClip reloadClip(
            @Nullable AnimationClip clip,
            Map<String, Map<AnimationClip.AnimationPerspective, AnimationClip>> assets
    ) {
        if (clip == null) {
            return null;
        }
        var clips = assets.get(AnimationProcessor.getAnimationId(clip.getName()));
        var fresh = clips == null ? clip : clips.get(clip.getPerspective());
        return fresh == null
                ? null
                : AnimationProcessor.RESOLVED_CODEC.encodeValue(fresh).value();
    }

    public static boolean matches(String selector, net.minecraft.world.item.ItemStack stack) {
        return AnimationBinding.matches(selector, stack);
    }

    /**
     * The clip is saved before the binding is written because writeBinding loads the animation to
     * validate tracks. Camera clips are rejected because a Binding only accepts first- and
     * third-person views.
     */
    public static void saveBinding(
            String selector,
            AnimationBinding.Condition condition,
            AnimationBinding.Hands hands,
            AnimationClip clip
    ) throws IOException {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        if (clip.getPerspective() == AnimationClip.AnimationPerspective.CAMERA) {
            throw new IllegalArgumentException("Camera tracks cannot be item bindings");
        }
        AnimationProcessor.save(clip);
        writeBinding(selector, condition, hands, clip.getName());
        refreshSavedClips(List.of(clip));
    }

    /**
     * Binds an animation that already exists on disk, then reloads client bindings and, where
     * present, the server timelines.
     */
    public static void assign(
            String selector,
            AnimationBinding.Condition condition,
            AnimationBinding.Hands hands,
            String animation
    ) throws IOException {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        writeBinding(selector, condition, hands, animation);
        reloadBindings();
    }

    /**
     * Sessions are rebuilt when the selected Binding differs by reference, which is always true
     * after a reload, or when ItemStack.m_41656_ reports a difference between the session's stack
     * and the one now held.
     */
    public static void refresh(LocalPlayer player) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        if (!loaded) {
            reload();
        }

        var selected = selectBindings(player);
        // Captured after the lazy reload, because that reload calls clear and resets
        // activeDrivers.
        var wasActivated = activeDrivers;
        var changed = false;
        for (var hand : InteractionHand.values()) {
            var binding = selected.get(hand);
            var session = SESSIONS.get(hand);
            if (binding == null) {
                // Losing a binding counts as a change only if the hand had a session.
                changed |= session != null;
                SESSIONS.remove(hand);
            } else if (session == null
                    || session.binding != binding
                    || !ItemStack.m_41656_(session.itemStack, player.m_21120_(hand))) {
                changed = true;
                SESSIONS.put(hand, new Session(binding, player.m_21120_(hand)));
            }
        }
        if (changed) {
            // Any session change clears first-person particle state so effects from the previous
            // animation do not linger.
            ParticleViewState.clearFirstPerson();
        }

        var nowActive = collectActiveDrivers(player);
        // A driver is cleared when it is gone or its hand or stack changed, and selected again in
        // the next loop. A driver whose hand and stack are unchanged gets neither callback.
        wasActivated.forEach((driver, context) -> {
            var replacement = nowActive.get(driver);
            if (!isSameSelection(context, replacement)) {
                driver.cleared();
            }
        });
        nowActive.forEach((driver, context) -> {
            if (!isSameSelection(context, wasActivated.get(driver))) {
                driver.selected(context);
            }
        });
        activeDrivers = nowActive;
    }

    /**
     * Calls refresh first so drivers tick against the current selection. Each driver receives the
     * live stack for its hand and a partial tick of 0.
     */
    public static void tick(LocalPlayer player) {
        refresh(player);
        activeDrivers.forEach((driver, context) -> driver.tick(new Context(
                player,
                context.hand(),
                player.m_21120_(context.hand()),
                0F
        )));
        for (var session : SESSIONS.values()) {
            var binding = session.binding;
            session.firstPersonLayers.tick();
            session.thirdPersonLayers.tick();
            // Both queues are consumed each tick, so the queue of the perspective that is not
            // shown is drained and discarded rather than piling up.
            var firstPersonEmissions = session.firstPersonLayers.consumeParticleEmissions();
            var thirdPersonEmissions = session.thirdPersonLayers.consumeParticleEmissions();
            var firstPerson = Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
            // Uses first-person emissions only when the firstPerson flag is set and the binding
            // has a first-person clip; otherwise the third-person ones are previewed.
            var emissions = firstPerson && binding.first() != null
                    ? firstPersonEmissions
                    : thirdPersonEmissions;
            for (var emission : emissions) {
                AnimationEmitterHandler.previewEmitter(
                        firstPerson && binding.first() != null
                                ? AnimationClip.AnimationPerspective.FIRST_PERSON
                                : AnimationClip.AnimationPerspective.THIRD_PERSON,
                        emission.particleEmitter(),
                        emission.transform()
                );
            }
        }
    }

    @Nullable
    public static AnimationClip getClip(HumanoidArm arm, AnimationClip.AnimationPerspective perspective) {
        var session = findSession(arm, perspective);
        return session == null ? null : session.getClip(perspective);
    }

    public static boolean isActive(HumanoidArm arm, AnimationClip.AnimationPerspective perspective) {
        return getClip(arm, perspective) != null;
    }

    /**
     * Returns null when no session covers the part's arm, the session has no clip for this
     * perspective, or the part is missing or disabled at the layers' current frame. Otherwise the
     * sampled transform is passed to the driver, which may change it in place before it is
     * returned.
     */
    @Nullable
    public static AnimationClip.PartTransform sample(
            AnimationClip.AnimationPart part,
            AnimationClip.AnimationPerspective perspective
    ) {
        var player = Minecraft.m_91087_().f_91074_;
        var session = findSession(part, perspective);
        if (session == null || session.getClip(perspective) == null) {
            return null;
        }
        var clip = session.getClip(perspective);
        if (!clip.hasPart(part) || !clip.isPartEnabled(part, session.getLayers(perspective).getCurrentFrame())) {
            return null;
        }
        var transform = session.getLayers(perspective).sample(part);
        // The hand is found by identity with the main-hand session; a two-handed session found
        // through the other arm therefore still reports its own hand.
        var hand = SESSIONS.get(InteractionHand.MAIN_HAND) == session
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        getDriver(session.binding, clip).apply(new Context(
                player,
                hand,
                player.m_21120_(hand),
                Minecraft.m_91087_().m_91296_()
        ), perspective, part, transform);
        return transform;
    }

    /**
     * True only when a session covers the part's arm and its clip for this perspective replaces
     * that part; without a session the answer is false.
     */
    public static boolean shouldReplace(
            AnimationClip.AnimationPart part,
            AnimationClip.AnimationPerspective perspective
    ) {
        var session = findSession(part, perspective);
        var clip = session == null ? null : session.getClip(perspective);
        return clip != null && clip.replaces(part);
    }

    /**
     * Sessions are tried in hand order and the first non-null transform wins, so with an emitter
     * in both hands the main hand's is used.
     */
    @Nullable
    public static AnimationClip.PartTransform sampleEmitter(
            AnimationClip.ParticleEmitter emitter,
            AnimationClip.AnimationPerspective perspective
    ) {
        for (var session : SESSIONS.values()) {
            var transform = session.getLayers(perspective).sampleEmitter(emitter);
            if (transform != null) {
                return transform;
            }
        }
        return null;
    }

    /**
     * Only sends a request for the first ATTACK definition, in priority order, that matches the
     * hand and the held stack; nothing is played locally. Returns false when there is no player,
     * the hand is not usable, or nothing matches.
     */
    public static boolean attack(InteractionHand hand) {
        CoreModules.requireCommonEnabled(CoreModule.ANIMATION);
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null || !WeaponHands.canUseHand(player, hand)) {
            return false;
        }
        if (!loaded) {
            reload();
        }
        for (var definition : definitions) {
            if (definition.condition() == AnimationBinding.Condition.ATTACK
                    && definition.matchesHand(hand)
                    && matches(definition.selector(), player.m_21120_(hand))) {
                CoreNetworking.sendAnimationToServer(
                        new TimelineSync.RequestC2S(definition.id(), hand)
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Does not reset loaded; the next refresh selects again from the current candidates.
     */
    public static void clear() {
        activeDrivers.keySet().forEach(Driver::cleared);
        activeDrivers = Map.of();
        SESSIONS.clear();
    }

    /**
     * With no binding, the driver is found from the clip's driver id, then from any registered
     * binding holding a clip with the same name and perspective, and otherwise NONE.
     */
    public static Driver getDriver(@Nullable AnimationClip clip) {
        return getDriver(null, clip);
    }

    /**
     * The hand comes from the first-person session covering the arm: main hand if that session is
     * the main hand's, otherwise off hand. With no session, the arm is compared with the player's
     * m_5737_. The player is assumed non-null.
     */
    public static Context getContext(HumanoidArm arm) {
        var player = Minecraft.m_91087_().f_91074_;
        var session = findSession(arm, AnimationClip.AnimationPerspective.FIRST_PERSON);
        var hand = session != null && SESSIONS.get(InteractionHand.MAIN_HAND) == session
                ? InteractionHand.MAIN_HAND
                : session != null ? InteractionHand.OFF_HAND : player.m_5737_() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        return new Context(player, hand, player.m_21120_(hand), Minecraft.m_91087_().m_91296_());
    }

    /**
     * Reports how an edited clip is bound: first the highest-priority definition whose animation
     * string equals the clip name, then any registered binding holding the clip, shown as HELD
     * with the held item's selector. Otherwise it suggests a new HELD, EITHER binding with
     * existing set to false.
     */
    public static EditorBinding getEditorBinding(AnimationClip clip) {
        var player = Minecraft.m_91087_().f_91074_;
        // The selector is "empty" when there is no player or m_41619_ is true for the stack from
        // m_21205_; otherwise it is the item's registry key as a string.
        var selector = player == null || player.m_21205_().m_41619_()
                ? "empty"
                : BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_()).toString();
        if (!loaded) {
            reload();
        }
        for (var definition : definitions) {
            var animation = definition.animation();
            if (animation.equals(clip.getName())) {
                return new EditorBinding(
                        definition.selector(),
                        definition.condition(),
                        definition.hands(),
                        true
                );
            }
        }
        for (var binding : REGISTERED.values()) {
            if (isSameClip(binding.first(), clip) || isSameClip(binding.third(), clip)) {
                return new EditorBinding(
                        selector,
                        AnimationBinding.Condition.HELD,
                        binding.hands(),
                        true
                );
            }
        }
        return new EditorBinding(selector, AnimationBinding.Condition.HELD, AnimationBinding.Hands.EITHER, false);
    }

    /**
     * Maps the context's hand to an arm and asks the matching animator which clip drives it;
     * camera perspective has no driven clip.
     */
    @Nullable
    public static AnimationClip getDrivenClip(Context context, AnimationClip.AnimationPerspective perspective) {
        var arm = context.hand() == InteractionHand.MAIN_HAND
                ? context.player().m_5737_()
                : context.player().m_5737_().m_20828_();
        return switch (perspective) {
            case FIRST_PERSON -> FirstPersonAnimator.getAnimationClip(arm);
            case THIRD_PERSON -> ThirdPersonAnimator.getAnimationClip(arm);
            case CAMERA -> null;
        };
    }

    /**
     * An emitter whose rules.hand is "main" or "off" only matches that hand, and a blank value
     * matches either. The first session whose clip yields a sample at time 0 supplies the context;
     * otherwise the main hand with the m_21205_ stack is used.
     */
    public static Context getEmitterContext(
            AnimationClip.ParticleEmitter emitter,
            AnimationClip.AnimationPerspective perspective
    ) {
        var player = Minecraft.m_91087_().f_91074_;
        for (var entry : SESSIONS.entrySet()) {
            if (!emitter.rules.hand.isBlank()
                    && !emitter.rules.hand.equals(
                    entry.getKey() == InteractionHand.MAIN_HAND ? "main" : "off")) {
                continue;
            }
            var clip = entry.getValue().getClip(perspective);
            if (clip != null && clip.sampleEmitterWithLayers(emitter, 0F) != null) {
                return new Context(
                        player,
                        entry.getKey(),
                        player.m_21120_(entry.getKey()),
                        Minecraft.m_91087_().m_91296_()
                );
            }
        }
        return new Context(
                player,
                InteractionHand.MAIN_HAND,
                player.m_21205_(),
                Minecraft.m_91087_().m_91296_()
        );
    }

    public static AnimationClip getOrCreateHeldClip() {
        return getOrCreateHeldClip(AnimationClip.AnimationPerspective.FIRST_PERSON);
    }

    /**
     * Lookup order: the clip already active for the arm from m_5737_, a registered clip whose item
     * whitelist holds the item id, a file binding whose editor selector equals that id, and
     * finally a new clip. The player must be non-null because refresh dereferences it.
     */
    public static AnimationClip getOrCreateHeldClip(AnimationClip.AnimationPerspective perspective) {
        var player = Minecraft.m_91087_().f_91074_;
        refresh(player);
        var existing = getClip(player.m_5737_(), perspective);
        if (existing != null) {
            return existing;
        }

        var itemId = BuiltInRegistries.f_257033_.m_7981_(
                player.m_21205_().m_41720_()
        ).toString();
        for (var binding : REGISTERED.values()) {
            var registered = perspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                    ? binding.first()
                    : binding.third();
            if (registered != null && registered.getItemWhitelist().contains(itemId)) {
                return registered;
            }
        }
        for (var binding : FILE_BINDINGS.values()) {
            var registered = perspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                    ? binding.first()
                    : binding.third();
            // getEditorBinding returns the first definition using the clip's name, so a clip
            // shared by several selectors matches only through that one.
            if (registered != null && getEditorBinding(registered).selector().equals(itemId)) {
                return registered;
            }
        }

        // The new clip is named after the item id with a "_held" suffix, for example
        // "minecraft:iron_sword_held".
        var clip = new AnimationClip(
                itemId + "_held",
                perspective,
                0,
                20F
        );
        clip.createKeyframe(
                0,
                AnimationClip.AnimationPart.LEFT_DISPLAY,
                AnimationClip.AnimationPart.RIGHT_DISPLAY
        );
        // Both grips start in ITEM_ONLY mode.
        for (var arm : HumanoidArm.values()) {
            clip.getGrip(arm).mode = GripSettings.Mode.ITEM_ONLY;
        }
        try {
            // Saving writes it as a HELD, EITHER binding for this item and reloads, so the next
            // refresh picks it up.
            saveBinding(itemId, AnimationBinding.Condition.HELD, AnimationBinding.Hands.EITHER, clip);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return clip;
    }

    /**
     * Reloads client bindings first, then, when an integrated server exists and the common module
     * is on, schedules AttackTimeline::reload through the server's execute instead of running it
     * on the calling thread.
     */
    private static void reloadBindings() {
        reload();
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        if (CoreModules.isCommonEnabled(CoreModule.ANIMATION) && server != null) {
            server.execute(AttackTimeline::reload);
        }
    }

    /**
     * Replaces or adds one entry in the bindings file. An earlier definition with the same
     * selector, condition and hands (highest priority, then id) gives its id and priority;
     * otherwise priority is 100 and the id is built from the selector.
     */
    private static void writeBinding(
            String selector,
            AnimationBinding.Condition condition,
            AnimationBinding.Hands hands,
            String animation
    ) throws IOException {
        var bindings = new ArrayList<>(AnimationBinding.load());
        var previous = AnimationProcessor.loadBindings().stream()
                .filter(binding -> binding.selector().equals(selector)
                        && binding.condition() == condition
                        && binding.hands() == hands)
                .max(Comparator.comparingInt(AnimationBinding::priority)
                        .thenComparing(AnimationBinding::id))
                .orElse(null);
        // Example: "minecraft:iron_sword" with HELD and EITHER gives
        // "turtlecore:items/minecraft/iron_sword/held/either"; "#minecraft:swords" gives a
        // "turtlecore:tags/minecraft/swords/…" id; "empty" gives "turtlecore:empty/held/either".
        var target = selector.equals("empty")
                ? "empty"
                : selector.startsWith("#")
                ? "tags/" + selector.substring(1)
                : "items/" + selector;
        var id = previous == null
                ? "turtlecore:"
                  + target.replace(':', '/')
                  + "/"
                  + condition.name().toLowerCase(Locale.ROOT)
                  + "/"
                  + hands.name().toLowerCase(Locale.ROOT)
                : previous.id();
        animation = AnimationProcessor.getAnimationId(animation);
        var binding = new AnimationBinding(
                id,
                selector,
                condition,
                hands,
                previous == null ? 100 : previous.priority(),
                animation
        );
        // Validation runs before anything is written, so a track mismatch throws and leaves the
        // file unchanged.
        binding.validateTracks(AnimationProcessor.load(animation));
        // The old entry is removed by id and the new one is appended, so a rewritten binding moves
        // to the end of the list.
        bindings.removeIf(entry -> entry.id().equals(id));
        bindings.add(binding);
        AnimationBinding.FILE_CODEC.writeFile(getBindingsPath(), bindings);
    }

    /**
     * Matches by perspective and name, not identity, so a reloaded or saved copy still counts as
     * the same clip; a null expected clip never matches.
     */
    private static boolean isSameClip(@Nullable AnimationClip expected, AnimationClip actual) {
        return expected != null
                && expected.getPerspective() == actual.getPerspective()
                && expected.getName().equals(actual.getName());
    }

    /**
     * File bindings are put last so they replace a registered binding with the same id. Example:
     * priorities 100 for "a", 200 for "b" and 100 for "c" sort as b, a, c.
     */
    private static void rebuildCandidates() {
        var active = new LinkedHashMap<>(REGISTERED);
        active.putAll(FILE_BINDINGS);
        var sorted = new ArrayList<>(active.values());
        sorted.sort(Comparator.comparingInt(Binding::priority)
                .reversed()
                .thenComparing(Binding::id));
        candidates = List.copyOf(sorted);
    }

    /**
     * Checks the selector first. USING needs m_6117_ to be true and m_7655_ to equal the context
     * hand; EMPTY needs m_41619_ on the stack. ATTACK never matches because attack definitions are
     * handled by attack.
     */
    private static boolean matchesCondition(AnimationBinding binding, Context context) {
        if (!matches(binding.selector(), context.stack())) {
            return false;
        }
        return switch (binding.condition()) {
            case ATTACK -> false;
            case HELD -> true;
            case USING -> context.player().m_6117_()
                    && context.player().m_7655_() == context.hand();
            case CROUCHING -> context.player().m_6047_();
            case EMPTY -> context.stack().m_41619_();
        };
    }

    /**
     * A null on either side counts as a change, so a driver that appears or disappears always gets
     * its callback.
     */
    private static boolean isSameSelection(@Nullable Context previous, @Nullable Context next) {
        return previous != null
                && next != null
                && previous.hand() == next.hand()
                && ItemStack.m_41656_(previous.stack(), next.stack());
    }

    /**
     * Keys by identity, and putIfAbsent keeps the first hand's context when one driver serves both
     * hands or both perspectives. NONE can also appear as a key; its callbacks do nothing.
     */
    private static Map<Driver, Context> collectActiveDrivers(LocalPlayer player) {
        Map<Driver, Context> drivers = new IdentityHashMap<>();
        for (var hand : InteractionHand.values()) {
            var session = SESSIONS.get(hand);
            if (session == null) {
                continue;
            }
            // Uses the stack stored in the session, so this context matches what refresh compares
            // against.
            var context = new Context(
                    player,
                    hand,
                    session.itemStack,
                    0F
            );
            if (session.binding.first() != null) {
                drivers.putIfAbsent(getDriver(session.binding, session.binding.first()), context);
            }
            if (session.binding.third() != null) {
                drivers.putIfAbsent(getDriver(session.binding, session.binding.third()), context);
            }
        }
        return drivers;
    }

    /**
     * The arm comes from a LEFT_ or RIGHT_ name prefix. Other parts use the player's m_5737_, or
     * RIGHT when there is no player.
     */
    @Nullable
    private static Session findSession(
            AnimationClip.AnimationPart part,
            AnimationClip.AnimationPerspective perspective
    ) {
        var player = Minecraft.m_91087_().f_91074_;
        var arm = part.name().startsWith("LEFT_")
                ? HumanoidArm.LEFT
                : part.name().startsWith("RIGHT_")
                ? HumanoidArm.RIGHT
                : player == null ? HumanoidArm.RIGHT : player.m_5737_();
        return findSession(arm, perspective);
    }

    /**
     * A session whose clip for this perspective is two-handed answers for either arm; otherwise
     * the arm maps to main hand when it equals m_5737_ and to off hand when it does not.
     */
    @Nullable
    private static Session findSession(
            HumanoidArm arm,
            AnimationClip.AnimationPerspective perspective
    ) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return null;
        }
        for (var session : SESSIONS.values()) {
            var clip = session.getClip(perspective);
            if (clip != null && clip.isTwoHanded()) {
                return session;
            }
        }
        var hand = player.m_5737_() == arm
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        return SESSIONS.get(hand);
    }

    /**
     * Precedence: the binding's own non-NONE driver, then the REGISTERED binding named by the
     * clip's driver id, then the first registered binding holding the same clip, then NONE.
     */
    private static Driver getDriver(@Nullable Binding binding, @Nullable AnimationClip clip) {
        if (binding != null && binding.driver() != null && binding.driver() != NONE) {
            return binding.driver();
        }
        if (clip != null && !clip.getDriverId().isBlank()) {
            var registered = REGISTERED.get(clip.getDriverId());
            // A driver found here may itself be NONE when that binding has no custom driver.
            if (registered != null && registered.driver() != null) {
                return registered.driver();
            }
        }
        if (clip != null) {
            for (var registered : REGISTERED.values()) {
                if (isSameClip(registered.first(), clip)
                        || isSameClip(registered.third(), clip)) {
                    return registered.driver() == null ? NONE : registered.driver();
                }
            }
        }
        return NONE;
    }

    /**
     * Candidates are scanned in priority order and each takes every free hand it accepts and whose
     * active predicate passes, so a higher-priority binding wins a hand for good.
     */
    private static EnumMap<InteractionHand, Binding> selectBindings(LocalPlayer player) {
        var selected = new EnumMap<InteractionHand, Binding>(InteractionHand.class);
        for (var binding : candidates) {
            for (var hand : InteractionHand.values()) {
                if (selected.containsKey(hand)) {
                    continue;
                }
                // MAIN bindings skip the off hand, and any other value except EITHER skips the
                // main hand.
                if (binding.hands() != AnimationBinding.Hands.EITHER
                        && ((binding.hands() == AnimationBinding.Hands.MAIN)
                        == (hand != InteractionHand.MAIN_HAND))) {
                    continue;
                }
                var context = new Context(player, hand, player.m_21120_(hand), 0F);
                if (!binding.active().test(context)) {
                    continue;
                }
                var twoHanded = binding.first() != null && binding.first().isTwoHanded()
                        || binding.third() != null && binding.third().isTwoHanded();
                // A two-handed binding only applies while no hand is taken yet and then claims the rest.
                if (twoHanded && !selected.isEmpty()) {
                    continue;
                }
                selected.put(hand, binding);
                if (twoHanded) {
                    break;
                }
            }
            // After a two-handed binding is placed, no lower candidate is tried; the other hand
            // keeps no entry, and findSession routes both arms to the two-handed session.
            if (selected.values().stream().anyMatch(value -> value.first() != null && value.first().isTwoHanded()
                    || value.third() != null && value.third().isTwoHanded())) {
                break;
            }
        }
        return selected;
    }

    /**
     * State passed to predicates and drivers; partialTick is 0 for tick-time contexts and the
     * client's current value during sampling.
     */
    public record Context(
            LocalPlayer player,
            InteractionHand hand,
            net.minecraft.world.item.ItemStack stack,
            float partialTick
    ) {
    }

    /**
     * Custom behaviour for a binding. apply may change the sampled transform in place; selected,
     * tick and cleared follow the lifecycle that refresh and tick drive.
     */
    @FunctionalInterface
    public interface Driver {
        void apply(
                Context context,
                AnimationClip.AnimationPerspective perspective,
                AnimationClip.AnimationPart part,
                AnimationClip.PartTransform transform
        );

        default void selected(Context context) {
        }

        default void tick(Context context) {
        }

        default void cleared() {
        }

        /**
         * By default only the "using" signal is known: 1 while m_6117_ is true and m_7655_ equals
         * the context hand, 0 otherwise.
         */
        default double sampleSignal(Context context, String signal) {
            return signal.equals("using")
                    && context.player().m_6117_()
                    && context.player().m_7655_() == context.hand()
                    ? 1D
                    : 0D;
        }

        /**
         * Default returns the matrix it was given unchanged.
         */
        default Matrix4f getEmitterMatrix(
                Context context,
                AnimationClip clip,
                AnimationClip.ParticleEmitter emitter,
                Matrix4f matrix
        ) {
            return matrix;
        }

        default boolean isVisible(
                Context context,
                AnimationClip.AnimationPart part
        ) {
            return true;
        }

        /**
         * Default builds the matrix from the transform alone and ignores swing and equip progress.
         */
        default Matrix4f createMatrix(
                Context context,
                AnimationClip.AnimationPart part,
                AnimationClip.PartTransform transform,
                float swingProgress,
                float equippedProgress
        ) {
            return GripTransforms.createTransformMatrix(transform);
        }
    }

    /**
     * Pairs up to one clip per view with its selection rules; refresh compares instances by
     * reference, so building a new one starts a new session.
     */
    public record Binding(
            String id,
            int priority,
            AnimationBinding.Hands hands,
            Predicate<Context> active,
            @Nullable AnimationClip first,
            @Nullable AnimationClip third,
            @Nullable Driver driver
    ) {
        /**
         * Requires a nonblank id of at most 256 characters, at least one clip, and each clip in
         * its matching slot; a third-person clip in first throws.
         */
        public Binding {
            if (id == null || id.isBlank() || id.length() > 256) {
                throw new IllegalArgumentException("Binding needs a nonblank id of at most 256 characters");
            }
            AnimationProcessor.getAnimationId(id);
            Objects.requireNonNull(hands);
            Objects.requireNonNull(active);
            if (first == null && third == null
                    || first != null && first.getPerspective() != AnimationClip.AnimationPerspective.FIRST_PERSON
                    || third != null && third.getPerspective() != AnimationClip.AnimationPerspective.THIRD_PERSON) {
                throw new IllegalArgumentException("Binding needs at least one matching item view");
            }
        }
    }

    private record ResourceBinding(
            ResourceLocation animation,
            int priority,
            AnimationBinding.Hands hands,
            Predicate<Context> active,
            @Nullable Driver driver
    ) {
        /**
         * Looks the clips up by the location's string form and takes both views, either of which
         * may be null; the Binding constructor rejects a group that has neither.
         */
        Binding resolve(
                String id,
                Map<String, Map<AnimationClip.AnimationPerspective, AnimationClip>> assets
        ) {
            var clips = assets.get(this.animation.toString());
            if (clips == null) {
                throw new IllegalArgumentException(
                        "Binding " + id + ": missing animation " + this.animation
                );
            }
            return new Binding(
                    id,
                    this.priority,
                    this.hands,
                    this.active,
                    clips.get(AnimationClip.AnimationPerspective.FIRST_PERSON),
                    clips.get(AnimationClip.AnimationPerspective.THIRD_PERSON),
                    this.driver
            );
        }

        @Nullable
        public Driver driver() {
            return driver;
        }
    }

    /**
     * existing is true when a definition or registered binding already uses the clip.
     */
    public record EditorBinding(
            String selector,
            AnimationBinding.Condition condition,
            AnimationBinding.Hands hands,
            boolean existing
    ) {
    }

    /**
     * Play state for one hand: the Binding it was created for and a stack taken at creation, both
     * compared by refresh, plus one layer stack per view.
     */
    private static final class Session {
        final Binding binding;
        final net.minecraft.world.item.ItemStack itemStack;
        final AnimationLayers firstPersonLayers = new AnimationLayers(
                AnimationClip.AnimationPerspective.FIRST_PERSON,
                null
        );
        final AnimationLayers thirdPersonLayers = new AnimationLayers(
                AnimationClip.AnimationPerspective.THIRD_PERSON,
                null
        );

        Session(
                Binding binding,
                net.minecraft.world.item.ItemStack itemStack
        ) {
            this.binding = binding;
            // Keeps the m_41777_ result rather than the live stack, so later comparisons in
            // refresh are against the stack as it was at selection.
            this.itemStack = itemStack.m_41777_();
            // A view the binding lacks is given a null base.
            firstPersonLayers.setBase(binding.first());
            thirdPersonLayers.setBase(binding.third());
        }

        @Nullable
        AnimationClip getClip(AnimationClip.AnimationPerspective perspective) {
            // Any perspective other than first person, camera included, reads the third-person
            // clip.
            return perspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                    ? binding.first()
                    : binding.third();
        }

        AnimationLayers getLayers(AnimationClip.AnimationPerspective perspective) {
            return perspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                    ? firstPersonLayers
                    : thirdPersonLayers;
        }
    }
}
