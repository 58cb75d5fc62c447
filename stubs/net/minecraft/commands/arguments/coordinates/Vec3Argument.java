// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** x y z (vec3) or yaw pitch (rotation): each a number, or ~ / ~n relative to the current value. */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private final int count;

    private Vec3Argument(int count) {
        this.count = count;
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument(3);
    }

    public static Vec3Argument rotation() {
        return new Vec3Argument(2);
    }

    /** The coordinates, resolved against the current ones. */
    public static double[] get(CommandContext<?> context, String name, double... current) {
        Coordinates coordinates = context.getArgument(name, Coordinates.class);
        double[] resolved = coordinates.values().clone();
        for (int i = 0; i < resolved.length; i++) if (coordinates.relative()[i]) resolved[i] += current[i];
        return resolved;
    }

    public record Coordinates(double[] values, boolean[] relative) {}

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[count];
        boolean[] relative = new boolean[count];
        for (int i = 0; i < count; i++) {
            if (i > 0) reader.expect(' ');
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            if (!relative[i] || reader.canRead() && reader.peek() != ' ') values[i] = reader.readFloat();
        }
        return new Coordinates(values, relative);
    }
}
