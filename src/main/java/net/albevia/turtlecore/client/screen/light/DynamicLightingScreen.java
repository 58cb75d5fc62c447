/*
 * Builds a client settings screen whose widgets are recreated from scratch on each call to
 * m_7856_, so tabs, rows and labels always match the current config and the contents of
 * DynamicLightRegistry. The "entities" and "blocks" tabs list registry ids as ON/OFF buttons that
 * edit a disabled-id list. The other tabs show one paged row per visible config value through
 * addConfigRow. isVisible hides values that depend on other values or on registry contents, so
 * toggles call m_232761_ to re-run the filter. The drafts map keeps unapplied text across builds,
 * and m_86600_ compares registryRevision with the registry to catch outside changes.
 */
package net.albevia.turtlecore.client.screen.light;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.ValueSpec;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.data.json.JsonCodec;
import net.albevia.turtlecore.data.json.JsonCodecs;
import net.albevia.turtlecore.event.client.DynamicLightingEvents;
import net.albevia.turtlecore.light.DynamicLightRegistry;
import net.albevia.turtlecore.module.CoreFeature;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

@CoreFeature(value = CoreModule.LIGHTING, client = true)
public final class DynamicLightingScreen extends Screen {
    /**
     * Writes list-valued settings as JSON text for the edit box and parses the box text back when
     * Set is pressed.
     */
    private static final JsonCodec<List<String>> CONFIG_LIST = JsonCodecs.list(JsonCodecs.STRING, 4096);

    /**
     * Config section name, the first path segment of DROPPED_ITEM_LIGHTING; tab matching and
     * isVisible compare paths against it.
     */
    private static final String ITEMS_GROUP =
            TurtleClientConfig.DROPPED_ITEM_LIGHTING.getPath().get(0);

    private static final String PERSONAL_GROUP =
            TurtleClientConfig.PERSONAL_LIGHT_ENABLED.getPath().get(0);

    /**
     * Values in this set are hidden unless DynamicLightRegistry.hasControl reports a provider for
     * them.
     */
    private static final Set<ConfigValue<?>> PROVIDER_CONTROLS = Set.of(
            TurtleClientConfig.BURNING_LIGHTING,
            TurtleClientConfig.GLOWING_LIGHTING,
            TurtleClientConfig.CREEPER_LIGHT_MODE,
            TurtleClientConfig.TNT_LIGHT_MODE);

    /**
     * Each group is matched against the first path segment of config values, except "entities" and
     * "blocks", which list registry ids instead; this order is the left-to-right tab order.
     */
    private static final List<Tab> TABS = List.of(
            new Tab("Client", "Client"),
            new Tab("lighting", "Lighting"),
            new Tab(ITEMS_GROUP, "Items"),
            new Tab(PERSONAL_GROUP, "Personal"),
            new Tab("performance", "Effects"),
            new Tab("entities", "Entities"),
            new Tab("blocks", "Blocks")
    );

    /**
     * Keyed by a copy of the config path; m_7856_ never clears it, so typed text outlives page and
     * tab changes.
     */
    private final Map<List<String>, String> drafts = new HashMap<>();
    private final Screen parentScreen;
    private final List<Label> labels = new ArrayList<>();
    private String selectedGroup = "lighting";
    private String searchQuery = "";
    private int page;
    /**
     * Revision seen at the last build; m_86600_ compares it with the registry's current revision.
     */
    private long registryRevision;

    public DynamicLightingScreen(Screen parentScreen) {
        super(Component.m_237113_("TurtleCore Client Settings"));
        CoreModules.requireEnabled(CoreModule.LIGHTING);
        this.parentScreen = parentScreen;
    }
    @Override
    protected void m_7856_() {
        // Each build adds its labels again, so without this clear the render loop would draw
        // duplicates.
        labels.clear();
        registryRevision = DynamicLightRegistry.getRevision();
        // Left edge of a 310-pixel column centred on the screen; with width 400 it is 45, spanning
        // 45 to 355.
        int left = f_96543_ / 2 - 155;

        List<ConfigValue<?>> values = createConfigValues();

        // "entities" is always kept; "blocks" needs block entity lighting on and at least one
        // registered block entity; any other tab survives only if a visible value belongs to its
        // group, so a group whose values are all hidden loses its tab.
        List<Tab> tabs = TABS.stream()
                .filter(tab -> switch (tab.group) {
                    case "entities" -> true;
                    case "blocks" -> TurtleClientConfig.BLOCK_ENTITY_LIGHTING.get()
                            && !DynamicLightRegistry.getBlockEntities().isEmpty();
                    default -> values.stream().anyMatch(value -> value.getPath().get(0).equals(tab.group));
                })
                .toList();

        // When the selected tab has been filtered out, fall back to "lighting" and reset paging
        // and search.
        if (tabs.stream().noneMatch(tab -> tab.group.equals(selectedGroup))) {
            selectedGroup = "lighting";
            page = 0;
            searchQuery = "";
        }

        // Tabs are 46 wide with a 2-pixel gap, a stride of 48, so n tabs span n*48-2; seven tabs
        // span 334 and start 167 left of centre.
        int tabLeft = f_96543_ / 2 - (tabs.size() * 48 - 2) / 2;

        int tabIndex = 0;

        for (Tab tab : tabs) {
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(tab.name), pressed -> {
                        selectedGroup = tab.group;
                        page = 0;
                        searchQuery = "";
                        m_232761_();
                    })
                    .m_252987_(tabLeft + tabIndex++ * 48, 34, 46, 20)
                    .m_253136_());

