/*
 * Holds the client's latest guild sync packet and a revision counter that increases on each sync,
 * including clear, so a stored revision differs after any update.
 */
package net.albevia.turtlecore.data.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.albevia.turtlecore.network.packet.party.GuildSyncS2C;

@OnlyIn(Dist.CLIENT)
public final class GuildClientData {
	private static long revision;
	private static GuildSyncS2C snapshot = GuildSyncS2C.empty();

	public static long getRevision() {
		return revision;
	}

	public static GuildSyncS2C getSnapshot() {
		return snapshot;
	}

	public static void sync(GuildSyncS2C sync) {
		snapshot = sync;
		// Incremented even when the new snapshot equals the old one.
		revision++;
	}

	public static void clear() {
		sync(GuildSyncS2C.empty());
	}
}
