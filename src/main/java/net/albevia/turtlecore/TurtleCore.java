/*
 * Bootstraps the mod when the loader constructs it. The constructor logs the module state,
 * registers one config spec per config type and hooks the content registers to the mod bus. It
 * then registers listeners on the Forge bus, some of them only when their module is enabled.
 * Registering this instance on the mod bus routes the three @SubscribeEvent methods below, which
 * run later. Common setup queues effect work, attribute modification gives living entity types the
 * custom attributes, and data gathering adds the generators.
 */
package net.albevia.turtlecore;

import java.util.concurrent.CompletableFuture;

import com.mojang.logging.LogUtils;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.registries.RegistryObject;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.block.CoreBlocks;
import net.albevia.turtlecore.client.CoreClientBootstrap;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.config.TurtleCommonConfig;
import net.albevia.turtlecore.config.TurtleServerConfig;
import net.albevia.turtlecore.datagen.CoreBlockStateProvider;
import net.albevia.turtlecore.datagen.CoreBlockTagProvider;
import net.albevia.turtlecore.datagen.CoreDamageTypeTagProvider;
import net.albevia.turtlecore.datagen.CoreDataPackProvider;
import net.albevia.turtlecore.datagen.CoreItemModelProvider;
import net.albevia.turtlecore.datagen.CoreItemTagProvider;
import net.albevia.turtlecore.datagen.CoreParticleProvider;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.enchantment.CoreEnchantments;
import net.albevia.turtlecore.entity.CoreEntities;
import net.albevia.turtlecore.event.CombatPolicyEvents;
import net.albevia.turtlecore.event.CoreEvents;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.particle.CoreParticles;
import net.albevia.turtlecore.resource.VanillaResources;
import net.albevia.turtlecore.spell.action.SpellStatusRules;

/** The mod's start: configs, registries, networking and listeners, each gated by its module. */
@Mod("turtlecore")
public final class TurtleCore {
    public TurtleCore() {
        LogUtils.getLogger().info("TurtleCore modules: common={}, enabled={}, combat_policies={}",
                CoreModules.getCommonModules(), CoreModules.getEnabledModules(), CoreModules.getCombatPolicies());
        // The same bus later receives this instance, so content registration and the lifecycle
        // handlers below share one bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, TurtleClientConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TurtleCommonConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TurtleServerConfig.SPEC);

        // Each register attaches itself only when its module is enabled.
        CoreBlocks.register(modEventBus);
        CoreItems.register(modEventBus);
        CoreEntities.register(modEventBus);
        CoreParticles.register(modEventBus);
        CoreEffects.register(modEventBus);
        CoreEnchantments.register(modEventBus);
        CoreAttributes.register(modEventBus);
        CoreNetworking.register();

        // Needed for the instance methods below; without it, common setup, attribute modification
        // and data gathering events never reach them.
        modEventBus.register(this);
        // Passing a class registers its static @SubscribeEvent methods on the game bus; these two
        // are registered whatever modules are on.
        MinecraftForge.EVENT_BUS.register(CoreEvents.class);
        MinecraftForge.EVENT_BUS.register(CombatPolicyEvents.class);
        // Spell status rules listen only when SPELLS is in the enabled common modules.
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            MinecraftForge.EVENT_BUS.register(SpellStatusRules.class);
        }
        if (CoreModules.isCommonEnabled(CoreModule.RESOURCES)) {
            VanillaResources.register();
        }
        // The client bootstrap runs only on a physical client, so a dedicated server never calls
        // into it.
        if (FMLLoader.getDist().isClient()) {
            CoreClientBootstrap.register();
        }
    }

    @SubscribeEvent
    public void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers both tasks to the main thread after the parallel setup phase; both
        // are skipped when STATUS_EFFECTS is off.
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            event.enqueueWork(CoreEffects::registerFireTypes);
            event.enqueueWork(CoreEffects::attachAttributeModifiers);
        }
    }

    /** Every living entity type carries the custom attributes. */
    @SubscribeEvent
    public void onAttributeModification(EntityAttributeModificationEvent event) {
        // CoreAttributes attaches its register only under the same module, so this guard keeps the
        // loop from reading attributes that were never registered.
        if (!CoreModules.isCommonEnabled(CoreModule.ATTRIBUTES)) return;
        // Every type the event offers gets every entry of the register; with 3 types and 2 entries
        // that makes 6 add calls.
        for (EntityType<? extends net.minecraft.world.entity.LivingEntity> type : event.getTypes()) {
            for (RegistryObject<Attribute> attribute : CoreAttributes.ATTRIBUTES.getEntries()) {
                event.add(type, attribute.get());
            }
        }
    }

    @SubscribeEvent
    public void onGatherData(GatherDataEvent event) {
        // addProvider with a false flag skips the provider. The server flag gates the data-pack
        // and tag providers, and the client flag gates block states, item models and particles.
        DataGenerator generator = event.getGenerator();
        PackOutput output = generator.getPackOutput();
        ExistingFileHelper files = event.getExistingFileHelper();
        CompletableFuture<HolderLookup.Provider> lookup = event.getLookupProvider();
        boolean client = event.includeClient();
        boolean server = event.includeServer();
        // Created first because the damage-type tag provider needs its registry provider; the
        // other tag providers take the event's lookup directly.
        CoreDataPackProvider dataPack = generator.addProvider(server, new CoreDataPackProvider(output, lookup));
        generator.addProvider(server, new CoreDamageTypeTagProvider(output, dataPack.getRegistryProvider(), files));
        generator.addProvider(server, new CoreBlockTagProvider(output, lookup, files));
        generator.addProvider(server, new CoreItemTagProvider(output, lookup, files));
        // Model files are written under the namespace turtlecore, the same id the @Mod annotation
        // gives.
        generator.addProvider(client, new CoreBlockStateProvider(output, "turtlecore", files));
        generator.addProvider(client, new CoreItemModelProvider(output, "turtlecore", files));
        generator.addProvider(client, new CoreParticleProvider(output, files));
    }
}