            // The current tab's button gets f_93623_ false; the others get true.
            button.f_93623_ = !selectedGroup.equals(tab.group);
        }

        // Rows sit 28 pixels apart from y 83, with 125 pixels kept for header and footer; height
        // 240 gives 115/28 = 4 rows, and at least one row is always allowed.
        int visibleRows = Math.max(1, (f_96544_ - 125) / 28);
        int count;

        if (selectedGroup.equals("entities") || selectedGroup.equals("blocks")) {

            EditBox search = new EditBox(
                    f_96547_,
                    left,
                    59,
                    310,
                    18,
                    Component.m_237113_("Filter registry ids"));

            // Typing only updates searchQuery and resets the page; the list is filtered at the
            // next build, which the Search button starts.
            search.m_94144_(searchQuery);
            search.m_94151_(text -> {
                searchQuery = text;
                page = 0;
            });

            m_142416_(search);

            m_142416_(
                    Button.m_253074_(Component.m_237113_("Search"), pressed -> m_232761_())
                            .m_252987_(left + 250, 59, 60, 18)
                            .m_253136_());

            // Narrow the box so the Search button fits beside it
            search.m_93674_(245);

            // Only the query is lowercased, so an id matches when it contains the lowercased
            // query.
            List<String> ids = getSourceIds(selectedGroup.equals("entities")).stream()
                    .filter(id -> id.contains(searchQuery.toLowerCase(Locale.ROOT)))
                    .sorted()
                    .toList();

            count = ids.size();

            // Clamps the page to the last one that has rows: 9 ids at 4 rows allow pages 0 to 2;
            // with no ids the page becomes 0.
            page = Math.min(page, Math.max(0, (count - 1) / visibleRows));

            // The chosen list holds ids switched off, so an id missing from it shows as ON.
            ConfigValue<List<? extends String>> disabled =
                    selectedGroup.equals("entities")
                            ? TurtleClientConfig.DISABLED_ENTITY_TYPES
                            : TurtleClientConfig.DISABLED_BLOCK_ENTITY_TYPES;

            for (int row = 0; row < visibleRows && page * visibleRows + row < count; row++) {

                String id = ids.get(page * visibleRows + row);
                int y = 83 + row * 28;

                Button button = Button.m_253074_(
                        getSourceLabel(id, !disabled.get().contains(id)),
                        pressed -> {

                            // Builds a new list and stores it with set instead of editing the list
                            // that get returned.
                            ArrayList<String> next =
                                    new ArrayList<>(disabled.get());

                            // Toggle the id in the disabled list
                            if (!next.remove(id)) {
                                next.add(id);
                            }

                            disabled.set(next);
                            DynamicLightingEvents.applySettings();

                            // Relabels this button in place from the new list, without a rebuild.
                            pressed.m_93666_(
                                    getSourceLabel(id, !next.contains(id)));
                        })
                        .m_252987_(left, y, 310, 20)
                        .m_253136_();

                button.m_257544_(
                        Tooltip.m_257550_(Component.m_237113_(
                                id + " — permits a light provider; does not make every entity luminous.")));

                m_142416_(button);
            }
        } else {

            // The items tab gets an extra button at y 59 that opens ItemLightRuleScreen with this
            // screen as its parent.
            if (selectedGroup.equals(ITEMS_GROUP)) {

                m_142416_(
                        Button.m_253074_(Component.m_237113_("Configure held / dropped item lights..."), pressed ->
                                        f_96541_.m_91152_(new ItemLightRuleScreen(this)))
                                .m_252987_(left, 59, 310, 20)
                                .m_253136_());
            }

            // Values were already passed through isVisible in createConfigValues, so hidden
            // settings never get a row.
            List<ConfigValue<?>> entries =
                    values.stream()
                            .filter(value -> value.getPath().get(0).equals(selectedGroup))
                            .toList();

            count = entries.size();

            page = Math.min(page, Math.max(0, (count - 1) / visibleRows));

            for (int row = 0; row < visibleRows && page * visibleRows + row < count; row++) {

                addConfigRow(
                        entries.get(page * visibleRows + row),
                        left,
                        83 + row * 28);
            }
        }

        // Ceiling division with a floor of one: 9 entries at 4 rows give 3 pages, 0 entries give
        // 1.
        int pages = Math.max(1, (count + visibleRows - 1) / visibleRows);

        m_142416_(
                Button.m_253074_(Component.m_237113_("<"), pressed -> {
                            // This button is active only when page > 0, and the clamp in the next
                            // build caps the upper end.
                            page--;
                            m_232761_();
                        })
                        .m_252987_(left, f_96544_ - 28, 40, 20)
                        .m_253136_()).f_93623_ = page > 0;

        m_142416_(
                Button.m_253074_(Component.m_237113_("Done"), pressed -> m_7379_())
                        .m_252987_(f_96543_ / 2 - 65, f_96544_ - 28, 130, 20)
                        .m_253136_());

        m_142416_(
                Button.m_253074_(Component.m_237113_(">"), pressed -> {
                            page++;
                            m_232761_();
                        })
                        .m_252987_(left + 270, f_96544_ - 28, 40, 20)
                        .m_253136_()).f_93623_ = page + 1 < pages;

        // Placed at height-44; the render loop picks the page indicator out by this y.
        labels.add(new Label(
                "Page " + (page + 1) + " / " + pages,
                f_96544_ - 44));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        // Rebuild when the light registry changes
        if (registryRevision != DynamicLightRegistry.getRevision()) {
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 14, 0xFFFFFF);
        for (Label label : labels) {
            // The page indicator is centered; setting labels are left-aligned and clipped
            if (label.y == f_96544_ - 44) {
                guiGraphics.m_280137_(f_96547_, label.text, f_96543_ / 2, label.y, 0xAAAAAA);
            } else {
                // Setting labels are cut to 170 pixels so they end before the controls at
                // left+174.
                guiGraphics.m_280488_(f_96547_, f_96547_.m_92834_(label.text, 170), f_96543_ / 2 - 155, label.y, 0xDDDDDD);
            }
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Both close and the Done button return to the screen passed to the constructor.
        f_96541_.m_91152_(parentScreen);
    }

    public boolean m_7043_() {
        return false;
    }

    /**
     * The targeting and immobilised-GUI options come first and only when their common modules are
     * enabled; List.copyOf makes the result unmodifiable.
     */
    private static List<ConfigValue<?>> createConfigValues() {
        List<ConfigValue<?>> configValues = new ArrayList<>();
        if (CoreModules.isCommonEnabled(CoreModule.TARGETING)) {
            configValues.add(TurtleClientConfig.SHOW_TARGETING_ARROW);
        }
        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            configValues.add(TurtleClientConfig.ALLOW_GUI_ACCESS_WHILE_IMMOBILIZED);
        }
        for (ConfigValue<?> value : TurtleClientConfig.LIGHTING_VALUES) {
            if (isVisible(value)) {
                configValues.add(value);
            }
        }

        return List.copyOf(configValues);
    }

    /**
     * Rules are checked in order and the first matching rule decides, so a provider control that
     * passes the registry check still meets the creeper/TNT rule after it.
     */
    private static boolean isVisible(ConfigValue<?> value) {
        if (PROVIDER_CONTROLS.contains(value) && !DynamicLightRegistry.hasControl(value)) {
            return false;
        }
        if (value == TurtleClientConfig.CREEPER_LIGHT_MODE || value == TurtleClientConfig.TNT_LIGHT_MODE) {
            return TurtleClientConfig.ENTITY_LIGHTING.get();
        }
        if (value == TurtleClientConfig.PLACED_LIGHTING) {
            return !DynamicLightRegistry.getBlocks().isEmpty();
        }
        if (value == TurtleClientConfig.PLACED_LIGHT_RADIUS_BLOCKS) {
            return TurtleClientConfig.PLACED_LIGHTING.get() && !DynamicLightRegistry.getBlocks().isEmpty();
        }
        if (value == TurtleClientConfig.BLOCK_ENTITY_LIGHTING) {
            return !DynamicLightRegistry.getBlockEntities().isEmpty();
        }
        if (value == TurtleClientConfig.DISABLED_BLOCK_ENTITY_TYPES) {
            return TurtleClientConfig.BLOCK_ENTITY_LIGHTING.get() && !DynamicLightRegistry.getBlockEntities().isEmpty();
        }
        if (value == TurtleClientConfig.ITEM_LIGHT_COLORS) {
            return TurtleClientConfig.COLORED_LIGHTING.get();
        }
        if (value == TurtleClientConfig.FADE_DURATION_TICKS) {
            return TurtleClientConfig.SMOOTH_LIGHT_TRANSITIONS.get();
        }
        if (value == TurtleClientConfig.HAND_LIGHT_OFFSETS) {
            return TurtleClientConfig.EQUIPMENT_LIGHTING.get();
        }
        // Item settings other than the master toggle need both dropped item lighting and entity
        // lighting on.
        if (value.getPath().get(0).equals(ITEMS_GROUP)
                && value != TurtleClientConfig.DROPPED_ITEM_LIGHTING) {
            return TurtleClientConfig.DROPPED_ITEM_LIGHTING.get()
                    && TurtleClientConfig.ENTITY_LIGHTING.get();
        }
        // Personal settings other than the master toggle need it and SELF_LIGHTING on; breathing
        // and flicker settings then follow the mode, and brightness is shown in every mode except
        // BREATHING.
        if (value.getPath().get(0).equals(PERSONAL_GROUP)
                && value != TurtleClientConfig.PERSONAL_LIGHT_ENABLED) {
            if (!TurtleClientConfig.PERSONAL_LIGHT_ENABLED.get()
                    || !TurtleClientConfig.SELF_LIGHTING.get()) {
                return false;
            }
            if (value == TurtleClientConfig.BREATHING_MINIMUM_BRIGHTNESS
                    || value == TurtleClientConfig.BREATHING_MAXIMUM_BRIGHTNESS
                    || value == TurtleClientConfig.BREATHING_DURATION_SECONDS) {
                return TurtleClientConfig.PERSONAL_LIGHT_MODE.get()
                        == TurtleClientConfig.PersonalLightMode.BREATHING;
            }
            if (value == TurtleClientConfig.FLICKER_STRENGTH
                    || value == TurtleClientConfig.FLICKER_STEPS_PER_SECOND) {
                return TurtleClientConfig.PERSONAL_LIGHT_MODE.get()
                        == TurtleClientConfig.PersonalLightMode.FLICKERING;
            }
            if (value == TurtleClientConfig.PERSONAL_LIGHT_BRIGHTNESS) {
                return TurtleClientConfig.PERSONAL_LIGHT_MODE.get()
                        != TurtleClientConfig.PersonalLightMode.BREATHING;
            }
        }

        return true;
    }

    /**
     * Entity ids come from the whole entity type registry; block entity ids come only from dynamic
     * light entries, dropping types without a registry key and merging entries that share a type.
     */
    private static List<String> getSourceIds(boolean entities) {
        if (entities) {
            return ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                    .map(ResourceLocation::toString)
                    .toList();
        }

        return DynamicLightRegistry.getBlockEntities().stream()
                .map(entry -> ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(entry.type()))
                .filter(Objects::nonNull)
                .map(ResourceLocation::toString)
                .distinct()
                .toList();
    }

    private void addConfigRow(ConfigValue<?> value, int left, int y) {
        ValueSpec valueSpec = TurtleClientConfig.SPEC.getSpec().get(value.getPath());
        // Turn a camelCase config key into a readable label
        String name = value.getPath().get(value.getPath().size() - 1).replaceAll("([a-z])([A-Z])", "$1 $2");
        // For example "fadeDurationTicks" becomes "fade Duration Ticks" after the regex and "Fade
        // Duration Ticks" here.
        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // Drawn 6 pixels below the row so the text lines up with the 20-pixel control beside it.
        labels.add(new Label(name, y + 6));
        Object current = value.get();
        // Booleans and enums get one cycling button; every other type gets an edit box and a Set
        // button.
        if (current instanceof Boolean || current instanceof Enum<?>) {

            Button button = Button.m_253074_(
                    Component.m_237113_(getDisplayText(current)),
                    pressed -> {
                        // Reads value.get() at press time rather than the captured current;
                        // booleans flip and enums step to the next constant, and the rebuild then
                        // re-runs isVisible, since other rows may depend on this value.
                        Object next =
                                current instanceof Boolean
                                        ? !(Boolean) value.get()
                                        : nextEnumValue((Enum<?>) value.get());

                        setConfigValue(value, next);
                        m_232761_();
                    })
                    .m_252987_(left + 174, y, 136, 20)
                    .m_253136_();

            if (valueSpec.getComment() != null) {
                button.m_257544_(Tooltip.m_257550_(Component.m_237113_(valueSpec.getComment())));
            }

            m_142416_(button);

        } else {
            EditBox editBox = new EditBox(f_96547_, left + 174, y, 90, 20, Component.m_237113_(name));
            // Raises the box's maximum length to 32767 so long JSON lists are not cut off.
            editBox.m_94199_(32_767);
            try {
                // Prefer unsaved text typed earlier over the stored value
                String draft = drafts.get(value.getPath());
                // Lists are shown as JSON text through CONFIG_LIST; other values by toString.
                editBox.m_94144_(draft != null ? draft : current instanceof List<?>
                        ? CONFIG_LIST.writeText((List<String>) current)
                        : current.toString());
            } catch (IOException invalid) {
                // Writing the list failed, so the box shows the error instead of a value.
                NumericInput.showValidity(editBox, "Could not display this setting: " + invalid.getMessage());
            }
            // Every keystroke stores a draft; drafts are never removed, so later builds keep
            // showing the typed text even after Set succeeds.
            editBox.m_94151_(text -> drafts.put(List.copyOf(value.getPath()), text));
            if (valueSpec.getComment() != null) {
                editBox.m_257544_(Tooltip.m_257550_(Component.m_237113_(valueSpec.getComment())));
            }
            m_142416_(editBox);
            Button applyButton = Button.m_253074_(Component.m_237113_("Set"), pressed -> {
                try {
                    Object parsed;
                    // The parse type follows the runtime type of the value read at build time; any
                    // other type is stored as the raw text.
                    if (current instanceof Integer) {
                        parsed = Integer.parseInt(editBox.m_94155_());
                    } else if (current instanceof Double) {
                        parsed = Double.parseDouble(editBox.m_94155_());
                    } else if (current instanceof List<?>) {
                        parsed = CONFIG_LIST.readText(editBox.m_94155_());
                    } else {
                        parsed = editBox.m_94155_();
                    }
                    // Rejects values the spec's test refuses, plus NaN and infinities;
                    // NumberFormatException from the parsers is also an IllegalArgumentException
                    // and lands in the same handler.
                    if (!valueSpec.test(parsed) || parsed instanceof Double number && !Double.isFinite(number)) {
                        throw new IllegalArgumentException();
                    }
                    setConfigValue(value, parsed);
                    NumericInput.showValidity(editBox, null);
                } catch (IOException | IllegalArgumentException invalidInput) {
                    // Without a message the path is printed as a list, naming the setting the
                    // input was meant for.
                    NumericInput.showValidity(editBox, invalidInput.getMessage() == null
                            ? "Enter a valid value for " + value.getPath()
                            : invalidInput.getMessage());
                } catch (RuntimeException failure) {
                    // Any other runtime failure while saving is logged with the path and shown on
                    // the box.
                    LogUtils.getLogger().error("Cannot update lighting setting {}", value.getPath(), failure);
                    NumericInput.showValidity(editBox, "Could not save this setting: " + failure.getMessage());
                }
            }).m_252987_(left + 269, y, 41, 20).m_253136_();
            applyButton.m_257544_(Tooltip.m_257550_(Component.m_237113_("Apply this value. Red text means invalid input. Lists use JSON string arrays.")));
            m_142416_(applyButton);
        }
    }
    /**
     * Prefixes ON or OFF to the registry id for the toggle buttons.
     */
    private static Component getSourceLabel(String id, boolean enabled) {
        return Component.m_237113_((enabled ? "ON   " : "OFF  ") + id);
    }
    private record Tab(String group, String name) {}
    private record Label(String text, int y) {}

    /**
     * Booleans show as ON/OFF and enums by their toString.
     */
    private static String getDisplayText(Object value) {
        return value instanceof Boolean bool
                ? (bool ? "ON" : "OFF")
                : value.toString();
    }

    /**
     * Wraps around by ordinal: with three constants, ordinal 2 gives (2+1)%3 = 0, the first.
     */
    private static Enum<?> nextEnumValue(Enum<?> value) {
        Enum<?>[] options =
                value.getDeclaringClass().getEnumConstants();

        return options[(value.ordinal() + 1) % options.length];
    }

    /**
     * The raw ConfigValue lets an Object be stored; every change is followed by applySettings.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setConfigValue(ConfigValue value, Object next) {
        value.set(next);
        DynamicLightingEvents.applySettings();
    }
}
