/*
 * Shows a manager screen for quest maps in one of two modes. When an editing map id is set, it
 * draws only a notice panel and two buttons. Otherwise it shows a scrollable grid of map cards on
 * the left, a detail panel for the selected map on the right, a filter dropdown and search box on
 * top, and five action buttons at the bottom. The shown list is recomputed from the filter and
 * search text on every visibleMaps call, and selectedId, scrollRow and the button states are kept
 * in line with it through ensureSelection and updateButtons. Thumbnail bytes become dynamic
 * textures when widgets are built and are handed to m_118513_ in m_7861_.
 */
package com.mivinor.huntingquest.client.editor.screen;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.network.QuestMapAuthoringPacket;
import com.mivinor.huntingquest.questmap.QuestMapManifest;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 任务地图管理主页面，负责地图缩略图卡片、筛选搜索和操作按钮。
 */
public final class QuestMapManagerScreen extends Screen {
    /**
     * Width of both the filter button and its dropdown menu; the search box starts 6 pixels to the
     * right of it.
     */
    private static final int FILTER_WIDTH = 92;
    /**
     * Together with CARD_GAP this gives a row pitch of 64 pixels, which drawing, hit tests,
     * visibleRows and the scrollbar all share.
     */
    private static final int CARD_HEIGHT = 58;
    private static final int CARD_GAP = 6;
    /**
     * Side of the thumbnail inside a card; card text starts PREVIEW_SIZE + 6 pixels right of the
     * image.
     */
    private static final int PREVIEW_SIZE = 42;

    private final Screen parent;
    /**
     * Copied into a new list, so adding or removing entries in the caller's list does not change
     * what this screen shows.
     */
    private final List<QuestMapManifest> maps;
    private final Map<String, byte[]> icons;
    /**
     * Texture ids registered from icons, keyed by map id; a map without an entry is drawn with the
     * fallback item icon instead.
     */
    private final Map<String, ResourceLocation> dynamicTextures = new HashMap<>();
    private final boolean editable;
    /**
     * Never null; a non-blank value switches the whole screen into the editing view.
     */
    private final String editingMap;

    private EditBox search;
    private String query = "";
    private Filter filter = Filter.ALL;
    /**
     * Empty means nothing is selected; the id only counts while that map passes the current filter
     * and search.
     */
    private String selectedId = "";
    /**
     * Index of the first card row shown; it is clamped whenever the row count can shrink.
     */
    private int scrollRow;
    private boolean filterOpen;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the pointer at press time, kept during a drag so the thumb
     * does not jump under the pointer.
     */
    private int scrollbarGrab;

    private Button filterButton;
    private Button editButton;
    private Button toggleButton;
    private Button resetButton;

    /**
     * The initial selection is the edited map if one is set, else the first map, else stays empty.
     */
    public QuestMapManagerScreen(Screen parent, List<QuestMapManifest> maps, Map<String, byte[]> icons, boolean editable, String editingMap) {
        super(Component.m_237115_("screen.hunting_quest.map.manager"));
        this.parent = parent;
        this.maps = new ArrayList<>(maps);
        this.icons = new HashMap<>(icons);
        this.editable = editable;
        this.editingMap = editingMap == null ? "" : editingMap;
        if (!this.editingMap.isBlank()) selectedId = this.editingMap;
        else if (!this.maps.isEmpty()) selectedId = this.maps.get(0).id;
    }

    /**
     * Builds a new screen with the same parent and editable flag instead of updating fields, so
     * textures, widgets and selection are rebuilt; search text, filter and scroll position start
     * over, and a null editing id becomes empty.
     */
    public void refresh(List<QuestMapManifest> updated, Map<String, byte[]> updatedIcons, String serverEditingMap) {
        String editing = serverEditingMap == null ? "" : serverEditingMap;
        f_96541_.m_91152_(new QuestMapManagerScreen(parent, updated, updatedIcons, editable, editing));
    }

