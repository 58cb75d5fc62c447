/*
 * Registers four resource handlers in ResourceRegistry under minecraft-namespace ids, and offers
 * static XP helpers that route through ResourceTransactions. Each handler reports a current and
 * maximum amount and applies spends and gains with clamping. Each spend and gain returns the
 * change measured after the write rather than the amount requested, so callers learn how much
 * actually moved. register first calls CoreModules.requireCommonEnabled for RESOURCES.
 * canAffordExperience and spendExperience both build their cost through quoteExperience, so
 * checking and paying use the same quote.
 */
package net.albevia.turtlecore.resource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.util.experience.SpendXpC2S;

/**
 * Default vanilla resource adapters and XP convenience helpers.
 */
public final class VanillaResources {
    /** Canonical vanilla health resource id. */
    public static final ResourceLocation HEALTH = new ResourceLocation("minecraft", "health");

    /** Canonical vanilla hunger resource id. */
    public static final ResourceLocation HUNGER = new ResourceLocation("minecraft", "hunger");

    /** Canonical vanilla saturation resource id. */
    public static final ResourceLocation SATURATION = new ResourceLocation("minecraft", "saturation");

    /** Canonical vanilla experience-points resource id. */
    public static final ResourceLocation EXPERIENCE_POINTS = new ResourceLocation("minecraft", "experience_points");

    /**
     * Registers vanilla resource adapters in {@link ResourceRegistry}.
     */
    public static void register() {
        CoreModules.requireCommonEnabled(CoreModule.RESOURCES);
        ResourceRegistry.register(HEALTH, new ResourceHandler() {
            @Override
            public double getCurrentAmount(ServerPlayer player) {
                return player.m_21223_();
            }

            @Override
            public double getMaximumAmount(ServerPlayer player) {
                return player.m_21233_();
            }

            @Override
            public double spend(ServerPlayer player, double amount, ResourceContext context) {
                float before = player.m_21223_();
                // Clamps at zero before the float cast: with 5 before and 8 requested, the value
                // becomes 0 and 5 is returned.
                player.m_21153_((float) Math.max(0.0D, before - amount));
                return before - player.m_21223_();
            }

            @Override
            public double gain(ServerPlayer player, double amount, ResourceContext context) {
                float before = player.m_21223_();
                // Capping at Float.MAX_VALUE keeps the float cast finite, since a larger double
                // would become infinity. The result is measured after the call, so any limit
                // applied inside m_5634_ shows up in the returned amount.
                player.m_5634_((float) Math.min(Float.MAX_VALUE, amount));
                return player.m_21223_() - before;
            }

            @Override
            public void restore(ServerPlayer player, double amount, ResourceContext context) {
                // Writes the amount exactly as given, with no clamping, so callers must pass a
                // previously read value.
                player.m_21153_((float) amount);
            }

            @Override
            public double getAmountTolerance(double amount) {
                return getFloatTolerance(amount);
            }
        });

        ResourceRegistry.register(HUNGER, new ResourceHandler() {
            @Override
            public double getCurrentAmount(ServerPlayer player) {
                return player.m_36324_().m_38702_();
            }

            @Override
            public double getMaximumAmount(ServerPlayer player) {
                // Hunger uses a fixed ceiling of 20 rather than a per-player value.
                return 20.0D;
            }

            @Override
            public double normalizeAmount(double amount) {
                // Rounding up treats a fractional request as a whole point, so 2.3 becomes 3.
                return Math.ceil(ResourceHandler.super.normalizeAmount(amount));
            }

            @Override
            public double spend(ServerPlayer player, double amount, ResourceContext context) {
                FoodData foodData = player.m_36324_();
                int before = foodData.m_38702_();
                // The (int) cast truncates the amount. With 6 before and 10 requested, the level
                // becomes 0 and 6 is returned.
                foodData.m_38705_(Math.max(0, before - (int) amount));
                return before - foodData.m_38702_();
            }

            @Override
            public double gain(ServerPlayer player, double amount, ResourceContext context) {
                FoodData foodData = player.m_36324_();
                int before = foodData.m_38702_();
                // Caps the result at 20. With 18 before and 5 requested, after is 20 and 2 is
                // returned.
                int after = (int) Math.min(20.0D, before + amount);
                // Taking the larger of before and after means a negative amount never lowers
                // hunger.
                foodData.m_38705_(Math.max(before, after));
                return foodData.m_38702_() - before;
            }

            @Override
            public void restore(ServerPlayer player, double amount, ResourceContext context) {
                player.m_36324_().m_38705_((int) amount);
            }
        });

        ResourceRegistry.register(SATURATION, new ResourceHandler() {
            @Override
            public double getCurrentAmount(ServerPlayer player) {
                return player.m_36324_().m_38722_();
            }

            @Override
            public double getMaximumAmount(ServerPlayer player) {
                // The ceiling for saturation is the current food level, so it changes as hunger
                // changes.
                return player.m_36324_().m_38702_();
            }

            @Override
            public double spend(ServerPlayer player, double amount, ResourceContext context) {
                FoodData foodData = player.m_36324_();
                float before = foodData.m_38722_();
                // Clamped at zero, the same way as health.
                foodData.m_38717_((float) Math.max(0.0D, before - amount));
                return before - foodData.m_38722_();
            }

            @Override
            public double gain(ServerPlayer player, double amount, ResourceContext context) {
                FoodData foodData = player.m_36324_();
                float before = foodData.m_38722_();
                // Saturation never exceeds the current food level
                foodData.m_38717_((float) Math.max(before, Math.min(foodData.m_38702_(), before + amount)));
                return foodData.m_38722_() - before;
            }

            @Override
            public void restore(ServerPlayer player, double amount, ResourceContext context) {
                player.m_36324_().m_38717_((float) amount);
            }

            @Override
            public double getAmountTolerance(double amount) {
                return getFloatTolerance(amount);
            }
        });

        ResourceRegistry.register(EXPERIENCE_POINTS, new ResourceHandler() {
            @Override
            public double getCurrentAmount(ServerPlayer player) {
                return getExperiencePoints(player);
            }

            @Override
            public double getMaximumAmount(ServerPlayer player) {
                // Experience has no fixed cap, so NaN is returned in place of a number.
                return Double.NaN;
            }

            @Override
            public double normalizeAmount(double amount) {
                return Math.ceil(ResourceHandler.super.normalizeAmount(amount));
            }

            @Override
            public double spend(ServerPlayer player, double amount, ResourceContext context) {
                double before = getExperiencePoints(player);
                // Limits the request to the points held and to Integer.MAX_VALUE, so the int cast
                // and the negation stay in range. With 30 held and 50 requested, 30 is removed.
                int requested = (int) Math.min(amount, Math.min(Integer.MAX_VALUE, before));
                player.m_6756_(-requested);
                return before - getExperiencePoints(player);
            }

            @Override
            public double gain(ServerPlayer player, double amount, ResourceContext context) {
                double before = getExperiencePoints(player);
                // The headroom is computed in long arithmetic, so subtracting f_36079_ from
                // Integer.MAX_VALUE cannot overflow before the result is compared with the
                // requested amount.
                int requested = (int) Math.min(amount, (long) Integer.MAX_VALUE - player.f_36079_);
                player.m_6756_(requested);
                return getExperiencePoints(player) - before;
            }

            @Override
            public Runnable createRollback(ServerPlayer player, double amount, ResourceContext context) {
                // Snapshots all four values when the rollback is created, which must happen before
                // the change. The returned Runnable writes them back verbatim.
                int totalExperience = player.f_36079_;
                int experienceLevel = player.f_36078_;
                float experienceProgress = player.f_36080_;
                int score = player.m_36344_();
                return () -> {
                    player.f_36079_ = totalExperience;
                    player.f_36078_ = experienceLevel;
                    player.f_36080_ = experienceProgress;
                    player.m_36397_(score);
                };
            }
        });
    }

