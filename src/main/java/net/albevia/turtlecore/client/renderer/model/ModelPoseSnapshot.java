/*
 * Saves and restores the pose, per-axis scale, visibility and skip-draw flag of each model part
 * reachable from an entity model, so that a model can be changed and then put back. Parts come
 * from a hierarchical model's root and from ModelPart fields found by reflection, with duplicates
 * removed by identity. push and restore keep a per-model stack of snapshots in a weak map, so
 * calls must nest: each restore undoes the latest unmatched push for that model, and clear unwinds
 * every stack.
 */
package net.albevia.turtlecore.client.renderer.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public final class ModelPoseSnapshot {
    /**
     * Weak keys let the map drop the stacks of models that are no longer referenced elsewhere.
     */
    private static final Map<EntityModel<?>, Deque<ModelPoseSnapshot>> SCOPES = new WeakHashMap<>();
    // Accessible, non-static ModelPart fields declared across a model's class hierarchy.
    private static final ClassValue<List<Field>> MODEL_FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> current = type; current != null && EntityModel.class.isAssignableFrom(current); current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())
                            && ModelPart.class.isAssignableFrom(field.getType())
                            && field.trySetAccessible()) {
                        fields.add(field);
                    }
                }
            }
            return List.copyOf(fields);
        }
    };

    private final List<PartSnapshot> partSnapshots;

    private ModelPoseSnapshot(List<PartSnapshot> partSnapshots) {
        this.partSnapshots = partSnapshots;
    }

    public static ModelPoseSnapshot capture(EntityModel<?> entityModel) {
        List<PartSnapshot> snapshots = new ArrayList<>();
        for (ModelPart modelPart : findModelParts(entityModel)) {
            snapshots.add(new PartSnapshot(modelPart, modelPart.m_171308_(),
                    modelPart.f_233553_, modelPart.f_233554_, modelPart.f_233555_,
                    modelPart.f_104207_, modelPart.f_233556_));
        }
        // Each snapshot holds the same ModelPart objects it captured, so apply writes straight
        // back into the live model.
        return new ModelPoseSnapshot(List.copyOf(snapshots));
    }

    public void apply() {
        for (PartSnapshot partSnapshot : partSnapshots) {
            partSnapshot.modelPart.m_171322_(partSnapshot.partPose);
            partSnapshot.modelPart.f_233553_ = partSnapshot.xScale;
            partSnapshot.modelPart.f_233554_ = partSnapshot.yScale;
            partSnapshot.modelPart.f_233555_ = partSnapshot.zScale;
            partSnapshot.modelPart.f_104207_ = partSnapshot.visible;
            partSnapshot.modelPart.f_233556_ = partSnapshot.skipDraw;
        }
    }

    public static void push(EntityModel<?> entityModel) {
        // Each push goes on top of earlier captures for this model, so nested pushes are undone in
        // reverse order.
        SCOPES.computeIfAbsent(entityModel, ignored -> new ArrayDeque<>()).push(capture(entityModel));
    }

    public static void restore(EntityModel<?> entityModel) {
        Deque<ModelPoseSnapshot> scopes = SCOPES.get(entityModel);
        // A restore with no matching push does nothing. Empty stacks are removed, so the map holds
        // only models with pending snapshots.
        if (scopes == null || scopes.isEmpty()) {
            return;
        }
        scopes.pop().apply();
        if (scopes.isEmpty()) {
            SCOPES.remove(entityModel);
        }
    }

    public static void clear() {
        for (Deque<ModelPoseSnapshot> scopes : SCOPES.values()) {
            // Popping newest first means the oldest snapshot is applied last. Each model is left
            // as it was before its first push.
            while (!scopes.isEmpty()) {
                scopes.pop().apply();
            }
        }
        SCOPES.clear();
    }

    private static List<ModelPart> findModelParts(EntityModel<?> entityModel) {
        // An identity set captures a part once even if it is reached through both the root and a
        // field, or through two fields. It does not rely on equals.
        Set<ModelPart> modelParts = Collections.newSetFromMap(new IdentityHashMap<>());
        if (entityModel instanceof HierarchicalModel<?> hierarchicalModel) {
            hierarchicalModel.m_142109_().m_171331_().forEach(modelParts::add);
        }
        for (Field field : MODEL_FIELDS.get(entityModel.getClass())) {
            try {
                if (field.get(entityModel) instanceof ModelPart modelPart) {
                    modelPart.m_171331_().forEach(modelParts::add);
                }
            } catch (IllegalAccessException failure) {
                // These fields already passed trySetAccessible. The checked exception is rethrown
                // as an unchecked one.
                throw new IllegalStateException("Cannot capture model part " + field, failure);
            }
        }
        return List.copyOf(modelParts);
    }

    private record PartSnapshot(ModelPart modelPart, PartPose partPose, float xScale, float yScale,
                                float zScale, boolean visible, boolean skipDraw) {
    }
}
