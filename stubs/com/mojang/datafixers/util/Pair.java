// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