    @Override
    protected void m_7856_() {
        loadDynamicIcons();
        if (!editingMap.isBlank()) {
            initEditingView();
            return;
        }
        int h = controlHeight();
        filterButton = m_142416_(Button.m_253074_(filterLabel(), b -> filterOpen = !filterOpen)
                .m_252987_(gridLeft(), 6, FILTER_WIDTH, h).m_253136_());
        search = new EditBox(f_96547_, gridLeft() + FILTER_WIDTH + 6, 6,
                Math.max(80, gridRight() - gridLeft() - FILTER_WIDTH - 6), h,
                Component.m_237115_("screen.hunting_quest.editor.search"));
        search.m_257771_(Component.m_237115_("screen.hunting_quest.editor.search"));
        // Puts the stored query back, so the text survives when the widgets are built again on the
        // same instance.
        search.m_94144_(query);
        // On each edit the grid returns to the top row and, if the selected map no longer matches,
        // selection moves to the first visible map.
        search.m_94151_(value -> {
            query = value == null ? "" : value;
            scrollRow = 0;
            ensureSelection();
            updateButtons();
        });
        m_142416_(search);
        addFooterButtons();
        // The constructor's choice may be hidden by the filter or absent, so selection is checked
        // once more against the visible maps.
        ensureSelection();
        updateButtons();
    }

