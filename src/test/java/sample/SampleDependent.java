package sample;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.module.CombatPolicies;
import net.albevia.turtlecore.module.CombatPolicy;

/** A dependent mod's class, scanned by ModuleDetectorTest: it uses the party API. */
@CombatPolicies({CombatPolicy.ARMOR, CombatPolicy.HEALING})
public class SampleDependent {
    public static void accept(ServerPlayer player, UUID leader) {
        Parties.acceptInvite(player, leader, player.m_20194_());
    }
}
