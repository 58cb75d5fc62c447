/*
 * Builds a client-side party screen with four tabs. The Party tab shows a 3D arena of party
 * members and their displayed pets; when the local party appears in the guild snapshot, it becomes
 * a rotating carousel of every guild party. The other tabs are an online-player list with invite
 * buttons, a pending-invite list, and a carousel of the local player's own pets. Tick polling
 * compares the PartyClientData and GuildClientData revision counters, and on change m_232761_
 * rebuilds rosters, scene actors, the fitted scene matrix and the screen's buttons and edit boxes.
 * Scene actors hold world-space positions that sceneMatrix projects to GUI pixels, and the inverse
 * of that matrix picks actors and ground discs under the mouse. Carousel turns capture a start and
 * a target PreviewFrame around a rebuild and interpolate between them; invites, kicks, leaving,
 * renaming and favoriting go to the server as packets.
 */
package net.albevia.turtlecore.client.screen;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.model.SkullModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.albevia.turtlecore.capabilities.party.Parties;
import net.albevia.turtlecore.client.renderer.CoreRenderTypes;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;
import net.albevia.turtlecore.data.client.GuildClientData;
import net.albevia.turtlecore.data.client.PartyClientData;
import net.albevia.turtlecore.light.LightEmission;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.party.PartyInviteC2S;
import net.albevia.turtlecore.network.packet.party.PartyKickC2S;
import net.albevia.turtlecore.network.packet.party.PartyLeaveC2S;
import net.albevia.turtlecore.network.packet.party.PartyPetFavoriteC2S;
import net.albevia.turtlecore.network.packet.party.PartyRenameC2S;
import net.albevia.turtlecore.network.packet.party.PartyRespondC2S;
import net.albevia.turtlecore.network.packet.party.PartySyncS2C;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * Buttons, member buttons and scene actors are snapshots built by m_232761_, so most methods that
 * change selection, tab, scroll or carousel position end by calling it; otherwise hit areas and
 * visuals would describe the old state.
 */
@OnlyIn(Dist.CLIENT)
public class PartyScreen extends Screen {
    /**
     * With the default 360 by 216 panel and 8 px padding, the content and scene area is 344 px
     * wide; smaller windows shrink the panel to the window size minus 16 px.
     */
    private static final int MAX_PANEL_WIDTH = 360;
    private static final int MAX_PANEL_HEIGHT = 216;
    private static final int PADDING = 8;
    private static final int SECTION_GAP = 8;
    /**
     * Offset from the panel top to the scene and list area; the space above holds the tab row at
     * +8 and the header text at +35.
     */
    private static final int CONTENT_TOP = 48;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Each row is 40 px including a 2 px gap, which fits a 32 px head icon drawn 3 px from the row
     * top.
     */
    private static final int PLAYER_ROW_HEIGHT = 40;
    private static final int INVITE_ROW_HEIGHT = 40;
    /**
     * Menu height is CONTEXT_MENU_HEADER plus CONTEXT_MENU_ROW_HEIGHT per action plus 2, for
     * example 20 + 3 * 12 + 2 = 58 px for three actions.
     */
    private static final int CONTEXT_MENU_WIDTH = 96;
    private static final int CONTEXT_MENU_HEADER = 20;
    private static final int CONTEXT_MENU_ROW_HEIGHT = 12;
    private static final ResourceLocation CONTEXT_MENU_FONT =
            new ResourceLocation("turtlecore", "compact");
    /**
     * Style that switches text to the compact font; used for context menu text and for carousel
     * names squeezed under tight spacing.
     */
    private static final Style CONTEXT_MENU_STYLE =
            Style.f_131099_.m_131150_(CONTEXT_MENU_FONT);
    private static final int EDITOR_WIDTH = 176;
    private static final int EDITOR_HEIGHT = 144;
    private static final int HEAD_ICON_SIZE = 32;
    private static final int PREVIEW_ARROW_WIDTH = 14;
    /**
     * Length of one carousel step; progress runs linearly from 0 to 1 over this time and is then
     * smoothed.
     */
    private static final long PREVIEW_TRANSITION_MILLIS = 240L;
    /**
     * Used twice: fitScene caps the focused group's projected width at 80% of the scene width, and
     * the same fraction sets the width of the central band that masks unfocused guild neighbors.
     */
    private static final float FOCUSED_PARTY_FRACTION = 0.80F;
    /**
     * Below this reserved fraction the central band is treated as absent, so neighbors draw and
     * pick normally.
     */
    private static final float MIN_RESERVED_FRACTION = 0.01F;
    /**
     * Actor brightness is 0.32 + 0.68 * focus, so unfocused actors render at 0.32 and a
     * half-focused actor at 0.66.
     */
    private static final float UNFOCUSED_BRIGHTNESS = 0.32F;
    /**
     * Carousel radius is chosen so that the chord between adjacent slots equals this spacing: with
     * a 14 degree step, radius = 1.65 / (2 * sin 7 degrees), about 6.77 blocks.
     */
    private static final double CAROUSEL_MEMBER_SPACING = 1.65D;
    /**
     * The step shrinks below 14 degrees only when the ring has more than 25 slots, since the step
     * is min(14 degrees, 360 degrees / count).
     */
    private static final double CAROUSEL_STEP_RADIANS = Math.toRadians(14.0D);
    /**
     * Rings with fewer than 12 slots get echo copies; CAROUSEL_SIDE_SLOTS sets how many extra
     * slots are filled on each side, so 4 members give ceil(6 / 4) = 2 echo rings per side.
     */
    private static final int CAROUSEL_REPEAT_THRESHOLD = 12;
    private static final int CAROUSEL_SIDE_SLOTS = 6;
    /**
     * Within the focused party, offsets grow by 8% per slot up to the party's half width; past it,
     * a smoothstep adds up to 0.25 / 1.65 extra slots of boundary gap.
     */
    private static final double GUILD_SPREAD_FRACTION = 0.08D;
    private static final double GUILD_BOUNDARY_PADDING = 0.25D;
    /**
     * Solo arc radius is max(3, members * 1.4): 2 members give 3.0 and 4 members give 5.6 blocks.
     */
    private static final double MIN_PARTY_ARC_RADIUS = 3.0D;
    private static final double PARTY_ARC_RADIUS_PER_MEMBER = 1.4D;
    private static final double PARTY_ARC_ANGLE_DEGREES = 44.0D;
    /**
     * Pets sit around their owner, toward negative z: a single pet at 24 degrees, a pair at -26
     * and +26 degrees, 1.95 blocks away in the solo arc and 1.6 in the guild carousel.
     */
    private static final double SINGLE_PET_ANGLE_DEGREES = 24.0D;
    private static final double PAIRED_PET_ANGLE_DEGREES = 26.0D;
    private static final double PARTY_PET_DISTANCE = 1.95D;
    private static final double GUILD_PET_DISTANCE = 1.6D;
    /**
     * Fixed camera angles used both when building sceneMatrix and when building the render pose,
     * which keeps picking consistent with what is drawn.
     */
    private static final float CAMERA_PITCH_DEGREES = 24.0F;
    private static final float CAMERA_YAW_DEGREES = -15.0F;
    /**
     * GUI-space z of the two ends of the unprojected pick ray.
     */
    private static final float PICK_RAY_DEPTH = 1000.0F;
    /**
     * Atlas state indices, used as the column for ground markers and the row for the arrow atlas;
     * the arrow atlas is 28 px tall, four 7 px rows.
     */
    private static final int ATLAS_IDLE_STATE = 0;
    private static final int ATLAS_HOVERED_STATE = 1;
    private static final int ATLAS_CLICKED_STATE = 2;
    private static final int ATLAS_DISABLED_STATE = 3;
    private static final int PREVIEW_STRIP_IDLE_ARGB = 0x33101010;
    private static final int PREVIEW_STRIP_HOVERED_ARGB = 0x59333333;
    private static final int PREVIEW_STRIP_CLICKED_ARGB = 0x80555555;
    private static final int CROWN_SIZE = 9;
    /**
     * Two 9 px crowns side by side: index 0 for party leaders and 1 for the guild leader.
     */
    private static final int CROWN_ATLAS_WIDTH = 18;
    private static final int ARROW_WIDTH = 5;
    private static final int ARROW_HEIGHT = 7;
    /**
     * The left and right arrows are 5 px columns in a 10 px wide atlas.
     */
    private static final int ARROW_ATLAS_WIDTH = 10;
    private static final int ARROW_ATLAS_HEIGHT = 28;
    private static final ResourceLocation CROWN_ATLAS =
            new ResourceLocation("turtlecore", "textures/gui/party/crowns.png");
    private static final ResourceLocation ARROW_ATLAS =
            new ResourceLocation("turtlecore", "textures/gui/party/arrows.png");
    private static final ResourceLocation PANEL_TEXTURE =
            new ResourceLocation("minecraft", "textures/gui/demo_background.png");
    private static final ResourceLocation CREATIVE_INVENTORY_TEXTURE =
            new ResourceLocation("minecraft", "textures/gui/container/creative_inventory/tab_items.png");
    private static final ResourceLocation CREATIVE_TABS_TEXTURE =
            new ResourceLocation("minecraft", "textures/gui/container/creative_inventory/tabs.png");
    /**
     * Elevation of arctan(1 / sqrt 2), about 35.26 degrees; combined with the 135 degree yaw it
     * gives an isometric head view.
     */
    private static final float HEAD_ICON_PITCH =
            (float) Math.toDegrees(Math.atan(1.0D / Math.sqrt(2.0D)));
    private static final float HEAD_ICON_YAW = 135.0F;
    /**
     * Scale chosen so the rotated head spans HEAD_ICON_SIZE: 32 / (sqrt(2/3) * 17/16) is about
     * 36.9.
     */
    private static final float HEAD_ICON_SCALE =
            HEAD_ICON_SIZE / ((float) Math.sqrt(2.0F / 3.0F) * 17.0F / 16.0F);
    /**
     * Two normalized light directions installed only while a head icon draws; Lighting is reset
     * afterwards.
     */
    private static final Vector3f HEAD_KEY_LIGHT =
            new Vector3f(-0.3F, -0.5F, 1.0F).normalize();
    private static final Vector3f HEAD_FILL_LIGHT =
            new Vector3f(0.5F, -0.2F, 1.0F).normalize();
    private static final int LEADER_CROWN_GAP = 3;
    /**
     * The marker atlas is 174 = 3 * 58 px wide, one 58 px column per marker state, and 106 = 48 +
     * 58 px tall, a disc row above a ring row.
     */
    private static final int DISC_TEXTURE_SIZE = 48;
    private static final int RING_TEXTURE_SIZE = 58;
    private static final int MARKER_ATLAS_WIDTH = 174;
    private static final int MARKER_ATLAS_HEIGHT = 106;
    /**
     * World radius of a player's ground disc; pets use a radius derived from their own size
     * instead.
     */
    private static final float DISC_RADIUS = 0.5F;
    private static final float PET_DISC_PADDING_FACTOR = 1.10F;
    /**
     * Equals RING_TEXTURE_SIZE / DISC_TEXTURE_SIZE (58 / 48), so framing includes the larger ring
     * drawn for a selected actor.
     */
    private static final float GROUND_MARKER_FRAMING_FACTOR = 1.2083334F;
    /**
     * Lifts marker quads 1/256 block above the y = 0 plane on which actors stand.
     */
    private static final float GROUND_MARKER_HEIGHT = 1.0F / 256.0F;
    private static final ResourceLocation MARKER_ATLAS =
            new ResourceLocation("turtlecore", "textures/gui/party/ground_markers.png");
    /**
     * Chosen once at class load from the module flag; a later change of the flag does not affect
     * it.
     */
    private static final RenderType MARKER_RENDER_TYPE =
            CoreModules.isEnabled(CoreModule.VISUAL_EFFECTS)
                    ? CoreRenderTypes.tintedShadow(MARKER_ATLAS)
                    : RenderType.m_110473_(MARKER_ATLAS);
    private static final int LABEL_COLOR_ARGB = 0xFF404040;

