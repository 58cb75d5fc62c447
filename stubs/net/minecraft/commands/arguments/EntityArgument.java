// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A player's name, an entity's UUID, @s (the source itself) or @e with the options type=&lt;id&gt;
 * and limit=&lt;n&gt; (the live entities, of that type, in the order they joined). As in the game,
 * a player argument takes no @e, and a one-entity argument takes @e only with limit=1.
 */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(String text, String type, int limit) {
    }

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != '@') {
            String name = reader.readUnquotedString();
            if (name.isEmpty()) throw reader.error("Invalid name or UUID");
            return new Selector(name, null, 1);
        }
        int start = reader.getCursor();
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        // Only @s and @e are parsed here; the game also accepts @p, @a and @r, which this stub
        // reports as an unknown selector type.
        if (kind == 's') return new Selector("@s", null, 1);
        if (kind != 'e') {
            reader.setCursor(start);
            throw reader.error("Unknown selector type");
        }
        // The game lets a player argument take @e once the selector is narrowed with type=player;
        // this stub rejects every @e for a player argument.
        if (playersOnly) throw reader.error("Only players may be affected by this command, but the provided selector includes entities");
        String type = null;
        int limit = Integer.MAX_VALUE;
        if (reader.canRead() && reader.peek() == '[') {
            do {
                reader.skip();
                String option = reader.readUnquotedString();
                reader.expect('=');
                int valueStart = reader.getCursor();
                while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
                String value = reader.getString().substring(valueStart, reader.getCursor());
                // Only type and limit are known here, unlike the game, which also takes options
                // such as distance, sort, tag and name, and a type negated with ! or naming a tag
                // with #, which this stub keeps as a type id that matches no entity.
                if (option.equals("type")) type = value.contains(":") ? value : "minecraft:" + value;
                else if (option.equals("limit") && value.matches("[1-9][0-9]{0,8}")) limit = Integer.parseInt(value);
                else throw reader.error("Unknown or invalid option '" + option + "'");
            } while (reader.canRead() && reader.peek() == ',');
            reader.expect(']');
        }
        if (single && limit != 1) throw reader.error("Only one entity is allowed, but the provided selector allows more than one");
        return new Selector("@e", type, limit);
    }

    /** The entities the argument selects, else "No entity was found". */
    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = select(context, name);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getEntities(context, name).get(0);
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = select(context, name);
        if (found.isEmpty() || !(found.get(0) instanceof ServerPlayer player)) throw new CommandSyntaxException("No player was found");
        return player;
    }

    private static List<Entity> select(CommandContext<CommandSourceStack> context, String name) {
        Selector selector = context.getArgument(name, Selector.class);
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.m_81377_();
        List<Entity> found = new ArrayList<>();
        if (selector.text().equals("@s")) {
            if (source.m_81373_() != null) found.add(source.m_81373_());
        } else if (selector.text().equals("@e")) {
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.allEntities()) {
                    if (found.size() < selector.limit() && entity.m_6084_() && (selector.type() == null
                            || selector.type().equals(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()))))) found.add(entity);
                }
            }
        } else if (server.m_6846_().m_11255_(selector.text()) != null) {
            found.add(server.m_6846_().m_11255_(selector.text()));
        } else if (selector.text().matches("\\p{XDigit}+(-\\p{XDigit}+){4}")) {
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(UUID.fromString(selector.text()));
                if (entity != null) found.add(entity);
            }
        }
        return found;
    }
}
