/*
 * Holds one cosmetic pose frame: a transform for each selected animation part, a set of parts
 * flagged as replacements, visibility flags for the left and right sides, and per-arm grip
 * settings with an optional held-item visual. The frame travels over the network through write and
 * the buffer constructor, which must agree field for field. The order is: a part bitmask, a
 * replacement bitmask, the set parts' transforms in enum ordinal order, the two visibility
 * booleans, then for each HumanoidArm in declaration order its grip fields and an optional item
 * block. Changing the order of any enum used here changes the wire format on both sides.
 */
package net.albevia.turtlecore.data.animation;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;

import org.jetbrains.annotations.Nullable;

public final class PoseFrame {
	/**
	 * One bit per AnimationPart, indexed by ordinal; for example, five parts give (1 << 5) - 1 =
	 * 0b11111 = 31, so any mask bit from 32 upward marks an unknown part.
	 */
	private static final int VALID_PART_MASK = (1 << AnimationClip.AnimationPart.values().length) - 1;

	public final EnumMap<HumanoidArm, ItemVisual> items = new EnumMap<>(HumanoidArm.class);
	/**
	 * Only parts present as keys are written, and the key set is what forms the part mask.
	 */
	public final EnumMap<AnimationClip.AnimationPart, AnimationClip.PartTransform> parts = new EnumMap<>(AnimationClip.AnimationPart.class);
	/**
	 * Must stay a subset of the parts keys; write throws if it is not, and the reader rejects a
	 * replacement bit that has no matching part bit.
	 */
	public final EnumSet<AnimationClip.AnimationPart> replacement = EnumSet.noneOf(AnimationClip.AnimationPart.class);
	/**
	 * Both constructors fill an entry for every arm, and write and the buffer constructor both
	 * call grips.get(arm) without a null check.
	 */
	public final EnumMap<HumanoidArm, GripSettings> grips = new EnumMap<>(HumanoidArm.class);
	public boolean visibleLeft = true;
	public boolean visibleRight = true;

	public record ItemVisual(
			ResourceLocation item,
			@Nullable AnimationClip.PartTransform model,
			@Nullable AnimationClip.PartTransform pose
	) {
		/**
		 * Only the item id is required; model and pose may be null and are sent behind a presence
		 * flag.
		 */
		public ItemVisual {
			Objects.requireNonNull(item);
		}
	}

	/**
	 * Pre-filling every arm lets the buffer constructor assign grip fields in place instead of
	 * creating the settings itself.
	 */
	public PoseFrame() {
		for (HumanoidArm arm : HumanoidArm.values()) {
			grips.put(arm, new GripSettings());
		}
	}

	public PoseFrame(FriendlyByteBuf friendlyByteBuf) {
		// Runs the default constructor first so grips exists for every arm before the loop below
		// fills it.
		this();
		int partMask = friendlyByteBuf.readInt();
		int replacementMask = friendlyByteBuf.readInt();
		// Rejects bits for unknown parts and replacement bits without a part. For example,
		// partMask 0b011 with replacementMask 0b100 gives 0b100 & ~0b011 = 0b100, which is
		// nonzero, so it throws.
		if ((partMask & ~VALID_PART_MASK) != 0 || (replacementMask & ~partMask) != 0) {
			throw new IllegalArgumentException("Invalid cosmetic pose part mask");
		}
		// Walks parts in ordinal order and consumes a transform only for set bits, which matches
		// the order in which write emitted them.
		for (AnimationClip.AnimationPart part : AnimationClip.AnimationPart.values()) {
			if ((partMask & 1 << part.ordinal()) != 0) {
				parts.put(part, readTransform(friendlyByteBuf));
				if ((replacementMask & 1 << part.ordinal()) != 0) {
					replacement.add(part);
				}
			}
		}
		visibleLeft = friendlyByteBuf.readBoolean();
		visibleRight = friendlyByteBuf.readBoolean();

		// Per arm the layout is: mode, a presence flag then the driver arm, showArm, showItem,
		// display context, and a presence flag then the item id, optional model and optional pose.
		for (HumanoidArm arm : HumanoidArm.values()) {
			GripSettings grip = grips.get(arm);
			grip.mode = friendlyByteBuf.m_130066_(GripSettings.Mode.class);
			grip.driver = friendlyByteBuf.readBoolean() ? friendlyByteBuf.m_130066_(HumanoidArm.class) : null;
			grip.showArm = friendlyByteBuf.readBoolean();
			grip.showItem = friendlyByteBuf.readBoolean();
			grip.display = friendlyByteBuf.m_130066_(ItemDisplayContext.class);
			if (friendlyByteBuf.readBoolean()) {
				items.put(arm, new ItemVisual(friendlyByteBuf.m_130281_(), readOptionalTransform(friendlyByteBuf),
						readOptionalTransform(friendlyByteBuf)));
			}
		}
	}

