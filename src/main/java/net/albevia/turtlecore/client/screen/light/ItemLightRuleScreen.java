/*
 * Edits one item's light rule, which is stored across two string lists in TurtleClientConfig: one
 * of id=brightness,waterSensitive entries and one of id=#RRGGBB colors. The widget-building method
 * may run more than once; it carries typed text over from the old fields and loads the rule for
 * the default item only on the first build. loadRule fills the brightness, color and water toggle
 * from a saved override or, failing that, from the defaults that ItemLightRules reports.
 * updateRule rewrites both config lists and then calls DynamicLightingEvents.applySettings, and
 * every outcome is reported through statusMessage, which is drawn on each frame.
 */
package net.albevia.turtlecore.client.screen.light;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.client.screen.widgets.NumericInput;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.event.client.DynamicLightingEvents;
import net.albevia.turtlecore.light.LightEmission;
import net.albevia.turtlecore.light.client.ItemLightRules;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class ItemLightRuleScreen extends Screen {
    private final Screen parentScreen;

    private EditBox itemEditBox;

    private EditBox brightnessEditBox;

    private EditBox colorEditBox;

    private Button waterButton;

    /**
     * Kept outside any widget so the YES/NO state survives a rebuild; the button label is
     * rewritten from it at build time, in the toggle and in loadRule.
     */
    private boolean waterSensitive;

    /**
     * Overwritten by each load, save or restore, including with the message of any
     * IllegalArgumentException caught along the way.
     */
    private String statusMessage = "Enter an item id, then load or save its light rule.";

    public ItemLightRuleScreen(final Screen parentScreen) {
        super(Component.m_237113_("Item light rule"));
        CoreModules.requireEnabled(CoreModule.LIGHTING);

        this.parentScreen = parentScreen;
    }

    @Override
    protected void m_7856_() {
        // Every widget sits in a 310-pixel column starting here: the Load button ends at left +
        // 240 + 70 = left + 310, so the column is centred on f_96543_ / 2.
        final int left = f_96543_ / 2 - 155;
        // A null item field means nothing has been built yet. On later runs the drafts are read
        // from the old widgets, so typed text survives a rebuild. On the first run they start as
        // minecraft:torch, 14 and #FFFFFF.
        final boolean firstOpen = this.itemEditBox == null;
        final String itemDraft = this.itemEditBox == null ? "minecraft:torch" : this.itemEditBox.m_94155_();
        final String brightnessDraft = this.brightnessEditBox == null ? "14" : this.brightnessEditBox.m_94155_();
        final String colorDraft = this.colorEditBox == null ? "#FFFFFF" : this.colorEditBox.m_94155_();

        this.itemEditBox = this.m_142416_(new EditBox(
                this.f_96547_,
                left,
                57,
                230,
                20,
                Component.m_237113_("Item registry id")
        ));
        // 256 characters for the id field; the next two caps are sized to their formats.
        this.itemEditBox.m_94199_(256);
        this.itemEditBox.m_94144_(itemDraft);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Load"), button -> this.loadRule())
                .m_252987_(left + 240, 57, 70, 20)
                .m_253136_());

        this.brightnessEditBox = this.m_142416_(new EditBox(
                this.f_96547_,
                left + 174,
                85,
                136,
                20,
                Component.m_237113_("Brightness from 0 to 15")
        ));
        // Two characters are enough for every level from 0 to 15. The range itself is checked
        // later by NumericInput.readInteger.
        this.brightnessEditBox.m_94199_(2);
        this.brightnessEditBox.m_94144_(brightnessDraft);

        this.colorEditBox = this.m_142416_(new EditBox(
                this.f_96547_,
                left + 174,
                111,
                112,
                20,
                Component.m_237113_("Light color #RRGGBB")
        ));
        // Seven characters fit '#' plus six hex digits, which is the #%06X text that loadRule
        // writes.
        this.colorEditBox.m_94199_(7);
        this.colorEditBox.m_94144_(colorDraft);

        // The label comes from waterSensitive at build time, and the handler flips the flag and
        // relabels the same button, so the two never drift apart.
        this.waterButton = this.m_142416_(Button.m_253074_(
                        Component.m_237113_(this.waterSensitive ? "YES" : "NO"),
                        button -> {
                            this.waterSensitive = !this.waterSensitive;
                            button.m_93666_(Component.m_237113_(this.waterSensitive ? "YES" : "NO"));
                        }
                )
                .m_252987_(left + 174, 137, 136, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Save rule"), button -> this.saveRule())
                .m_252987_(left, 165, 150, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Restore item default"), button -> this.restoreDefaultRule())
                .m_252987_(left + 160, 165, 150, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> this.m_7379_())
                .m_252987_(f_96543_ / 2 - 65, f_96544_ - 28, 130, 20)
                .m_253136_());

        // loadRule runs only on the first build; on later builds it would overwrite the drafts
        // that were just carried over.
        this.m_264313_(this.itemEditBox);
        if (firstOpen) {
            this.loadRule();
        }
    }

    @Override
    public void m_88315_(
            final GuiGraphics guiGraphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        this.m_280273_(guiGraphics);

        final int left = f_96543_ / 2 - 155;
        // The item label sits above its field at y 57. The other three sit six pixels into their
        // rows at y 85, 111 and 137, left of fields that start at left + 174.
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, f_96543_ / 2, 14, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "Item registry id", left, 43, 0xDDDDDD);
        guiGraphics.m_280488_(this.f_96547_, "Brightness (0 = off)", left, 91, 0xDDDDDD);
        guiGraphics.m_280488_(this.f_96547_, "Light color (#RRGGBB)", left, 117, 0xDDDDDD);
        guiGraphics.m_280488_(this.f_96547_, "Extinguish underwater", left, 143, 0xDDDDDD);

        // Color swatch; skipped while the entered color does not parse.
        try {
            // The swatch fills the gap from left + 291 to left + 310, right of the 112-wide color
            // field that ends at left + 286. 0xFF000000 sets the top byte for full alpha, so
            // #FF8800 is filled as 0xFFFF8800.
            guiGraphics.m_280509_(
                    left + 291,
                    112,
                    left + 310,
                    130,
                    0xFF000000 | LightEmission.parseColor(this.colorEditBox.m_94155_().trim())
            );
        } catch (final IllegalArgumentException ignored) {
        }

        // The status text is cut to fit within 310 pixels, the column width, and is centred under
        // the button row at y 165.
        guiGraphics.m_280137_(
                this.f_96547_,
                this.f_96547_.m_92834_(this.statusMessage, 310),
                f_96543_ / 2,
                191,
                0xDDDDDD
        );

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Both Done and this override return to the screen given to the constructor.
        this.f_96541_.m_91152_(this.parentScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Failure is reported by exception rather than null, so every caller can share one catch that
     * copies the message into statusMessage. A null from m_135820_ (unparseable text) and a parsed
     * id missing from ForgeRegistries.ITEMS both give "Unknown item id.".
     */
    private ResourceLocation getItemId() {
        final ResourceLocation itemId = ResourceLocation.m_135820_(this.itemEditBox.m_94155_().trim());

        if (itemId == null || !ForgeRegistries.ITEMS.containsKey(itemId)) {
            throw new IllegalArgumentException("Unknown item id.");
        }

        return itemId;
    }

    private void loadRule() {
        try {
            final ResourceLocation itemId = this.getItemId();
            final ItemLightRules.Rule configuredRule = ItemLightRules.getOverride(itemId);

            // A saved override wins. Its brightness is cast to int for display, so 7.0 shows as 7.
            if (configuredRule != null) {
                this.brightnessEditBox.m_94144_(Integer.toString((int) configuredRule.brightness()));
                this.waterSensitive = configuredRule.waterSensitive();
                this.statusMessage = "Loaded your override.";
            } else {
                ItemLightRules.refreshConfig();

                final ItemStack itemStack = new ItemStack(ForgeRegistries.ITEMS.getValue(itemId));
                final double dryBrightness = ItemLightRules.getBrightness(itemStack, false);
                final double wetBrightness = ItemLightRules.getBrightness(itemStack, true);

                this.brightnessEditBox.m_94144_(Integer.toString((int) dryBrightness));
                // Defaults carry no stored water flag, so it is inferred from two readings. A
                // reading of 14 dry and 0 wet counts as sensitive; equal readings count as not
                // sensitive.
                this.waterSensitive = wetBrightness < dryBrightness;
                this.statusMessage = "Current default; Save creates an override.";
            }

            this.waterButton.m_93666_(Component.m_237113_(this.waterSensitive ? "YES" : "NO"));

            // Color is loaded on both paths. The sampled emission's color is used only when that
            // emission has brightness above 0, otherwise white, and a saved color entry overrides
            // both. With brightness 0 and no entry, the field shows #FFFFFF.
            ItemLightRules.refreshConfig();

            final LightEmission emission = ItemLightRules.sampleEmission(
                    new ItemStack(ForgeRegistries.ITEMS.getValue(itemId)),
                    false
            );

            int colorRgb = emission.getBrightness() > 0.0D ? emission.getColorRgb() : 0xFFFFFF;
            final Integer configuredColor = ItemLightRules.getColorOverride(itemId);

            if (configuredColor != null) {
                colorRgb = configuredColor;
            }

            // %06X pads to six uppercase hex digits, so 0x00FF00 becomes #00FF00 and fits the
            // 7-character field.
            this.colorEditBox.m_94144_(String.format(Locale.ROOT, "#%06X", colorRgb));
        } catch (final IllegalArgumentException error) {
            this.statusMessage = error.getMessage();
        }
    }

    private void saveRule() {
        this.updateRule(false);
    }

    private void restoreDefaultRule() {
        this.updateRule(true);
    }

    /**
     * Save and restore share this path. Restore reads no fields and only removes this item's
     * entries from both lists. Save removes them and then appends fresh ones, so the item ends
     * with exactly one entry per list.
     */
    private void updateRule(final boolean restore) {
        try {
            final ResourceLocation itemId = this.getItemId();
            // readInteger returns the -1 fallback for bad or out-of-range text and tints the field
            // red. Since -1 is never a valid level, it doubles as the failure signal.
            final int brightnessLevel = restore
                    ? 0
                    : NumericInput.readInteger(this.brightnessEditBox, -1, 0, 15);

            if (brightnessLevel < 0) {
                this.statusMessage = "Brightness must be a whole number from 0 to 15.";

                return;
            }

            // A parse failure here is an IllegalArgumentException, and its message becomes the
            // status.
            final int colorRgb = restore
                    ? 0xFFFFFF
                    : LightEmission.parseColor(this.colorEditBox.m_94155_().trim());

            // Existing entries for this item are replaced, or just dropped when restoring.
            final ArrayList<String> rules = new ArrayList<>(TurtleClientConfig.ITEM_LIGHT_OVERRIDES.get());
            rules.removeIf(rule -> matches(rule, itemId.toString()));

            if (!restore) {
                // For example, minecraft:torch=14,true goes here and minecraft:torch=#FFAA00 goes
                // in the color list.
                rules.add(itemId + "=" + brightnessLevel + "," + this.waterSensitive);
            }

            final ArrayList<String> colors = new ArrayList<>(TurtleClientConfig.ITEM_LIGHT_COLORS.get());
            colors.removeIf(entry -> matches(entry, itemId.toString()));

            if (!restore) {
                colors.add(itemId + "=" + String.format(Locale.ROOT, "#%06X", colorRgb));
            }

            // Both lists are written before applySettings runs, so the new rule and color are
            // applied together.
            TurtleClientConfig.ITEM_LIGHT_OVERRIDES.set(rules);
            TurtleClientConfig.ITEM_LIGHT_COLORS.set(colors);
            DynamicLightingEvents.applySettings();

            this.statusMessage = restore
                    ? "Restored item default."
                    : "Saved for held, equipped and dropped items.";
        } catch (final IllegalArgumentException error) {
            // NumberFormatException is a subclass of IllegalArgumentException, so it lands in this
            // catch too and is shown as the brightness message.
            this.statusMessage = error instanceof NumberFormatException
                    ? "Brightness must be a whole number from 0 to 15."
                    : error.getMessage();
        }
    }

    /**
     * Only the key before the first '=' is compared, after parsing it as a ResourceLocation. So
     * torch=4,false matches minecraft:torch. An entry without '=' never matches, and an
     * unparseable key turns into the text "null", which equals no item id.
     */
    private static boolean matches(final String rule, final String itemId) {
        final String[] parts = rule.split("=", 2);

        return parts.length == 2 && itemId.equals(String.valueOf(ResourceLocation.m_135820_(parts[0].trim())));
    }
}
