// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

/**
 * Gives no defence or toughness modifiers, unlike vanilla armour.
 */
public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public ArmorMaterial m_40401_() { return material; }
    public Type m_266204_() { return type; }

    public enum Type {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS;

        public String m_266355_() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
