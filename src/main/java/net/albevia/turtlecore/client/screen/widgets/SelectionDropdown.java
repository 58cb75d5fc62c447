/*
 * A button-like widget that shows one chosen string. When expanded, it lists the options in a menu
 * of up to eight rows, placed below the widget or above it if it does not fit. selectedIndex and
 * scrollOffset index into the options list and are clamped again whenever options are replaced. A
 * pick by mouse, or by Enter or Space, or by an arrow key while collapsed, updates the message and
 * passes the string to the constructor's consumer. The menu is drawn only by the public
 * renderExpandedMenu, not by the widget's own draw method. Particle mode adds a sprite or item
 * preview beside each entry.
 */
package net.albevia.turtlecore.client.screen.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.albevia.turtlecore.api.IParticleEngineAccessor;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

public final class SelectionDropdown extends AbstractWidget {
    /**
     * Caps the number of menu rows; longer lists scroll with the mouse wheel.
     */
    private static final int MAX_VISIBLE_OPTIONS = 8;

    private static final int PREVIEW_SIZE = 14;

    /**
     * Set only by createParticleDropdown. When true, each option is parsed as a ResourceLocation
     * for its preview, and text is shifted right to make room for it.
     */
    private boolean particleIcons;

    private final List<String> options = new ArrayList<>();

    private final Consumer<String> selectionConsumer;

    /**
     * May differ from the widget width; getOptionX right-aligns the menu with the widget.
     */
    private final int menuWidth;

    /**
     * When false, only the arrow is drawn, and it moves to the left side of the box.
     */
    private final boolean showSelection;

    @Nullable
    private BooleanSupplier integratedFieldFocusSupplier;

    /**
     * -1 means no selection; getSelectedOption also treats an index past the end as none.
     */
    private int selectedIndex = -1;

    /**
     * Index of the option shown in the top menu row.
     */
    private int scrollOffset;

    private boolean expanded;

    public SelectionDropdown(
            final int xPosition,
            final int yPosition,
            final int width,
            final int height,
            final Consumer<String> selectionConsumer
    ) {
        // The menu width equals the widget width, and the selection text is shown.
        this(xPosition, yPosition, width, height, width, true, selectionConsumer);
    }

    public SelectionDropdown(
            final int xPosition,
            final int yPosition,
            final int width,
            final int height,
            final int menuWidth,
            final boolean showSelection,
            final Consumer<String> selectionConsumer
    ) {
        super(xPosition, yPosition, width, height, Component.m_237113_("Select..."));

        // The height is used as a divisor, both when counting rows that fit and when finding the
        // clicked row.
        if (height <= 0 || menuWidth <= 0) {
            throw new IllegalArgumentException("Dropdown height and menu width must be positive");
        }

        this.menuWidth = menuWidth;
        this.showSelection = showSelection;
        this.selectionConsumer = Objects.requireNonNull(selectionConsumer, "selectionConsumer");
    }

    public static SelectionDropdown createParticleDropdown(
            final int x,
            final int y,
            final int width,
            final int height,
            final Consumer<String> selectionConsumer
    ) {
        final SelectionDropdown selectionDropdown = new SelectionDropdown(x, y, width, height, selectionConsumer);
        selectionDropdown.particleIcons = true;
        // The options are every key of BuiltInRegistries.f_257034_, sorted by full id text with
        // the namespace first.
        selectionDropdown.setOptions(BuiltInRegistries.f_257034_.m_6566_().stream()
                .map(ResourceLocation::toString)
                .sorted()
                .toList());

        return selectionDropdown;
    }

    @Override
    public boolean m_7933_(
            final int keyCode,
            final int scanCode,
            final int modifiers
    ) {
        // All three checks must pass, or the key is left to other handlers.
        if (!this.f_93623_ || !this.f_93624_ || !this.m_93696_()) {
            return false;
        }

        // Escape is consumed only while the menu is open. When closed, it falls through to the
        // superclass.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.expanded) {
            this.collapse();

            return true;
        }

        // Enter and Space toggle the menu. On closing they confirm the highlighted option through
        // the consumer; on opening they confirm nothing.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
            if (this.expanded && this.getSelectedOption() != null) {
                this.selectionConsumer.accept(this.getSelectedOption());
            }

            this.expanded = !this.expanded;

