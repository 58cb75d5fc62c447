// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    @Nullable
    public UUID m_21805_() { return ownerUUID; }

    public void m_21816_(@Nullable UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public boolean m_21824_() { return tame; }

    public void m_7105_(boolean tame) { this.tame = tame; }

    public void m_21828_(Player player) {
        m_7105_(true);
        // The game's method also fires the tame-animal advancement trigger for a server player;
        // this stub only sets the flag and owner.
        m_21816_(player.m_20148_());
    }

    public boolean m_21830_(LivingEntity entity) { return ownerUUID != null && ownerUUID.equals(entity.m_20148_()); }

    public void m_21839_(boolean orderedToSit) { this.orderedToSit = orderedToSit; }

    @Nullable
    public LivingEntity m_269323_() { return ownerUUID == null ? null : m_9236_().m_46003_(ownerUUID); }

    @Override
    public boolean m_7307_(Entity other) {
        if (tame) {
            LivingEntity owner = m_269323_();
            if (other == owner) return true;
            if (owner != null) return owner.m_7307_(other);
        }
        return super.m_7307_(other);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Unlike the game's method, this stub does not call the superclass save first.
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            m_21816_(tag.m_128342_("Owner"));
            m_7105_(true);
        }
        orderedToSit = tag.m_128471_("Sitting");
    }
}
