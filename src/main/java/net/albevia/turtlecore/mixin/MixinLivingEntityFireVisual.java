/*
 * Stores an optional fire visual type on every living entity as a synced string entry, exposed
 * through IFireVisualEntity. The empty string means no type: the getter maps it to null and the
 * setter maps null to it, so the stored value is never null. The entry is defined in
 * defineSynchedData, and both accessors depend on it existing.
 */
package net.albevia.turtlecore.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.api.IFireVisualEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityFireVisual implements IFireVisualEntity {
    /**
     * Created once, statically, for LivingEntity, so every subclass shares this single data slot.
     */
    @Unique private static final EntityDataAccessor<String> turtlecore$FIRE_VISUAL =
            SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135030_);

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void turtlecore$defineFireVisualData(CallbackInfo ci) {
        ((LivingEntity) (Object) this).m_20088_().m_135372_(turtlecore$FIRE_VISUAL, "");
    }

    @Override
    public @Nullable ResourceLocation getFireVisualType() {
        String raw = ((LivingEntity) (Object) this).m_20088_().m_135370_(turtlecore$FIRE_VISUAL);
        // The string was written with ResourceLocation.toString by the setter, so it parses back
        // with m_135820_ into an equal location.
        return raw.isEmpty() ? null : ResourceLocation.m_135820_(raw);
    }

    @Override
    public void setFireVisualType(@Nullable ResourceLocation effectType) {
        ((LivingEntity) (Object) this).m_20088_()
                .m_135381_(turtlecore$FIRE_VISUAL, effectType == null ? "" : effectType.toString());
    }
}
