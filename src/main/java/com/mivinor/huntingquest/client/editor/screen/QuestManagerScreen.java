/*
 * Shows the quest task list as a scrollable screen that can be filtered and searched, and lets the
 * player create, edit, duplicate, enable or disable, and delete tasks. The screen works on its own
 * deep copy of the tasks. Every change goes through save(), which sends the whole list to the
 * server as JSON. The selection is an index into that full list, while rendering, row hit-testing
 * and scrolling run over the index list that visibleIndices() builds from the current filter and
 * query. Editing opens QuestEditorScreen, whose callback adds new tasks and demotes rival urgent
 * tasks of the same rank before saving.
 */
package com.mivinor.huntingquest.client.editor.screen;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.network.SaveQuestTasksPacket;
import com.mivinor.huntingquest.quest.QuestCatalogJson;
import com.mivinor.huntingquest.quest.QuestRole;
import com.mivinor.huntingquest.quest.QuestTaskConfig;
import com.mivinor.huntingquest.quest.QuestTaskJson;
import com.mivinor.huntingquest.quest.QuestTasks;
import com.mivinor.huntingquest.questmap.QuestMapManifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class QuestManagerScreen extends Screen {
    /**
     * Vertical stride of one list row in pixels: each row paints a 30 px band, which leaves a 4 px
     * gap to the next row.
     */
    private static final int ROW_HEIGHT = 34;
    private static final int FILTER_WIDTH = 104;

    /**
     * Deep copies made through QuestTaskConfig.copy, so edits here change only this list until
     * save() sends it.
     */
    private final List<QuestTaskConfig> tasks;
    private final boolean editable;
    private final List<String> biomeIds, dimensionIds, structureIds;
    private final List<QuestCatalogJson.Entry> advancements;
    private final List<QuestCatalogJson.Entry> ftbQuests;
    private final List<QuestMapManifest> maps;
    private final Map<String, byte[]> mapIcons;
    private final String editingMap;
    private EditBox search;
    private String query = "";
    private Filter filter = Filter.ALL;
    /**
     * selected indexes the full tasks list, not the filtered view, and -1 means nothing is
     * selected; scroll counts rows of the filtered view, not pixels.
     */
    private int selected = -1, scroll;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the pointer at the moment of the grab, so a drag does not
     * make the thumb jump under the cursor.
     */
    private int scrollbarGrab;
    private Button editButton, duplicateButton, toggleButton, deleteButton, filterButton;
    private boolean filterOpen;

    public QuestManagerScreen(List<QuestTaskConfig> tasks, boolean editable, List<String> biomeIds,
                              List<String> dimensionIds, List<String> structureIds,
                              List<QuestCatalogJson.Entry> advancements,
                              List<QuestCatalogJson.Entry> ftbQuests,
                              List<QuestMapManifest> maps, Map<String, byte[]> mapIcons, String editingMap) {
        super(Component.m_237115_("screen.hunting_quest.editor.manager"));
        this.tasks = tasks.stream().map(QuestTaskConfig::copy).collect(Collectors.toCollection(ArrayList::new));
        this.editable = editable;
        this.biomeIds = List.copyOf(biomeIds);
        this.dimensionIds = List.copyOf(dimensionIds);
        this.structureIds = List.copyOf(structureIds);
        this.advancements = List.copyOf(advancements);
        this.ftbQuests = List.copyOf(ftbQuests);
        this.maps = List.copyOf(maps);
        this.mapIcons = Map.copyOf(mapIcons);
        // A null map name is stored as an empty string, so later code never sees null here.
        this.editingMap = editingMap == null ? "" : editingMap;
    }

    @Override
    protected void m_7856_() {
        // Builds the widgets from the current fields, so the query, filter, selection and scroll
        // survive when the widgets are built again.
        int h = controlHeight();
        this.filterButton = this.m_142416_(Button.m_253074_(filterButtonText(),
                        b -> this.filterOpen = !this.filterOpen)
                .m_252987_(listLeft(), controlsTop(), FILTER_WIDTH, h).m_253136_());
        this.search = new EditBox(this.f_96547_, listLeft() + FILTER_WIDTH + 6, controlsTop(),
                Math.max(90, listRight() - listLeft() - FILTER_WIDTH - 6), h,
                Component.m_237115_("screen.hunting_quest.editor.search"));
        // Seeds the box with the stored query, because the field outlives the box.
        this.search.m_94144_(this.query);
        this.search.m_257771_(Component.m_237115_("screen.hunting_quest.editor.search"));
        // A new query changes which rows exist, so the selection and scroll are reset and the
        // action buttons are disabled to match.
        this.search.m_94151_(value -> {
            this.query = value == null ? "" : value;
            this.selected = -1;
            this.scroll = 0;
            updateActionButtons();
        });
        this.m_142416_(this.search);
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.hunting_quest.editor.maps"),
                b -> this.f_96541_.m_91152_(new QuestMapManagerScreen(this, maps, mapIcons, editable, editingMap)))
                .m_252987_(listRight() - 104, 3, 104, h).m_253136_());

        // Six equal buttons with 6 px gaps span the list width, at least 45 px each; with a list
        // running from 17 to 836 this gives (819 - 30) / 6 = 131 px.
        int gap = 6, buttons = 6, buttonWidth = Math.max(45, (listRight() - listLeft() - gap * (buttons - 1)) / buttons);
        int x = listLeft(), y = this.f_96544_ - h - 6;
        Button create = action("screen.hunting_quest.editor.create", x, y, buttonWidth, b -> edit(new QuestTaskConfig(), false));
        // Creating needs only edit rights, because it does not depend on a selection.
        create.f_93623_ = this.editable;
        x += buttonWidth + gap;
        this.editButton = action("screen.hunting_quest.editor.edit", x, y, buttonWidth, b -> editSelected());
        x += buttonWidth + gap;
        this.duplicateButton = action("screen.hunting_quest.editor.duplicate", x, y, buttonWidth, b -> duplicateSelected());
        x += buttonWidth + gap;
        this.toggleButton = action("screen.hunting_quest.editor.toggle", x, y, buttonWidth, b -> toggleSelected());
        x += buttonWidth + gap;
        this.deleteButton = action("screen.hunting_quest.editor.delete", x, y, buttonWidth, b -> deleteSelected());
        x += buttonWidth + gap;
        action("gui.done", x, y, buttonWidth, b -> m_7379_());
        updateActionButtons();
    }

    private void updateActionButtons() {
        // The four selection actions need both edit rights and a selection that still falls inside
        // the task list.
        boolean available = this.editable && this.selected >= 0 && this.selected < this.tasks.size();
        if (this.editButton != null) this.editButton.f_93623_ = available;
        if (this.duplicateButton != null) this.duplicateButton.f_93623_ = available;
        if (this.toggleButton != null) this.toggleButton.f_93623_ = available;
        if (this.deleteButton != null) this.deleteButton.f_93623_ = available;
    }

    private Button action(String key, int x, int y, int width, Button.OnPress press) {
        return this.m_142416_(Button.m_253074_(Component.m_237115_(key), press)
                .m_252987_(x, y, width, controlHeight()).m_253136_());
    }

    private void editSelected() {
        if (this.selected >= 0 && this.selected < this.tasks.size()) edit(this.tasks.get(this.selected), true);
    }

    /**
     * Passes the live task list to the editor; the callback appends the task only when the list
     * does not already contain it, selects it at the end, then normalizes and saves.
     */
    private void edit(QuestTaskConfig task, boolean existing) {
        this.f_96541_.m_91152_(new QuestEditorScreen(this, task, existing, this.biomeIds, this.dimensionIds,
                this.structureIds,
                changed -> {
                    if (!this.tasks.contains(changed)) { this.tasks.add(changed); this.selected = this.tasks.size() - 1; }
                    normalizeUrgentAssignment(changed);
                    save();
                }, this.tasks, this.advancements, this.ftbQuests, this.maps));
    }

    private void duplicateSelected() {
        // Needs a selection in range; otherwise nothing changes and nothing is sent.
        if (this.selected < 0 || this.selected >= this.tasks.size()) return;
        QuestTaskConfig copy = this.tasks.get(this.selected).copy();
        copy.id = QuestTaskConfig.newId();
        copy.builtIn = false;
        // The copy gets a fresh id and literal text built from the original title and description,
        // with the translation keys emptied, so it stands apart from the built-in source.
        copy.title = Component.m_237110_("screen.hunting_quest.editor.duplicate_title", copy.titleComponent()).getString();
        copy.description = copy.descriptionComponent().getString();
        copy.titleKey = "";
        copy.descriptionKey = "";
        // The copy keeps its source's rank, so an urgent source would give two urgent tasks of one
        // rank; the copy is demoted to side instead.
        if (copy.questRole() == QuestRole.URGENT) copy.role = QuestRole.SIDE.name();
        copy.editedAt = System.currentTimeMillis();
        // Inserted right after its source, and the selection moves onto the copy.
        this.tasks.add(this.selected + 1, copy);
        this.selected++;
        save();
        m_232761_();
    }

    private void toggleSelected() {
        if (this.selected < 0 || this.selected >= this.tasks.size()) return;
        this.tasks.get(this.selected).enabled = !this.tasks.get(this.selected).enabled;
        save();
        m_232761_();
    }

    private void deleteSelected() {
        if (this.selected < 0 || this.selected >= this.tasks.size()) return;
        this.tasks.remove(this.selected);
        this.selected = -1;
        // Removing a task can shrink the view, so the scroll is pulled back within the new
        // maximum.
        this.scroll = Math.min(this.scroll, maxScroll());
        save();
        m_232761_();
    }

    /**
     * Marks the edited task as user-made and stamps its edit time. If it is urgent, every other
     * urgent task of the same rank becomes side; for example, saving a new urgent rank-3 task
     * demotes the older urgent rank-3 task, while urgent tasks of other ranks stay as they are.
     */
    private void normalizeUrgentAssignment(QuestTaskConfig newest) {
        newest.builtIn = false;
        newest.editedAt = System.currentTimeMillis();
        if (newest.questRole() != QuestRole.URGENT) return;
        for (QuestTaskConfig task : this.tasks) {
            if (task != newest && task.rank == newest.rank && task.questRole() == QuestRole.URGENT)
                task.role = QuestRole.SIDE.name();
        }
    }

    private void save() {
        // Sends the whole list each time, not just the changed task.
        HuntingQuest.CHANNEL.sendToServer(new SaveQuestTasksPacket(QuestTaskJson.write(this.tasks)));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the filter menu is open, a left click goes to the menu first. A click on the
        // filter button passes through so the button can close the menu, a click on an option
        // picks that filter, and any other click only closes the menu and is swallowed.
        if (button == 0 && this.filterOpen) {
            if (this.filterButton != null && this.filterButton.m_5953_(mouseX, mouseY))
                return super.m_6375_(mouseX, mouseY, button);
            int option = filterOptionAt(mouseX, mouseY);
            if (option >= 0) {
                // The row index doubles as the Filter ordinal, because the menu draws the
                // constants in declaration order.
                this.filter = Filter.values()[option];
                this.filterOpen = false;
                this.selected = -1;
                this.scroll = 0;
                this.filterButton.m_93666_(filterButtonText());
                updateActionButtons();
                return true;
            }
            this.filterOpen = false;
            return true;
        }
        if (button == 0 && scrollbarHit(mouseX, mouseY)) {
            this.draggingScrollbar = true;
            // scrollbarHit is true only while the list overflows, so a drag starts only when there
            // is something to scroll.
            this.scrollbarGrab = (int) mouseY - scrollbarThumbTop();
            return true;
        }
        if (button == 0) {
            int index = rowAt(mouseX, mouseY);
            if (index >= 0) {
                // Clicking the selected row again clears the selection.
                this.selected = this.selected == index ? -1 : index;
                m_232761_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && this.draggingScrollbar) {
            dragScrollTo((int) mouseY - this.scrollbarGrab);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.draggingScrollbar) {
            this.draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseX >= listLeft() && mouseX <= listRight() && mouseY >= listTop() && mouseY <= listBottom()) {
            // Moves one row per wheel event whatever the delta's size, held between 0 and
            // maxScroll, and only while the pointer is over the list.
            this.scroll = Math.max(0, Math.min(maxScroll(), this.scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        // This call also pulls scroll back into range, so the loop below starts at a valid
        // position.
        List<Integer> visible = visibleIndices();
        if (visible.isEmpty()) graphics.m_280653_(this.f_96547_,
                Component.m_237115_(this.tasks.isEmpty() ? "screen.hunting_quest.editor.empty"
                        : "screen.hunting_quest.editor.no_results"), this.f_96543_ / 2, 86, 0x909090);
        int y = listTop();
        // Draws at most visibleRows() rows, starting at the scroll position in the filtered view.
        for (int position = this.scroll; position < Math.min(visible.size(), this.scroll + visibleRows()); position++) {
            int index = visible.get(position);
            QuestTaskConfig task = this.tasks.get(index);
            boolean hovered = mouseX >= listLeft() && mouseX <= listRight() && mouseY >= y && mouseY < y + 30;
            graphics.m_280509_(listLeft(), y, listRight(), y + 30,
                    index == this.selected ? 0xAA405A72 : hovered ? 0x99505A62 : 0x88303030);
            graphics.m_280480_(displayStack(task), listLeft() + 10, y + 7);
            int color = task.enabled ? 0xFFFFFF : 0x888888;
            String heading = task.titleComponent().getString();
            // Text is trimmed to the list width less 48 px, which leaves room for the icon column
            // on the left.
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(heading, listRight() - listLeft() - 48),
                    listLeft() + 38, y + 5, color, false);
            String line = summary(task) + (task.enabled ? ""
                    : "  " + Component.m_237115_("screen.hunting_quest.editor.disabled_marker").getString());
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(line, listRight() - listLeft() - 48),
                    listLeft() + 38, y + 17, 0xA0A0A0, false);
            y += ROW_HEIGHT;
        }
        renderScrollbar(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The menu is drawn after the widgets and raised in depth, so it covers the search box and
        // the list.
        renderFilterMenu(graphics, mouseX, mouseY);
    }

    private int filterOptionAt(double mouseX, double mouseY) {
        // The menu opens 2 px below the filter button, with one control-height row per filter.
        // With a control height of 20 and a controls top of 38, the menu starts at 60, so a click
        // at y = 85 gives (85 - 60) / 20 = 1, which is MAIN.
        int left = listLeft(), top = controlsTop() + controlHeight() + 2, width = filterMenuWidth(),
                rowHeight = controlHeight();
        if (mouseX < left || mouseX > left + width || mouseY < top || mouseY >= top + rowHeight * Filter.values().length)
            return -1;
        return ((int) mouseY - top) / rowHeight;
    }

    private void renderFilterMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!this.filterOpen) return;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        int left = listLeft(), top = controlsTop() + controlHeight() + 2, width = filterMenuWidth(),
                rowHeight = controlHeight();
        int bottom = top + rowHeight * Filter.values().length;
        graphics.m_280509_(left - 1, top - 1, left + width + 1, bottom + 1, 0xFF101010);
        for (int index = 0; index < Filter.values().length; index++) {
            Filter value = Filter.values()[index];
            int y = top + index * rowHeight;
            boolean hovered = mouseX >= left && mouseX <= left + width && mouseY >= y && mouseY < y + rowHeight;
            graphics.m_280509_(left, y, left + width, y + rowHeight, value == this.filter ? 0xFF405A72
                    : hovered ? 0xFF505A62 : 0xFF242424);
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(Component.m_237115_(value.key).getString(),
                    width - 10), left + 5, y + (rowHeight - 8) / 2, 0xFFFFFF, false);
        }
        graphics.m_280168_().m_85849_();
    }

    private int filterMenuWidth() {
        // At least as wide as the filter button, and wide enough for the longest option label plus
        // 12 px of padding.
        int widest = FILTER_WIDTH;
        for (Filter value : Filter.values())
            widest = Math.max(widest, this.f_96547_.m_92852_(Component.m_237115_(value.key)) + 12);
        return widest;
    }

    private Component filterButtonText() {
        return Component.m_237110_("screen.hunting_quest.editor.filter_button",
                Component.m_237115_(this.filter.key));
    }

    /**
     * The layout has two size steps; screens shorter than 280 px use the compact one.
     */
    private int controlHeight() { return this.f_96544_ < 280 ? 18 : 20; }

    private List<Integer> visibleIndices() {
        // A blank query matches every task that passes the filter. The searched fields are joined
        // with newlines, so a query does not match across two fields.
        String needle = this.query.trim().toLowerCase(Locale.ROOT);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < this.tasks.size(); i++) {
            QuestTaskConfig task = this.tasks.get(i);
            if (!this.filter.matches(task)) continue;
            String text = (task.titleComponent().getString() + "\n" + summary(task) + "\n" + task.id + "\n"
                    + task.target + "\n" + task.dimension + "\n" + task.biome + "\n" + task.structure)
                    .toLowerCase(Locale.ROOT);
            if (needle.isBlank() || text.contains(needle)) result.add(i);
        }
        // Side effect: clamps scroll so the last page stays full, which is why callers that must
        // not move the scroll use visibleIndicesWithoutClamp().
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, result.size() - visibleRows())));
        return result;
    }

    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < listLeft() || mouseX > listRight() || mouseY < listTop() || mouseY >= listBottom()) return -1;
        List<Integer> visible = visibleIndices();
        // Example: with listTop 65, scroll 2 and the pointer at y = 140, the row is 2 + 75 / 34 =
        // 4 in the filtered view, mapped back to a task index.
        int position = this.scroll + ((int) mouseY - listTop()) / ROW_HEIGHT;
        return position < 0 || position >= visible.size() ? -1 : visible.get(position);
    }

    private String summary(QuestTaskConfig task) {
        // The destination shows the structure when one is set, otherwise the biome.
        String destination = task.structure == null || task.structure.isBlank()
                ? registryName(task.biome, "biome") : registryName(task.structure, "structure");
        String requirements = task.requirements == null || task.requirements.isEmpty() ? ""
                : "  " + Component.m_237110_("screen.hunting_quest.editor.requirements", task.requirements.size(),
                Component.m_237115_("OR".equals(task.requirementLogic)
                        ? "screen.hunting_quest.editor.requirements_any_short"
                        : "screen.hunting_quest.editor.requirements_all_short")).getString();
        return QuestTaskConfig.rankLabel(task.rank) + "  " + task.questType().displayName().getString()
                + "  " + task.questRole().displayName().getString()
                + "  " + registryName(task.dimension, "dimension") + " / " + destination
                + "  " + targetName(task) + " x" + task.targetCount + requirements;
    }

    /**
     * Builds a translation key such as structure.minecraft.village.plains from
     * "minecraft:village/plains". The raw id is shown when it does not parse or when no
     * translation exists, since the lookup then gives back the key itself.
     */
    private static String registryName(String id, String type) {
        var resource = ResourceLocation.m_135820_(id);
        if (resource == null) return id;
        String key = type + "." + resource.m_135827_() + "." + resource.m_135815_().replace('/', '.');
        String translated = Component.m_237115_(key).getString();
        return translated.equals(key) ? id : translated;
    }

    private int controlsTop() { return this.f_96544_ < 280 ? 30 : 38; }
    /**
     * Example: a 300 px tall screen has controls at 38, the list from 65 to 266, and room for 201
     * / 34 = 5 rows.
     */
    private int listTop() { return controlsTop() + (this.f_96544_ < 280 ? 24 : 27); }
    private int listBottom() { return this.f_96544_ - (this.f_96544_ < 280 ? 30 : 34); }
    /**
     * The list is centred and at most 820 px wide, keeping a 14 px left margin and an 18 px right
     * margin that holds the scrollbar.
     */
    private int listLeft() { return Math.max(14, this.f_96543_ / 2 - 410); }
    private int listRight() { return Math.min(this.f_96543_ - 18, this.f_96543_ / 2 + 410); }
    private int visibleRows() { return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT); }
    /**
     * Computed on the unclamped view, so asking for the maximum never moves the current scroll.
     */
    private int maxScroll() { return Math.max(0, visibleIndicesWithoutClamp().size() - visibleRows()); }

    private List<Integer> visibleIndicesWithoutClamp() {
        // Restores the scroll that visibleIndices() may have clamped.
        int oldScroll = this.scroll;
        List<Integer> result = visibleIndices();
        this.scroll = oldScroll;
        return result;
    }

    private int scrollbarX() { return listRight() + 5; }

    private boolean scrollbarHit(double mouseX, double mouseY) {
        return maxScroll() > 0 && mouseX >= scrollbarX() - 2 && mouseX <= scrollbarX() + 5
                && mouseY >= listTop() && mouseY <= listBottom();
    }

    private int scrollbarThumbHeight() {
        int track = listBottom() - listTop();
        int total = visibleIndicesWithoutClamp().size();
        // The thumb height follows the share of rows shown, with a minimum of 18 px. For example,
        // 5 of 20 rows on a 201 px track gives 201 * 5 / 20 = 50 px.
        return Math.max(18, track * visibleRows() / Math.max(visibleRows(), total));
    }

    private int scrollbarThumbTop() {
        int track = listBottom() - listTop();
        int thumb = scrollbarThumbHeight();
        // Maps scroll 0..maxScroll onto the free track. With a 201 px track, a 50 px thumb and
        // maxScroll 15, scroll 15 puts the thumb top at 65 + 151 = 216.
        return listTop() + (track - thumb) * this.scroll / Math.max(1, maxScroll());
    }

    private void dragScrollTo(int y) {
        int track = listBottom() - listTop();
        int thumb = scrollbarThumbHeight();
        this.scroll = Math.max(0, Math.min(maxScroll(),
                (y - listTop()) * Math.max(1, maxScroll()) / Math.max(1, track - thumb)));
    }

    private void renderScrollbar(GuiGraphics graphics) {
        if (maxScroll() <= 0) return;
        int x = scrollbarX(), top = scrollbarThumbTop();
        graphics.m_280509_(x, listTop(), x + 1, listBottom(), 0x55FFFFFF);
        graphics.m_280509_(x - 1, top, x + 3, top + scrollbarThumbHeight(), 0xAAFFFFFF);
    }

    static ItemStack displayStack(QuestTaskConfig task) {
        // Hunt tasks always use one fixed icon. Other tasks show their target item, or a fallback
        // icon when the registry does not hold it.
        if (task.questType() == QuestTasks.QuestType.HUNT) return new ItemStack(Items.f_42383_);
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(task.target));
        return !ForgeRegistries.ITEMS.containsKey(ResourceLocation.m_135820_(task.target)) ? new ItemStack(Items.f_42405_) : new ItemStack(item);
    }

    /**
     * Hunt tasks are named after their entity type's name, and other tasks after the item stack's
     * display name.
     */
    static String targetName(QuestTaskConfig task) {
        var id = ResourceLocation.m_135820_(task.target);
        if (task.questType() == QuestTasks.QuestType.HUNT) {
            var entity = ForgeRegistries.ENTITY_TYPES.getValue(id);
            // An unknown entity or item falls back to the raw target id; the registries answer it
            // with their default entry.
            return !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? task.target : entity.m_20676_().getString();
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return !ForgeRegistries.ITEMS.containsKey(id) ? task.target : new ItemStack(item).m_41786_().getString();
    }

    /**
     * Each constant carries its menu label key and its own test. Declaration order sets the menu
     * order and the option index that filterOptionAt returns.
     */
    private enum Filter {
        ALL("screen.hunting_quest.editor.filter.all") { boolean matches(QuestTaskConfig task) { return true; } },
        MAIN("screen.hunting_quest.editor.filter.main") { boolean matches(QuestTaskConfig task) { return task.questRole() == QuestRole.MAIN; } },
        SIDE("screen.hunting_quest.editor.filter.side") { boolean matches(QuestTaskConfig task) { return task.questRole() == QuestRole.SIDE; } },
        URGENT("screen.hunting_quest.editor.filter.urgent") { boolean matches(QuestTaskConfig task) { return task.questRole() == QuestRole.URGENT; } },
        HUNT("screen.hunting_quest.editor.filter.hunt") { boolean matches(QuestTaskConfig task) { return task.questType() == QuestTasks.QuestType.HUNT; } },
        GATHER("screen.hunting_quest.editor.filter.gather") { boolean matches(QuestTaskConfig task) { return task.questType() == QuestTasks.QuestType.GATHER; } },
        ENABLED("screen.hunting_quest.editor.filter.enabled") { boolean matches(QuestTaskConfig task) { return task.enabled; } },
        DISABLED("screen.hunting_quest.editor.filter.disabled") { boolean matches(QuestTaskConfig task) { return !task.enabled; } };
        private final String key;
        Filter(String key) { this.key = key; }
        abstract boolean matches(QuestTaskConfig task);
    }
}