	public void write(FriendlyByteBuf friendlyByteBuf) {
		int partMask = 0;
		int replacementMask = 0;
		// Masks are rebuilt from the current contents on each call, so they always reflect the
		// maps at the moment of writing.
		for (AnimationClip.AnimationPart part : parts.keySet()) {
			partMask |= 1 << part.ordinal();
		}
		for (AnimationClip.AnimationPart part : replacement) {
			replacementMask |= 1 << part.ordinal();
		}
		// This check runs before anything is written, so a rejected frame leaves the buffer
		// untouched.
		if ((replacementMask & ~partMask) != 0) {
			throw new IllegalArgumentException("Replacement requires a cosmetic pose part");
		}
		friendlyByteBuf.writeInt(partMask);
		friendlyByteBuf.writeInt(replacementMask);
		// Iterates in ordinal order to match the reader, which reads transforms in the same
		// ordinal order.
		for (AnimationClip.AnimationPart part : AnimationClip.AnimationPart.values()) {
			if (parts.containsKey(part)) {
				writeTransform(friendlyByteBuf, parts.get(part));
			}
		}
		friendlyByteBuf.writeBoolean(visibleLeft);
		friendlyByteBuf.writeBoolean(visibleRight);

		for (HumanoidArm arm : HumanoidArm.values()) {
			GripSettings grip = grips.get(arm);
			friendlyByteBuf.m_130068_(grip.mode);
			// A boolean presence flag precedes the driver because driver may be null; the reader
			// mirrors this.
			friendlyByteBuf.writeBoolean(grip.driver != null);
			if (grip.driver != null) {
				friendlyByteBuf.m_130068_(grip.driver);
			}
			friendlyByteBuf.writeBoolean(grip.showArm);
			friendlyByteBuf.writeBoolean(grip.showItem);
			friendlyByteBuf.m_130068_(grip.display);
			ItemVisual item = items.get(arm);
			// With no item for this arm only the false flag is written and the reader leaves the
			// items entry absent.
			friendlyByteBuf.writeBoolean(item != null);
			if (item != null) {
				friendlyByteBuf.m_130085_(item.item());
				writeOptionalTransform(friendlyByteBuf, item.model());
				writeOptionalTransform(friendlyByteBuf, item.pose());
			}
		}
	}

	@Nullable
	private static AnimationClip.PartTransform readOptionalTransform(FriendlyByteBuf friendlyByteBuf) {
		// A leading boolean says whether a full transform follows; false yields null without
		// reading any floats.
		return friendlyByteBuf.readBoolean() ? readTransform(friendlyByteBuf) : null;
	}

	/**
	 * Reads one float per TransformChannel in declaration order; any NaN or infinite value rejects
	 * the whole frame with an exception.
	 */
	private static AnimationClip.PartTransform readTransform(FriendlyByteBuf friendlyByteBuf) {
		AnimationClip.PartTransform transform = new AnimationClip.PartTransform();
		for (AnimationClip.TransformChannel channel : AnimationClip.TransformChannel.values()) {
			float value = friendlyByteBuf.readFloat();
			if (!Float.isFinite(value)) {
				throw new IllegalArgumentException("Invalid cosmetic pose transform");
			}
			transform.set(channel, value);
		}
		return transform;
	}

	private static void writeOptionalTransform(FriendlyByteBuf friendlyByteBuf, @Nullable AnimationClip.PartTransform transform) {
		friendlyByteBuf.writeBoolean(transform != null);
		if (transform != null) {
			writeTransform(friendlyByteBuf, transform);
		}
	}

	/**
	 * Emits channels in the same declaration order that readTransform consumes them.
	 */
	private static void writeTransform(FriendlyByteBuf friendlyByteBuf, AnimationClip.PartTransform transform) {
		for (AnimationClip.TransformChannel channel : AnimationClip.TransformChannel.values()) {
			friendlyByteBuf.writeFloat(transform.get(channel));
		}
	}
}