    /**
     * Grants experience points to the player.
     */
    public static void grantExperience(ServerPlayer player, int amount) {
        // Zero and negative grants are ignored rather than quoted.
        if (amount <= 0) {
            return;
        }

        ResourceTransactions.gain(player, EXPERIENCE_POINTS, amount, ResourceContext.system());
    }

    /**
     * Checks whether the requested experience cost can be paid immediately.
     */
    public static boolean canAffordExperience(ServerPlayer player, int amount) {
        // Negative costs are rejected, and a zero cost is affordable without any quote.
        if (amount < 0) {
            return false;
        }

        if (amount == 0) {
            return true;
        }

        return ResourceTransactions.canAfford(player, quoteExperience(player, amount));
    }

    /**
     * Spends XP immediately through resource transactions.
     */
    public static boolean spendExperience(ServerPlayer player, int amount) {
        if (amount < 0) {
            return false;
        }

        if (amount == 0) {
            return true;
        }

        // Passes through the success flag of the spend result. A negative amount fails and zero
        // succeeds without touching XP.
        return ResourceTransactions.spend(player, quoteExperience(player, amount)).success();
    }

    /**
     * Sends a server request to spend XP from the client context.
     */
    public static void requestExperienceSpend(int amount) {
        // Non-positive requests are dropped on the client, so no SpendXpC2S packet is sent for
        // them.
        if (amount <= 0) {
            return;
        }

        CoreNetworking.sendToServer(new SpendXpC2S(amount));
    }

    private static ResourceQuote quoteExperience(ServerPlayer player, int amount) {
        // Quotes with ResourceContext.system(), the same context grantExperience uses.
        return ResourceTransactions.quoteCost(player, EXPERIENCE_POINTS, amount, 0.0D, ResourceContext.system());
    }

    private static double getExperiencePoints(ServerPlayer player) {
        // Levels below zero are treated as level 0.
        double level = Math.max(0, player.f_36078_);
        double levelXp;

        // Piecewise total for whole levels. Level 10 gives 100 + 60 = 160.
        if (level <= 16.0D) {
            levelXp = (level * level) + (6.0D * level);
        } else if (level <= 31.0D) {
            // Level 20 gives (2000 - 1620 + 720) / 2 = 550.
            levelXp = ((5.0D * level * level) - (81.0D * level) + 720.0D) / 2.0D;
        } else {
            // Level 40 gives (14400 - 13000 + 4440) / 2 = 2920.
            levelXp = ((9.0D * level * level) - (325.0D * level) + 4440.0D) / 2.0D;
        }

        // Adds f_36080_ times m_36323_, rounded to a whole number, on top of the points for whole
        // levels.
        return levelXp + Math.round((double) player.f_36080_ * player.m_36323_());
    }

    private static double getFloatTolerance(double amount) {
        // Tolerance floor of 1e-6. For an amount of 1 the float ulp (about 1.2e-7) is smaller, so
        // 1e-6 is used. For 20 the ulp (about 1.9e-6) is larger and wins.
        double roundingTolerance = 1.0D / Math.pow(10.0D, 6.0D);
        return Math.max(roundingTolerance, Math.ulp((float) amount));
    }
}