    private void initEditingView() {
        int h = controlHeight();
        // Two 100-pixel buttons spaced 8 apart around the centre. The first sends FINISH for the
        // edited map before passing null to m_91152_; the second passes null without sending
        // anything.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.hunting_quest.map.finish"), b -> {
            send(QuestMapAuthoringPacket.Action.FINISH, editingMap, "");
            f_96541_.m_91152_(null);
        }).m_252987_(f_96543_ / 2 - 104, f_96544_ - h - 8, 100, h).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> f_96541_.m_91152_(null))
                .m_252987_(f_96543_ / 2 + 4, f_96544_ - h - 8, 100, h).m_253136_());
    }

    private void addFooterButtons() {
        int h = controlHeight();
        // 按屏幕宽度均分五个底部按钮，单个宽度限制在 44 到 76 之间。
        int gap = 5;
        int buttonCount = 5;
        int available = f_96543_ - 16;
        // Example: a width of 320 gives available 304 and (304 - 20) / 5 = 56, so the total is 300
        // and x = 10. A width of 200 gives 32, which is raised to 44. A width of 427 gives 78,
        // which is capped at 76.
        int buttonWidth = Math.max(44, Math.min(76, (available - gap * (buttonCount - 1)) / buttonCount));
        int totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1);
        int x = (f_96543_ - totalWidth) / 2;
        int y = f_96544_ - h - 6;
        // EDIT, TOGGLE and RESET act on the selected map; their enabled flags are set later by
        // updateButtons.
        editButton = action("screen.hunting_quest.map.enter_edit", x, y, buttonWidth, b -> sendSelected(QuestMapAuthoringPacket.Action.EDIT));
        x += buttonWidth + gap;
        toggleButton = action("screen.hunting_quest.editor.toggle", x, y, buttonWidth, b -> sendSelected(QuestMapAuthoringPacket.Action.TOGGLE));
        x += buttonWidth + gap;
        resetButton = action("screen.hunting_quest.map.reset", x, y, buttonWidth, b -> sendSelected(QuestMapAuthoringPacket.Action.RESET));
        x += buttonWidth + gap;
        // Import needs no selected map, only permission to edit.
        action("screen.hunting_quest.map.import", x, y, buttonWidth, b -> f_96541_.m_91152_(new QuestMapImportScreen(this))).f_93623_ = editable;
        x += buttonWidth + gap;
        // Goes through m_7379_, which returns to the parent screen.
        action("gui.done", x, y, buttonWidth, b -> m_7379_());
    }

    /**
     * Returns the added button so the caller can keep it or set its enabled flag.
     */
    private Button action(String key, int x, int y, int width, Button.OnPress pressed) {
        return m_142416_(Button.m_253074_(Component.m_237115_(key), pressed).m_252987_(x, y, width, controlHeight()).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The filter menu is drawn after super so it lies over the widgets and cards; the editing
        // view skips the grid and details entirely.
        m_280273_(graphics);
        if (!editingMap.isBlank()) {
            renderEditingView(graphics);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        renderCardGrid(graphics, mouseX, mouseY);
        renderDetails(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderFilterMenu(graphics, mouseX, mouseY);
    }

    private void renderEditingView(GuiGraphics graphics) {
        // The panel begins 150 left of centre, but at least 16 from the edge, and spans to width -
        // cx; a width of 400 gives cx 50 and a panel from 50 to 350.
        int cx = Math.max(16, f_96543_ / 2 - 150);
        int y = Math.max(36, f_96544_ / 2 - 48);
        graphics.m_280509_(cx, y, f_96543_ - cx, y + 78, 0xCC20262C);
        graphics.m_280653_(f_96547_, Component.m_237110_("screen.hunting_quest.map.editing", editingMap), f_96543_ / 2, y + 14, 0xE8D9B5);
        // Hint text wraps to the panel width minus 24, and its lines are placed 11 pixels apart.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237115_("screen.hunting_quest.map.tool_hint"), f_96543_ - cx * 2 - 24);
        int ly = y + 34;
        for (FormattedCharSequence line : lines) {
            graphics.m_280364_(f_96547_, line, f_96543_ / 2, ly, 0xB8C2CA);
            ly += 11;
        }
    }

    /**
     * Draws the visible rows between a matching m_280588_ and m_280618_ pair bounded by the grid
     * rectangle, so a partly shown last row stays inside the grid.
     */
    private void renderCardGrid(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(gridLeft(), gridTop(), gridRight(), gridBottom(), 0xAA161B20);
        List<QuestMapManifest> visible = visibleMaps();
        if (visible.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.hunting_quest.map.empty"), (gridLeft() + gridRight()) / 2, gridTop() + 34, 0x90989F);
            return;
        }
        int columns = columns();
        int cardWidth = cardWidth();
        // Ceiling division; 5 maps in 2 columns give 3 rows.
        int rows = (visible.size() + columns - 1) / columns;
        // Filtering or a resize can shrink the row count, so the stored scroll is clamped before
        // use.
        scrollRow = clamp(scrollRow, 0, Math.max(0, rows - visibleRows()));
        graphics.m_280588_(gridLeft(), gridTop(), gridRight(), gridBottom());
        int first = scrollRow * columns;
        // One extra row is drawn for the partial row; scrollRow 1, visibleRows 3 and 2 columns
        // give end (1 + 3 + 1) * 2 = 10, capped by the list size.
        int end = Math.min(visible.size(), (scrollRow + visibleRows() + 1) * columns);
        for (int index = first; index < end; index++) {
            // The row is relative to scrollRow, so the first drawn row lands at the top of the
            // grid.
            int row = index / columns - scrollRow;
            int column = index % columns;
            int x = gridLeft() + CARD_GAP + column * (cardWidth + CARD_GAP);
            int y = gridTop() + CARD_GAP + row * (CARD_HEIGHT + CARD_GAP);
            QuestMapManifest map = visible.get(index);
            boolean hovered = inside(mouseX, mouseY, x, y, cardWidth, CARD_HEIGHT);
            renderCard(graphics, map, x, y, cardWidth, hovered);
        }
        graphics.m_280618_();
        renderScrollbar(graphics, rows);
    }

    private void renderCard(GuiGraphics graphics, QuestMapManifest map, int x, int y, int width, boolean hovered) {
        boolean selected = map.id.equals(selectedId);
        // Selected wins over hovered; the border is a full rectangle with the fill drawn 1 pixel
        // inside it.
        int border = selected ? 0xFFE1B866 : hovered ? 0xFF8798A4 : 0xFF46515A;
        graphics.m_280509_(x, y, x + width, y + CARD_HEIGHT, border);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + CARD_HEIGHT - 1, selected ? 0xDD30383E : 0xDD22292F);
        int imageX = x + 5;
        int imageY = y + 8;
        renderMapIcon(graphics, map, imageX, imageY, PREVIEW_SIZE);

        int textX = imageX + PREVIEW_SIZE + 6;
        // At least 10 pixels, so trim never gets a negative width on very narrow cards.
        int textWidth = Math.max(10, x + width - textX - 5);
        graphics.m_280056_(f_96547_, trim(map.displayNameComponent().getString(), textWidth), textX, y + 11, 0xFFFFFF, false);
        Component type = Component.m_237115_(map.builtIn ? "screen.hunting_quest.map.builtin" : "screen.hunting_quest.map.custom");
        // The type line turns grey when the map is disabled.
        graphics.m_280056_(f_96547_, trim(type.getString(), textWidth), textX, y + 27, map.enabled ? 0xB8C9D2 : 0x777777, false);
        Component targets = Component.m_237110_("screen.hunting_quest.map.targets_short", map.objectivePoints.size() + map.entityPoints.size());
        // The count adds objective and entity points; it is green when hasRequiredPoints holds and
        // red otherwise.
        graphics.m_280056_(f_96547_, trim(targets.getString(), textWidth), textX, y + 40, map.hasRequiredPoints() ? 0x9FCB9F : 0xD47777, false);
    }

    private void renderDetails(GuiGraphics graphics) {
        int left = detailLeft();
        // The panel background is always drawn, but contents appear only while the selected map
        // passes the filter and search.
        graphics.m_280509_(left, gridTop(), f_96543_ - 8, gridBottom(), 0xCC1B2025);
        QuestMapManifest map = selectedMap();
        if (map == null) return;
        int center = (left + f_96543_ - 8) / 2;
        // Grid height minus 116, clamped to 54..76; a grid 180 pixels tall gives a 64-pixel icon.
        int iconSize = Math.min(76, Math.max(54, gridBottom() - gridTop() - 116));
        renderMapIcon(graphics, map, center - iconSize / 2, gridTop() + 10, iconSize);
        int y = gridTop() + iconSize + 18;
        graphics.m_280137_(f_96547_, trim(map.displayNameComponent().getString(), f_96543_ - left - 18), center, y, 0xF2D58A);
        y += 16;
        drawDetail(graphics, "screen.hunting_quest.map.detail.type", Component.m_237115_(map.builtIn ? "screen.hunting_quest.map.builtin" : "screen.hunting_quest.map.custom"), left, y);
        y += 13;
        drawDetail(graphics, "screen.hunting_quest.map.detail.targets", Component.m_237113_(String.valueOf(map.objectivePoints.size() + map.entityPoints.size())), left, y);
        y += 13;
        drawDetail(graphics, "screen.hunting_quest.map.detail.resources", Component.m_237113_(String.valueOf(map.resourcePlacements.size())), left, y);
        y += 13;
        drawDetail(graphics, "screen.hunting_quest.map.detail.camp", Component.m_237115_(map.campPoint == null ? "gui.no" : "gui.yes"), left, y);
        y += 13;
        drawDetail(graphics, "screen.hunting_quest.map.detail.dimension", dimensionName(map.dimension), left, y);
    }

    /**
     * The label is left-aligned and the value right-aligned to the panel edge; the value gets the
     * width left after the label plus a 6-pixel gap, but never less than 20.
     */
    private void drawDetail(GuiGraphics graphics, String labelKey, Component value, int left, int y) {
        int x = left + 9;
        int available = f_96543_ - left - 18;
        String label = Component.m_237115_(labelKey).getString();
        graphics.m_280056_(f_96547_, label, x, y, 0x8F9AA2, false);
        int valueWidth = Math.max(20, available - f_96547_.m_92895_(label) - 6);
        String shown = trim(value.getString(), valueWidth);
        graphics.m_280056_(f_96547_, shown, x + available - f_96547_.m_92895_(shown), y, 0xDDE2E5, false);
    }

    /**
     * Looks up the dimension.<namespace>.<path> key. If the translated text equals the key itself,
     * it counts as untranslated and the raw id is shown; a null from m_135820_ also falls back to
     * the raw id, or to empty for a null id.
     */
    private Component dimensionName(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return Component.m_237113_(id == null ? "" : id);
        String translation = "dimension." + key.m_135827_() + "." + key.m_135815_();
        Component translated = Component.m_237115_(translation);
        return translation.equals(translated.getString()) ? Component.m_237113_(id) : translated;
    }

    private void renderMapIcon(GuiGraphics graphics, QuestMapManifest map, int x, int y, int size) {
        // A 1-pixel frame surrounds the icon. The texture is drawn from a 64x64 source scaled to
        // size; without one, a 16-pixel item is centred, at offset 13 for size 42.
        graphics.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF59636B);
        ResourceLocation texture = dynamicTextures.get(map.id);
        if (texture != null) {
            graphics.m_280411_(texture, x, y, size, size, 0.0F, 0.0F, 64, 64, 64, 64);
        } else {
            graphics.m_280509_(x, y, x + size, y + size, 0xFF303A42);
            int itemX = x + (size - 16) / 2;
            int itemY = y + (size - 16) / 2;
            graphics.m_280480_(new ItemStack(Items.f_42573_), itemX, itemY);
        }
    }

    /**
     * Entries already loaded or with empty data are skipped, so repeated calls do not register a
     * texture twice. Images wider or taller than 512 are closed and skipped, and any exception
     * leaves that map on the fallback icon.
     */
    private void loadDynamicIcons() {
        if (f_96541_ == null) return;
        for (Map.Entry<String, byte[]> entry : icons.entrySet()) {
            if (dynamicTextures.containsKey(entry.getKey()) || entry.getValue().length == 0) continue;
            try {
                NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(entry.getValue()));
                // A rejected image is closed here because it is never passed to a DynamicTexture.
                if (image.m_84982_() > 512 || image.m_85084_() > 512) {
                    image.close();
                    continue;
                }
                // safeKey lowercases the id and turns every character outside a-z, 0-9 and
                // underscore into an underscore, so "A-b" and "a_b" both yield the name
                // hunting_quest_map/a_b.
                ResourceLocation texture = f_96541_.m_91097_().m_118490_("hunting_quest_map/" + safeKey(entry.getKey()), new DynamicTexture(image));
                dynamicTextures.put(entry.getKey(), texture);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void m_7861_() {
        // Each registered texture goes to m_118513_ and the map is emptied, so a later
        // loadDynamicIcons call registers them again.
        if (f_96541_ != null) dynamicTextures.values().forEach(f_96541_.m_91097_()::m_118513_);
        dynamicTextures.clear();
        super.m_7861_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // 筛选菜单自绘在顶层浮层中，打开时拦截左键点击。
        if (button == 0 && filterOpen) {
            // A click on the filter button itself goes to the button, whose toggle then closes the
            // menu.
            if (filterButton != null && filterButton.m_5953_(mouseX, mouseY)) return super.m_6375_(mouseX, mouseY, button);
            int option = filterOptionAt(mouseX, mouseY);
            if (option >= 0) {
                // The option index follows declaration order, which matches the order the menu
                // draws in.
                filter = Filter.values()[option];
                filterButton.m_93666_(filterLabel());
                scrollRow = 0;
                ensureSelection();
                updateButtons();
            }
            // 点到菜单外只关闭筛选菜单，不穿透到卡片/底部按钮。
            filterOpen = false;
            return true;
        }
        // A press on the track outside the thumb first centres the thumb on the pointer; the grab
        // offset is then measured from the new thumb top.
        if (button == 0 && scrollbarHit(mouseX, mouseY)) {
            int thumbTop = scrollbarThumbTop();
            if (mouseY < thumbTop || mouseY > thumbTop + scrollbarThumbHeight()) setScrollFromMouse((int) mouseY - scrollbarThumbHeight() / 2);
            draggingScrollbar = true;
            scrollbarGrab = (int) mouseY - scrollbarThumbTop();
            return true;
        }
        // Selecting a card sends no packet; it only refreshes the button states.
        if (button == 0) {
            QuestMapManifest clicked = cardAt(mouseX, mouseY);
            if (clicked != null) {
                selectedId = clicked.id;
                updateButtons();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScrollbar) {
            // The desired thumb top is the pointer position minus the grab offset taken at press
            // time.
            setScrollFromMouse((int) mouseY - scrollbarGrab);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends a drag and is consumed.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per wheel event whatever the delta's size; a positive delta scrolls up.
        if (inside(mouseX, mouseY, gridLeft(), gridTop(), gridRight() - gridLeft(), gridBottom() - gridTop())) {
            scrollRow = clamp(scrollRow - (int) Math.signum(delta), 0, maxScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void renderFilterMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!filterOpen) return;
        int x = gridLeft();
        // The menu top is 2 pixels below the filter button, since the button sits at y 6, which
        // equals CARD_GAP.
        int y = CARD_GAP + controlHeight() + 2;
        int h = controlHeight();
        graphics.m_280168_().m_85836_();
        // Raised by 400 on the z axis between the paired pose calls, so the menu covers cards and
        // buttons drawn earlier.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        for (int i = 0; i < Filter.values().length; i++) {
            boolean hovered = inside(mouseX, mouseY, x, y + i * h, FILTER_WIDTH, h);
            graphics.m_280509_(x, y + i * h, x + FILTER_WIDTH, y + (i + 1) * h, hovered ? 0xFF52616B : 0xFF252D33);
            graphics.m_280614_(f_96547_, Component.m_237115_(Filter.values()[i].key), x + 5, y + i * h + (h - f_96547_.f_92710_) / 2, 0xFFFFFF, false);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * With control height 20 the top is 28, so mouseY 50 gives (50 - 28) / 20 = 1, which is
     * BUILTIN.
     */
    private int filterOptionAt(double mouseX, double mouseY) {
        int top = CARD_GAP + controlHeight() + 2;
        if (!inside(mouseX, mouseY, gridLeft(), top, FILTER_WIDTH, controlHeight() * Filter.values().length)) return -1;
        return ((int) mouseY - top) / controlHeight();
    }

    private Component filterLabel() { return Component.m_237115_(filter.key); }

    /**
     * Recomputed on every call. A blank needle matches all maps; otherwise it is matched
     * case-insensitively against id, display name and dimension joined by newlines, so a needle
     * without a newline cannot span two fields.
     */
    private List<QuestMapManifest> visibleMaps() {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return maps.stream()
                .filter(filter::matches)
                .filter(map -> needle.isBlank() || (map.id + "\n" + map.displayNameComponent().getString() + "\n" + map.dimension).toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Returns null when the selected map is hidden by filter or search, which disables the actions
     * and empties the detail panel.
     */
    private QuestMapManifest selectedMap() {
        return visibleMaps().stream().filter(map -> map.id.equals(selectedId)).findFirst().orElse(null);
    }

    private void ensureSelection() {
        if (selectedMap() != null) return;
        List<QuestMapManifest> visible = visibleMaps();
        selectedId = visible.isEmpty() ? "" : visible.get(0).id;
    }

    /**
     * With cardWidth 120, localX 130 gives column 130 / 126 = 1 and remainder 4, inside the card;
     * localX 122 gives column 0 with remainder 122 >= 120, a gap, so null.
     */
    private QuestMapManifest cardAt(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, gridLeft(), gridTop(), gridRight() - gridLeft(), gridBottom() - gridTop())) return null;
        int localX = (int) mouseX - gridLeft() - CARD_GAP;
        int localY = (int) mouseY - gridTop() - CARD_GAP;
        if (localX < 0 || localY < 0) return null;
        int column = localX / (cardWidth() + CARD_GAP);
        int row = localY / (CARD_HEIGHT + CARD_GAP);
        if (column >= columns() || localX % (cardWidth() + CARD_GAP) >= cardWidth() || localY % (CARD_HEIGHT + CARD_GAP) >= CARD_HEIGHT) return null;
        // Adds scrollRow because screen rows start at the first scrolled row.
        int index = (row + scrollRow) * columns() + column;
        List<QuestMapManifest> visible = visibleMaps();
        return index >= 0 && index < visible.size() ? visible.get(index) : null;
    }

    /**
     * Does nothing without a visible selection; only EDIT passes null to m_91152_ after sending.
     */
    private void sendSelected(QuestMapAuthoringPacket.Action action) {
        QuestMapManifest map = selectedMap();
        if (map == null) return;
        send(action, map.id, "");
        if (action == QuestMapAuthoringPacket.Action.EDIT) f_96541_.m_91152_(null);
    }

    /**
     * Silently does nothing while CHANNEL is null.
     */
    private static void send(QuestMapAuthoringPacket.Action action, String mapId, String value) {
        if (HuntingQuest.CHANNEL != null) HuntingQuest.CHANNEL.sendToServer(new QuestMapAuthoringPacket(action, mapId, value));
    }

    /**
     * EDIT also needs the map to be enabled; toggle and reset need only edit permission and a
     * visible selection. The && short-circuit keeps map.enabled from being read when map is null.
     */
    private void updateButtons() {
        QuestMapManifest map = selectedMap();
        boolean available = editable && map != null;
        if (editButton != null) editButton.f_93623_ = available && map.enabled;
        if (toggleButton != null) toggleButton.f_93623_ = available;
        if (resetButton != null) resetButton.f_93623_ = available;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    /**
     * Drawn only when more rows exist than fit in the grid.
     */
    private void renderScrollbar(GuiGraphics graphics, int rows) {
        if (rows <= visibleRows()) return;
        int x = gridRight() - 5;
        graphics.m_280509_(x, gridTop() + 4, x + 1, gridBottom() - 4, 0xFF56616A);
        int top = scrollbarThumbTop();
        graphics.m_280509_(x - 1, top, x + 2, top + scrollbarThumbHeight(), 0xFFE1B866);
    }

    /**
     * Hit area is a 10-pixel strip at the grid's right edge, inset 4 pixels top and bottom, and
     * only exists while scrolling is possible.
     */
    private boolean scrollbarHit(double mouseX, double mouseY) {
        return maxScroll() > 0 && mouseX >= gridRight() - 10 && mouseX <= gridRight()
                && mouseY >= gridTop() + 4 && mouseY <= gridBottom() - 4;
    }

    /**
     * Proportional to the shown fraction with a 12-pixel minimum; a 200-pixel track with 3 visible
     * rows of 6 gives 100.
     */
    private int scrollbarThumbHeight() {
        int track = gridBottom() - gridTop() - 8;
        int rows = Math.max(1, (visibleMaps().size() + columns() - 1) / columns());
        return Math.max(12, track * visibleRows() / rows);
    }

    /**
     * Travel 100, scrollRow 1 and maxScroll 3 put the thumb 33 pixels below the track top.
     */
    private int scrollbarThumbTop() {
        int top = gridTop() + 4;
        int travel = gridBottom() - 4 - top - scrollbarThumbHeight();
        return top + (maxScroll() == 0 ? 0 : travel * scrollRow / maxScroll());
    }

    /**
     * Inverse of scrollbarThumbTop, rounded: a thumb 50 pixels down with travel 100 and maxScroll
     * 3 gives 1.5, rounded to row 2.
     */
    private void setScrollFromMouse(int top) {
        int trackTop = gridTop() + 4;
        int travel = gridBottom() - 4 - trackTop - scrollbarThumbHeight();
        scrollRow = travel <= 0 ? 0 : clamp(Math.round((top - trackTop) * maxScroll() / (float) travel), 0, maxScroll());
    }

    private int maxScroll() {
        int rows = (visibleMaps().size() + columns() - 1) / columns();
        return Math.max(0, rows - visibleRows());
    }

    private int gridLeft() { return 8; }
    private int gridTop() { return 31; }
    private int gridBottom() { return f_96544_ - controlHeight() - 13; }
    /**
     * The detail panel starts at two thirds of the width or 158 from the right edge, whichever is
     * larger; width 480 gives 322, so gridRight is 315.
     */
    private int detailLeft() { return Math.max(f_96543_ * 2 / 3, f_96543_ - 158); }
    private int gridRight() { return detailLeft() - 7; }
    /**
     * Two columns once the grid is at least 220 wide; a 307-wide grid gives cardWidth (307 - 12 -
     * 6) / 2 = 144.
     */
    private int columns() { return gridRight() - gridLeft() >= 220 ? 2 : 1; }
    private int cardWidth() { return Math.max(86, (gridRight() - gridLeft() - CARD_GAP * 2 - CARD_GAP * (columns() - 1)) / columns()); }
    /**
     * Height 240 gives control height 18, gridBottom 209 and (209 - 31 - 6) / 64 = 2 rows, never
     * fewer than 1.
     */
    private int visibleRows() { return Math.max(1, (gridBottom() - gridTop() - CARD_GAP) / (CARD_HEIGHT + CARD_GAP)); }
    private int controlHeight() { return f_96544_ < 280 ? 18 : 20; }

    /**
     * A null value becomes empty, and the width is at least 1.
     */
    private String trim(String value, int width) {
        return f_96547_.m_92834_(value == null ? "" : value, Math.max(1, width));
    }

    /**
     * Half-open bounds: the right and bottom edges are outside.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    private static String safeKey(String value) {
        return value == null ? "map" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * Declaration order sets the menu order and the index filterOptionAt returns.
     */
    private enum Filter {
        ALL("screen.hunting_quest.map.filter.all") { boolean matches(QuestMapManifest map) { return true; } },
        BUILTIN("screen.hunting_quest.map.filter.builtin") { boolean matches(QuestMapManifest map) { return map.builtIn; } },
        CUSTOM("screen.hunting_quest.map.filter.custom") { boolean matches(QuestMapManifest map) { return !map.builtIn; } },
        ENABLED("screen.hunting_quest.map.filter.enabled") { boolean matches(QuestMapManifest map) { return map.enabled; } },
        DISABLED("screen.hunting_quest.map.filter.disabled") { boolean matches(QuestMapManifest map) { return !map.enabled; } };

        private final String key;

        Filter(String key) { this.key = key; }

        abstract boolean matches(QuestMapManifest map);
    }
}
