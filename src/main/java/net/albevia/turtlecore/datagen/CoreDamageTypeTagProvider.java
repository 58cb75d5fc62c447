/*
 * Fills damage type tags for the turtlecore namespace. Two vanilla tags receive the mod's own
 * types, and the three combat category tags declared on CombatHandler receive a mix of vanilla and
 * mod damage types. The categories are not exclusive: the three mod fire types are both magic and
 * periodic, bleed is both physical and periodic, and frozen is only magic. The mod keys come from
 * CoreDamageSources and must match the ones registered by CoreDataPackProvider.
 */
package net.albevia.turtlecore.datagen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.DamageTypeTagsProvider;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.albevia.turtlecore.combat.CombatHandler;
import net.albevia.turtlecore.combat.CoreDamageSources;

public final class CoreDamageTypeTagProvider extends DamageTypeTagsProvider {
    public CoreDamageTypeTagProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider,
                                     ExistingFileHelper existingFileHelper) {
        super(output, lookupProvider, "turtlecore", existingFileHelper);
    }

    @Override
    protected void m_6577_(HolderLookup.Provider lookupProvider) {
        // Bleed joins the first vanilla tag alongside the fire types but is left out of the
        // second.
        this.m_206424_(DamageTypeTags.f_268490_)
                .m_211101_(CoreDamageSources.BLEED_DAMAGE, CoreDamageSources.FIRE_DAMAGE,
                        CoreDamageSources.SOUL_FIRE_DAMAGE, CoreDamageSources.HOLY_FIRE_DAMAGE);
        this.m_206424_(DamageTypeTags.f_268745_)
                .m_211101_(CoreDamageSources.FIRE_DAMAGE,
                        CoreDamageSources.SOUL_FIRE_DAMAGE, CoreDamageSources.HOLY_FIRE_DAMAGE);
        this.m_206424_(CombatHandler.MAGIC_DAMAGE)
                .m_211101_(DamageTypes.f_268515_,
                        DamageTypes.f_268530_,
                        DamageTypes.f_268679_,
                        DamageTypes.f_268684_,
                        DamageTypes.f_268556_,
                        DamageTypes.f_268641_,
                        DamageTypes.f_268482_,
                        DamageTypes.f_268493_,
                        DamageTypes.f_268631_,
                        DamageTypes.f_268468_,
                        DamageTypes.f_268546_,
                        DamageTypes.f_268434_,
                        CoreDamageSources.FIRE_DAMAGE,
                        CoreDamageSources.SOUL_FIRE_DAMAGE,
                        CoreDamageSources.HOLY_FIRE_DAMAGE,
                        CoreDamageSources.FROZEN_DAMAGE);

        // Every vanilla type listed here also appears in the magic tag above.
        this.m_206424_(CombatHandler.PERIODIC_DAMAGE)
                .m_211101_(DamageTypes.f_268468_,
                        DamageTypes.f_268631_,
                        DamageTypes.f_268546_,
                        DamageTypes.f_268434_,
                        DamageTypes.f_268493_,
                        CoreDamageSources.BLEED_DAMAGE,
                        CoreDamageSources.FIRE_DAMAGE,
                        CoreDamageSources.SOUL_FIRE_DAMAGE,
                        CoreDamageSources.HOLY_FIRE_DAMAGE);

        // None of these types appears in the magic tag, and bleed is the only mod type among them.
        this.m_206424_(CombatHandler.PHYSICAL_DAMAGE)
                .m_211101_(DamageTypes.f_268464_,
                        DamageTypes.f_268566_,
                        DamageTypes.f_268511_,
                        DamageTypes.f_268534_,
                        DamageTypes.f_268739_,
                        DamageTypes.f_268714_,
                        DamageTypes.f_268425_,
                        DamageTypes.f_268656_,
                        DamageTypes.f_268440_,
                        DamageTypes.f_268565_,
                        DamageTypes.f_268448_,
                        DamageTypes.f_268671_,
                        DamageTypes.f_268576_,
                        DamageTypes.f_268659_,
                        DamageTypes.f_268526_,
                        DamageTypes.f_268513_,
                        DamageTypes.f_268669_,
                        DamageTypes.f_268585_,
                        DamageTypes.f_268469_,
                        CoreDamageSources.BLEED_DAMAGE);
    }
}