            return true;
        }

        if ((keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)
                && !this.options.isEmpty()) {
            // The selection steps by one and is clamped to the list ends. From -1, Down gives 0
            // and Up gives -2, which clamps to 0, so both pick the first option.
            this.setSelectedOption(this.options.get(Mth.m_14045_(
                    this.selectedIndex + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1),
                    0,
                    this.options.size() - 1
            )));

            // While collapsed, arrow keys apply the new selection immediately.
            if (!this.expanded) {
                this.selectionConsumer.accept(this.getSelectedOption());
            }

            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * The new list is copied first, so later changes to the caller's list have no effect, and the
     * old selection is read before clearing. The selection is kept by value: if "b" was selected
     * and the new list is [b, c], selectedIndex becomes 0; if "b" is gone, it becomes -1.
     */
    public void setOptions(final List<String> newOptions) {
        final List<String> replacements = List.copyOf(newOptions);
        final String selectedOption = this.getSelectedOption();

        this.options.clear();
        this.options.addAll(replacements);
        this.selectedIndex = selectedOption == null ? -1 : this.options.indexOf(selectedOption);
        // Clamped so the last page stays full: with 20 options and 8 visible rows, the offset is
        // at most 12.
        this.scrollOffset = Mth.m_14045_(
                this.scrollOffset,
                0,
                Math.max(this.options.size() - this.getVisibleOptionCount(), 0)
        );
        this.updateMessage();
    }

    public void setSelectedOption(@Nullable final String option) {
        // An unknown or null option gives -1, which clears the selection and leaves scrollOffset
        // alone. A found option is scrolled to the top row, clamped, so index 18 of 20 with 8 rows
        // scrolls to 12.
        this.selectedIndex = this.options.indexOf(option);
        if (this.selectedIndex >= 0) {
            this.scrollOffset = Mth.m_14045_(
                    this.selectedIndex,
                    0,
                    Math.max(this.options.size() - this.getVisibleOptionCount(), 0)
            );
        }

        this.updateMessage();
    }

    @Nullable
    public String getSelectedOption() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.options.size()
                ? this.options.get(this.selectedIndex)
                : null;
    }

    public void collapse() {
        this.expanded = false;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setIntegratedFieldFocusSupplier(@Nullable final BooleanSupplier integratedFieldFocusSupplier) {
        this.integratedFieldFocusSupplier = integratedFieldFocusSupplier;
    }

    @Override
    protected void m_87963_(
            @NotNull final GuiGraphics guiGraphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        // The black fill starts at x - 1 and stops one pixel short of the frame's right and bottom
        // edges, so the frame shows on the top, right and bottom but not on the left.
        final boolean integratedField = this.integratedFieldFocusSupplier != null;

        if (integratedField) {
            final int borderColor = this.integratedFieldFocusSupplier.getAsBoolean() || this.expanded
                    ? 0xFFFFFFFF
                    : 0xFFA0A0A0;

            guiGraphics.m_280509_(
                    this.m_252754_() - 1,
                    this.m_252907_() - 1,
                    this.m_252754_() + this.f_93618_ + 1,
                    this.m_252907_() + this.f_93619_ + 1,
                    borderColor
            );
            guiGraphics.m_280509_(
                    this.m_252754_() - 1,
                    this.m_252907_(),
                    this.m_252754_() + this.f_93618_,
                    this.m_252907_() + this.f_93619_,
                    0xFF000000
            );
        } else {
            // Frame color follows m_198029_, and the dark fill is inset one pixel on each side.
            final int borderColor = this.m_198029_() ? 0xFFF2B84B : 0xFF777777;

            guiGraphics.m_280509_(
                    this.m_252754_(),
                    this.m_252907_(),
                    this.m_252754_() + this.f_93618_,
                    this.m_252907_() + this.f_93619_,
                    borderColor
            );

            guiGraphics.m_280509_(
                    this.m_252754_() + 1,
                    this.m_252907_() + 1,
                    this.m_252754_() + this.f_93618_ - 1,
                    this.m_252907_() + this.f_93619_ - 1,
                    0xE0202020
            );
        }

        // Particle options come from registry keys printed by ResourceLocation.toString, so their
        // text parses back without error.
        if (this.particleIcons && this.getSelectedOption() != null) {
            this.renderPreview(
                    guiGraphics,
                    new ResourceLocation(this.getSelectedOption()),
                    this.m_252754_() + 3,
                    this.m_252907_() + (this.f_93619_ - PREVIEW_SIZE) / 2
            );
        }

        if (this.showSelection) {
            // The text is cut to leave room for the arrow on the right and, in particle mode, the
            // preview on the left. That takes 20 or 36 pixels off the widget width, with the text
            // starting 5 or 21 pixels in.
            guiGraphics.m_280056_(
                    Minecraft.m_91087_().f_91062_,
                    Minecraft.m_91087_().f_91062_.m_92834_(
                            this.m_6035_().getString(),
                            this.f_93618_ - (this.particleIcons ? 36 : 20)
                    ),
                    this.m_252754_() + (this.particleIcons ? 21 : 5),
                    this.m_252907_() + (this.f_93619_ - 8) / 2,
                    0xFFFFFFFF,
                    false
            );
        }

        // The arrow points up while the menu is open.
        guiGraphics.m_280056_(
                Minecraft.m_91087_().f_91062_,
                this.expanded ? "^" : "v",
                this.showSelection
                        ? this.m_252754_() + this.f_93618_ - 11
                        : this.m_252754_() + 6,
                this.m_252907_() + (this.f_93619_ - 8) / 2,
                0xFFFFFFFF,
                false
        );
    }

    public void renderExpandedMenu(
            final GuiGraphics guiGraphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        if (!this.f_93623_ || !this.f_93624_ || !this.expanded) {
            return;
        }

        final int visibleOptions = this.getVisibleOptionCount();
        final int optionX = this.getOptionX();

        // The finally block keeps m_85836_ and m_85849_ paired, so the z shift of 300 is undone
        // even if drawing a row throws.
        guiGraphics.m_280168_().m_85836_();
        try {
            // Lift the menu above other widgets.
            guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            for (int optionOffset = 0; optionOffset < visibleOptions; optionOffset++) {
                final int optionIndex = this.scrollOffset + optionOffset;
                final String option = this.options.get(optionIndex);
                // Rows stack down from getMenuY, each one widget-height tall, which matches the
                // hit test in the click handler.
                final int optionY = this.getMenuY() + optionOffset * this.f_93619_;
                // Hover is worked out from the mouse position here, so the highlighted row is
                // always the one under the cursor.
                final boolean hovered = mouseX >= optionX
                        && mouseX < optionX + this.menuWidth
                        && mouseY >= optionY
                        && mouseY < optionY + this.f_93619_;

                guiGraphics.m_280509_(
                        optionX,
                        optionY,
                        optionX + this.menuWidth,
                        optionY + this.f_93619_,
                        hovered ? 0xF0505050 : 0xF0202020
                );
                if (this.particleIcons) {
                    this.renderPreview(
                            guiGraphics,
                            new ResourceLocation(option),
                            optionX + 3,
                            optionY + (this.f_93619_ - PREVIEW_SIZE) / 2
                    );
                }
                guiGraphics.m_280056_(
                        Minecraft.m_91087_().f_91062_,
                        Minecraft.m_91087_().f_91062_.m_92834_(
                                option,
                                this.menuWidth - (this.particleIcons ? 26 : 10)
                        ),
                        optionX + (this.particleIcons ? 21 : 5),
                        optionY + (this.f_93619_ - 8) / 2,
                        0xFFFFFFFF,
                        false
                );
            }
        } finally {
            guiGraphics.m_280168_().m_85849_();
        }
    }

    @Override
    public boolean m_6375_(
            final double mouseX,
            final double mouseY,
            final int mouseButton
    ) {
        if (!this.f_93623_ || !this.f_93624_ || mouseButton != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }

        // A click on the box toggles the menu. A click outside both the box and the open menu
        // closes the menu and returns false, so the click can reach other widgets.
        if (this.m_5953_(mouseX, mouseY)) {
            this.expanded = !this.expanded;

            return true;
        }

        if (!this.expanded) {
            return false;
        }

        final int visibleOptions = this.getVisibleOptionCount();
        final int optionX = this.getOptionX();

        if (mouseX >= optionX
                && mouseX < optionX + this.menuWidth
                && mouseY >= this.getMenuY()
                && mouseY < this.getMenuY() + visibleOptions * this.f_93619_) {
            // With rows 20 high and the menu top at 100, a click at y 145 gives offset 2, so
            // option scrollOffset + 2 is chosen, the menu closes and the consumer receives it.
            final int optionOffset = (int) ((mouseY - this.getMenuY()) / this.f_93619_);

            this.selectedIndex = this.scrollOffset + optionOffset;
            this.expanded = false;
            this.updateMessage();
            this.selectionConsumer.accept(this.getSelectedOption());

            return true;
        }

        this.expanded = false;

        return false;
    }

    @Override
    public boolean m_6050_(
            final double mouseX,
            final double mouseY,
            final double scrollAmount
    ) {
        // Scrolls only while the pointer is over the open menu and the list is longer than the
        // visible rows. Each wheel event moves one row whatever its size, toward the start for
        // positive amounts.
        if (!this.f_93623_ || !this.f_93624_ || !this.expanded || !this.isOverMenu(mouseX, mouseY)
                || this.options.size() <= this.getVisibleOptionCount()) {
            return false;
        }

        this.scrollOffset = Mth.m_14045_(
                this.scrollOffset - (int) Math.signum(scrollAmount),
                0,
                this.options.size() - this.getVisibleOptionCount()
        );

        return true;
    }

    @Override
    protected void m_168797_(@NotNull final NarrationElementOutput narrationElementOutput) {
        this.m_168802_(narrationElementOutput);
    }

    /**
     * Rows fit into the larger of the gaps above and below the widget, capped at eight and at the
     * option count, and never below one unless the list is empty. With the widget at y 40, height
     * 20 and an m_85446_ value of 240, the gaps are 40 and 180, so min(8, 180 / 20 = 9) gives 8.
     */
    private int getVisibleOptionCount() {
        // Room on the larger side of the widget, above or below.
        final int available = Math.max(
                this.m_252907_(),
                Minecraft.m_91087_().m_91268_().m_85446_() - this.m_252907_() - this.f_93619_
        );

        return Math.min(
                this.options.size(),
                Math.max(1, Math.min(MAX_VISIBLE_OPTIONS, available / this.f_93619_))
        );
    }

    /**
     * The menu opens below when it fits above the m_85446_ limit; otherwise it ends at the
     * widget's top, clamped to 0. With y 200, height 20, 8 rows and a limit of 240: 200 + 20 + 160
     * > 240, so it starts at max(0, 200 - 160) = 40.
     */
    private int getMenuY() {
        final int menuHeight = this.getVisibleOptionCount() * this.f_93619_;
        return this.m_252907_() + this.f_93619_ + menuHeight
                <= Minecraft.m_91087_().m_91268_().m_85446_()
                ? this.m_252907_() + this.f_93619_
                : Math.max(0, this.m_252907_() - menuHeight);
    }

    /**
     * The same rectangle that the click handler tests for a row pick.
     */
    private boolean isOverMenu(
            final double x,
            final double y
    ) {
        return x >= this.getOptionX()
                && x < this.getOptionX() + this.menuWidth
                && y >= this.getMenuY()
                && y < this.getMenuY() + this.getVisibleOptionCount() * this.f_93619_;
    }

    /**
     * Keeps the box text in step with the selection, falling back to Select... when nothing is
     * selected.
     */
    private void updateMessage() {
        final String selectedOption = this.getSelectedOption();
        this.m_93666_(Component.m_237113_(selectedOption == null ? "Select..." : selectedOption));
    }

    /**
     * Aligns the menu's right edge with the widget's, so a wider menu extends to the left. It is
     * clamped at 0 so it never starts off the left edge.
     */
    private int getOptionX() {
        return Math.max(this.m_252754_() + this.f_93618_ - this.menuWidth, 0);
    }

    /**
     * Tries four cases in order. A registered sprite set is drawn animated. The id minecraft:item
     * draws one fixed item. A path containing block or dust draws another fixed item. Anything
     * else gets an 8-pixel square (14 minus 3 on each side).
     */
    private void renderPreview(
            final GuiGraphics guiGraphics,
            final ResourceLocation particleId,
            final int xPosition,
            final int yPosition
    ) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // f_91061_ must implement IParticleEngineAccessor, or this cast throws ClassCastException.
        final SpriteSet spriteSet = ((IParticleEngineAccessor) minecraft.f_91061_).getSpriteSets().get(particleId);

        if (spriteSet != null) {
            // The frame index is milliseconds / 75 mod 20, so the cycle repeats every 1.5 seconds;
            // at 1,000 ms it gives 13, and m_5819_ receives 13 out of 20.
            final int animationFrame = (int) (System.currentTimeMillis() / 75 % 20);
            final TextureAtlasSprite particleSprite = spriteSet.m_5819_(animationFrame, 20);
            guiGraphics.m_280159_(
                    xPosition,
                    yPosition,
                    0,
                    PREVIEW_SIZE,
                    PREVIEW_SIZE,
                    particleSprite
            );
        } else if (particleId.equals(new ResourceLocation("item"))) {
            this.renderItemPreview(guiGraphics, Items.f_42383_.m_7968_(), xPosition, yPosition);
        } else if (particleId.m_135815_().contains("block") || particleId.m_135815_().contains("dust")) {
            this.renderItemPreview(guiGraphics, Items.f_41905_.m_7968_(), xPosition, yPosition);
        } else {
            // No sprite or item stand-in: draw a plain square.
            guiGraphics.m_280509_(
                    xPosition + 3,
                    yPosition + 3,
                    xPosition + PREVIEW_SIZE - 3,
                    yPosition + PREVIEW_SIZE - 3,
                    0xFFE7C45B
            );
        }
    }

    /**
     * The item is scaled by 0.875 so a standard 16-pixel item fits the 14-pixel preview (16 ×
     * 0.875 = 14).
     */
    private void renderItemPreview(
            final GuiGraphics guiGraphics,
            final ItemStack itemStack,
            final int xPosition,
            final int yPosition
    ) {
        guiGraphics.m_280168_().m_85836_();
        try {
            guiGraphics.m_280168_().m_252880_(xPosition, yPosition, 0.0F);
            guiGraphics.m_280168_().m_85841_(0.875F, 0.875F, 1.0F);
            guiGraphics.m_280480_(itemStack, 0, 0);
        } finally {
            guiGraphics.m_280168_().m_85849_();
        }
    }
}