    private Tab tab = Tab.PARTY;
    @Nullable
    private UUID browsedPetId;
    private boolean favoritesOnly;
    /**
     * These lists are replaced wholesale and never mutated in place, so m_86600_ can compare the
     * old and new references with equals to detect changes.
     */
    private List<PlayerInfo> playerList = List.of();
    private List<RosterEntry> roster = List.of();
    private List<PetEntry> pets = List.of();
    private List<SceneActor> sceneActors = List.of();
    private Matrix4f sceneMatrix = new Matrix4f();
    private float sceneScale = 40.0F;
    /**
     * Extra yaw in degrees per actor UUID, accumulated by dragging discs; m_232761_ drops entries
     * whose member or pet disappeared.
     */
    private final Map<UUID, Float> actorYaws = new HashMap<>();
    /**
     * One shared buffer for ground markers and entities, flushed after each actor so that
     * per-actor shader tint applies to that actor alone.
     */
    private final MultiBufferSource.BufferSource sceneBuffers =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));
    @Nullable
    private UUID selectedMemberId;
    @Nullable
    private UUID selectedPetId;
    /**
     * Set when a left click lands on a disc outside the model box; while set, horizontal drags
     * rotate that actor.
     */
    @Nullable
    private UUID draggingDiscId;
    private final Map<UUID, LivingEntity> previewPets = new HashMap<>();
    private final Map<UUID, RemotePlayer> previewPlayers = new HashMap<>();
    /**
     * Placeholder player infos for inviters not in the player list, used only for their skins;
     * pruned to pending invites on rebuild.
     */
    private final Map<UUID, PlayerInfo> inviteProfiles = new HashMap<>();
    private final SkullModel headIconModel =
            new SkullModel(SkullModel.m_170947_().m_171564_());
    /**
     * Invisible buttons over each non-echo actor, keyed by actor UUID; cleared and refilled on
     * every rebuild.
     */
    private final Map<UUID, MemberButton> memberButtons = new HashMap<>();
    private int playerListScrollOffset;
    private int inviteListScrollOffset;
    private boolean draggingListScrollbar;
    private boolean isEditingPartyInfo;
    /**
     * -1 never matches a real revision, so the first tick always refreshes and rebuilds.
     */
    private long partyRevision = -1L;
    private long guildRevision = -1L;
    private long widgetRevision = -1L;
    /**
     * Counts idle ticks; every 20th one forces a refresh even without a revision change, which
     * picks up player-list changes.
     */
    private int refreshIntervalTicks;
    /**
     * True only while an entity from this screen is being rendered; exposed through
     * isRenderingRosterEntity.
     */
    private boolean renderingRosterEntity;
    /**
     * Leader UUID of the guild party shown in front; previewGuildId detects a switch to a
     * different guild snapshot.
     */
    @Nullable
    private UUID focusedPartyId;
    @Nullable
    private UUID previewGuildId;
    private long previewTransitionStartedMillis;
    /**
     * +1 or -1 for the turn in progress; it decides which way the target index wraps so the
     * carousel turns the short way in the pressed direction.
     */
    private int previewTransitionDirection;
    /**
     * Pending extra steps while a turn runs, consumed one per finished turn and clamped to plus or
     * minus the page count.
     */
    private int queuedPreviewSteps;
    private boolean guildTurning;
    private boolean petTurning;
    /**
     * Ease cached for the duration of one m_88315_ call so every computation in a frame sees the
     * same value; -1 means compute it live.
     */
    private float previewRenderEase = -1.0F;
    private int petTurnFromIndex;
    private int guildTurnFromIndex;
    @Nullable
    private PreviewFrame carouselTurnStart;
    @Nullable
    private PreviewFrame carouselTurnTarget;
    /**
     * pressedPreviewArrow shows the click flash until previewArrowFlashUntilMillis;
     * heldPreviewArrow keeps it lit while the mouse button stays down.
     */
    private int pressedPreviewArrow;
    private int heldPreviewArrow;
    private long previewArrowFlashUntilMillis;
    @Nullable
    private PreviewArrowButton previousPreviewButton;
    @Nullable
    private PreviewArrowButton nextPreviewButton;

    @Nullable
    private EditBox partyNameEditBox;
    @Nullable
    private EditBox partyColorEditBox;
    @Nullable
    private UUID contextMemberId;
    @Nullable
    private UUID contextPetId;
    private boolean petContextOpen;
    private int contextMenuX;
    private int contextMenuY;
    /**
     * Index of the highlighted menu row, shared by mouse hover and the arrow keys.
     */
    private int contextFocusedIndex;
    private List<ContextAction> contextActions = List.of();
    /**
     * Text for the hover tooltip, reset at the start of each frame and set by whichever label or
     * actor is under the mouse.
     */
    @Nullable
    private Component hoveredLabel;

    public PartyScreen() {
        super(Component.m_237113_("Party"));
        // Checks that the SOCIAL module is enabled as a precondition for building the screen.
        CoreModules.requireCommonEnabled(CoreModule.SOCIAL);
    }

    @Override
    public boolean m_7043_() {
        // Always returns false, with no condition.
        return false;
    }

    @Override
    protected void m_7856_() {
        // Clears any turn left from before, then fills the player list and builds widgets for the
        // current layout.
        super.m_7856_();
        cancelPreviewTransition();
        refreshPlayerList();
        m_232761_();
    }

    @Override
    public void m_86600_() {
        // Both edit boxes exist only while the editor is open, hence the null checks.
        if (partyNameEditBox != null) {
            partyNameEditBox.m_94120_();
        }
        if (partyColorEditBox != null) {
            partyColorEditBox.m_94120_();
        }

        // A guild snapshot change during a guild turn invalidates the captured frames and indices,
        // so the turn is dropped.
        boolean guildChanged = guildRevision != GuildClientData.getRevision();
        if (guildChanged && guildTurning) {
            cancelPreviewTransition();
        }

        // The tick counter advances only when nothing changed (short-circuit); after 19 idle
        // returns, the 20th tick falls through and resets it.
        if (partyRevision == PartyClientData.getRevision() && !guildChanged
                && ++refreshIntervalTicks < 20) {
            return;
        }

        guildRevision = GuildClientData.getRevision();
        refreshIntervalTicks = 0;
        partyRevision = PartyClientData.getRevision();
        // Old list references are kept so the rebuild runs only when the refreshed data differs or
        // a revision moved.
        List<PlayerInfo> previousPlayers = playerList;
        List<RosterEntry> previousRoster = roster;
        List<PetEntry> previousPets = pets;
        refreshPlayerList();
        refreshRoster();
        if (!previousPlayers.equals(playerList) || !previousRoster.equals(roster)
                || !previousPets.equals(pets)
                || partyRevision != widgetRevision
                || guildChanged) {
            m_232761_();
        }
    }

    /**
     * Rebuilds everything derived from state: prunes stale selections and caches, clamps
     * scrolling, recreates tab, scene, list and editor widgets, and refreshes any open context
     * menu.
     */
    @Override
    protected void m_232761_() {
        widgetRevision = PartyClientData.getRevision();
        // Typed drafts and color-box focus are read before the edit boxes are discarded below, so
        // a sync-driven rebuild keeps what the user typed.
        String nameDraft = partyNameEditBox == null ? PartyClientData.getPartyName() : partyNameEditBox.m_94155_();
        String colorDraft = partyColorEditBox == null
                ? String.format("%06X", PartyClientData.getPartyColor())
                : partyColorEditBox.m_94155_();
        boolean colorFocused = partyColorEditBox != null && partyColorEditBox.m_93696_();
        refreshRoster();
        // Keeps placeholder profiles only for leaders who still have a pending invite.
        inviteProfiles.keySet().removeIf(id -> PartyClientData.getPendingInvites().stream()
                .noneMatch(invite -> invite.leaderUUID().equals(id)));
        RosterEntry selected = getSelectedMember();
        if (selected == null) {
            selectedMemberId = null;
        }
        if (getSelectedPet() == null) {
            selectedPetId = null;
        }
        // Editing stays open only while the local player leads the party and is the selected
        // member.
        if (!PartyClientData.isLocalPlayerLeader() || selected == null
                || !selected.uuid().equals(getLocalPlayerId())) {
            isEditingPartyInfo = false;
        }
        List<PetEntry> browse = getBrowsablePets();
        // Falls back to the first browsable pet, or null when none match, for example after
        // favoritesOnly hides the browsed pet.
        if (browse.stream().noneMatch(pet -> pet.uuid().equals(browsedPetId))) {
            browsedPetId = browse.isEmpty() ? null : browse.get(0).uuid();
        }
        // Keeps the yaw of any actor that is still a preview member or a known pet.
        actorYaws.keySet().removeIf(id -> getAllPreviewMembers().stream()
                .noneMatch(member -> member.uuid().equals(id))
                && pets.stream().noneMatch(pet -> pet.uuid().equals(id)));
        // Clamps the offset to [0, size - visible]; Math.max runs last, so a list shorter than the
        // view resets to 0.
        playerListScrollOffset = Math.max(0, Math.min(playerListScrollOffset,
                playerList.size() - getVisiblePlayerRows()));
        inviteListScrollOffset = Math.max(0, Math.min(inviteListScrollOffset,
                PartyClientData.getPendingInvites().size() - getVisibleInviteRows()));

        // Existing children are dropped and every reference to them is nulled before recreation,
        // so no stale widget is kept.
        m_169413_();
        memberButtons.clear();
        partyNameEditBox = null;
        partyColorEditBox = null;
        previousPreviewButton = null;
        nextPreviewButton = null;

        int top = getPanelTop();
        // Splits the content width into four equal tabs with 8 px gaps: (344 - 24) / 4 = 80 px
        // each.
        int tabWidth = (getContentWidth() - SECTION_GAP * (Tab.values().length - 1))
                / Tab.values().length;
        for (Tab entry : Tab.values()) {
            String label = entry.label;
            if (entry == Tab.INVITES && !PartyClientData.getPendingInvites().isEmpty()) {
                int count = PartyClientData.getPendingInvites().size();
                // Counts above 99 show as "99+", keeping the label short.
                label += " (" + (count > 99 ? "99+" : count) + ")";
            }
            addButton(label, getContentLeft() + entry.ordinal() * (tabWidth + SECTION_GAP), top + 8,
                    tabWidth, button -> showTab(entry)).f_93623_
                    = !isEditingPartyInfo && tab != entry;
        }

        if (tab == Tab.PARTY || tab == Tab.PETS) {
            // Actors are created before fitScene because fitting measures them.
            createSceneActors();
            if (tab == Tab.PARTY && selectedPetId != null && sceneActors.stream()
                    .noneMatch(actor -> actor.uuid().equals(selectedPetId))) {
                selectedPetId = null;
                // After a stale pet selection is cleared, the actors are created again.
                createSceneActors();
            }
            fitScene();
            // Guild layout reads sceneMatrix and sceneScale in reserveGuildSideSpace, so actors
            // must be laid out again once the fitted matrix exists.
            if (!getPreviewParties().isEmpty()) {
                createSceneActors();
            }
            for (SceneActor actor : sceneActors) {
                // Echo copies get no button, so only the real slot of a member is focusable or
                // clickable.
                if (actor.echo()) {
                    continue;
                }
                int[] bounds = getActorScreenBounds(actor);
                // A zero width or height means the actor's box is clipped entirely outside the
                // scene.
                if (bounds[2] == 0 || bounds[3] == 0) {
                    continue;
                }
                MemberButton button =
                        new MemberButton(bounds[0], bounds[1], bounds[2], bounds[3], actor);
                button.f_93623_ = !isEditingPartyInfo;
                memberButtons.put(actor.uuid(), button);
                m_142416_(button);
            }
        } else {
            sceneActors = List.of();
        }
        if (tab == Tab.PARTY || tab == Tab.PETS) {
            previousPreviewButton = m_142416_(new PreviewArrowButton(-1));
            nextPreviewButton = m_142416_(new PreviewArrowButton(1));
            // Arrows are inactive with a single page or while editing.
            previousPreviewButton.f_93623_ = nextPreviewButton.f_93623_
                    = !isEditingPartyInfo && getPreviewPageCount() > 1;
        }

        if (tab == Tab.PLAYERS) {
            addPlayerListControls(getContentLeft(), top);
        } else if (tab == Tab.INVITES) {
            addInviteControls(getContentLeft(), top);
        }
        // The Done button sits flush with the content's right edge: panel right minus padding
        // minus its 96 px width.
        addButton("Done", getPanelLeft() + getPanelWidth() - PADDING - 96,
                getFooterTop(), 96, button -> m_7379_()).f_93623_ = !isEditingPartyInfo;

        if (isEditingPartyInfo) {
            // The editor widgets are added after everything else so their focus and layering take
            // precedence.
            addEditor(nameDraft, colorDraft, colorFocused);
        }
        // Re-evaluates the open menu against the new roster, tab and editing state.
        refreshContextMenu();
    }

    private void addEditor(String nameDraft, String colorDraft, boolean colorFocused) {
        // Centers the fixed-size dialog; all widget offsets below are relative to this corner.
        int left = (f_96543_ - EDITOR_WIDTH) / 2;
        int top = (f_96544_ - EDITOR_HEIGHT) / 2;
        partyNameEditBox =
                new EditBox(f_96547_, left + 10, top + 36, 156, 20, Component.m_237113_("Party name"));
        partyNameEditBox.m_94199_(32);
        partyNameEditBox.m_94144_(nameDraft);
        m_142416_(partyNameEditBox);
        EditBox colorEditBox =
                new EditBox(f_96547_, left + 10, top + 80, 122, 20, Component.m_237113_("Hex color"));
        partyColorEditBox = colorEditBox;
        colorEditBox.m_94199_(7);
        // Validates each changed value through LightEmission.parseColor and shows the hint while
        // it throws.
        colorEditBox.m_94151_(value -> {
            try {
                LightEmission.parseColor(value.trim());
                NumericInput.showValidity(colorEditBox, null);
            } catch (IllegalArgumentException invalid) {
                NumericInput.showValidity(colorEditBox, "Enter a hexadecimal color such as FFFFFF");
            }
        });
        // The text is set after the callback is attached, so an invalid draft is flagged as soon
        // as the dialog opens.
        colorEditBox.m_94144_(colorDraft);
        m_142416_(colorEditBox);
        // Focus returns to the color box if it was focused before the rebuild, otherwise to the
        // name box.
        m_7522_(colorFocused ? colorEditBox : partyNameEditBox);
        addButton("Save", left + 10, top + 114, 76, button -> savePartyInfo());
        addButton("Cancel", left + 90, top + 114, 76,
                button -> {
                    isEditingPartyInfo = false;
                    m_232761_();
                });
    }

    private void openMemberMenu(UUID memberId, int mouseX, int mouseY) {
        // A member of a guild party that is not in front only starts a carousel turn; the menu is
        // not opened.
        if (focusMemberParty(memberId)) {
            return;
        }
        closeContextMenu();
        selectMember(memberId);
        m_7522_(memberButtons.get(memberId));
        draggingDiscId = null;
        contextMemberId = memberId;
        // The menu opens 4 px below and right of the cursor and is then clamped inside the window.
        contextMenuX = mouseX + 4;
        contextMenuY = mouseY + 4;
        contextFocusedIndex = 0;
        refreshContextMenu();
    }

    /**
     * Rebuilds the menu actions from current data; it closes the menu when the member is gone, the
     * tab is not Party or the editor is open.
     */
    private void refreshContextMenu() {
        if (petContextOpen) {
            refreshPetContextMenu();
            return;
        }
        RosterEntry member = roster.stream()
                .filter(entry -> entry.uuid().equals(contextMemberId))
                .findFirst()
                .orElse(null);
        if (member == null || tab != Tab.PARTY || isEditingPartyInfo) {
            closeContextMenu();
            return;
        }

        List<ContextAction> actions = new ArrayList<>();
        // The local player's own menu has party editing (leaders only), pet choosing and leaving;
        // other members can only be kicked.
        if (member.uuid().equals(getLocalPlayerId())) {
            if (PartyClientData.isLocalPlayerLeader()) {
                actions.add(new ContextAction("Edit party", true, () -> {
                    isEditingPartyInfo = true;
                    m_232761_();
                }));
            }
            // Disabled when the player owns no known pets.
            actions.add(new ContextAction("Choose pets", !getOwnedPets(member.uuid()).isEmpty(),
                    () -> showTab(Tab.PETS)));
            if (PartyClientData.isInParty()) {
                // Leaders see Disband and others see Leave; both send the same PartyLeaveC2S and
                // close the screen.
                actions.add(new ContextAction(PartyClientData.isLocalPlayerLeader() ? "Disband" : "Leave", true, () -> {
                    CoreNetworking.sendToServer(new PartyLeaveC2S());
                    m_7379_();
                }));
            }
        } else if (PartyClientData.isLocalPlayerLeader() && PartyClientData.getMembers().stream()
                .anyMatch(entry -> entry.uuid().equals(member.uuid()))) {
            actions.add(new ContextAction("Kick player", true,
                    () -> CoreNetworking.sendToServer(new PartyKickC2S(member.uuid()))));
        }
        if (actions.isEmpty()) {
            // A disabled placeholder keeps the list non-empty, which the index clamp and the
            // floorMod in key handling rely on.
            actions.add(new ContextAction("No actions available", false, () -> {
            }));
        }

        contextActions = List.copyOf(actions);
        // Keeps the focused row valid after the action list shrinks, for example from index 2 to 0
        // when only one action remains.
        contextFocusedIndex = Math.min(contextFocusedIndex, contextActions.size() - 1);
        clampContextMenu();
    }

    private void openPetMenu(int mouseX, int mouseY) {
        closeContextMenu();
        PetEntry pet = getBrowsedPet();
        // With no browsed pet, contextPetId stays null and only the filter actions are offered.
        contextPetId = pet == null ? null : pet.uuid();
        petContextOpen = true;
        contextMenuX = mouseX + 4;
        contextMenuY = mouseY + 4;
        contextFocusedIndex = 0;
        draggingDiscId = null;
        refreshPetContextMenu();
    }

    private void refreshPetContextMenu() {
        PetEntry pet = getBrowsedPet();
        // Closes when leaving the Pets tab or when the carousel has moved to a different pet than
        // the one the menu was opened for.
        if (tab != Tab.PETS || (contextPetId != null && (pet == null || !contextPetId.equals(pet.uuid())))) {
            closeContextMenu();
            return;
        }
        List<ContextAction> actions = new ArrayList<>();
        if (pet != null && contextPetId != null) {
            boolean favorite = PartyClientData.getFavoritePets().contains(pet.uuid());
            // Unfavoriting is always enabled; favoriting is enabled only while the favorite count
            // is below Parties.MAX_FAVORITE_PETS.
            actions.add(new ContextAction(favorite ? "Unfavorite" : "Favorite",
                    favorite || PartyClientData.getFavoritePets().size() < Parties.MAX_FAVORITE_PETS,
                    () -> CoreNetworking.sendToServer(
                            new PartyPetFavoriteC2S(pet.uuid(), !favorite))));
        }
        // Toggling the filter changes the browsable indices, so any running turn is cancelled
        // before rebuilding.
        actions.add(new ContextAction(favoritesOnly ? "Show all pets" : "Favorites only", true, () -> {
            favoritesOnly = !favoritesOnly;
            cancelPreviewTransition();
            m_232761_();
        }));
        // Favorites whose pet is no longer among the local player's known pets are offered for
        // bulk removal, one packet each.
        List<UUID> missing = PartyClientData.getFavoritePets().stream()
                .filter(id -> getOwnedPets(getLocalPlayerId()).stream()
                        .noneMatch(entry -> entry.uuid().equals(id))).toList();
        if (!missing.isEmpty()) {
            actions.add(new ContextAction("Unfavorite missing", true, () ->
                    missing.forEach(id -> CoreNetworking.sendToServer(
                            new PartyPetFavoriteC2S(id, false)))));
        }
        contextActions = List.copyOf(actions);
        contextFocusedIndex = Math.min(contextFocusedIndex, contextActions.size() - 1);
        clampContextMenu();
    }

    private void clampContextMenu() {
        // Keeps a 6 px margin from the window edges; Math.max applies last, so in a window too
        // small for the menu it pins at 6.
        contextMenuX = Math.max(6, Math.min(contextMenuX, f_96543_ - CONTEXT_MENU_WIDTH - 6));
        contextMenuY = Math.max(6, Math.min(contextMenuY, f_96544_ - getContextMenuHeight() - 6));
    }

    private boolean hasContextMenu() {
        return contextMemberId != null || petContextOpen;
    }

    private int getContextMenuHeight() {
        return CONTEXT_MENU_HEADER + contextActions.size() * CONTEXT_MENU_ROW_HEIGHT + 2;
    }

    /**
     * Clears both menu kinds together; hasContextMenu then reports false.
     */
    private void closeContextMenu() {
        contextMemberId = null;
        contextPetId = null;
        petContextOpen = false;
        contextActions = List.of();
    }

    private void runContextAction(int index) {
        // The index comes from the mouse position, so out-of-range values from clicks near the
        // menu edge are ignored.
        if (index < 0 || index >= contextActions.size()) {
            return;
        }
        ContextAction action = contextActions.get(index);
        if (!action.enabled()) {
            return;
        }
        // The menu closes before the action runs, so an action that rebuilds the screen does not
        // find the old menu open.
        closeContextMenu();
        action.run().run();
    }

    private Button addButton(String label, int x, int y, int width, Button.OnPress onPress) {
        // Every text button is a MenuButton of BUTTON_HEIGHT, which truncates labels to fit its
        // width.
        return m_142416_(new MenuButton(label, x, y, width, onPress));
    }

    /**
     * Switching tabs resets turns, menus, selections, drags and editing before rebuilding, so no
     * state from the old tab survives.
     */
    private void showTab(Tab nextTab) {
        cancelPreviewTransition();
        closeContextMenu();
        tab = nextTab;
        selectedMemberId = null;
        selectedPetId = null;
        draggingDiscId = null;
        draggingListScrollbar = false;
        isEditingPartyInfo = false;
        m_232761_();
    }

    private void selectMember(UUID memberId) {
        // Clicking a member of a guild party that is not in front turns the carousel instead of
        // selecting.
        if (focusMemberParty(memberId)) {
            return;
        }
        // Selecting a different member leaves the editor; reselecting the same one keeps it.
        if (!memberId.equals(selectedMemberId)) {
            isEditingPartyInfo = false;
        }
        selectedMemberId = memberId;
        selectedPetId = null;
        m_232761_();
    }

    private void selectPet(UUID petId) {
        // On the Pets tab, selection means bringing that pet to the front of the carousel.
        if (tab == Tab.PETS) {
            focusPet(petId);
            return;
        }
        PetEntry pet = pets.stream()
                .filter(entry -> entry.uuid().equals(petId))
                .findFirst()
                .orElse(null);
        // A pet whose owner belongs to a guild party not in front turns to that party instead.
        if (pet != null && focusMemberParty(pet.ownerUUID())) {
            return;
        }
        selectedMemberId = null;
        selectedPetId = petId;
        isEditingPartyInfo = false;
        m_232761_();
    }

    private void turnDisc(UUID ownerId, float rotationDegrees) {
        // Java's % keeps the sign, so yaw stays within (-360, 360): 350 + 20 becomes 10 and -10
        // stays -10.
        actorYaws.put(ownerId, (actorYaws.getOrDefault(ownerId, 0.0F) + rotationDegrees) % 360.0F);
        // Rebuilds so member buttons and markers reflect the turned actor.
        m_232761_();
    }

    private List<PetEntry> getOwnedPets(@Nullable UUID ownerId) {
        // A null owner, for example when there is no local player, yields an empty list.
        return pets.stream()
                .filter(pet -> ownerId != null && ownerId.equals(pet.ownerUUID()))
                .toList();
    }

    private List<PetEntry> getDisplayedPets(UUID ownerId) {
        List<PetEntry> owned = getOwnedPets(ownerId);
        PartySyncS2C preview = findMemberParty(ownerId);
        // Uses the displayed-pet map of the member's guild party if any, otherwise the local
        // party's; a member with no entry shows no pets.
        List<UUID> selected = (preview == null
                ? PartyClientData.getDisplayedPets()
                : preview.getDisplayedPets()).get(ownerId);
        if (selected == null) {
            return List.of();
        }
        List<PetEntry> displayed = new ArrayList<>();
        // Iterates the selected ids so display order follows the sync data; ids without a known
        // owned pet are skipped.
        for (UUID id : selected) {
            owned.stream()
                    .filter(pet -> pet.uuid().equals(id))
                    .findFirst()
                    .ifPresent(displayed::add);
        }
        return displayed;
    }

    private List<PetEntry> getBrowsablePets() {
        // With favoritesOnly set, keeps only the local player's pets that appear in the favorite
        // list.
        return getOwnedPets(getLocalPlayerId()).stream()
                .filter(pet -> !favoritesOnly || PartyClientData.getFavoritePets().contains(pet.uuid()))
                .toList();
    }

    @Nullable
    private PetEntry getBrowsedPet() {
        return getBrowsablePets().stream()
                .filter(pet -> pet.uuid().equals(browsedPetId))
                .findFirst()
                .orElse(null);
    }

    private void addPlayerListControls(int left, int top) {
        // Only the rows in view get Invite buttons.
        int end = Math.min(playerList.size(), playerListScrollOffset + getVisiblePlayerRows());
        for (int index = playerListScrollOffset; index < end; index++) {
            int row = index - playerListScrollOffset;
            PlayerInfo playerInfo = playerList.get(index);
            // Row 0 of the list shows the local player, so other players start one row lower.
            int rowY = top + getListTopOffset() + (row + 1) * PLAYER_ROW_HEIGHT;
            Button invite = addButton("Invite", left + getListRowWidth() - 64, rowY + 10, 60,
                    button -> CoreNetworking.sendToServer(new PartyInviteC2S(
                            playerInfo.m_105312_().getId())));
            boolean leader = PartyClientData.isLocalPlayerLeader();
            // The party counts as full once its member list reaches Parties.MAX_MEMBERS.
            boolean full = PartyClientData.getMembers().size() >= Parties.MAX_MEMBERS;
            invite.f_93623_ = leader && !full;
            // The tooltip explains why the button is inactive: not leader, party full, or
            // otherwise names the invitee.
            invite.m_257544_(Tooltip.m_257550_(Component.m_237113_(!leader
                    ? "Only the party leader can invite players"
                    : full ? "Party is full (4/4)" : "Invite " + playerInfo.m_105312_().getName())));
        }
    }

    private void addInviteControls(int left, int top) {
        List<PartyClientData.InviteEntry> invites = PartyClientData.getPendingInvites();
        int end = Math.min(invites.size(), inviteListScrollOffset + getVisibleInviteRows());
        for (int index = inviteListScrollOffset; index < end; index++) {
            int row = index - inviteListScrollOffset;
            PartyClientData.InviteEntry invite = invites.get(index);
            // Invites have no local-player row, so they start at row 0.
            int rowY = top + getListTopOffset() + row * INVITE_ROW_HEIGHT;
            addButton("Accept", left + getListRowWidth() - 120, rowY + 10, 54,
                    button -> respondToInvite(invite.leaderUUID(), true));
            addButton("Ignore", left + getListRowWidth() - 62, rowY + 10, 58,
                    button -> respondToInvite(invite.leaderUUID(), false));
        }
    }

    private void respondToInvite(UUID leaderId, boolean accepted) {
        CoreNetworking.sendToServer(new PartyRespondC2S(leaderId, accepted));
        // The invite is removed locally right after responding, so its row disappears without
        // waiting for a sync.
        PartyClientData.removePendingInvite(leaderId);
        refreshPlayerList();
        m_232761_();
    }

    private void refreshPlayerList() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a connection or local player the list is empty.
        if (minecraft.m_91403_() == null || minecraft.f_91074_ == null) {
            playerList = List.of();
            return;
        }
        Set<UUID> memberIds = new HashSet<>();
        for (PartySyncS2C.MemberEntry member : PartyClientData.getMembers()) {
            memberIds.add(member.uuid());
        }
        // Lists online players other than the local player and current party members, sorted by
        // name ignoring case.
        playerList = minecraft.m_91403_().m_105142_().stream()
                .filter(player -> !player.m_105312_().getId().equals(getLocalPlayerId())
                        && !memberIds.contains(player.m_105312_().getId()))
                .sorted(Comparator.comparing(
                        player -> player.m_105312_().getName(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private void refreshRoster() {
        List<RosterEntry> members = getAllPreviewMembers();
        List<PartySyncS2C> sources = tab == Tab.PARTY ? getPreviewParties() : List.of();
        if (sources.isEmpty()) {
            // Solo roster is capped at four entries, with the local player first because
            // getAllPreviewMembers inserts it first.
            roster = members.stream().limit(4).toList();
            // Leaving guild preview on the Party tab clears the guild focus, so a later guild
            // preview starts at the local party.
            if (tab == Tab.PARTY) {
                focusedPartyId = null;
                previewGuildId = null;
            }
        } else {
            UUID guildId = GuildClientData.getSnapshot().uuid();
            // A different guild snapshot id resets focus to the local party's leader.
            if (!guildId.equals(previewGuildId)) {
                previewGuildId = guildId;
                focusedPartyId = PartyClientData.getLeaderUUID();
            }
            roster = getFocusedParty().getMembers().stream()
                    .map(member -> new RosterEntry(member.uuid(), member.name()))
                    .toList();
        }
        // Keyed by pet UUID in insertion order; a pet listed by several parties keeps its first
        // position but takes the last metadata written.
        Map<UUID, PetEntry> companions = new LinkedHashMap<>();
        if (sources.isEmpty()) {
            collectPreviewPets(PartyClientData.getMobUUIDs(), PartyClientData.getPets(),
                    PartyClientData.getLeaderUUID(), companions);
        } else {
            for (PartySyncS2C party : sources) {
                collectPreviewPets(party.getMobUUIDs(), party.getPets(), party.getLeaderUUID(), companions);
            }
        }
        pets = List.copyOf(companions.values());
        previewPlayers.keySet().removeIf(id -> members.stream()
                .noneMatch(member -> member.uuid().equals(id)));
        previewPets.keySet().removeIf(id -> pets.stream()
                .noneMatch(pet -> pet.uuid().equals(id)));
    }

    private void collectPreviewPets(List<UUID> ids, List<PartySyncS2C.PetEntry> metadata,
                                    @Nullable UUID leader, Map<UUID, PetEntry> companions) {
        Map<UUID, PartySyncS2C.PetEntry> appearances = new HashMap<>();
        for (PartySyncS2C.PetEntry pet : metadata) {
            appearances.put(pet.uuid(), pet);
        }
        for (UUID id : ids) {
            LivingEntity livingEntity = findLivingEntity(id);
            PartySyncS2C.PetEntry petMetadata = appearances.get(id);
            // Owner comes from the loaded entity when it is ownable and has an owner, else from
            // sync metadata, else from the party leader when no metadata exists.
            UUID owner = livingEntity instanceof OwnableEntity ownableEntity
                    && ownableEntity.m_21805_() != null
                    ? ownableEntity.m_21805_()
                    : petMetadata == null ? leader : petMetadata.ownerUUID();
            // A loaded entity supplies its current name; otherwise the metadata name, or
            // "Companion" without metadata.
            String name = livingEntity != null ? livingEntity.m_7755_().getString()
                    : petMetadata == null ? "Companion" : petMetadata.name();
            companions.put(id, new PetEntry(id, name, owner,
                    petMetadata == null ? null : petMetadata.type()));
        }
    }

    private List<PartySyncS2C> getPreviewParties() {
        if (tab != Tab.PARTY) {
            return List.of();
        }
        List<PartySyncS2C> parties = GuildClientData.getSnapshot().parties();
        UUID ownLeader = PartyClientData.getLeaderUUID();
        // Guild preview applies only on the Party tab and only when the snapshot contains the
        // local party's leader; a null leader never matches.
        return parties.stream().anyMatch(party ->
                party.getLeaderUUID() != null && party.getLeaderUUID().equals(ownLeader))
                ? parties
                : List.of();
    }

    private List<RosterEntry> getAllPreviewMembers() {
        Map<UUID, RosterEntry> members = new LinkedHashMap<>();
        List<PartySyncS2C> guildParties = getPreviewParties();
        if (guildParties.isEmpty()) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                // Solo mode puts the local player first, then party members; putIfAbsent keeps
                // each UUID once.
                members.put(getLocalPlayerId(), new RosterEntry(getLocalPlayerId(),
                        minecraft.f_91074_.m_7755_().getString()));
            }
            for (PartySyncS2C.MemberEntry member : PartyClientData.getMembers()) {
                members.putIfAbsent(member.uuid(), new RosterEntry(member.uuid(), member.name()));
            }
        } else {
            // Guild mode lists members party by party, each UUID once.
            for (PartySyncS2C party : guildParties) {
                for (PartySyncS2C.MemberEntry member : party.getMembers()) {
                    members.putIfAbsent(member.uuid(), new RosterEntry(member.uuid(), member.name()));
                }
            }
        }
        return List.copyOf(members.values());
    }

    @Nullable
    private PartySyncS2C findMemberParty(UUID memberId) {
        // Returns the first guild party containing the member, or null outside guild preview.
        return getPreviewParties().stream()
                .filter(party -> party.getMembers().stream()
                        .anyMatch(member -> member.uuid().equals(memberId)))
                .findFirst()
                .orElse(null);
    }

    private boolean isPartyLeader(UUID memberId) {
        PartySyncS2C party = findMemberParty(memberId);
        // Outside guild preview, leadership is checked against the local party's leader.
        return memberId.equals(party == null ? PartyClientData.getLeaderUUID() : party.getLeaderUUID());
    }

    /**
     * Returns null only when there is no guild preview; otherwise it falls back from
     * focusedPartyId to the local party, then to the first party, and stores the choice.
     */
    @Nullable
    private PartySyncS2C getFocusedParty() {
        List<PartySyncS2C> parties = getPreviewParties();
        if (parties.isEmpty()) {
            return null;
        }
        PartySyncS2C focused = parties.stream()
                .filter(party -> party.getLeaderUUID().equals(focusedPartyId))
                .findFirst()
                .orElse(null);
        if (focused == null) {
            focused = parties.stream()
                    .filter(party -> party.getLeaderUUID().equals(PartyClientData.getLeaderUUID()))
                    .findFirst()
                    .orElse(parties.get(0));
        }
        focusedPartyId = focused.getLeaderUUID();
        return focused;
    }

    /**
     * At least one page, so callers can compare against 2 to decide if turning is possible.
     */
    private int getPreviewPageCount() {
        return tab == Tab.PETS
                ? Math.max(1, getBrowsablePets().size())
                : Math.max(1, getPreviewParties().size());
    }

    /**
     * Starts one carousel step: snapshots the current frame, moves the focus index with
     * wrap-around, rebuilds at the new focus to capture the target frame, then enables the turn
     * flags.
     */
    private void cyclePreview(int direction) {
        if (getPreviewPageCount() < 2 || direction == 0) {
            queuedPreviewSteps = 0;
            return;
        }
        pressedPreviewArrow = direction;
        previewArrowFlashUntilMillis = Util.m_137550_() + 150L;
        // While a turn runs, further steps are queued and clamped to plus or minus the page count
        // instead of starting another turn.
        if (isPreviewTurning()) {
            queuedPreviewSteps = Math.max(-getPreviewPageCount(),
                    Math.min(getPreviewPageCount(), queuedPreviewSteps + direction));
            return;
        }
        PreviewFrame previous = new PreviewFrame(sceneActors, new Matrix4f(sceneMatrix),
                sceneScale, getSelectedDiscId());
        if (tab == Tab.PETS) {
            List<PetEntry> browse = getBrowsablePets();
            petTurnFromIndex = browse.indexOf(getBrowsedPet());
            // floorMod wraps the index: from index 0 with direction -1 in five pets, the new index
            // is 4.
            browsedPetId = browse.get(Math.floorMod(
                    petTurnFromIndex + direction, browse.size())).uuid();
        } else {
            List<PartySyncS2C> parties = getPreviewParties();
            guildTurnFromIndex = parties.indexOf(getFocusedParty());
            focusedPartyId = parties.get(Math.floorMod(
                    guildTurnFromIndex + direction, parties.size())).getLeaderUUID();
        }
        previewTransitionDirection = direction;
        previewTransitionStartedMillis = Util.m_137550_();
        // Selections, drags and menus refer to the old front and are cleared before the rebuild.
        selectedMemberId = null;
        selectedPetId = null;
        draggingDiscId = null;
        closeContextMenu();
        // The turn flags are still false here, so the rebuild lays actors out at rest in the
        // target position; that layout becomes carouselTurnTarget.
        m_232761_();
        // The start time is taken again after the rebuild, so rebuild time does not count toward
        // the 240 ms.
        previewTransitionStartedMillis = Util.m_137550_();
        carouselTurnStart = previous;
        carouselTurnTarget = new PreviewFrame(sceneActors, new Matrix4f(sceneMatrix),
                sceneScale, getSelectedDiscId());
        guildTurning = tab == Tab.PARTY;
        petTurning = tab == Tab.PETS;
        // Applies the eased start immediately, so the first frame does not show the target
        // position.
        updateCarouselTurn();
        // Focus moves to the arrow in the direction just used.
        m_7522_(direction < 0 ? previousPreviewButton : nextPreviewButton);
    }

    private float getPreviewTransitionProgress() {
        if (!isPreviewTurning()) {
            return 1.0F;
        }
        // Linear progress clamped to [0, 1]; for example 120 ms into a turn it is 0.5.
        return Math.min(1.0F,
                Math.max(0.0F, (Util.m_137550_() - previewTransitionStartedMillis)
                        / (float) PREVIEW_TRANSITION_MILLIS));
    }

    private boolean isPreviewTurning() {
        return petTurning || guildTurning;
    }

    private float getPreviewEase() {
        if (previewRenderEase >= 0.0F) {
            return previewRenderEase;
        }
        float progress = getPreviewTransitionProgress();
        // Smoothstep p * p * (3 - 2p): 0.25 maps to 0.156, 0.5 to 0.5, and 1 stays 1.
        return progress * progress * (3.0F - 2.0F * progress);
    }

    private void updatePreviewTransition() {
        // Acts only once a running turn reaches full progress.
        if (!isPreviewTurning() || getPreviewTransitionProgress() < 1.0F) {
            return;
        }
        if (carouselTurnTarget != null) {
            guildTurning = false;
            petTurning = false;
            // Adopts the target matrix and scale exactly and rebuilds actors at rest, avoiding
            // float drift from interpolation.
            sceneMatrix = new Matrix4f(carouselTurnTarget.poseMatrix());
            sceneScale = carouselTurnTarget.scale();
            createSceneActors();
            carouselTurnStart = null;
            carouselTurnTarget = null;
        }
        // Starts the next queued step, one unit in the queue's direction, which begins a new turn.
        if (queuedPreviewSteps != 0) {
            int direction = Integer.signum(queuedPreviewSteps);
            queuedPreviewSteps -= direction;
            cyclePreview(direction);
        }
    }

    /**
     * Stops the turn where it stands without restoring the start frame; the next rebuild refits
     * the scene.
     */
    private void cancelPreviewTransition() {
        guildTurning = false;
        petTurning = false;
        carouselTurnStart = null;
        carouselTurnTarget = null;
        queuedPreviewSteps = 0;
        heldPreviewArrow = 0;
    }

    private void updateCarouselTurn() {
        if (!isPreviewTurning() || carouselTurnStart == null || carouselTurnTarget == null) {
            return;
        }
        // Actors are laid out again at the current ease, and the matrix is rebuilt from the
        // interpolated scale and x/y translation with the fixed camera rotation.
        createSceneActors();
        float eased = getPreviewEase();
        sceneScale = carouselTurnStart.scale()
                + (carouselTurnTarget.scale() - carouselTurnStart.scale()) * eased;
        float x = carouselTurnStart.poseMatrix().m30()
                + (carouselTurnTarget.poseMatrix().m30() - carouselTurnStart.poseMatrix().m30()) * eased;
        float y = carouselTurnStart.poseMatrix().m31()
                + (carouselTurnTarget.poseMatrix().m31() - carouselTurnStart.poseMatrix().m31()) * eased;
        sceneMatrix = new Matrix4f()
                .translation(x, y, 300.0F)
                .scale(sceneScale, -sceneScale, sceneScale)
                .rotateX((float) Math.toRadians(CAMERA_PITCH_DEGREES))
                .rotateY((float) Math.toRadians(CAMERA_YAW_DEGREES));
    }

    /**
     * Chooses pet carousel, guild carousel or solo arc layout, and writes the result to
     * sceneActors.
     */
    private void createSceneActors() {
        if (tab == Tab.PETS) {
            createPetCarouselActors();
            return;
        }
        if (!getPreviewParties().isEmpty()) {
            createGuildCarouselActors();
            return;
        }
        List<SceneActor> actors = new ArrayList<>();
        int count = roster.size();
        // Solo arc: the front slot sits at the origin and other slots curve back along a circle;
        // with 4 members, columns 0 and 3 land at -44 and +44 degrees on a 5.6 block radius.
        double center = (count - 1) / 2.0D;
        double radius = Math.max(MIN_PARTY_ARC_RADIUS, count * PARTY_ARC_RADIUS_PER_MEMBER);
        int memberIndex = 0;
        for (int column : getMemberColumns(count)) {
            // A single member stands at angle 0; Math.max(0.5, center) keeps the division defined
            // for two members, giving -44 and +44 degrees.
            double angleRadians = count == 1 ? 0.0D
                    : Math.toRadians(PARTY_ARC_ANGLE_DEGREES) * (column - center)
                            / Math.max(0.5D, center);
            Vec3 position = new Vec3(Math.sin(angleRadians) * radius,
                    0.0D, (Math.cos(angleRadians) - 1.0D) * radius);
            RosterEntry member = roster.get(memberIndex++);
            actors.add(createActor(member.uuid(), member.name(), true, member.uuid(), position));
            List<PetEntry> displayed = getDisplayedPets(member.uuid());
            for (int petIndex = 0; petIndex < displayed.size(); petIndex++) {
                PetEntry pet = displayed.get(petIndex);
                // One pet sits at 24 degrees; with two, the first goes to -26 and the second to
                // +26 degrees.
                double petAngleRadians = Math.toRadians(displayed.size() == 1
                        ? SINGLE_PET_ANGLE_DEGREES
                        : petIndex == 0 ? -PAIRED_PET_ANGLE_DEGREES : PAIRED_PET_ANGLE_DEGREES);
                Vec3 petPosition = position.m_82520_(
                        Math.sin(petAngleRadians) * PARTY_PET_DISTANCE,
                        0.0D,
                        -Math.cos(petAngleRadians) * PARTY_PET_DISTANCE);
                actors.add(createActor(pet.uuid(), pet.name(), false, member.uuid(), petPosition));
            }
        }
        sceneActors = List.copyOf(actors);
    }

    private void createGuildCarouselActors() {
        List<PartySyncS2C> parties = getPreviewParties();
        int total = getAllPreviewMembers().size();
        // A full circle of members is spread evenly at most 14 degrees apart; radius follows from
        // the chord formula with CAROUSEL_MEMBER_SPACING.
        double stepRadians = Math.min(CAROUSEL_STEP_RADIANS, Math.PI * 2.0D / Math.max(1, total));
        double radius = CAROUSEL_MEMBER_SPACING
                / (2.0D * Math.sin(stepRadians / 2.0D));
        // Fractional ordinal that should sit at angle 0, moving smoothly during a guild turn.
        double front = getGuildFrontOrdinal();
        List<Integer> repeats = getCarouselRepeats(total, parties.size() > 1);
        List<SceneActor> actors = new ArrayList<>();
        for (int repeat : repeats) {
            int ordinal = 0;
            // Repeat 0 is the real ring; other repeats are echo copies shifted by whole ring
            // lengths.
            boolean echo = repeat != 0;
            for (PartySyncS2C party : parties) {
                int count = party.getMembers().size();
                // Within a party, members are placed center-out: for 4 members the columns are [1,
                // 2, 0, 3], so the first member takes column 1.
                List<Integer> order = getMemberColumns(count);
                for (int memberIndex = 0; memberIndex < count; memberIndex++) {
                    PartySyncS2C.MemberEntry member = party.getMembers().get(memberIndex);
                    // Ordinals run through all parties in order: with party sizes 3 and 2, the
                    // second party's columns become ordinals 3 and 4.
                    double offset = ordinal + order.get(memberIndex) - front;
                    // Wraps into [-total/2, total/2): with 6 members, offset 4 becomes -2, so each
                    // member takes the shorter way round.
                    offset -= Math.floor(offset / total + 0.5D) * total;
                    double carouselOffset = offset + repeat * total;
                    double angleRadians = expandGuildSpacing(carouselOffset) * stepRadians;
                    Vec3 position = new Vec3(Math.sin(angleRadians) * radius, 0.0D,
                            (Math.cos(angleRadians) - 1.0D) * radius);
                    // Pushes members past the focused party outward on screen so neighbors clear
                    // the central band.
                    position = reserveGuildSideSpace(position, carouselOffset,
                            stepRadians, radius);
                    actors.add(createCarouselActor(createActor(member.uuid(),
                            member.name(), true, member.uuid(), position), angleRadians, echo));
                    List<PetEntry> displayed = getDisplayedPets(member.uuid());
                    for (int petIndex = 0; petIndex < displayed.size(); petIndex++) {
                        PetEntry pet = displayed.get(petIndex);
                        double petAngleRadians = displayed.size() == 1
                                ? Math.toRadians(SINGLE_PET_ANGLE_DEGREES)
                                : Math.toRadians(petIndex == 0 ? -PAIRED_PET_ANGLE_DEGREES
                                : PAIRED_PET_ANGLE_DEGREES);
                        Vec3 petOffset = new Vec3(
                                Math.sin(petAngleRadians) * GUILD_PET_DISTANCE, 0.0D,
                                -Math.cos(petAngleRadians) * GUILD_PET_DISTANCE);
                        // The pet offset is rotated by the member's angle, so pets keep the same
                        // placement relative to the ring at every slot.
                        Vec3 petPosition = position.m_82549_(
                                rotateCarouselOffset(petOffset, angleRadians));
                        actors.add(createCarouselActor(createActor(pet.uuid(), pet.name(),
                                false, member.uuid(), petPosition), angleRadians, echo));
                    }
                }
                // Advances the ordinal base past this party's members.
                ordinal += count;
            }
        }
        sceneActors = List.copyOf(actors);
    }

    private List<Integer> getCarouselRepeats(int total, boolean repeat) {
        List<Integer> repeats = new ArrayList<>();
        repeats.add(0);
        // Without repetition or with 12 or more slots, only the real ring is built; for 4 slots
        // the result is [0, -1, 1, -2, 2].
        if (repeat && total > 0 && total < CAROUSEL_REPEAT_THRESHOLD) {
            int count = (int) Math.ceil(CAROUSEL_SIDE_SLOTS / (double) total);
            for (int index = 1; index <= count; index++) {
                repeats.add(-index);
                repeats.add(index);
            }
        }
        return repeats;
    }

    private double getGuildFocusHalfWidth() {
        List<PartySyncS2C> parties = getPreviewParties();
        // Half the front party's width in slots: 4 members give 1.5; requires a non-empty guild
        // preview, because getFocusedParty returns null otherwise.
        double half = (getFocusedParty().getMembers().size() - 1) / 2.0D;
        if (guildTurning) {
            double eased = getPreviewEase();
            // During a turn the half width blends from the previous front party to the new one,
            // for example from 0.5 (2 members) to 1.5 (4 members).
            double previous = (parties.get(guildTurnFromIndex).getMembers().size() - 1) / 2.0D;
            half = previous + (half - previous) * eased;
        }
        return half;
    }

    private double getGuildReservationBlend() {
        // cos squared of pi * ease is 1 at rest and at the end of a turn and 0 halfway, so the
        // reserved gap closes and reopens during each turn.
        return guildTurning ? Math.pow(Math.cos(Math.PI * getPreviewEase()), 2.0D) : 1.0D;
    }

    private double expandGuildSpacing(double offset) {
        double half = getGuildFocusHalfWidth();
        // With half width 1.5: offset 1 becomes 1.08; offset 3 gets 0.12 spread plus 0.25 / 1.65 =
        // 0.152 padding, becoming about 3.27.
        double spread = Math.min(Math.abs(offset), half) * GUILD_SPREAD_FRACTION;
        double edge = Math.min(1.0D, Math.max(0.0D, Math.abs(offset) - half));
        double padding = GUILD_BOUNDARY_PADDING / CAROUSEL_MEMBER_SPACING
                * edge * edge * (3.0D - 2.0D * edge);
        return offset + Math.signum(offset) * (spread + padding) * getGuildReservationBlend();
    }

    /**
     * Shifts actors outside the front party along the direction (cos yaw, 0, sin yaw), which maps
     * to pure screen x under the camera, so the nearest neighbor slot lands near a side target
     * instead of inside the central band.
     */
    private Vec3 reserveGuildSideSpace(Vec3 position, double offset,
                                       double stepRadians, double radius) {
        double half = getGuildFocusHalfWidth();
        double edge = Math.min(1.0D, Math.max(0.0D, Math.abs(offset) - half));
        // Members within the front party's half width are not moved.
        if (edge == 0.0D) {
            return position;
        }
        double sign = Math.signum(offset);
        double center = getSceneLeft() + getSceneWidth() / 2.0D;
        // Side target sits 0.45 of the scene width from the center (1.8 / 4); for a 344 px scene
        // that is about 155 px.
        double sideCenter = center + sign * getSceneWidth() * 1.8F / 4.0D;
        // Converts the side target from pixels to scene units relative to the current translation;
        // Math.max avoids dividing by a tiny scale.
        double projected = (sideCenter - sceneMatrix.m30()) / Math.max(1.0F, sceneScale);
        double yawRadians = Math.toRadians(CAMERA_YAW_DEGREES);
        double nearestAngleRadians = expandGuildSpacing(sign * (half + 1.0D)) * stepRadians;
        // Screen-x offset of the first neighbor slot relative to the front: r * (sin(angle + yaw)
        // - sin(yaw)) is the camera-space x of a ring point.
        double nearestProjected = radius
                * (Math.sin(nearestAngleRadians + yawRadians) - Math.sin(yawRadians));
        // Shift only outward, never inward, scaled by a smoothstep of the edge and by the
        // reservation blend.
        double shift = sign * Math.max(0.0D, sign * (projected - nearestProjected))
                * edge * edge * (3.0D - 2.0D * edge) * getGuildReservationBlend();
        return position.m_82520_(Math.cos(yawRadians) * shift,
                0.0D, Math.sin(yawRadians) * shift);
    }

    private float getReservedPartyFraction() {
        if (getPreviewParties().isEmpty()) {
            return 0.0F;
        }
        // Solo mode reserves nothing; guild mode reserves 80% of the width, scaled by the turn
        // blend.
        return FOCUSED_PARTY_FRACTION * (float) getGuildReservationBlend();
    }

    /**
     * True for an unfocused actor whose cursor x falls inside the central reserved band; pick
     * methods skip such actors so hidden neighbors cannot be clicked.
     */
    private boolean isMaskedNeighbor(double mouseX, SceneActor actor) {
        float fraction = getReservedPartyFraction();
        if (fraction < MIN_RESERVED_FRACTION || getActorFocus(actor) > 0.5F) {
            return false;
        }
        // Band is centered: with 344 px and fraction 0.8 it starts 34.4 px in and is 275.2 px
        // wide.
        double left = getSceneLeft() + getSceneWidth() * (1.0F - fraction) / 2.0F;
        return mouseX >= left && mouseX < left + getSceneWidth() * fraction;
    }

    private void createPetCarouselActors() {
        List<PetEntry> browse = getBrowsablePets();
        if (browse.isEmpty()) {
            sceneActors = List.of();
            return;
        }
        // Index of the browsed pet; at rest it is the slot placed at angle 0.
        int focused = browse.indexOf(getBrowsedPet());
        double front = focused;
        if (petTurning) {
            double target = focused;
            // The target is pushed one lap forward or back so interpolation moves in the pressed
            // direction: from index 4 to 0 among 5 pets going forward, the target becomes 5.
            if (previewTransitionDirection > 0 && target <= petTurnFromIndex) {
                target += browse.size();
            } else if (previewTransitionDirection < 0 && target >= petTurnFromIndex) {
                target -= browse.size();
            }
            front = petTurnFromIndex + (target - petTurnFromIndex) * getPreviewEase();
        }
        double stepRadians = Math.min(CAROUSEL_STEP_RADIANS, Math.PI * 2.0D / browse.size());
        double radius = CAROUSEL_MEMBER_SPACING
                / (2.0D * Math.sin(stepRadians / 2.0D));
        List<SceneActor> actors = new ArrayList<>();
        for (int repeat : getCarouselRepeats(browse.size(), browse.size() > 1)) {
            for (int index = 0; index < browse.size(); index++) {
                PetEntry pet = browse.get(index);
                double offset = index - front;
                // Wraps to [-size/2, size/2) as in the guild carousel, so each pet takes its
                // nearest slot.
                offset -= Math.floor(offset / browse.size() + 0.5D) * browse.size();
                double angleRadians = (offset + repeat * browse.size()) * stepRadians;
                Vec3 position = new Vec3(Math.sin(angleRadians) * radius,
                        0.0D, (Math.cos(angleRadians) - 1.0D) * radius);
                actors.add(createCarouselActor(createActor(pet.uuid(), pet.name(), false,
                        pet.ownerUUID(), position), angleRadians, repeat != 0));
            }
        }
        sceneActors = List.copyOf(actors);
    }

    /**
     * Returns column indices ordered by distance from the middle, so earlier members sit nearer
     * the center.
     */
    private List<Integer> getMemberColumns(int count) {
        List<Integer> order = new ArrayList<>();
        for (int column = 0; column < count; column++) {
            order.add(column);
        }
        double middle = (count - 1) / 2.0D;
        // List.sort is stable, so columns at equal distance keep left-before-right order: 4
        // members give [1, 2, 0, 3] and 3 give [1, 0, 2].
        order.sort(Comparator.comparingDouble(column -> Math.abs(column - middle)));
        return order;
    }

    private Vec3 rotateCarouselOffset(Vec3 offset, double angleRadians) {
        // Rotation of the offset about the y axis by the given angle, keeping its height.
        return new Vec3(offset.f_82479_ * Math.cos(angleRadians)
                + offset.f_82481_ * Math.sin(angleRadians),
                offset.f_82480_,
                -offset.f_82479_ * Math.sin(angleRadians)
                        + offset.f_82481_ * Math.cos(angleRadians));
    }

    private SceneActor createCarouselActor(SceneActor actor, double angleRadians, boolean echo) {
        // Copies the actor with its carousel angle in degrees and echo flag; renderSceneEntity
        // subtracts that yaw when posing the entity.
        return new SceneActor(actor.uuid(), actor.name(), actor.player(), actor.ownerUUID(),
                actor.position(), actor.height(), actor.radius(), actor.scale(),
                actor.discRadius(), (float) Math.toDegrees(angleRadians), echo);
    }

    private double getGuildPartyCenter(int index) {
        List<PartySyncS2C> parties = getPreviewParties();
        // Fractional ordinal of a party's middle: party sizes [3, 2, 4] give index 2 a center of
        // 1.5 + 3 + 2 = 6.5.
        double center = (parties.get(index).getMembers().size() - 1) / 2.0D;
        for (int before = 0; before < index; before++) {
            center += parties.get(before).getMembers().size();
        }
        return center;
    }

    private double getGuildFrontOrdinal() {
        int focused = getPreviewParties().indexOf(getFocusedParty());
        double target = getGuildPartyCenter(focused);
        if (!guildTurning) {
            return target;
        }
        double from = getGuildPartyCenter(guildTurnFromIndex);
        int total = getAllPreviewMembers().size();
        // Unwraps the target one lap in the turn direction: from center 6.5 forward to center 1 of
        // 9 members, the target becomes 10.
        if (previewTransitionDirection > 0 && target <= from) {
            target += total;
        } else if (previewTransitionDirection < 0 && target >= from) {
            target -= total;
        }
        return from + (target - from) * getPreviewEase();
    }

    /**
     * Focus weight of a party: 1 or 0 at rest, and during a turn the new front fades in while the
     * previous one fades out.
     */
    private float getGuildPartyFocus(int index) {
        int focused = getPreviewParties().indexOf(getFocusedParty());
        if (!guildTurning) {
            return index == focused ? 1.0F : 0.0F;
        }
        if (index == focused) {
            return getPreviewEase();
        }
        return index == guildTurnFromIndex ? 1.0F - getPreviewEase() : 0.0F;
    }

    private float getActorFocus(SceneActor actor) {
        // Echo copies are never focused, so they stay dim and unlabeled.
        if (actor.echo()) {
            return 0.0F;
        }
        if (tab == Tab.PETS) {
            List<PetEntry> browse = getBrowsablePets();
            int index = -1;
            // Finds the pet's index in browse order, used to fade out the pet the turn started
            // from.
            for (int ordinal = 0; ordinal < browse.size(); ordinal++) {
                if (browse.get(ordinal).uuid().equals(actor.uuid())) {
                    index = ordinal;
                }
            }
            if (!petTurning) {
                return actor.uuid().equals(browsedPetId) ? 1.0F : 0.0F;
            }
            if (actor.uuid().equals(browsedPetId)) {
                return getPreviewEase();
            }
            return index == petTurnFromIndex ? 1.0F - getPreviewEase() : 0.0F;
        }
        // Solo mode treats every actor as fully focused.
        if (getPreviewParties().isEmpty()) {
            return 1.0F;
        }
        // Players are looked up by their own UUID and pets by their owner's UUID.
        PartySyncS2C party = findMemberParty(actor.player() ? actor.uuid() : actor.ownerUUID());
        return party == null ? 1.0F : getGuildPartyFocus(getPreviewParties().indexOf(party));
    }

    private float getActorBrightness(SceneActor actor) {
        // Maps focus 0..1 linearly to brightness 0.32..1.
        return UNFOCUSED_BRIGHTNESS + (1.0F - UNFOCUSED_BRIGHTNESS) * getActorFocus(actor);
    }

    private boolean focusMemberParty(UUID memberId) {
        PartySyncS2C party = findMemberParty(memberId);
        List<PartySyncS2C> parties = getPreviewParties();
        if (party == null || party == getFocusedParty()) {
            return false;
        }
        // Takes the shorter direction around: with 5 parties, front index 1 and target index 4,
        // distance 3 becomes -2, so one step starts now and one more step is queued.
        int distance = Math.floorMod(parties.indexOf(party) - parties.indexOf(getFocusedParty()), parties.size());
        // On an even split, such as distance 2 of 4, the turn goes forward.
        if (distance > parties.size() / 2) {
            distance -= parties.size();
        }
        int direction = Integer.signum(distance);
        cyclePreview(direction);
        queuedPreviewSteps += distance - direction;
        return true;
    }

    private boolean focusPet(UUID petId) {
        // Returns false when the pet is already in front, not browsable or alone, letting callers
        // fall through to their other handling.
        if (petId.equals(browsedPetId)) {
            return false;
        }
        List<PetEntry> browse = getBrowsablePets();
        int target = -1;
        for (int index = 0; index < browse.size(); index++) {
            if (browse.get(index).uuid().equals(petId)) {
                target = index;
            }
        }
        if (target < 0 || browse.size() < 2) {
            return false;
        }
        int distance = Math.floorMod(target - browse.indexOf(getBrowsedPet()), browse.size());
        if (distance > browse.size() / 2) {
            distance -= browse.size();
        }
        int direction = Integer.signum(distance);
        cyclePreview(direction);
        queuedPreviewSteps += distance - direction;
        return true;
    }

    private SceneActor createActor(UUID uuid, String name, boolean player, UUID owner, Vec3 position) {
        LivingEntity livingEntity = getSceneEntity(uuid, player, name);
        // Without an entity, height defaults to 1.8 for players and 0.8 for pets, and width to
        // 0.6.
        float entityHeight = livingEntity == null ? (player ? 1.8F : 0.8F) : livingEntity.m_20206_();
        float entityWidth = livingEntity == null ? 0.6F : livingEntity.m_20205_();
        // Pets scale to fit roughly 0.7 wide and 1 tall, capped at 0.8: a 1.4 by 1.4 entity gets
        // min(0.8, 0.5, 0.714) = 0.5.
        float scale = player ? 1.0F
                : Math.min(0.80F, Math.min(
                0.7F / Math.max(0.1F, entityWidth),
                1.0F / Math.max(0.1F, entityHeight)));
        float height = entityHeight * scale;
        // Hit radius is 55% of the scaled width with a 0.18 floor; the 1.4 wide pet above gets
        // 0.385.
        float radius = Math.max(0.18F, entityWidth * scale * 0.55F);
        return new SceneActor(uuid, name, player, owner, position, height, radius, scale,
                player ? DISC_RADIUS : radius * PET_DISC_PADDING_FACTOR, 0.0F, false);
    }

    /**
     * Chooses sceneScale and translation so the content fits the scene box, then stores the full
     * projection in sceneMatrix.
     */
    private void fitScene() {
        Matrix4f rotation = new Matrix4f()
                .rotateX((float) Math.toRadians(CAMERA_PITCH_DEGREES))
                .rotateY((float) Math.toRadians(CAMERA_YAW_DEGREES));
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        // Carousels frame a fixed box instead of moving actors, so scale stays steady while the
        // ring turns.
        if (tab == Tab.PETS || !getPreviewParties().isEmpty()) {
            float halfWidth = tab == Tab.PETS ? 2.05F : 3.6F;
            float actorHeight = tab == Tab.PETS ? 1.0F : 1.8F;
            float back = tab == Tab.PETS ? -0.6F : -2.1F;
            for (int x = -1; x <= 1; x += 2) {
                for (int y = 0; y <= 1; y++) {
                    for (int z = 0; z <= 1; z++) {
                        Vector4f point = new Vector4f(
                                x * halfWidth, y * actorHeight, z == 0 ? back : 0.5F, 1.0F)
                                .mul(rotation);
                        minX = Math.min(minX, point.x);
                        maxX = Math.max(maxX, point.x);
                        minY = Math.min(minY, point.y);
                        maxY = Math.max(maxY, point.y);
                    }
                }
            }
        }
        for (SceneActor actor : sceneActors) {
            // Actor boxes are measured only in the solo arc and, on the Pets tab, for the browsed
            // pet; guild preview relies on the fixed box alone.
            if (tab == Tab.PETS && (actor.echo() || !actor.uuid().equals(browsedPetId))
                    || !getPreviewParties().isEmpty()) {
                continue;
            }
            // Includes the ring's larger footprint so a selected ring is not clipped.
            float extent = actor.discRadius() * GROUND_MARKER_FRAMING_FACTOR;
            float actorHeight = actor.height();
            for (int x = -1; x <= 1; x += 2) {
                for (int z = -1; z <= 1; z += 2) {
                    // Top corners add 0.25 above the actor's height as headroom.
                    for (int y = 0; y <= 1; y++) {
                        Vector4f point = new Vector4f(
                                (float) actor.position().f_82479_ + x * extent,
                                y * (actorHeight + 0.25F),
                                (float) actor.position().f_82481_ + z * extent,
                                1.0F)
                                .mul(rotation);
                        minX = Math.min(minX, point.x);
                        maxX = Math.max(maxX, point.x);
                        minY = Math.min(minY, point.y);
                        maxY = Math.max(maxY, point.y);
                    }
                }
            }
        }

        // An empty scene gets the identity matrix and keeps the previous scale.
        if (sceneActors.isEmpty()) {
            sceneMatrix = new Matrix4f();
            return;
        }
        // Fits width minus 52 px and height minus 28 px, capped at 80 px per block; for 344 by 132
        // px this is min(292 / span x, 104 / span y, 80), with spans floored at 1.
        sceneScale = Math.min(80.0F,
                Math.min((getSceneWidth() - 24 - 28) / Math.max(1.0F, maxX - minX),
                        (getSceneHeight() - 28) / Math.max(1.0F, maxY - minY)));
        float originX = getSceneLeft() + getSceneWidth() / 2.0F
                - sceneScale * (minX + maxX) / 2.0F;
        if (tab == Tab.PETS || !getPreviewParties().isEmpty()) {
            float focusedMin = Float.POSITIVE_INFINITY;
            float focusedMax = Float.NEGATIVE_INFINITY;
            for (SceneActor actor : sceneActors) {
                // The focused group is the browsed pet on the Pets tab, or in guild mode the
                // actors owned by roster members; a player's ownerUUID is its own UUID.
                if (actor.echo() || (tab == Tab.PETS
                        ? !actor.uuid().equals(browsedPetId)
                        : roster.stream().noneMatch(member ->
                                member.uuid().equals(actor.ownerUUID())))) {
                    continue;
                }
                for (int x = -1; x <= 1; x += 2) {
                    for (int z = -1; z <= 1; z += 2) {
                        Vector4f point = new Vector4f(
                                (float) actor.position().f_82479_ + x * actor.radius(), 0.0F,
                                (float) actor.position().f_82481_ + z * actor.radius(),
                                1.0F).mul(rotation);
                        focusedMin = Math.min(focusedMin, point.x);
                        focusedMax = Math.max(focusedMax, point.x);
                    }
                }
            }
            // Shrinks the scale if needed so the focused group fits 80% of the width, and centers
            // the view on that group rather than on the whole box.
            if (Float.isFinite(focusedMin)) {
                sceneScale = Math.min(sceneScale,
                        getSceneWidth() * FOCUSED_PARTY_FRACTION
                                / Math.max(1.0F, focusedMax - focusedMin));
                originX = getSceneLeft() + getSceneWidth() / 2.0F
                        - sceneScale * (focusedMin + focusedMax) / 2.0F;
            }
        }
        // The y axis is flipped by the negative scale, so the vertical center offset is added
        // rather than subtracted.
        float originY = getSceneTop() + getSceneHeight() / 2.0F - 1.0F
                + sceneScale * (minY + maxY) / 2.0F;
        // z = 300 places the scene in front of the panel background; picking inverts this same
        // matrix.
        sceneMatrix = new Matrix4f()
                .translation(originX, originY, 300.0F)
                .scale(sceneScale, -sceneScale, sceneScale)
                .mul(rotation);
    }

    private Vector4f project(Vec3 position) {
        return new Vector4f((float) position.f_82479_, (float) position.f_82480_,
                (float) position.f_82481_, 1.0F).mul(sceneMatrix);
    }

    private int[] getActorScreenBounds(SceneActor actor) {
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (int x = -1; x <= 1; x += 2) {
            for (int z = -1; z <= 1; z += 2) {
                for (int y = 0; y <= 1; y++) {
                    // Projects the eight corners of the actor's hit box to screen space and takes
                    // their extent.
                    Vector4f point = project(actor.position().m_82520_(
                            x * actor.radius(), y * actor.height(), z * actor.radius()));
                    minX = Math.min(minX, point.x);
                    maxX = Math.max(maxX, point.x);
                    minY = Math.min(minY, point.y);
                    maxY = Math.max(maxY, point.y);
                }
            }
        }
        // Clamped 1 px inside the scene border; an actor entirely outside gets zero width or
        // height.
        int left = Math.max(getSceneLeft() + 1, (int) minX);
        int top = Math.max(getSceneTop() + 1, (int) minY);
        int right = Math.min(getSceneLeft() + getSceneWidth() - 1, (int) Math.ceil(maxX));
        // Extend slightly below the model's feet.
        int bottom = Math.min(getSceneTop() + getSceneHeight() - 1, (int) Math.ceil(maxY) + 8);
        return new int[] {left, top, Math.max(0, right - left), Math.max(0, bottom - top)};
    }

    /* Uses only the camera transform that drives the preview render, then intersects local boxes. */
    @Nullable
    private SceneActor pickActor(double mouseX, double mouseY) {
        // Excludes the 14 px arrow strips on both sides, so clicks there never pick.
        if (!isHovered(mouseX, mouseY, getSceneLeft() + 14, getSceneTop(),
                getSceneWidth() - 28, getSceneHeight())) {
            return null;
        }
        // Unprojects the cursor at both GUI depths to get a ray segment in scene space.
        Matrix4f inverseMatrix = new Matrix4f(sceneMatrix).invert();
        Vector4f near = new Vector4f((float) mouseX, (float) mouseY, PICK_RAY_DEPTH, 1.0F)
                .mul(inverseMatrix);
        Vector4f far = new Vector4f((float) mouseX, (float) mouseY, -PICK_RAY_DEPTH, 1.0F)
                .mul(inverseMatrix);
        Vec3 start = new Vec3(near.x, near.y, near.z);
        Vec3 end = new Vec3(far.x, far.y, far.z);
        SceneActor closest = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (SceneActor actor : sceneActors) {
            // Actors hidden behind the central band are not pickable.
            if (isMaskedNeighbor(mouseX, actor)) {
                continue;
            }
            Vec3 position = actor.position();
            AABB bounds = new AABB(
                    position.f_82479_ - actor.radius(), -0.05D, position.f_82481_ - actor.radius(),
                    position.f_82479_ + actor.radius(), actor.height(), position.f_82481_ + actor.radius());
            Vec3 hit = bounds.m_82371_(start, end).orElse(null);
            // Keeps the hit nearest to the +PICK_RAY_DEPTH end, by squared distance, so front
            // actors win over ones behind.
            if (hit != null && start.m_82557_(hit) < nearest) {
                nearest = start.m_82557_(hit);
                closest = actor;
            }
        }
        return closest;
    }

    /* Ground discs extend beyond model collision boxes, so their plane needs its own pick test. */
    @Nullable
    private SceneActor pickDisc(double mouseX, double mouseY) {
        // Echo discs are skipped here; actor picking is tried first, and this is only the
        // fallback.
        if (!isHovered(mouseX, mouseY, getSceneLeft() + 14, getSceneTop(),
                getSceneWidth() - 28, getSceneHeight())) {
            return null;
        }
        Matrix4f inverseMatrix = new Matrix4f(sceneMatrix).invert();
        Vector4f near = new Vector4f((float) mouseX, (float) mouseY, PICK_RAY_DEPTH, 1.0F)
                .mul(inverseMatrix);
        Vector4f far = new Vector4f((float) mouseX, (float) mouseY, -PICK_RAY_DEPTH, 1.0F)
                .mul(inverseMatrix);
        // Intersects the ray with the y = 0 plane; a ray parallel to the plane (non-finite) or
        // crossing outside the segment finds nothing.
        double fraction = -near.y / (far.y - near.y);
        if (!Double.isFinite(fraction) || fraction < 0.0D || fraction > 1.0D) {
            return null;
        }
        double x = near.x + (far.x - near.x) * fraction;
        double z = near.z + (far.z - near.z) * fraction;
        // Returns the first disc in actor order that contains the point, not the nearest one.
        for (SceneActor actor : sceneActors) {
            if (actor.echo() || isMaskedNeighbor(mouseX, actor)) {
                continue;
            }
            // The selected actor's disc is tested at ring size: radius 0.5 grows to about 0.604.
            double radius = actor.discRadius()
                    * (actor.uuid().equals(getSelectedDiscId()) ? RING_TEXTURE_SIZE : DISC_TEXTURE_SIZE)
                    / (double) DISC_TEXTURE_SIZE;
            if (Math.pow(x - actor.position().f_82479_, 2.0D)
                    + Math.pow(z - actor.position().f_82481_, 2.0D) <= radius * radius) {
                return actor;
            }
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The turn completes before the frame, so the ease cached next reflects the finished
        // state.
        updatePreviewTransition();
        previewRenderEase = getPreviewEase();
        try {
            renderContents(guiGraphics, mouseX, mouseY, partialTick);
        } finally {
            // Reset in finally so input handlers between frames compute the ease live.
            previewRenderEase = -1.0F;
        }
    }

    private void renderContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Lays actors out at this frame's ease before anything is drawn.
        updateCarouselTurn();
        m_280273_(guiGraphics);
        // Cleared per frame; drawLabel and renderPreviewLabels set it when the mouse is over them.
        hoveredLabel = null;
        int top = getPanelTop();
        renderPanelBackground(guiGraphics, getPanelLeft(), top);

        if (tab == Tab.PARTY || tab == Tab.PETS) {
            if (tab == Tab.PARTY) {
                // A 10 px swatch of the local party color sits left of the header.
                renderInset(guiGraphics, getSceneLeft(), top + 33, 10, 10,
                        0xFF000000 | PartyClientData.getPartyColor());
                drawLabel(guiGraphics, getPartyHeaderText(),
                        getSceneLeft() + 14, top + 35, getSceneWidth() - 14,
                        LABEL_COLOR_ARGB, mouseX, mouseY);
            } else {
                drawLabel(guiGraphics, getPetHeaderText(), getSceneLeft(), top + 35,
                        getSceneWidth(), LABEL_COLOR_ARGB, mouseX, mouseY);
            }
            renderArena(guiGraphics, mouseX, mouseY);
            if (tab == Tab.PARTY) {
                // The width stops 104 px short of the content's right edge, leaving 8 px before
                // the 96 px Done button.
                drawLabel(guiGraphics, "Right-click a player for options / Drag discs to turn",
                        getSceneLeft(), getFooterTop() + 6,
                        Math.min(getSceneWidth(), getContentLeft() + getContentWidth()
                                - 104 - getSceneLeft()),
                        LABEL_COLOR_ARGB, mouseX, mouseY);
            } else {
                renderPetBrowser(guiGraphics, mouseX, mouseY);
            }
        } else if (tab == Tab.PLAYERS) {
            renderPlayerList(guiGraphics, getSceneLeft(), top, mouseX, mouseY);
        } else {
            renderInvites(guiGraphics, getSceneLeft(), top, mouseX, mouseY);
        }

        if (isEditingPartyInfo) {
            // The editor is drawn 300 units forward, together with the widgets, so the dialog and
            // its edit boxes sit above the scene and the dim overlay.
            guiGraphics.m_280262_();
            guiGraphics.m_280168_().m_85836_();
            try {
                guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
                renderEditorDialog(guiGraphics);
                super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                guiGraphics.m_280262_();
            } finally {
                guiGraphics.m_280168_().m_85849_();
            }
        } else {
            // While a menu is open, widgets receive -1 coordinates so nothing under the menu looks
            // hovered.
            super.m_88315_(guiGraphics, hasContextMenu() ? -1 : mouseX,
                    hasContextMenu() ? -1 : mouseY, partialTick);
        }
        if (hasContextMenu()) {
            renderContextMenu(guiGraphics, mouseX, mouseY);
        } else if (!isEditingPartyInfo && hoveredLabel != null) {
            guiGraphics.m_280557_(f_96547_, hoveredLabel, mouseX, mouseY);
        }
    }

    private void renderArena(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderInset(guiGraphics, getSceneLeft(), getSceneTop(), getSceneWidth(), getSceneHeight(), 0xFF000000);
        guiGraphics.m_280262_();
        // No hover during turns, since actors are moving.
        SceneActor hovered = isPreviewTurning() ? null : pickActor(mouseX, mouseY);
        EntityRenderDispatcher entityDispatcher = Minecraft.m_91087_().m_91290_();
        // The dispatcher's camera orientation and hitbox flag are saved and restored in finally,
        // because they are shared with normal world rendering.
        Quaternionf previousCamera = new Quaternionf(entityDispatcher.m_253208_());
        boolean previousHitBoxes = entityDispatcher.m_114377_();
        // Clips all scene drawing to the scene's interior.
        guiGraphics.m_280588_(getSceneLeft() + 1, getSceneTop() + 1,
                getSceneLeft() + getSceneWidth() - 1, getSceneTop() + getSceneHeight() - 1);
        PreviewFrame currentPreviewFrame =
                new PreviewFrame(sceneActors, sceneMatrix, sceneScale, getSelectedDiscId());
        PoseStack currentPoseStack = createPreviewPose(currentPreviewFrame);
        try {
            RenderSystem.clear(256, Minecraft.f_91002_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            Lighting.m_166384_();
            // The entity camera is set to the inverse of the scene camera angles, matching the
            // pose used for the scene.
            entityDispatcher.m_252923_(new Quaternionf()
                    .rotationYXZ((float) Math.toRadians(-CAMERA_YAW_DEGREES),
                            (float) Math.toRadians(-CAMERA_PITCH_DEGREES), 0.0F));
            entityDispatcher.m_114468_(false);
            entityDispatcher.m_114473_(false);
            renderPreviewFrame(guiGraphics, entityDispatcher, currentPreviewFrame,
                    currentPoseStack, hovered);
            sceneBuffers.m_109911_();
        } finally {
            // The roster flag, dispatcher settings, shader color, lighting and depth test are
            // restored even when rendering throws.
            renderingRosterEntity = false;
            entityDispatcher.m_114468_(true);
            entityDispatcher.m_114473_(previousHitBoxes);
            entityDispatcher.m_252923_(previousCamera);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            Lighting.m_84931_();
            RenderSystem.clear(256, Minecraft.f_91002_);
            RenderSystem.disableDepthTest();
        }
        // Labels are drawn before the clip is popped, so names and crowns stay inside the scene.
        renderPreviewLabels(guiGraphics, currentPreviewFrame,
                currentPoseStack.m_85850_().m_252922_(), hovered);
        guiGraphics.m_280618_();
        // On the Pets tab an empty carousel shows which of the two filters left it empty.
        if (tab == Tab.PETS && sceneActors.isEmpty()) {
            String message = favoritesOnly ? "No favorite pets" : "No pets yet";
            drawCenteredLabel(guiGraphics, message, getSceneLeft() + getSceneWidth() / 2,
                    getSceneTop() + getSceneHeight() / 2 - 4, 0xFFAAAAAA);
        }
    }

    /**
     * Builds the same transform as sceneMatrix from the frame's translation and scale, so drawn
     * geometry lines up with picking.
     */
    private PoseStack createPreviewPose(PreviewFrame previewFrame) {
        PoseStack poseStack = new PoseStack();
        poseStack.m_252880_(previewFrame.poseMatrix().m30(), previewFrame.poseMatrix().m31(),
                previewFrame.poseMatrix().m32());
        poseStack.m_85841_(previewFrame.scale(), -previewFrame.scale(), previewFrame.scale());
        poseStack.m_252781_(Axis.f_252529_.m_252977_(CAMERA_PITCH_DEGREES));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(CAMERA_YAW_DEGREES));
        return poseStack;
    }

    private void renderPreviewFrame(GuiGraphics guiGraphics, EntityRenderDispatcher entityDispatcher,
                                    PreviewFrame previewFrame, PoseStack poseStack,
                                    @Nullable SceneActor hovered) {
        float reserved = getReservedPartyFraction();
        for (SceneActor actor : previewFrame.actors()) {
            // Projects only the actor's feet to screen x; the extent is a generous screen radius
            // used for culling.
            float centerX = project(actor.position(), previewFrame.poseMatrix()).x;
            float extent = (Math.max(actor.radius(), actor.discRadius()) + actor.height())
                    * previewFrame.scale();
            if (centerX + extent < getSceneLeft()
                    || centerX - extent > getSceneLeft() + getSceneWidth()) {
                continue;
            }
            // Focused actors, and every actor when no band is reserved, draw normally.
            if (reserved <= MIN_RESERVED_FRACTION || getActorFocus(actor) > 0.5F) {
                renderPreviewActor(entityDispatcher, previewFrame, poseStack, actor, hovered);
                continue;
            }

            // Unfocused actors draw only in the side strips outside the band: the part overlapping
            // the left strip and the part overlapping the right strip are each clipped.
            int left = Math.round(getSceneLeft()
                    + getSceneWidth() * (1.0F - reserved) / 2.0F);
            int right = Math.round(getSceneLeft()
                    + getSceneWidth() * (1.0F + reserved) / 2.0F);
            if (centerX - extent < left) {
                renderNeighborBand(guiGraphics, entityDispatcher, previewFrame, poseStack,
                        actor, hovered, getSceneLeft() + 1, left);
            }
            if (centerX + extent > right) {
                renderNeighborBand(guiGraphics, entityDispatcher, previewFrame, poseStack,
                        actor, hovered, right, getSceneLeft() + getSceneWidth() - 1);
            }
        }
    }

    private void renderNeighborBand(GuiGraphics guiGraphics, EntityRenderDispatcher entityDispatcher,
                                    PreviewFrame previewFrame, PoseStack poseStack, SceneActor actor,
                                    @Nullable SceneActor hovered, int left, int right) {
        // An empty strip draws nothing.
        if (right <= left) {
            return;
        }
        // Narrows the clip to the strip for this actor and pops it in finally.
        guiGraphics.m_280588_(left, getSceneTop() + 1, right, getSceneTop() + getSceneHeight() - 1);
        try {
            renderPreviewActor(entityDispatcher, previewFrame, poseStack, actor, hovered);
        } finally {
            guiGraphics.m_280618_();
        }
    }

    private void renderPreviewActor(EntityRenderDispatcher entityDispatcher,
                                    PreviewFrame previewFrame, PoseStack poseStack, SceneActor actor,
                                    @Nullable SceneActor hovered) {
        // The ground marker is drawn before the entity, even when no entity exists for the actor.
        renderGroundMarker(poseStack, sceneBuffers, actor, hovered, previewFrame.selection());
        LivingEntity livingEntity =
                getSceneEntity(actor.uuid(), actor.player(), actor.name());
        if (livingEntity == null) {
            return;
        }
        float brightness = getActorBrightness(actor);
        // The shader color darkens unfocused actors; the flush right after keeps the tint from
        // affecting other actors.
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1.0F);
        renderSceneEntity(entityDispatcher, sceneBuffers, poseStack, livingEntity, actor);
        sceneBuffers.m_109911_();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /* Draws the focused players' names, leader crowns and the hover label. */
    private void renderPreviewLabels(GuiGraphics guiGraphics, PreviewFrame previewFrame,
                                     Matrix4f poseMatrix, @Nullable SceneActor hovered) {
        for (PreviewName name : createPreviewNames(previewFrame.actors(), poseMatrix, previewFrame.scale())) {
            guiGraphics.m_280614_(f_96547_, name.text(), name.x(), name.y(), name.colorArgb(), false);
        }
        // Crowns follow name labels; the hover tooltip names the hovered actor with its role, or
        // "Pet".
        for (SceneActor actor : previewFrame.actors()) {
            if (shouldRenderLeaderCrown(actor)) {
                renderLeaderCrown(guiGraphics, actor, poseMatrix);
            }
            if (!actor.echo() && hovered == actor) {
                String role = actor.player()
                        ? getMemberRole(new RosterEntry(actor.uuid(), actor.name()))
                        : "Pet";
                hoveredLabel = Component.m_237113_(actor.name() + " (" + role + ")");
            }
        }
    }

    private List<PreviewName> createPreviewNames(List<SceneActor> actors, Matrix4f poseMatrix, float scale) {
        // Only focused, non-echo players get names, sorted left to right on screen.
        List<SceneActor> named = actors.stream()
                .filter(actor -> actor.player() && !actor.echo() && getActorFocus(actor) > 0.5F)
                .sorted(Comparator.comparingDouble(actor ->
                        project(actor.position(), poseMatrix).x))
                .toList();
        // Switches to the compact font when several names show and any of them is wider than the
        // slot spacing in pixels (scale * 1.65) minus 6.
        boolean compact = named.size() > 1
                && named.stream().anyMatch(actor ->
                f_96547_.m_92895_(actor.name()) > scale * 1.65D - 6.0D);
        int height = compact ? f_96547_.f_92715_ - 3 : f_96547_.f_92715_;
        // Side inset is at least 16 px; with 344 px and a reserve of 0.8 it is round(344 * 0.2 *
        // 0.8 / 1.6) = 34.
        int inset = Math.max(16, Math.round(getSceneWidth() * (1.0F - FOCUSED_PARTY_FRACTION)
                * getReservedPartyFraction() / 1.6F));
        int left = getSceneLeft() + inset;
        int right = getSceneLeft() + getSceneWidth() - inset;
        // Labels never start below this line, so they stay inside the scene.
        int bottom = getSceneTop() + getSceneHeight() - height - 2;
        List<PreviewName> labels = new ArrayList<>();
        for (SceneActor actor : named) {
            Component text = compact ? contextLabel(actor.name()) : Component.m_237113_(actor.name());
            int width = f_96547_.m_92852_(text);
            Vector4f feet = project(actor.position(), poseMatrix);
            // Anchors the label just below the front edge of the disc, 1.35 disc radii toward +z.
            Vector4f edge = project(actor.position().m_82520_(0.0D, 0.0D, actor.discRadius() * 1.35D), poseMatrix);
            // Centers the label on the feet, clamped between the insets.
            int x = Math.max(left, Math.min(right - width, Math.round(feet.x - width / 2.0F)));
            int preferredY = Math.min(bottom, (int) edge.y + 5);
            int y = preferredY;
            for (int attempt = 0; attempt <= named.size() * 2; attempt++) {
                // Tries rows at offsets 0, +1, -1, +2, -2 label heights (plus a 2 px gap) until
                // one is free of earlier labels; if none is free, the last try is used.
                int offset = ((attempt + 1) / 2) * (height + 2) * (attempt % 2 == 0 ? -1 : 1);
                y = Math.max(getSceneTop() + 2, Math.min(bottom, preferredY + offset));
                int candidateY = y;
                // Overlap test with 2 px padding on every side.
                if (labels.stream().noneMatch(label -> x < label.x() + label.width() + 2
                        && x + width + 2 > label.x()
                        && candidateY < label.y() + height + 2
                        && candidateY + height + 2 > label.y())) {
                    break;
                }
            }
            PartySyncS2C party = findMemberParty(actor.uuid());
            // Names take their party color, shaded by focus like the models.
            int colorArgb = 0xFF000000 | (party == null
                    ? PartyClientData.getPartyColor() : party.getPartyColorRgb());
            labels.add(new PreviewName(actor.uuid(), text, x, y, width, height,
                    shadeCarouselColor(colorArgb, getActorBrightness(actor))));
        }
        return labels;
    }

    private Vector4f project(Vec3 position, Matrix4f poseMatrix) {
        return new Vector4f((float) position.f_82479_, (float) position.f_82480_,
                (float) position.f_82481_, 1.0F).mul(poseMatrix);
    }

    private void renderLeaderCrown(GuiGraphics guiGraphics, SceneActor actor, Matrix4f poseMatrix) {
        Vector4f head = project(actor.position().m_82520_(0.0D, actor.height(), 0.0D), poseMatrix);
        // The crown sits centered above the projected head, 3 px above it.
        int left = Math.round(head.x) - CROWN_SIZE / 2;
        int top = Math.round(head.y) - CROWN_SIZE - LEADER_CROWN_GAP;
        float brightness = getActorBrightness(actor);
        guiGraphics.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1.0F);
        try {
            // The u offset is index * 9, picking one of the two crowns.
            guiGraphics.m_280163_(CROWN_ATLAS, left, top, getLeaderCrownIndex(actor) * CROWN_SIZE, 0.0F,
                    CROWN_SIZE, CROWN_SIZE, CROWN_ATLAS_WIDTH, CROWN_SIZE);
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }

    private boolean shouldRenderLeaderCrown(SceneActor actor) {
        // Solo mode crowns any leader; guild mode crowns only the front party's leader while that
        // party is more than half focused.
        return actor.player() && !actor.echo() && isPartyLeader(actor.uuid())
                && (getPreviewParties().isEmpty()
                || (actor.uuid().equals(getFocusedParty().getLeaderUUID())
                && getActorFocus(actor) > 0.5F));
    }

    private int getLeaderCrownIndex(SceneActor actor) {
        // The second crown marks the guild leader, and only in guild preview.
        return !getPreviewParties().isEmpty()
                && actor.uuid().equals(GuildClientData.getSnapshot().leaderUUID()) ? 1 : 0;
    }

    @Nullable
    private UUID getSelectedDiscId() {
        // On the Pets tab the browsed pet always carries the selection ring; on the Party tab a
        // selected member takes precedence over a selected pet.
        return tab == Tab.PETS
                ? browsedPetId
                : selectedMemberId != null ? selectedMemberId : selectedPetId;
    }

    private void renderGroundMarker(PoseStack poseStack,
                                    MultiBufferSource.BufferSource bufferSource,
                                    SceneActor actor,
                                    @Nullable SceneActor hovered,
                                    @Nullable UUID selection) {
        // Echoes never show selection or focus; selection beats highlight, and highlight comes
        // from keyboard focus or mouse hover.
        boolean selected = !actor.echo() && actor.uuid().equals(selection);
        MemberButton button = memberButtons.get(actor.uuid());
        boolean focused = !actor.echo() && button != null && button.m_93696_();
        boolean highlighted = focused || hovered == actor;
        int state = selected
                ? ATLAS_CLICKED_STATE
                : highlighted
                ? ATLAS_HOVERED_STATE
                : ATLAS_IDLE_STATE;
        // The marker color is white shaded by brightness, so markers dim with their actor.
        int colorArgb = shadeCarouselColor(0xFFFFFFFF, getActorBrightness(actor));
        VertexConsumer vertexConsumer = bufferSource.m_6299_(MARKER_RENDER_TYPE);
        renderGroundQuad(poseStack.m_85850_(), vertexConsumer, actor.position(),
                actor.discRadius(), colorArgb, state, false);
        renderGroundQuad(poseStack.m_85850_(), vertexConsumer, actor.position(),
                actor.discRadius(), colorArgb, state, true);
        // Flushes the marker batch right away, so it is drawn before the entity that stands on it.
        bufferSource.m_109912_(MARKER_RENDER_TYPE);
    }

    /* The ring is drawn larger than the disc in proportion to its texture size. */
    private void renderGroundQuad(PoseStack.Pose poseStackPose,
                                  VertexConsumer vertexConsumer,
                                  Vec3 position,
                                  float discRadius,
                                  int colorArgb,
                                  int state,
                                  boolean ring) {
        Matrix4f poseMatrix = poseStackPose.m_252922_();
        // The ring quad is 58/48 larger than the disc: a 0.5 disc radius gives about 0.604 for the
        // ring.
        int size = ring ? RING_TEXTURE_SIZE : DISC_TEXTURE_SIZE;
        float radius = discRadius * size / DISC_TEXTURE_SIZE;
        // Each state column is 58 px wide; the 48 px disc is inset 5 px, (58 - 48) / 2. For
        // example, a hovered disc uses u from 63/174 to 111/174 and v from 0 to 48/106.
        int textureX = state * RING_TEXTURE_SIZE + (ring ? 0 : 5);
        int textureY = ring ? DISC_TEXTURE_SIZE : 0;
        float u0 = textureX / (float) MARKER_ATLAS_WIDTH;
        float u1 = (textureX + size) / (float) MARKER_ATLAS_WIDTH;
        float v0 = textureY / (float) MARKER_ATLAS_HEIGHT;
        float v1 = (textureY + size) / (float) MARKER_ATLAS_HEIGHT;
        float x0 = (float) position.f_82479_ - radius;
        float x1 = (float) position.f_82479_ + radius;
        float z0 = (float) position.f_82481_ - radius;
        float z1 = (float) position.f_82481_ + radius;
        // Only red, green and blue are used; alpha is written as 255.
        int red = colorArgb >> 16 & 255;
        int green = colorArgb >> 8 & 255;
        int blue = colorArgb & 255;

        // Four corners of a flat quad on the ground plane, with an upward normal and a fixed light
        // value.
        vertexConsumer.m_252986_(poseMatrix, x0, GROUND_MARKER_HEIGHT, z0)
                .m_6122_(red, green, blue, 255).m_7421_(u0, v0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(poseStackPose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        vertexConsumer.m_252986_(poseMatrix, x0, GROUND_MARKER_HEIGHT, z1)
                .m_6122_(red, green, blue, 255).m_7421_(u0, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(poseStackPose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        vertexConsumer.m_252986_(poseMatrix, x1, GROUND_MARKER_HEIGHT, z1)
                .m_6122_(red, green, blue, 255).m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(poseStackPose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
        vertexConsumer.m_252986_(poseMatrix, x1, GROUND_MARKER_HEIGHT, z0)
                .m_6122_(red, green, blue, 255).m_7421_(u1, v0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(poseStackPose.m_252943_(), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    private int shadeCarouselColor(int colorArgb, float brightness) {
        // Scales each channel and keeps alpha: 0xFF808080 at 0.32 becomes 0xFF292929, since 128 *
        // 0.32 rounds to 41.
        int red = Math.round((colorArgb >>> 16 & 0xFF) * brightness);
        int green = Math.round((colorArgb >>> 8 & 0xFF) * brightness);
        int blue = Math.round((colorArgb & 0xFF) * brightness);
        return colorArgb & 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /* Temporarily poses the entity at the displayed yaw and restores its rotation afterwards. */
    private void renderSceneEntity(EntityRenderDispatcher entityDispatcher,
                                   MultiBufferSource.BufferSource bufferSource,
                                   PoseStack poseStack, LivingEntity livingEntity, SceneActor actor) {
        // All eight rotation fields are saved before posing, because the entity may be a live
        // world entity that must keep its state.
        float bodyYawDegrees = livingEntity.f_20883_;
        float previousBodyYawDegrees = livingEntity.f_20884_;
        float headYawDegrees = livingEntity.f_20885_;
        float previousHeadYawDegrees = livingEntity.f_20886_;
        float yawDegrees = livingEntity.m_146908_();
        float previousYawDegrees = livingEntity.f_19859_;
        float pitchDegrees = livingEntity.m_146909_();
        float previousPitchDegrees = livingEntity.f_19860_;
        float displayedYawDegrees = actorYaws.getOrDefault(actor.uuid(), 0.0F);
        // Drag yaw minus the carousel angle, so turning the ring does not leave actors facing a
        // fixed world direction.
        displayedYawDegrees -= actor.carouselYawDegrees();
        float renderYawDegrees = displayedYawDegrees;
        renderingRosterEntity = true;
        try {
            livingEntity.f_20884_ = displayedYawDegrees;
            livingEntity.f_20883_ = displayedYawDegrees;
            livingEntity.f_20886_ = displayedYawDegrees;
            livingEntity.f_20885_ = displayedYawDegrees;
            livingEntity.m_146922_(displayedYawDegrees);
            livingEntity.f_19859_ = displayedYawDegrees;
            // Pitch is forced to 0 so heads look level.
            livingEntity.m_146926_(0.0F);
            livingEntity.f_19860_ = 0.0F;
            poseStack.m_85836_();
            // Moves to the actor's scene position and applies its fit scale before rendering at
            // the local origin.
            poseStack.m_85837_(actor.position().f_82479_,
                    actor.position().f_82480_, actor.position().f_82481_);
            poseStack.m_85841_(actor.scale(), actor.scale(), actor.scale());
            try {
                RenderSystem.runAsFancy(() -> entityDispatcher.m_114384_(livingEntity,
                        0.0D, 0.0D, 0.0D, renderYawDegrees, 1.0F,
                        poseStack, bufferSource, 15728880));
            } finally {
                poseStack.m_85849_();
            }
        } finally {
            // Restores all saved rotations in finally, even if rendering throws.
            livingEntity.f_20883_ = bodyYawDegrees;
            livingEntity.f_20884_ = previousBodyYawDegrees;
            livingEntity.f_20885_ = headYawDegrees;
            livingEntity.f_20886_ = previousHeadYawDegrees;
            livingEntity.m_146922_(yawDegrees);
            livingEntity.f_19859_ = previousYawDegrees;
            livingEntity.m_146926_(pitchDegrees);
            livingEntity.f_19860_ = previousPitchDegrees;
            renderingRosterEntity = false;
        }
    }

    private void renderEditorDialog(GuiGraphics guiGraphics) {
        guiGraphics.m_280262_();
        int left = (f_96543_ - EDITOR_WIDTH) / 2;
        int top = (f_96544_ - EDITOR_HEIGHT) / 2;
        // Dims the whole screen behind the dialog.
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        renderInventoryPanel(guiGraphics, left, top, EDITOR_WIDTH, EDITOR_HEIGHT);
        guiGraphics.m_280056_(f_96547_, "Edit party", left + 10, top + 8,
                LABEL_COLOR_ARGB, false);
        guiGraphics.m_280056_(f_96547_, "Party name", left + 10, top + 24,
                LABEL_COLOR_ARGB, false);
        guiGraphics.m_280056_(f_96547_, "Hex color", left + 10, top + 68,
                LABEL_COLOR_ARGB, false);
        int colorRgb = PartyClientData.getPartyColor();
        if (partyColorEditBox != null) {
            // The swatch previews the typed color and falls back to the saved party color while
            // the text does not parse.
            try {
                colorRgb = LightEmission.parseColor(partyColorEditBox.m_94155_().trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        renderInset(guiGraphics, left + EDITOR_WIDTH - 34, top + 80, 24, 20, 0xFF000000 | colorRgb);
    }

    private void renderContextMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.m_280262_();
        RosterEntry member = roster.stream()
                .filter(entry -> entry.uuid().equals(contextMemberId))
                .findFirst()
                .orElse(null);
        // The pet line is shown only when the menu was opened on a pet.
        PetEntry pet = petContextOpen && contextPetId != null ? getBrowsedPet() : null;
        if (member == null && !petContextOpen) {
            return;
        }
        // The header shows the pet or member name, and the favorites count or the member's role.
        String name = petContextOpen ? (pet == null ? "Pets" : pet.name()) : member.name();
        String role = petContextOpen
                ? "Favorites " + PartyClientData.getFavoritePets().size() + "/2"
                : getMemberRole(member);
        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();
        try {
            // Drawn 400 units forward, above the editor layer and the scene.
            poseStack.m_252880_(0.0F, 0.0F, 400.0F);
            TooltipRenderUtil.m_280205_(guiGraphics, contextMenuX, contextMenuY,
                    CONTEXT_MENU_WIDTH, getContextMenuHeight(), 0);
            Component title = contextLabel(name);
            // Titles wider than the menu are cut to fit together with a compact-font ellipsis.
            if (f_96547_.m_92852_(title) > CONTEXT_MENU_WIDTH - 8) {
                String clipped = f_96547_.m_92854_(title,
                        CONTEXT_MENU_WIDTH - 8 - f_96547_.m_92852_(contextLabel("..."))).getString();
                title = contextLabel(clipped + "...");
            }
            guiGraphics.m_280614_(f_96547_, title, contextMenuX + 4, contextMenuY + 1,
                    0xFFFFFFFF, false);
            guiGraphics.m_280614_(f_96547_, contextLabel(role), contextMenuX + 4,
                    contextMenuY + 9, 0xFFAAAAAA, false);
            // Thin separator just above the first action row.
            guiGraphics.m_280509_(contextMenuX + 2, contextMenuY + CONTEXT_MENU_HEADER - 2,
                    contextMenuX + CONTEXT_MENU_WIDTH - 2, contextMenuY + CONTEXT_MENU_HEADER - 1,
                    0xFF555555);
            for (int index = 0; index < contextActions.size(); index++) {
                ContextAction action = contextActions.get(index);
                int y = contextMenuY + CONTEXT_MENU_HEADER + index * CONTEXT_MENU_ROW_HEIGHT;
                boolean hovered = isHovered(mouseX, mouseY, contextMenuX, y, CONTEXT_MENU_WIDTH,
                        CONTEXT_MENU_ROW_HEIGHT);
                // Hover moves the keyboard highlight, so mouse and arrow keys share one focused
                // row.
                if (hovered) {
                    contextFocusedIndex = index;
                }
                // Disabled rows are never highlighted and draw grey.
                if (action.enabled() && contextFocusedIndex == index) {
                    guiGraphics.m_280509_(contextMenuX, y, contextMenuX + CONTEXT_MENU_WIDTH,
                            y + CONTEXT_MENU_ROW_HEIGHT, 0x80505050);
                }
                guiGraphics.m_280614_(f_96547_, contextLabel(action.label()), contextMenuX + 4,
                        y + 2, action.enabled() ? 0xFFFFFFFF : 0xFF888888, false);
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    private Component contextLabel(String text) {
        return Component.m_237113_(text).m_130948_(CONTEXT_MENU_STYLE);
    }

    private void renderPetBrowser(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        drawLabel(guiGraphics, "Right-click for options / Drag disc to turn",
                getSceneLeft(), getFooterTop() + 6,
                getContentWidth() - 104,
                LABEL_COLOR_ARGB, mouseX, mouseY);
    }

    private String getPetHeaderText() {
        List<PetEntry> browse = getBrowsablePets();
        PetEntry pet = getBrowsedPet();
        // For example "Your Pets (2 / 5) / Name"; indexOf gives -1 for a missing pet, which shows
        // as 0.
        String range = browse.isEmpty() ? "0 / 0"
                : browse.indexOf(pet) + 1 + " / " + browse.size();
        return (favoritesOnly ? "Favorite pets" : "Your Pets")
                + " (" + range + ")"
                + (pet == null ? "" : " / " + pet.name());
    }

    private void renderPlayerList(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        guiGraphics.m_280056_(f_96547_, "Players Online", left, top + 35, LABEL_COLOR_ARGB, false);
        AbstractClientPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        // One extra row for the local player at the top, plus up to the visible count of other
        // players.
        int rows = 1 + Math.min(getVisiblePlayerRows(), playerList.size() - playerListScrollOffset);
        for (int row = 0; row < rows; row++) {
            int rowY = top + getListTopOffset() + row * PLAYER_ROW_HEIGHT;
            // Row insets are 2 px shorter than the row pitch, leaving a gap between rows.
            renderInset(guiGraphics, left, rowY, getListRowWidth(), PLAYER_ROW_HEIGHT - 2, 0xFF8B8B8B);
            if (row == 0 && localPlayer != null) {
                renderHeadIcon(guiGraphics, localPlayer.m_108560_(), left + 5, rowY + 3);
                drawLabel(guiGraphics, localPlayer.m_7755_().getString() + " (You)",
                        left + 43, rowY + 15, getListRowWidth() - 48, 0xFFFFFFFF, mouseX, mouseY);
            } else if (row > 0) {
                PlayerInfo playerInfo = playerList.get(playerListScrollOffset + row - 1);
                renderHeadIcon(guiGraphics, playerInfo.m_105337_(), left + 5, rowY + 3);
                // Name width leaves room for the Invite button at the row's right.
                drawLabel(guiGraphics, playerInfo.m_105312_().getName(), left + 43, rowY + 15,
                        getListRowWidth() - 112, 0xFFFFFFFF, mouseX, mouseY);
            }
        }
        if (playerList.isEmpty()) {
            drawCenteredLabel(guiGraphics, "No other players available",
                    left + getListRowWidth() / 2, top + getListTopOffset() + PLAYER_ROW_HEIGHT + 15,
                    LABEL_COLOR_ARGB);
        }
        renderCreativeScrollbar(guiGraphics);
        renderListRange(guiGraphics, playerListScrollOffset, playerList.size(), getVisiblePlayerRows());
    }

    private void renderInvites(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        List<PartyClientData.InviteEntry> invites = PartyClientData.getPendingInvites();
        guiGraphics.m_280056_(f_96547_, "Invitations (" + invites.size() + ")", left, top + 35,
                LABEL_COLOR_ARGB, false);
        // Never more rows than remain after the scroll offset.
        int rows = Math.min(getVisibleInviteRows(), invites.size() - inviteListScrollOffset);
        for (int row = 0; row < rows; row++) {
            int rowY = top + getListTopOffset() + row * INVITE_ROW_HEIGHT;
            renderInset(guiGraphics, left, rowY, getListRowWidth(), INVITE_ROW_HEIGHT - 2, 0xFF8B8B8B);
            PartyClientData.InviteEntry invite = invites.get(inviteListScrollOffset + row);
            renderHeadIcon(guiGraphics, getInviterSkin(invite), left + 5, rowY + 3);
            // Name width leaves room for the Accept and Ignore buttons, which take the last 120
            // px.
            drawLabel(guiGraphics, invite.leaderName(), left + 43, rowY + 15,
                    getListRowWidth() - 168, 0xFFFFFFFF, mouseX, mouseY);
        }
        if (invites.isEmpty()) {
            drawCenteredLabel(guiGraphics, "No invitations",
                    left + getListRowWidth() / 2,
                    top + getListTopOffset() + ((getFooterTop() - top - getListTopOffset()) / 2) - 5,
                    LABEL_COLOR_ARGB);
        }
        renderCreativeScrollbar(guiGraphics);
        renderListRange(guiGraphics, inviteListScrollOffset, invites.size(), getVisibleInviteRows());
    }

    private void renderListRange(GuiGraphics guiGraphics, int offset, int count, int visible) {
        // For example offset 2, visible 3 and count 7 give "3-5 / 7".
        String range = count == 0
                ? "0 entries"
                : offset + 1 + "-" + Math.min(count, offset + visible) + " / " + count;
        guiGraphics.m_280056_(f_96547_, range, getContentLeft(), getFooterTop() + 6, LABEL_COLOR_ARGB, false);
    }

    private void renderCreativeScrollbar(GuiGraphics guiGraphics) {
        int x = getScrollbarLeft();
        int y = getPanelTop() + getListTopOffset() + 4;
        int height = getScrollbarHeight();
        // Draws the track strip at the right edge of the content, matching the clickable area used
        // in m_6375_.
        guiGraphics.m_280411_(CREATIVE_INVENTORY_TEXTURE, x, y, 14, height,
                174.0F, 17.0F, 14, 113, 256, 256);
        int max = getMaximumListOffset();
        int offset = tab == Tab.PLAYERS ? playerListScrollOffset : inviteListScrollOffset;
        // The thumb moves over height - 17 px in proportion to offset / max, and sits at the top
        // when nothing scrolls.
        int thumbY = y + 1 + (max > 0 ? Math.round(offset / (float) max * (height - 17)) : 0);
        guiGraphics.m_280218_(CREATIVE_TABS_TEXTURE, x + 1, thumbY,
                max > 0 ? 232 : 244, 0, 12, 15);
    }

    private void renderPanelBackground(GuiGraphics guiGraphics, int x, int y) {
        // The main panel and the editor dialog share this background drawing.
        renderInventoryPanel(guiGraphics, x, y, getPanelWidth(), getPanelHeight());
    }

    private void renderInventoryPanel(GuiGraphics guiGraphics, int x, int y, int panelWidth, int panelHeight) {
        RenderSystem.enableBlend();
        guiGraphics.m_280260_(PANEL_TEXTURE, x, y, panelWidth, panelHeight, 4, 248, 166, 0, 0);
    }

    private void renderInset(GuiGraphics guiGraphics, int x, int y, int width, int height, int colorArgb) {
        // Dark fill, then white offset 1 px, then the color, leaving a 1 px dark top-left edge and
        // white bottom-right edge.
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF373737);
        guiGraphics.m_280509_(x + 1, y + 1, x + width, y + height, 0xFFFFFFFF);
        guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, colorArgb);
    }

    private ResourceLocation getInviterSkin(PartyClientData.InviteEntry invite) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Prefers the live player info; otherwise a placeholder built from the invite's UUID and
        // name is cached per inviter.
        PlayerInfo onlinePlayerInfo = minecraft.m_91403_() == null
                ? null : minecraft.m_91403_().m_104949_(invite.leaderUUID());
        PlayerInfo inviterPlayerInfo = onlinePlayerInfo != null ? onlinePlayerInfo
                : inviteProfiles.computeIfAbsent(invite.leaderUUID(), id ->
                new PlayerInfo(new GameProfile(id, invite.leaderName()), false));
        return inviterPlayerInfo.m_105337_();
    }

    private void renderHeadIcon(GuiGraphics guiGraphics, ResourceLocation skin, int x, int y) {
        guiGraphics.m_280262_();
        PoseStack poseStack = guiGraphics.m_280168_();
        poseStack.m_85836_();
        try {
            // Centers on the icon square at z = 100, then scales and applies the isometric
            // rotations.
            poseStack.m_252880_(x + HEAD_ICON_SIZE / 2.0F, y + HEAD_ICON_SIZE / 2.0F, 100.0F);
            poseStack.m_85841_(HEAD_ICON_SCALE, HEAD_ICON_SCALE, HEAD_ICON_SCALE);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-HEAD_ICON_PITCH));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(HEAD_ICON_YAW));
            // Shifts the model slightly after rotation to center it in the icon.
            poseStack.m_252880_(0.0F, 0.25F, 0.0F);
            // Installs the head lights only for this draw; the finally block resets lighting for
            // later GUI rendering.
            RenderSystem.setShaderLights(HEAD_KEY_LIGHT, HEAD_FILL_LIGHT);
            headIconModel.m_6251_(0.0F, 0.0F, 0.0F);
            VertexConsumer vertexConsumer =
                    guiGraphics.m_280091_().m_6299_(RenderType.m_110473_(skin));
            headIconModel.m_7695_(poseStack, vertexConsumer, 15728880,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            guiGraphics.m_280262_();
        } finally {
            poseStack.m_85849_();
            Lighting.m_84931_();
        }
    }

    private void drawLabel(GuiGraphics guiGraphics, String label, int x, int y, int width,
                           int colorArgb, int mouseX, int mouseY) {
        guiGraphics.m_280056_(f_96547_, fitLabel(label, width), x, y, colorArgb, false);
        // Hover area is the label's width, from 2 px above the text over 12 px; the tooltip shows
        // the full untruncated label.
        if (isHovered(mouseX, mouseY, x, y - 2, width, 12)) {
            hoveredLabel = Component.m_237113_(label);
        }
    }

    private void drawCenteredLabel(GuiGraphics guiGraphics, String label, int x, int y, int colorArgb) {
        guiGraphics.m_280056_(f_96547_, label, x - f_96547_.m_92895_(label) / 2,
                y, colorArgb, false);
    }

    private String fitLabel(String label, int width) {
        if (f_96547_.m_92895_(label) <= width) {
            return label;
        }
        // Truncates to fit with room for "..."; width below the ellipsis size gives an empty
        // prefix.
        return f_96547_.m_92834_(label, Math.max(0, width - f_96547_.m_92895_("..."))) + "...";
    }

    private boolean isHovered(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds, so adjacent areas never both report a hover.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // With the editor open, clicks go only to widgets and are always consumed.
        if (isEditingPartyInfo) {
            super.m_6375_(mouseX, mouseY, button);
            return true;
        }
        // A left click inside the menu runs a row; any click outside closes it, and only a right
        // click continues so it can open a new menu.
        if (hasContextMenu()) {
            if (button == 0 && isHovered(mouseX, mouseY, contextMenuX, contextMenuY,
                    CONTEXT_MENU_WIDTH, getContextMenuHeight())) {
                // The int cast truncates toward zero, so header clicks would give row 0; the check
                // below prevents that.
                int index = (int) (mouseY - contextMenuY - CONTEXT_MENU_HEADER)
                        / CONTEXT_MENU_ROW_HEIGHT;
                if (mouseY >= contextMenuY + CONTEXT_MENU_HEADER) {
                    runContextAction(index);
                }
                return true;
            }
            closeContextMenu();
            if (button != 1) {
                return true;
            }
        }
        // Arrow buttons are tested first, and the held direction keeps their pressed look until
        // release.
        if ((tab == Tab.PARTY || tab == Tab.PETS) && button == 0) {
            if (previousPreviewButton != null
                    && previousPreviewButton.m_6375_(mouseX, mouseY, button)) {
                heldPreviewArrow = -1;
                return true;
            }
            if (nextPreviewButton != null
                    && nextPreviewButton.m_6375_(mouseX, mouseY, button)) {
                heldPreviewArrow = 1;
                return true;
            }
        }
        // Clicks on the arrow strips never reach the scene.
        if (((tab == Tab.PARTY || tab == Tab.PETS)
                && isHovered(mouseX, mouseY, getSceneLeft(), getSceneTop(), getSceneWidth(), getSceneHeight())
                && (mouseX < getSceneLeft() + PREVIEW_ARROW_WIDTH
                || mouseX >= getSceneLeft() + getSceneWidth() - PREVIEW_ARROW_WIDTH))) {
            return true;
        }
        // Clicks in the scene are ignored while a turn runs.
        if (isPreviewTurning() && isHovered(mouseX, mouseY, getSceneLeft(), getSceneTop(),
                getSceneWidth(), getSceneHeight())) {
            return true;
        }
        if (button == 1 && tab == Tab.PETS
                && isHovered(mouseX, mouseY, getSceneLeft(), getSceneTop(),
                getSceneWidth(), getSceneHeight())) {
            // Right-click on the Pets tab first tries to bring the clicked pet forward; otherwise
            // it opens the pets menu.
            SceneActor actor = pickActor(mouseX, mouseY);
            SceneActor discActor = actor == null ? pickDisc(mouseX, mouseY) : null;
            if ((actor != null && focusPet(actor.uuid()))
                    || (discActor != null && focusPet(discActor.uuid()))) {
                return true;
            }
            openPetMenu((int) mouseX, (int) mouseY);
            return true;
        }
        if (button == 1 && tab == Tab.PARTY
                && isHovered(mouseX, mouseY, getSceneLeft(), getSceneTop(),
                getSceneWidth(), getSceneHeight())) {
            SceneActor actor = pickActor(mouseX, mouseY);
            SceneActor discActor = actor == null ? pickDisc(mouseX, mouseY) : null;
            // Only players, or discs whose UUID equals their owner's (player discs), open the
            // member menu; right-clicks elsewhere in the scene are consumed.
            UUID memberId = actor != null && actor.player()
                    ? actor.uuid()
                    : discActor != null && discActor.uuid().equals(discActor.ownerUUID())
                    ? discActor.uuid() : null;
            if (memberId != null) {
                openMemberMenu(memberId, (int) mouseX, (int) mouseY);
            }
            return true;
        }
        if (button == 0 && (tab == Tab.PLAYERS || tab == Tab.INVITES)
                && isHovered(mouseX, mouseY, getScrollbarLeft(),
                getPanelTop() + getListTopOffset() + 4, 14, getScrollbarHeight())) {
            // Dragging starts only if the list can scroll, and the offset jumps to the click
            // position.
            draggingListScrollbar = getMaximumListOffset() > 0;
            if (draggingListScrollbar) {
                updateListScrollbar(mouseY);
            }
            return true;
        }
        if (button == 0 && (tab == Tab.PARTY || tab == Tab.PETS)
                && isHovered(mouseX, mouseY, getSceneLeft(), getSceneTop(),
                getSceneWidth(), getSceneHeight())) {
            SceneActor actor = pickActor(mouseX, mouseY);
            if (actor != null) {
                if (tab == Tab.PARTY) {
                    if (actor.player()) {
                        selectMember(actor.uuid());
                    } else {
                        selectPet(actor.uuid());
                    }
                    // The clicked actor's invisible button takes focus, so the highlight and the
                    // keyboard menu key follow it.
                    m_7522_(memberButtons.get(actor.uuid()));
                } else {
                    focusPet(actor.uuid());
                }
                // A model hit never starts disc dragging; only disc hits do.
                draggingDiscId = null;
            } else {
                SceneActor discActor = pickDisc(mouseX, mouseY);
                if (discActor != null) {
                    if (tab == Tab.PARTY) {
                        if (discActor.uuid().equals(discActor.ownerUUID())) {
                            selectMember(discActor.uuid());
                        } else {
                            selectPet(discActor.uuid());
                        }
                    } else if (focusPet(discActor.uuid())) {
                        return true;
                    }
                    draggingDiscId = discActor.uuid();
                } else {
                    draggingDiscId = null;
                    if (tab == Tab.PARTY) {
                        // An empty click on the Party tab clears the selection by resetting the
                        // tab.
                        showTab(Tab.PARTY);
                    }
                }
            }
            return true;
        }
        // Clicks outside the special areas go to the widgets.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingListScrollbar) {
            updateListScrollbar(mouseY);
            return true;
        }
        if (button == 0 && draggingDiscId != null) {
            // Rotates by 2 degrees per pixel of horizontal drag.
            turnDisc(draggingDiscId, (float) dragX * 2.0F);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releases are handled in order: arrow hold, scrollbar drag, then disc drag, each
        // consuming the release.
        if (button == 0 && heldPreviewArrow != 0) {
            heldPreviewArrow = 0;
            return true;
        }
        if (button == 0 && draggingListScrollbar) {
            draggingListScrollbar = false;
            return true;
        }
        if (button == 0 && draggingDiscId != null) {
            draggingDiscId = null;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling is swallowed while a menu or the editor is open.
        if (hasContextMenu()) {
            return true;
        }
        if (isEditingPartyInfo) {
            return true;
        }
        // Only scrolling over the content area below the tabs is handled here.
        if (!isHovered(mouseX, mouseY, getSceneLeft(), getPanelTop() + getListTopOffset(),
                getContentWidth(), getFooterTop() - getPanelTop() - getListTopOffset())) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Wheel up gives -1, moving the list or carousel back; a zero delta gives no step.
        int direction = delta > 0.0D ? -1 : delta < 0.0D ? 1 : 0;
        if (tab == Tab.PETS) {
            cyclePreview(direction);
            return true;
        }
        // On the Party tab the scroll is passed on.
        if (tab != Tab.PLAYERS && tab != Tab.INVITES) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        changeListOffset(direction);
        return true;
    }

    private void changeListOffset(int direction) {
        if (tab == Tab.PLAYERS) {
            // Clamps to [0, max] and skips the rebuild when the offset would not change.
            int offset = Math.max(0, Math.min(getMaximumListOffset(), playerListScrollOffset + direction));
            if (offset == playerListScrollOffset) {
                return;
            }
            playerListScrollOffset = offset;
        } else if (tab == Tab.INVITES) {
            int offset = Math.max(0, Math.min(getMaximumListOffset(), inviteListScrollOffset + direction));
            if (offset == inviteListScrollOffset) {
                return;
            }
            inviteListScrollOffset = offset;
        }
        m_232761_();
    }

    private void updateListScrollbar(double mouseY) {
        // Maps the cursor to [0, 1] along the track: the 5 px is the track offset plus one, and
        // 7.5 px is half of the 15 px thumb, so the thumb centers on the cursor.
        double progress = (mouseY - getPanelTop() - getListTopOffset()
                - 5.0D - 7.5D) / (getScrollbarHeight() - 17);
        int offset = (int) Math.round(Math.max(0.0D, Math.min(1.0D, progress)) * getMaximumListOffset());
        if (tab == Tab.PLAYERS) {
            playerListScrollOffset = offset;
        } else {
            inviteListScrollOffset = offset;
        }
        m_232761_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (hasContextMenu()) {
            // While a menu is open every key is consumed: Escape closes, Up and Down wrap around,
            // and Enter runs the focused row.
            if (keyCode == InputConstants.KEY_ESCAPE) {
                closeContextMenu();
            } else if (keyCode == InputConstants.KEY_UP || keyCode == InputConstants.KEY_DOWN) {
                contextFocusedIndex = Math.floorMod(
                        contextFocusedIndex + (keyCode == InputConstants.KEY_UP ? -1 : 1),
                        contextActions.size());
            } else if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
                runContextAction(contextFocusedIndex);
            }
            return true;
        }
        if (isEditingPartyInfo) {
            // Escape leaves the editor without saving; other keys go to the edit boxes.
            if (keyCode == InputConstants.KEY_ESCAPE) {
                isEditingPartyInfo = false;
                m_232761_();
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // The menu key, or F10 when m_96638_ holds, opens the menu for the focused actor button at
        // its top-right corner.
        if (!isPreviewTurning()
                    && (keyCode == GLFW.GLFW_KEY_MENU
                    || (keyCode == InputConstants.KEY_F10 && m_96638_()))
                    && m_7222_() instanceof MemberButton member) {
            if (tab == Tab.PETS) {
                openPetMenu(member.m_252754_() + member.m_5711_(), member.m_252907_());
            } else if (member.actor.player()) {
                openMemberMenu(member.actor.uuid(),
                        member.m_252754_() + member.m_5711_(), member.m_252907_());
            }
            return true;
        }
        if (tab == Tab.PLAYERS || tab == Tab.INVITES) {
            // Up and Down move one row, Page Up and Down a page, Home and End the full range;
            // changeListOffset clamps them.
            int visible = tab == Tab.PLAYERS ? getVisiblePlayerRows() : getVisibleInviteRows();
            int direction;
            switch (keyCode) {
                case InputConstants.KEY_UP -> direction = -1;
                case InputConstants.KEY_DOWN -> direction = 1;
                case InputConstants.KEY_PAGEUP -> direction = -visible;
                case InputConstants.KEY_PAGEDOWN -> direction = visible;
                case InputConstants.KEY_HOME -> direction = -getMaximumListOffset();
                case InputConstants.KEY_END -> direction = getMaximumListOffset();
                default -> direction = 0;
            }
            if (direction != 0) {
                changeListOffset(direction);
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void savePartyInfo() {
        // Does nothing unless both edit boxes exist.
        if (partyNameEditBox == null || partyColorEditBox == null) {
            return;
        }
        // A non-leader just closes the editor without sending; an invalid color keeps it open with
        // the hint shown.
        if (PartyClientData.isLocalPlayerLeader()) {
            int colorRgb;
            try {
                colorRgb = LightEmission.parseColor(partyColorEditBox.m_94155_().trim());
                NumericInput.showValidity(partyColorEditBox, null);
            } catch (IllegalArgumentException invalid) {
                NumericInput.showValidity(partyColorEditBox,
                        "Enter a hexadecimal color such as FFFFFF");
                return;
            }
            // Name and color go in one packet; the name is trimmed first.
            CoreNetworking.sendToServer(
                    new PartyRenameC2S(partyNameEditBox.m_94155_().trim(), colorRgb));
        }
        isEditingPartyInfo = false;
        m_232761_();
    }

    private String getPartyHeaderText() {
        // Solo mode shows the party name or "Your Party"; guild mode shows for example "Guild /
        // Party (2/3)".
        if (getPreviewParties().isEmpty()) {
            return PartyClientData.getPartyName().isEmpty()
                    ? "Your Party" : PartyClientData.getPartyName();
        }
        PartySyncS2C party = getFocusedParty();
        String name = party.getPartyName().isEmpty() ? "Party" : party.getPartyName();
        return GuildClientData.getSnapshot().name() + " / " + name
                + " (" + (getPreviewParties().indexOf(party) + 1)
                + "/" + getPreviewParties().size() + ")";
    }

    private String getMemberRole(RosterEntry member) {
        // Combines self and leader flags, for example "You / Leader".
        boolean leader = isPartyLeader(member.uuid());
        return member.uuid().equals(getLocalPlayerId())
                ? leader ? "You / Leader" : "You"
                : leader ? "Leader" : "Party member";
    }

    @Nullable
    private RosterEntry getSelectedMember() {
        return roster.stream()
                .filter(member -> member.uuid().equals(selectedMemberId))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private PetEntry getSelectedPet() {
        return pets.stream()
                .filter(pet -> pet.uuid().equals(selectedPetId))
                .findFirst()
                .orElse(null);
    }

    public boolean isRenderingRosterEntity() {
        return renderingRosterEntity;
    }

    private int getPanelWidth() {
        // Panel dimensions leave at least 8 px around the panel on each side.
        return Math.min(MAX_PANEL_WIDTH, f_96543_ - 16);
    }

    private int getPanelHeight() {
        return Math.min(MAX_PANEL_HEIGHT, f_96544_ - 16);
    }

    private int getPanelLeft() {
        return (f_96543_ - getPanelWidth()) / 2;
    }

    private int getPanelTop() {
        return (f_96544_ - getPanelHeight()) / 2;
    }

    private int getContentLeft() {
        return getPanelLeft() + PADDING;
    }

    private int getSceneLeft() {
        return getContentLeft();
    }

    private int getSceneTop() {
        return getPanelTop() + CONTENT_TOP;
    }

    private int getContentWidth() {
        return getPanelWidth() - PADDING * 2;
    }

    private int getSceneWidth() {
        return getContentWidth();
    }

    private int getSceneHeight() {
        // 216 - 48 - 20 - 16 = 132 px of scene height at full panel size.
        return getPanelHeight() - CONTENT_TOP - BUTTON_HEIGHT - PADDING * 2;
    }

    private int getFooterTop() {
        // The footer row holds the Done button and the hint or range text.
        return getPanelTop() + getPanelHeight() - PADDING - BUTTON_HEIGHT;
    }

    private int getListTopOffset() {
        return CONTENT_TOP;
    }

    private int getListRowWidth() {
        // 20 px narrower than the content to leave room for the scrollbar.
        return getContentWidth() - 20;
    }

    private int getScrollbarLeft() {
        return getContentLeft() + getContentWidth() - 14;
    }

    private int getScrollbarHeight() {
        // At least 17 px, so the thumb range height - 17 never goes negative.
        return Math.max(17, getFooterTop() - getPanelTop() - getListTopOffset() - PADDING);
    }

    private int getMaximumListOffset() {
        // Largest scroll offset for the active list; the Invites branch also applies on the Party
        // and Pets tabs.
        return tab == Tab.PLAYERS
                ? Math.max(0, playerList.size() - getVisiblePlayerRows())
                : Math.max(0, PartyClientData.getPendingInvites().size() - getVisibleInviteRows());
    }

    private int getVisiblePlayerRows() {
        // At full panel size (188 - 48 - 4) / 40 = 3 rows, minus one for the local player, gives
        // 2; at least 1.
        return Math.max(1, ((getFooterTop() - getPanelTop() - CONTENT_TOP - 4) / PLAYER_ROW_HEIGHT) - 1);
    }

    private int getVisibleInviteRows() {
        // Same space with no local-player row: 3 invites at full size.
        return Math.max(1, (getFooterTop() - getPanelTop() - CONTENT_TOP - 4) / INVITE_ROW_HEIGHT);
    }

    @Nullable
    private LivingEntity findLivingEntity(UUID entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Checks the local player first, then scans the world's entities for a living one matching
        // the UUID, filtered by m_213877_.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(entityId)) {
            return minecraft.f_91074_;
        }
        if (minecraft.f_91073_ != null) {
            for (Entity entity : minecraft.f_91073_.m_104735_()) {
                if (entity.m_20148_().equals(entityId) && entity instanceof LivingEntity livingEntity
                        && !livingEntity.m_213877_()) {
                    return livingEntity;
                }
            }
        }
        return null;
    }

    @Nullable
    private RemotePlayer getPreviewPlayer(RosterEntry member) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return null;
        }
        RemotePlayer preview = previewPlayers.get(member.uuid());
        if (preview == null || preview.m_9236_() != minecraft.f_91073_) {
            PlayerInfo playerInfo = minecraft.m_91403_() == null
                    ? null : minecraft.m_91403_().m_104949_(member.uuid());
            GameProfile gameProfile = playerInfo == null
                    ? new GameProfile(member.uuid(), member.name())
                    : playerInfo.m_105312_();
            preview = new RemotePlayer(minecraft.f_91073_, gameProfile);
            previewPlayers.put(member.uuid(), preview);
        }
        return preview;
    }

    @Nullable
    private LivingEntity getSceneEntity(UUID uuid, boolean player, String name) {
        LivingEntity livingEntity = findLivingEntity(uuid);
        if (livingEntity != null) {
            return livingEntity;
        }
        if (player) {
            return getPreviewPlayer(new RosterEntry(uuid, name));
        }
        PetEntry pet = pets.stream()
                .filter(entry -> entry.uuid().equals(uuid))
                .findFirst()
                .orElse(null);
        Minecraft minecraft = Minecraft.m_91087_();
        if (pet == null || minecraft.f_91073_ == null) {
            return null;
        }
        LivingEntity preview = previewPets.get(uuid);
        if (preview != null && preview.m_9236_() == minecraft.f_91073_) {
            return preview;
        }
        if (pet.type() == null) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(pet.type()).orElse(null);
        Entity created = type == null ? null : type.m_20615_(minecraft.f_91073_);
        if (created instanceof LivingEntity previewEntity) {
            // The created entity receives the pet's UUID and name; tamable ones also receive true
            // and the owner's UUID before caching.
            previewEntity.m_20084_(uuid);
            previewEntity.m_6593_(Component.m_237113_(name));
            if (previewEntity instanceof TamableAnimal tamableAnimal) {
                tamableAnimal.m_7105_(true);
                tamableAnimal.m_21816_(pet.ownerUUID());
            }
            previewPets.put(uuid, previewEntity);
            return previewEntity;
        }
        return null;
    }

    @Nullable
    private UUID getLocalPlayerId() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
    }

    /**
     * Declaration order sets the left-to-right order of the tab buttons.
     */
    private enum Tab {
        PARTY("Party"),
        PLAYERS("Players"),
        INVITES("Invites"),
        PETS("Pets");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    private record RosterEntry(UUID uuid, String name) {
    }

    /**
     * ownerUUID and type may be null when neither the entity nor sync data provides them.
     */
    private record PetEntry(UUID uuid, String name, @Nullable UUID ownerUUID,
                            @Nullable ResourceLocation type) {
    }

    /**
     * A disabled action still renders but never runs.
     */
    private record ContextAction(String label, boolean enabled, Runnable run) {
    }

    /**
     * height and radius are the scaled hit box; discRadius sizes the ground marker;
     * carouselYawDegrees is subtracted when posing; echo marks decorative ring copies.
     */
    private record SceneActor(UUID uuid, String name, boolean player, @Nullable UUID ownerUUID,
                              Vec3 position, float height, float radius, float scale,
                              float discRadius, float carouselYawDegrees, boolean echo) {
    }

    /**
     * One rendered or captured view; selection picks which actor gets the ring.
     */
    private record PreviewFrame(List<SceneActor> actors, Matrix4f poseMatrix,
                                float scale, @Nullable UUID selection) {
    }

    /**
     * Placed name label with its measured width and height, used for overlap checks between
     * labels.
     */
    private record PreviewName(UUID uuid, Component text, int x, int y, int width, int height, int colorArgb) {
    }

    private class MenuButton extends Button {
        private MenuButton(String label, int x, int y, int width, Button.OnPress onPress) {
            super(x, y, width, BUTTON_HEIGHT, Component.m_237113_(label), onPress, f_252438_);
        }

        @Override
        public void m_280139_(GuiGraphics guiGraphics, Font font, int colorArgb) {
            // Truncates to 4 px less than the width and centers the text for an 8 px tall line.
            String label = fitLabel(m_6035_().getString(), m_5711_() - 4);
            guiGraphics.m_280056_(font, label,
                    m_252754_() + (m_5711_() - font.m_92895_(label)) / 2,
                    m_252907_() + (m_93694_() - 8) / 2,
                    colorArgb, false);
        }
    }

    private class PreviewArrowButton extends Button {
        private final int direction;

        private PreviewArrowButton(int direction) {
            // Full-height strip inside the scene's left or right edge, one pixel narrower than
            // PREVIEW_ARROW_WIDTH; pressing it steps the carousel.
            super(direction < 0
                            ? getSceneLeft() + 1
                            : getSceneLeft() + getSceneWidth() - PREVIEW_ARROW_WIDTH,
                    getSceneTop() + 1, PREVIEW_ARROW_WIDTH - 1, getSceneHeight() - 2,
                    Component.m_237113_(tab == Tab.PETS
                            ? direction < 0 ? "Previous pet" : "Next pet"
                            : direction < 0 ? "Previous party" : "Next party"),
                    button -> cyclePreview(direction), f_252438_);
            this.direction = direction;
        }

        @Override
        protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Shows pressed while held, or during the 150 ms flash after a click.
            boolean pressed = f_93623_ && pressedPreviewArrow == direction
                    && (heldPreviewArrow == direction
                    || Util.m_137550_() < previewArrowFlashUntilMillis);
            boolean highlighted = f_93623_ && (m_198029_() || pressed);
            guiGraphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(),
                    m_252907_() + m_93694_(), pressed ? PREVIEW_STRIP_CLICKED_ARGB
                            : highlighted ? PREVIEW_STRIP_HOVERED_ARGB : PREVIEW_STRIP_IDLE_ARGB);
            // The disabled row wins, then pressed, then hovered, then idle; the column picks the
            // left or right arrow.
            int state = !f_93623_ ? ATLAS_DISABLED_STATE
                    : pressed ? ATLAS_CLICKED_STATE
                    : highlighted ? ATLAS_HOVERED_STATE : ATLAS_IDLE_STATE;
            int left = m_252754_() + (m_5711_() - ARROW_WIDTH) / 2;
            int top = m_252907_() + (m_93694_() - ARROW_HEIGHT) / 2;
            guiGraphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            try {
                guiGraphics.m_280163_(ARROW_ATLAS, left, top,
                        direction < 0 ? 0.0F : ARROW_WIDTH, state * ARROW_HEIGHT,
                        ARROW_WIDTH, ARROW_HEIGHT, ARROW_ATLAS_WIDTH, ARROW_ATLAS_HEIGHT);
            } finally {
                RenderSystem.disableBlend();
            }
        }
    }

    /**
     * Invisible button over a scene actor that provides focus and a click action;
     * renderGroundMarker reads its focus for highlighting.
     */
    private class MemberButton extends Button {
        private final SceneActor actor;

        private MemberButton(int x, int y, int width, int height, SceneActor actor) {
            // Its press action matches a left click on the actor's model.
            super(x, y, width, height, Component.m_237113_("Select " + actor.name()),
                    button -> {
                        if (actor.player()) {
                            selectMember(actor.uuid());
                        } else {
                            selectPet(actor.uuid());
                        }
                    }, f_252438_);
            this.actor = actor;
        }

        /**
         * Draws nothing, so the actor's model and marker show the state instead.
         */
        @Override
        protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        }
    }
}
