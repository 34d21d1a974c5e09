/*
 * Edits a single quest task config in a full-screen form with three columns: section tabs on the
 * left, the current section's controls in the middle, and a parchment-style preview on the right.
 * Every change goes into `draft`, a copy made in the constructor. `read()` pulls text from the
 * live boxes into `draft`. It runs before any section switch, scroll, picker or inline menu and on
 * every frame, because `m_7856_` throws the old boxes away and rebuilds the current section from
 * `draft` alone. Picker screens get callbacks that set one `draft` field and then switch back to
 * this same screen instance. Inline dropdowns are drawn above everything and take the next left
 * click. On save, `draft` is sanitized and timestamped, copied field by field into the caller's
 * object, and that object is passed to `saver`.
 */
package com.mivinor.huntingquest.client.editor.screen;

import com.mivinor.huntingquest.client.QuestEntityPreviewRenderer;
import com.mivinor.huntingquest.quest.QuestCatalogJson;
import com.mivinor.huntingquest.quest.QuestDestinationMode;
import com.mivinor.huntingquest.quest.QuestInlineDialogues;
import com.mivinor.huntingquest.quest.QuestListing;
import com.mivinor.huntingquest.quest.QuestRequirementConfig;
import com.mivinor.huntingquest.quest.QuestRequirementType;
import com.mivinor.huntingquest.quest.QuestRole;
import com.mivinor.huntingquest.quest.QuestTaskConfig;
import com.mivinor.huntingquest.quest.QuestTaskDialogueEntry;
import com.mivinor.huntingquest.quest.QuestTasks;
import com.mivinor.huntingquest.questmap.QuestMapManifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class QuestEditorScreen extends Screen {
    private final Screen parent;
    /**
     * The caller's config. It is written only by `applyDraft` when Save is pressed, so Cancel or
     * `m_7379_` leaves it exactly as it came in.
     */
    private final QuestTaskConfig original;
    /**
     * Working copy that every widget callback, picker and `read()` writes into. The preview column
     * is painted from it on each frame.
     */
    private final QuestTaskConfig draft;
    /**
     * Id lists for the dimension, biome and structure pickers. They are held as `List.copyOf`
     * snapshots, so later changes to the caller's lists do not reach the pickers.
     */
    private final List<String> biomeIds;
    private final List<String> dimensionIds;
    private final List<String> structureIds;
    /**
     * Called with `original`, not `draft`, after `applyDraft` has copied the edits across.
     */
    private final Consumer<QuestTaskConfig> saver;
    /**
     * Kept as passed rather than copied. It feeds the `QUEST_COMPLETED` picker, its filters and
     * `defaultQuestId`.
     */
    private final List<QuestTaskConfig> taskCatalog;
    private final List<QuestCatalogJson.Entry> advancements;
    private final List<QuestCatalogJson.Entry> ftbQuests;
    private final List<QuestMapManifest> maps;
    /**
     * Value boxes of the requirement rows currently on screen. The key is the absolute index into
     * `draft.requirements`, so `read()` writes each box back to its own requirement whatever
     * `requirementScroll` is.
     */
    private final Map<Integer, EditBox> requirementInputs = new HashMap<>();
    /**
     * Decides which `init` builder `m_7856_` calls. It changes only through clicks in the
     * navigation column handled in `m_6375_`.
     */
    private Section section = Section.BASIC;
    /**
     * Each of these box fields is null whenever the current section does not create it. `read()`
     * and `readNumber` treat null as "keep the draft value".
     */
    private EditBox titleBox;
    private EditBox rankBox;
    private EditBox targetCountBox;
    private EditBox rewardCountBox;
    private EditBox experienceBox;
    private MultiLineEditBox descriptionBox;
    private MultiLineEditBox targetNbtBox;
    private MultiLineEditBox inlineDialogueBox;
    private final Map<Integer, EditBox> dialogueInputs = new HashMap<>();
    /**
     * Minus one means no entry is bound. `read()` copies `inlineDialogueBox` only when this index
     * falls inside `draft.dialogueEntries`.
     */
    private int dialogueEntryIndex = -1;
    private int dialogueScroll;
    /**
     * Column geometry written by `layout()` each time `m_7856_` runs. The drawing, hit-testing and
     * scrollbar helpers all read it.
     */
    private int rootX;
    private int rootWidth;
    private int navX;
    private int navWidth;
    private int formX;
    private int formWidth;
    private int previewX;
    private int previewWidth;
    /**
     * `top` is the base y of the form: section titles draw at top - 7 and controls start at top +
     * 20. `bottom` closes the area where the wheel scrolls form rows.
     */
    private int top;
    private int bottom;
    private int navRow;
    /**
     * Index of the first requirement row built. The wheel, the scrollbar and the remove button all
     * keep it within 0..`maxRequirementScroll()`.
     */
    private int requirementScroll;
    /**
     * Rectangle of the preview image frame. `drawDetailPreview` stores it on each frame and
     * `previewLayout()` hands it out; it stays zero until the first draw.
     */
    private int previewFrameX;
    private int previewFrameY;
    private int previewFrameWidth;
    private int previewFrameHeight;
    private final QuestScrollbar requirementScrollbar = new QuestScrollbar();
    private final QuestScrollbar dialogueScrollbar = new QuestScrollbar();
    private final QuestScrollbar previewDescriptionScrollbar = new QuestScrollbar();
    /**
     * Description area of the preview column, also recorded on each draw. Click and wheel handling
     * use it between frames; while it is zero, `maxPreviewDescriptionScroll` returns 0.
     */
    private int previewDescriptionX;
    private int previewDescriptionY;
    private int previewDescriptionWidth;
    private int previewDescriptionHeight;
    private int previewDescriptionScroll;
    /**
     * Currently open inline menu, or null. While it is set, `m_6375_` sends the next left click to
     * it before anything else.
     */
    private InlineDropdown dropdown;

    /**
     * `existing` only chooses between the edit and create title keys. The task is copied into
     * `draft` at once, so nothing reaches `task` until Save.
     */
    public QuestEditorScreen(Screen parent, QuestTaskConfig task, boolean existing, List<String> biomeIds, List<String> dimensionIds,
                             List<String> structureIds, Consumer<QuestTaskConfig> saver, List<QuestTaskConfig> taskCatalog,
                             List<QuestCatalogJson.Entry> advancements, List<QuestCatalogJson.Entry> ftbQuests,
                             List<QuestMapManifest> maps) {
        super(Component.m_237115_(existing ? "screen.hunting_quest.editor.edit_title"
                : "screen.hunting_quest.editor.create_title"));
        this.parent = parent;
        this.original = task;
        this.draft = task.copy();
        this.biomeIds = List.copyOf(biomeIds);
        this.dimensionIds = List.copyOf(dimensionIds);
        this.structureIds = List.copyOf(structureIds);
        this.saver = saver;
        this.taskCatalog = taskCatalog;
        this.advancements = List.copyOf(advancements);
        this.ftbQuests = List.copyOf(ftbQuests);
        this.maps = List.copyOf(maps);
    }

    /**
     * Clears every box field and both input maps before building, so boxes from the previous
     * section cannot be read back by `read()`. Only the builder for `section` then runs, followed
     * by the Save and Cancel row pinned to the bottom of the form column.
     */
    @Override
    protected void m_7856_() {
        layout();
        titleBox = null;
        rankBox = null;
        targetCountBox = null;
        rewardCountBox = null;
        experienceBox = null;
        descriptionBox = null;
        targetNbtBox = null;
        inlineDialogueBox = null;
        dialogueInputs.clear();
        requirementInputs.clear();
        int controlHeight = controlHeight();
        // Section controls start 20 pixels below `top`, which leaves room for the section title
        // drawn at top - 7 by `drawSectionLabels`.
        int top = this.top + 20;
        switch (section) {
            case BASIC -> initBasic(top, controlHeight);
            case TARGET -> initTarget(top, controlHeight);
            case DESTINATION -> initDestination(top, controlHeight);
            case REWARD -> initReward(top, controlHeight);
            case REQUIREMENTS -> initRequirements(top, controlHeight);
            case DIALOGUE -> initDialogue(top, controlHeight);
        }
        // Save and Cancel share the form width with a 5-pixel gap. With `formWidth` 452, each is
        // (452 - 5) / 2 = 223 wide and Cancel starts 228 pixels right of `formX`.
        int actionY = this.f_96544_ - controlHeight - 7;
        int actionWidth = (formWidth - 5) / 2;
        // The order matters. `read()` first catches text still in the boxes, then `sanitize()`
        // runs on the draft and `editedAt` is stamped, and only then does `applyDraft` copy into
        // `original`. The saver receives `original` before the parent screen is shown again.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.hunting_quest.editor.save"), button -> {
            read();
            draft.sanitize();
            draft.editedAt = System.currentTimeMillis();
            applyDraft();
            saver.accept(original);
            f_96541_.m_91152_(parent);
        }).m_252987_(formX, actionY, actionWidth, controlHeight).m_253136_());
        // Returns to the parent without `read()` or `applyDraft`, so `draft` is simply dropped.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"), button -> f_96541_.m_91152_(parent))
                .m_252987_(formX + actionWidth + 5, actionY, actionWidth, controlHeight).m_253136_());
    }

    /**
     * Splits the screen into nav, form and preview columns. For example, with `f_96543_` 1000:
     * `rootWidth` = max(320, min(982, 840)) = 840, `rootX` = 80, gap 12, `navWidth` = min(86,
     * max(68, 84)) = 84, `previewWidth` = min(280, max(126, 280)) = 280, `formWidth` = 840 - 84 -
     * 280 - 24 = 452, so `formX` = 176 and `previewX` = 640.
     */
    private void layout() {
        // Screens with `f_96544_` below 280 get a tighter header (31 instead of 39) and shorter
        // tab rows (22 instead of 24). These match the 18/20 control heights from
        // `controlHeight()`.
        top = this.f_96544_ < 280 ? 31 : 39;
        bottom = this.f_96544_ - 33;
        navRow = this.f_96544_ < 280 ? 22 : 24;
        rootWidth = Math.max(320, Math.min(this.f_96543_ - 18, 840));
        rootX = (this.f_96543_ - rootWidth) / 2;
        int gap = this.f_96543_ < 560 ? 8 : 12;
        navWidth = Math.min(86, Math.max(68, rootWidth / 10));
        // Below 560 wide, the preview is capped at 150 instead of 280, so the form column keeps
        // more of the root width.
        previewWidth = Math.min(this.f_96543_ < 560 ? 150 : 280, Math.max(126, rootWidth / 3));
        formWidth = Math.max(150, rootWidth - navWidth - previewWidth - gap * 2);
        navX = rootX;
        formX = navX + navWidth + gap;
        previewX = formX + formWidth + gap;
    }

    /**
     * The layout is five rows: rank caption plus rank box and a role dropdown; listing and type
     * dropdowns; the enabled toggle; the title box; and the description box, which fills what
     * remains above Save.
     */
    private void initBasic(int top, int height) {
        int gap = 5;
        int roleWidth = (formWidth - gap) / 2;
        // The rank caption takes a third of the left half, clamped to 28..40. For `formWidth` 452:
        // `roleWidth` = 223, 223 / 3 = 74, so the caption is 40 and the rank box gets 223 - 40 - 3
        // = 180.
        int rankLabelWidth = Math.min(40, Math.max(28, roleWidth / 3));
        Button rankLabel = Button.m_253074_(Component.m_237115_("screen.hunting_quest.editor.rank_label"), button -> {
        }).m_252987_(formX, top, rankLabelWidth, height).m_253136_();
        // A disabled button used only as a text caption. It cannot be pressed and draws as
        // inactive.
        rankLabel.f_93623_ = false;
        m_142416_(rankLabel);
        // The rank callback accepts any parsed number, but `read()` later raises the rank to at
        // least 1.
        rankBox = numberBox(formX + rankLabelWidth + 3, top, roleWidth - rankLabelWidth - 3, height, draft.rank,
                Component.m_237115_("screen.hunting_quest.editor.rank_narration"), value -> draft.rank = value);
        addDropdown(Component.m_237110_("screen.hunting_quest.editor.role", draft.questRole().displayName()),
                formX + roleWidth + gap, top, roleWidth, height,
                Arrays.stream(QuestRole.values()).map(role -> entry(role.name(), role.displayName())).toList(),
                value -> draft.role = value);
        int row2 = top + height + 6;
        addDropdown(Component.m_237110_("screen.hunting_quest.editor.listing", draft.questListing().displayName()),
                formX, row2, roleWidth, height,
                Arrays.stream(QuestListing.values()).map(listing -> entry(listing.name(), listing.displayName())).toList(),
                value -> draft.listing = value);
        addDropdown(Component.m_237110_("screen.hunting_quest.editor.type", draft.questType().displayName()),
                formX + roleWidth + gap, row2, roleWidth, height,
                Arrays.stream(QuestTasks.QuestType.values()).map(type -> entry(type.name(), type.displayName())).toList(),
                this::changeQuestType);
        int typeY = row2 + height + 6;
        // The toggle flips `draft.enabled` and rebuilds, so the button label swaps between the
        // enabled and disabled keys.
        m_142416_(Button.m_253074_(Component.m_237115_(draft.enabled
                        ? "screen.hunting_quest.editor.enabled_short"
                        : "screen.hunting_quest.editor.disabled_short"), button -> {
                    draft.enabled = !draft.enabled;
                    m_232761_();
                })
                .m_252987_(formX, typeY, formWidth, height).m_253136_());
        int titleY = typeY + height + 6;
        titleBox = new EditBox(f_96547_, formX, titleY, formWidth, height, Component.m_237115_("screen.hunting_quest.editor.task_name"));
        titleBox.m_257771_(Component.m_237115_("screen.hunting_quest.editor.task_name"));
        titleBox.m_94199_(120);
        // With no title key, the raw `title` is edited. Otherwise the box starts with the text the
        // key resolves to.
        titleBox.m_94144_(draft.titleKey == null || draft.titleKey.isBlank()
                ? draft.title
                : draft.titleComponent().getString());
        // Once the typed text differs from what `titleComponent()` shows, the title key is
        // blanked. From then on only `draft.title` carries the name, and typing back the original
        // wording does not bring the key back.
        titleBox.m_94151_(value -> {
            if (!value.equals(draft.titleComponent().getString())) {
                draft.titleKey = "";
            }
            draft.title = value;
        });
        m_142416_(titleBox);
        // The extra 17 pixels leave space for the description caption that `drawSectionLabels`
        // paints 11 pixels above this box.
        int descriptionTop = titleY + height + 17;
        // The box stretches down to just above the Save row, with a floor of 38. For example, with
        // `f_96544_` 400, `top` 39 and height 20, `descriptionTop` is 174 and the height is 400 -
        // 20 - 10 - 174 = 196.
        int descriptionHeight = Math.max(38, this.f_96544_ - height - 10 - descriptionTop);
        descriptionBox = new MultiLineEditBox(f_96547_, formX, descriptionTop, formWidth, descriptionHeight,
                Component.m_237115_("screen.hunting_quest.editor.description"),
                Component.m_237115_("screen.hunting_quest.editor.description"));
        descriptionBox.m_239313_(2048);
        descriptionBox.m_240159_(draft.descriptionComponent().getString());
        // Follows the same rule as the title: an edit that no longer matches the resolved
        // description blanks `descriptionKey`.
        descriptionBox.m_239273_(value -> {
            if (!value.equals(draft.descriptionComponent().getString())) {
                draft.descriptionKey = "";
            }
            draft.description = value;
        });
        m_142416_(descriptionBox);
    }

    /**
     * The first button's label says entity for HUNT and item otherwise. It opens the matching
     * picker through `openTargetPicker`.
     */
    private void initTarget(int top, int height) {
        m_142416_(Button.m_253074_(Component.m_237110_(draft.questType() == QuestTasks.QuestType.HUNT
                        ? "screen.hunting_quest.editor.entity" : "screen.hunting_quest.editor.item",
                QuestManagerScreen.targetName(draft)), button -> openTargetPicker())
                .m_252987_(formX, top, formWidth, height).m_253136_());
        int countY = top + height + 7;
        // The count caption takes up to 88 pixels or half the form. The box gets the rest, but
        // never less than 38.
        int countLabelWidth = Math.min(88, formWidth / 2);
        Button countLabel = Button.m_253074_(Component.m_237115_("screen.hunting_quest.editor.target_count"), button -> {
        }).m_252987_(formX, countY, countLabelWidth, height).m_253136_();
        countLabel.f_93623_ = false;
        m_142416_(countLabel);
        targetCountBox = numberBox(formX + countLabelWidth + 5, countY, Math.max(38, formWidth - countLabelWidth - 5), height,
                draft.targetCount, Component.m_237115_("screen.hunting_quest.editor.target_count"),
                value -> draft.targetCount = value);
        // The distance cycler appears only for HUNT tasks in RANDOM destination mode. When it
        // does, `countY` moves down one row so the NBT box below starts after it.
        if (draft.questType() == QuestTasks.QuestType.HUNT && draft.questDestinationMode() == QuestDestinationMode.RANDOM) {
            countY += height + 7;
            m_142416_(Button.m_253074_(Component.m_237110_("screen.hunting_quest.editor.distance", draft.targetDistance),
                            button -> {
                                // The button calls `read()` before changing the distance because
                                // the rebuild recreates the count box from `draft`.
                                read();
                                // Steps by 16 and wraps past 256 back to 16: 240 becomes 256, and
                                // 256 becomes 272, which is reset to 16.
                                draft.targetDistance += 16;
                                if (draft.targetDistance > 256) {
                                    draft.targetDistance = 16;
                                }
                                m_232761_();
                            })
                    .m_252987_(formX, countY, formWidth, height).m_253136_());
        }
        if (draft.questType() == QuestTasks.QuestType.HUNT) {
            // The NBT text box exists only for HUNT tasks. Its content is stored as typed, up to
            // 4096 characters, with no parsing here.
            int nbtTop = countY + height + 9;
            // Fills down to the Save row with a floor of 42. The same formula is used for the
            // description box in `initBasic`.
            int nbtHeight = Math.max(42, this.f_96544_ - height - 10 - nbtTop);
            targetNbtBox = new MultiLineEditBox(f_96547_, formX, nbtTop, formWidth, nbtHeight,
                    Component.m_237115_("screen.hunting_quest.editor.target_nbt"),
                    Component.m_237115_("screen.hunting_quest.editor.target_nbt"));
            targetNbtBox.m_239313_(4096);
            targetNbtBox.m_240159_(draft.targetNbt == null ? "" : draft.targetNbt);
            targetNbtBox.m_239273_(value -> draft.targetNbt = value);
            m_142416_(targetNbtBox);
        }
    }

    /**
     * Shows a mode dropdown, then either the preset map picker with a structure picker, or the
     * dimension, biome, structure and time controls.
     */
    private void initDestination(int top, int height) {
        int gap = 5;
        // Width of each half when the structure button and time dropdown share one row.
        int buttonWidth = (formWidth - gap) / 2;
        addDropdown(Component.m_237110_("screen.hunting_quest.editor.destination_mode", draft.questDestinationMode().displayName()),
                formX, top, formWidth, height,
                Arrays.stream(QuestDestinationMode.values())
                        .map(mode -> entry(mode.name(), mode.displayName())).toList(),
                this::changeDestinationMode);
        int mainTop = top + height + 7;
        if (draft.questDestinationMode() == QuestDestinationMode.PRESET_MAP) {
            QuestMapManifest selected = selectedMap().orElse(null);
            // The label shows the map's display name followed by its id in brackets, or the no-map
            // text when `presetMap` matches no loaded map.
            String label = selected == null ? Component.m_237115_("screen.hunting_quest.editor.no_preset_map").getString()
                    : selected.displayNameComponent().getString() + " [" + selected.id + "]";
            m_142416_(Button.m_253074_(Component.m_237110_("screen.hunting_quest.editor.preset_map", label),
                    button -> openPresetMapPicker()).m_252987_(formX, mainTop, formWidth, height).m_253136_());
            mainTop += height + 7;
            String structureLabel = draft.structure == null || draft.structure.isBlank()
                    ? Component.m_237115_("screen.hunting_quest.editor.no_structure").getString()
                    : registryName(draft.structure, "structure");
            Button structure = m_142416_(Button.m_253074_(Component.m_237110_("screen.hunting_quest.editor.structure", structureLabel),
                            button -> openStructurePicker()).m_252987_(formX, mainTop, formWidth, height).m_253136_());
            // The structure button is active only when the selected map lists at least one
            // structure placement. A null list, an empty list or no selected map all leave it
            // inactive.
            structure.f_93623_ = selectedMap().map(map -> map.structurePlacements != null && !map.structurePlacements.isEmpty())
                    .orElse(false);
            // Returning here hides the dimension, biome and time controls in preset-map mode. The
            // dimension is set from the map by `applyMap` instead.
            return;
        }
        // `registryName` shows a translated name when a language entry exists, otherwise the raw
        // id.
        m_142416_(Button.m_253074_(Component.m_237110_("screen.hunting_quest.editor.dimension",
                        registryName(draft.dimension, "dimension")), button -> openDimensionPicker())
                .m_252987_(formX, mainTop, formWidth, height).m_253136_());
        mainTop += height + 7;
        m_142416_(Button.m_253074_(Component.m_237110_("screen.hunting_quest.editor.biome",
                        registryName(draft.biome, "biome")), button -> openBiomePicker())
                .m_252987_(formX, mainTop, formWidth, height).m_253136_());
        mainTop += height + 7;
        String structureLabel = draft.structure == null || draft.structure.isBlank()
                ? Component.m_237115_("screen.hunting_quest.editor.no_structure").getString()
                : registryName(draft.structure, "structure");
        m_142416_(Button.m_253074_(Component.m_237110_("screen.hunting_quest.editor.structure", structureLabel),
                        button -> openStructurePicker()).m_252987_(formX, mainTop, buttonWidth, height).m_253136_());
        // A fixed set of time choices. Each entry id is the decimal string of the value and is
        // parsed back to an int in the callback.
        List<Integer> times = List.of(-1, 1000, 6000, 12000, 18000);
        addDropdown(Component.m_237110_("screen.hunting_quest.editor.time", timeName(draft.timeOfDay)),
                formX + buttonWidth + gap, mainTop, buttonWidth, height,
                times.stream().map(value -> new QuestSelectionListScreen.Entry(Integer.toString(value), timeName(value))).toList(),
                value -> draft.timeOfDay = Integer.parseInt(value));
    }

    /**
     * Shows the reward item picker button, then the reward count and experience boxes side by
     * side, each half of the form width.
     */
    private void initReward(int top, int height) {
        m_142416_(Button.m_253074_(Component.m_237110_("screen.hunting_quest.editor.reward", rewardName()),
                        button -> openRewardPicker())
                .m_252987_(formX, top, formWidth, height).m_253136_());
        int numberTop = top + height + 7;
        int gap = 5;
        int width = (formWidth - gap) / 2;
        rewardCountBox = labeledNumberBox(formX, numberTop, width, height,
                "screen.hunting_quest.editor.reward_count", draft.rewardCount, value -> draft.rewardCount = value);
        experienceBox = labeledNumberBox(formX + width + gap, numberTop, width, height,
                "screen.hunting_quest.editor.experience", draft.rewardExperience, value -> draft.rewardExperience = value);
    }

    /**
     * Places a disabled caption button and a digits-only box in one row. The caption takes 55
     * percent of `width`, at least 35. For width 223 the caption is 122 wide and the box is 223 -
     * 122 - 3 = 98.
     */
    private EditBox labeledNumberBox(int x, int y, int width, int height, String labelKey, int value, IntConsumer consumer) {
        int labelWidth = Math.max(35, width * 55 / 100);
        Button label = Button.m_253074_(Component.m_237115_(labelKey), button -> {
        }).m_252987_(x, y, labelWidth, height).m_253136_();
        label.f_93623_ = false;
        m_142416_(label);
        return numberBox(x + labelWidth + 3, y, Math.max(24, width - labelWidth - 3), height, value,
                Component.m_237115_(labelKey), consumer);
    }

    private void initRequirements(int top, int height) {
        // Any logic value other than "OR" is labelled and treated as all-of. One press turns it
        // into "OR", the next into "AND".
        m_142416_(Button.m_253074_(Component.m_237115_("OR".equals(draft.requirementLogic)
                        ? "screen.hunting_quest.editor.requirements_any"
                        : "screen.hunting_quest.editor.requirements_all"), button -> {
                    read();
                    draft.requirementLogic = "OR".equals(draft.requirementLogic) ? "AND" : "OR";
                    m_232761_();
                })
                .m_252987_(formX, top, formWidth, height).m_253136_());
        int contentTop = top + height + 7;
        // The type dropdown gets 38 percent of the form, clamped to 68..112. The value box gets
        // what is left after two square buttons and gaps. For `formWidth` 452 with height 20, the
        // type dropdown is 112 wide and the value box is 452 - 112 - 40 - 12 = 288. The browse
        // button then sits at +408 and the remove button at +432.
        int typeWidth = Math.max(68, Math.min(112, formWidth * 38 / 100));
        int valueWidth = Math.max(36, formWidth - typeWidth - height * 2 - 12);
        // Only as many rows as fit are built. The loop stops early once the list runs out.
        int rows = visibleRequirementRows();
        for (int row = 0; row < rows; row++) {
            // Rows start at requirementScroll, and index is the absolute one, so the
            // callbacks act on the right requirement after scrolling.
            int index = requirementScroll + row;
            if (index >= draft.requirements.size()) {
                break;
            }
            QuestRequirementConfig requirement = draft.requirements.get(index);
            // The dropdown callback carries the row's absolute index, so `changeRequirementType`
            // edits the right entry after scrolling.
            addDropdown(requirement.requirementType().displayName(), formX, contentTop, typeWidth, height,
                    Arrays.stream(QuestRequirementType.values())
                            .map(type -> entry(type.name(), type.displayName())).toList(),
                    value -> changeRequirementType(index, value));
            EditBox value = new EditBox(f_96547_, formX + typeWidth + 4, contentTop, valueWidth, height,
                    Component.m_237115_("screen.hunting_quest.editor.requirement_value"));
            value.m_94199_(256);
            value.m_94144_(requirement.value == null ? "" : requirement.value);
            value.m_257771_(Component.m_237115_(requirementHint(requirement.requirementType())));
            // For `RANK_AT_LEAST`, only digits are allowed in the box; other types accept any text
            // up to 256 characters.
            if (requirement.requirementType() == QuestRequirementType.RANK_AT_LEAST) {
                value.m_94153_(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
            }
            // Registering the box lets `read()` copy its trimmed text into the requirement at this
            // index.
            requirementInputs.put(index, value);
            m_142416_(value);
            Button browse = Button.m_253074_(Component.m_237113_("..."), button -> openRequirementValuePicker(index))
                    .m_252987_(formX + typeWidth + valueWidth + 8, contentTop, height, height).m_253136_();
            // The `...` picker is active only for types that `hasRequirementPicker` supports.
            browse.f_93623_ = hasRequirementPicker(requirement.requirementType());
            m_142416_(browse);
            // `read()` runs before the removal so that text typed in other rows is kept. Removing
            // shifts later requirements down by one. The scroll is then clamped so the view does
            // not run past the shorter list.
            m_142416_(Button.m_253074_(Component.m_237113_("x"), button -> {
                        read();
                        draft.requirements.remove(index);
                        requirementScroll = Math.min(requirementScroll, maxRequirementScroll());
                        m_232761_();
                    })
                    .m_252987_(formX + formWidth - height, contentTop, height, height).m_253136_());
            contentTop += height + 5;
        }
        // The `+` button sits one row above the Save row. With `f_96544_` 400 and height 20 it is
        // at y 347, while Save is at 373.
        int addTop = this.f_96544_ - height * 2 - 13;
        m_142416_(Button.m_253074_(Component.m_237113_("+"), button -> {
            read();
            QuestRequirementConfig requirement = new QuestRequirementConfig();
            // The new requirement's value starts as the first other quest id in the catalog, or
            // empty when there is none.
            requirement.value = defaultQuestId();
            draft.requirements.add(requirement);
            // Scrolls to the end so the newly added requirement is among the rows built after the
            // rebuild.
            requirementScroll = maxRequirementScroll();
            m_232761_();
        }).m_252987_(formX + (formWidth - 46) / 2, addTop, 46, height).m_253136_());
    }

    /**
     * Creates and registers an integer box. The filter allows only digit characters, so negative
     * numbers cannot be typed.
     */
    private EditBox numberBox(int x, int y, int width, int height, int value, Component hint, IntConsumer consumer) {
        EditBox box = new EditBox(f_96547_, x, y, width, height, hint);
        box.m_94144_(Integer.toString(value));
        box.m_94153_(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        // A blank box leaves the draft value as it was. Digit strings too large for an int, such
        // as 99999999999, throw `NumberFormatException`, which is ignored, so the last value that
        // parsed is kept.
        box.m_94151_(text -> {
            if (!text.isBlank()) {
                try {
                    consumer.accept(Integer.parseInt(text));
                } catch (NumberFormatException ignored) {
                }
            }
        });
        m_142416_(box);
        return box;
    }

    /**
     * Click handling in priority order: an open dropdown, the requirement scrollbar, the dialogue
     * scrollbar, the preview description scrollbar, the nav tabs, and then the normal widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The menu is cleared before its callback runs, so a callback may open another menu. A
        // click outside the options closes the menu without a change. Either way the click is
        // consumed and reaches no widget underneath.
        if (dropdown != null && button == 0) {
            int index = dropdown.optionAt(mouseX, mouseY);
            InlineDropdown opened = dropdown;
            dropdown = null;
            if (index >= 0) {
                opened.selected.accept(opened.entries.get(index).id());
                m_232761_();
            }
            return true;
        }
        // This is checked only when the requirement list overflows. On a hit, the scroll jumps to
        // where `dragTo` places the mouse and the rows are rebuilt for that slice. `read()` runs
        // first so typed values survive.
        if (section == Section.REQUIREMENTS && maxRequirementScroll() > 0 && requirementScrollbar.mouseClicked(mouseX, mouseY, button,
                requirementScrollbarX(), requirementTrackTop(), requirementTrackHeight(), requirementThumbTop(),
                requirementThumbHeight())) {
            read();
            requirementScroll = requirementScrollbar.dragTo(mouseY, requirementTrackTop(), requirementTrackHeight(),
                    requirementThumbHeight(), maxRequirementScroll());
            m_232761_();
            return true;
        }
        if (section == Section.DIALOGUE && maxDialogueScroll() > 0 && dialogueScrollbar.mouseClicked(mouseX, mouseY, button,
                dialogueScrollbarX(), dialogueTrackTop(), dialogueTrackHeight(), dialogueThumbTop(), dialogueThumbHeight())) {
            read();
            dialogueScroll = dialogueScrollbar.dragTo(mouseY, dialogueTrackTop(), dialogueTrackHeight(), dialogueThumbHeight(),
                    maxDialogueScroll());
            m_232761_();
            return true;
        }
        // The preview description needs no `read()` or rebuild, because `drawDetailPreview` paints
        // from `previewDescriptionScroll` on every frame.
        if (previewDescriptionScrollbarActive() && previewDescriptionScrollbar.mouseClicked(mouseX, mouseY, button,
                previewDescriptionScrollbarX(), previewDescriptionY, previewDescriptionHeight, previewDescriptionThumbTop(),
                previewDescriptionThumbHeight())) {
            previewDescriptionScroll = previewDescriptionScrollbar.dragTo(mouseY, previewDescriptionY, previewDescriptionHeight,
                    previewDescriptionThumbHeight(), maxPreviewDescriptionScroll());
            return true;
        }
        // A tab click saves the box contents into the draft, then switches `section` by the
        // `Section` ordinal that `navAt` returned.
        if (button == 0) {
            int clicked = navAt(mouseX, mouseY);
            if (clicked >= 0) {
                read();
                section = Section.values()[clicked];
                m_232761_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Each scrollbar keeps following the mouse while its own drag flag is set. Requirement and
     * dialogue drags rebuild the rows each time the scroll changes; a preview drag only updates
     * the offset.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && requirementScrollbar.isDragging()) {
            read();
            requirementScroll = requirementScrollbar.dragTo(mouseY, requirementTrackTop(), requirementTrackHeight(),
                    requirementThumbHeight(), maxRequirementScroll());
            m_232761_();
            return true;
        }
        if (button == 0 && dialogueScrollbar.isDragging()) {
            read();
            dialogueScroll = dialogueScrollbar.dragTo(mouseY, dialogueTrackTop(), dialogueTrackHeight(), dialogueThumbHeight(),
                    maxDialogueScroll());
            m_232761_();
            return true;
        }
        if (button == 0 && previewDescriptionScrollbar.isDragging()) {
            previewDescriptionScroll = previewDescriptionScrollbar.dragTo(mouseY, previewDescriptionY, previewDescriptionHeight,
                    previewDescriptionThumbHeight(), maxPreviewDescriptionScroll());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Releasing the mouse ends whichever scrollbar reports that it was dragging. The first one
     * that does consumes the release.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (requirementScrollbar.mouseReleased(button)) {
            return true;
        }
        if (dialogueScrollbar.mouseReleased(button)) {
            return true;
        }
        if (previewDescriptionScrollbar.mouseReleased(button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * The wheel moves one row per event in the direction of `amount`'s sign, whatever its size.
     * Requirements and dialogue scroll anywhere in the form column between `top` and `bottom`. For
     * example, with `requirementScroll` 2 and `amount` -3 the scroll becomes 3, clamped to
     * `maxRequirementScroll()`.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (section == Section.REQUIREMENTS
                && mouseX >= formX
                && mouseX <= formX + formWidth
                && mouseY >= top
                && mouseY <= bottom) {
            read();
            int old = requirementScroll;
            // The widgets are rebuilt only when the clamped value actually moved. The event is
            // still consumed at either end of the list.
            requirementScroll = Math.max(0, Math.min(maxRequirementScroll(), requirementScroll - (int) Math.signum(amount)));
            if (old != requirementScroll) {
                m_232761_();
            }
            return true;
        }
        if (section == Section.DIALOGUE
                && mouseX >= formX
                && mouseX <= formX + formWidth
                && mouseY >= top
                && mouseY <= bottom) {
            read();
            int old = dialogueScroll;
            dialogueScroll = Math.max(0, Math.min(maxDialogueScroll(), dialogueScroll - (int) Math.signum(amount)));
            if (old != dialogueScroll) {
                m_232761_();
            }
            return true;
        }
        // Over the preview description, the wheel scrolls only when there are more wrapped lines
        // than fit.
        if (previewDescriptionHit(mouseX, mouseY) && maxPreviewDescriptionScroll() > 0) {
            previewDescriptionScroll = Math.max(0,
                    Math.min(maxPreviewDescriptionScroll(), previewDescriptionScroll - (int) Math.signum(amount)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    /**
     * Returns the tab index under the mouse, or -1. Rows start at top + 6 and are `navRow` tall.
     * With `top` 39 and `navRow` 24, y 100 gives (100 - 45) / 24 = 2, which is DESTINATION. The
     * lower edge y 189 gives 6, which is out of range, so -1.
     */
    private int navAt(double mouseX, double mouseY) {
        if (mouseX < navX || mouseX > navX + navWidth) {
            return -1;
        }
        if (mouseY < top + 6 || mouseY > top + 6 + navRow * Section.values().length) {
            return -1;
        }
        int index = (int) mouseY - top - 6;
        index /= navRow;
        return index >= 0 && index < Section.values().length ? index : -1;
    }

    /**
     * Copies whatever the live boxes hold into the draft. Boxes the current section did not create
     * are null and leave their fields untouched.
     */
    private void read() {
        if (titleBox != null) {
            draft.title = titleBox.m_94155_();
        }
        // The rank is raised to at least 1 here, even when the box holds 0.
        draft.rank = Math.max(1, readNumber(rankBox, draft.rank));
        draft.targetCount = readNumber(targetCountBox, draft.targetCount);
        if (targetNbtBox != null) {
            draft.targetNbt = targetNbtBox.m_239249_();
        }
        draft.rewardCount = readNumber(rewardCountBox, draft.rewardCount);
        draft.rewardExperience = readNumber(experienceBox, draft.rewardExperience);
        if (descriptionBox != null) {
            draft.description = descriptionBox.m_239249_();
        }
        // The inline dialogue text is copied only when a box exists and `dialogueEntryIndex` names
        // a real entry.
        if (inlineDialogueBox != null
                && dialogueEntryIndex >= 0
                && dialogueEntryIndex < draft.dialogueEntries.size()) {
            draft.dialogueEntries.get(dialogueEntryIndex).text = inlineDialogueBox.m_239249_();
        }
        // Requirement values are trimmed, and indexes beyond the current list are skipped, such as
        // a box whose row was just removed.
        requirementInputs.forEach((index, box) -> {
            if (index >= 0 && index < draft.requirements.size()) {
                draft.requirements.get(index).value = box.m_94155_().trim();
            }
        });
    }

    /**
     * Returns `fallback` for a null box, blank text, or digits that overflow an int. Otherwise it
     * returns the parsed value.
     */
    private static int readNumber(EditBox box, int fallback) {
        if (box == null || box.m_94155_().isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(box.m_94155_());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Writes the draft into the caller's own object field by field, so that whoever holds
     * `original` sees the edit. A field added to `QuestTaskConfig` is lost on save unless it is
     * also copied here.
     */
    private void applyDraft() {
        original.id = draft.id;
        original.rank = draft.rank;
        original.role = draft.role;
        original.listing = draft.listing;
        original.type = draft.type;
        original.title = draft.title;
        original.description = draft.description;
        original.titleKey = draft.titleKey;
        original.descriptionKey = draft.descriptionKey;
        original.dimension = draft.dimension;
        original.biome = draft.biome;
        original.structure = draft.structure;
        original.destinationMode = draft.destinationMode;
        original.presetMap = draft.presetMap;
        original.target = draft.target;
        original.targetNbt = draft.targetNbt;
        original.targetCount = draft.targetCount;
        original.targetDistance = draft.targetDistance;
        original.rewardItem = draft.rewardItem;
        original.rewardCount = draft.rewardCount;
        original.rewardExperience = draft.rewardExperience;
        original.timeOfDay = draft.timeOfDay;
        original.requirementLogic = draft.requirementLogic;
        // Each requirement is copied on its own, so `original` and `draft` end up with separate
        // lists.
        original.requirements = draft.requirements.stream().map(QuestRequirementConfig::copy)
                .collect(Collectors.toCollection(ArrayList::new));
        // These three fields each come from a separate `draft.copy()` call.
        original.dialogues = draft.copy().dialogues;
        original.dialogueText = draft.copy().dialogueText;
        original.dialogueEntries = draft.copy().dialogueEntries;
        original.requiredMod = draft.requiredMod;
        original.builtIn = draft.builtIn;
        original.enabled = draft.enabled;
        original.editedAt = draft.editedAt;
    }

    /**
     * Shows an add dropdown listing only the dialogue phases not yet used, then one row per entry:
     * a phase caption, a one-line text box, an edit button that opens the detail screen, and a
     * remove button.
     */
    private void initDialogue(int top, int height) {
        int gap = 4;
        // A phase drops out of the add menu as soon as any entry has it, so each phase appears at
        // most once through this menu.
        var available = Arrays.stream(QuestInlineDialogues.Phase.values())
                .filter(phase -> draft.dialogueEntries.stream().noneMatch(entry -> entry.dialoguePhase() == phase))
                .map(phase -> new QuestSelectionListScreen.Entry(
                        phase.id(), Component.m_237115_(dialoguePhaseKey(phase)).getString()))
                .toList();
        Button addEntry = addDropdown(Component.m_237115_("screen.hunting_quest.editor.dialogue.add"),
                formX, top, formWidth, height, available, id -> {
                    QuestInlineDialogues.Phase phase = QuestInlineDialogues.Phase.parse(id);
                    if (phase == null) {
                        return;
                    }
                    QuestTaskDialogueEntry entry = new QuestTaskDialogueEntry();
                    entry.id = phase.id();
                    entry.phase = phase.id();
                    draft.dialogueEntries.add(entry);
                });
        // The add dropdown is disabled once every phase already has an entry.
        addEntry.f_93623_ = !available.isEmpty();
        int entryTop = top + height + gap;
        // The phase caption is clamped to 68..92, the edit button to 36..48, and remove is 20. For
        // `formWidth` 452 that gives 92, 48 and 20, leaving 452 - 92 - 48 - 20 - 8 = 284 for the
        // text box.
        int phaseWidth = Math.min(92, Math.max(68, formWidth / 4));
        int editWidth = Math.min(48, Math.max(36, formWidth / 7));
        int removeWidth = 20;
        int textWidth = Math.max(42, formWidth - phaseWidth - editWidth - removeWidth - 8);
        // Every entry gets a row here, starting just below the add dropdown.
        for (int entryIndex = 0; entryIndex < draft.dialogueEntries.size(); entryIndex++) {
            int index = entryIndex;
            var dialogueEntry = draft.dialogueEntries.get(entryIndex);
            Button phase = m_142416_(Button.m_253074_(Component.m_237115_(
                            dialoguePhaseKey(dialogueEntry.dialoguePhase())), button -> {
            }).m_252987_(formX, entryTop, phaseWidth, height).m_253136_());
            phase.f_93623_ = false;
            EditBox preview = new EditBox(f_96547_, formX + phaseWidth + 3, entryTop, textWidth, height,
                    Component.m_237115_("screen.hunting_quest.editor.dialogue.text"));
            preview.m_94199_(4096);
            // Newlines are shown as spaces so the text fits a single-line box. Typing stores the
            // box's one-line content straight into the entry.
            preview.m_94144_(dialogueEntry.text == null ? "" : dialogueEntry.text.replace('\n', ' '));
            preview.m_94151_(value -> dialogueEntry.text = value);
            dialogueInputs.put(entryIndex, preview);
            m_142416_(preview);
            // `read()` first saves the other boxes. The detail screen gets the live entry object
            // plus a callback that rebuilds this screen.
            m_142416_(Button.m_253074_(Component.m_237115_("screen.hunting_quest.editor.dialogue.edit"), button -> {
                        read();
                        f_96541_.m_91152_(new QuestDialogueDetailScreen(this, dialogueEntry, () -> m_232761_()));
                    })
                    .m_252987_(formX + phaseWidth + textWidth + 6, entryTop, editWidth, height).m_253136_());
            // Removes by list position, so later entries shift up by one before the rebuild.
            m_142416_(Button.m_253074_(Component.m_237113_("x"), button -> {
                        read();
                        draft.dialogueEntries.remove(index);
                        m_232761_();
                    })
                    .m_252987_(formX + formWidth - removeWidth, entryTop, removeWidth, height).m_253136_());
            entryTop += height + gap;
        }
    }

    private int visibleDialogueRows() {
        return this.f_96544_ < 300 ? 2 : 3;
    }

    private int maxDialogueScroll() {
        return 0;
    }

    private void ensureDialogueVisible() {
        if (dialogueEntryIndex < dialogueScroll) {
            dialogueScroll = dialogueEntryIndex;
        }
        if (dialogueEntryIndex >= dialogueScroll + visibleDialogueRows()) {
            dialogueScroll = dialogueEntryIndex - visibleDialogueRows() + 1;
        }
        dialogueScroll = Math.max(0, Math.min(dialogueScroll, maxDialogueScroll()));
    }

    /**
     * The translation key is the fixed prefix followed by the phase id.
     */
    private static String dialoguePhaseKey(QuestInlineDialogues.Phase phase) {
        return "screen.hunting_quest.editor.dialogue.phase." + phase.id();
    }

    /**
     * Resets the target to a default of the new type only when the parsed quest type changed: an
     * entity id for HUNT, an item id otherwise. Picking the same type again keeps the current
     * target.
     */
    private void changeQuestType(String value) {
        QuestTasks.QuestType previous = draft.questType();
        draft.type = value;
        if (draft.questType() != previous) {
            draft.target = draft.questType() == QuestTasks.QuestType.HUNT ? "minecraft:zombie" : "minecraft:apple";
        }
    }

    /**
     * On switching to PRESET_MAP with no matching map, the first map in `maps` is applied, so its
     * id and dimension fill the draft. With no maps at all, nothing else changes.
     */
    private void changeDestinationMode(String value) {
        draft.destinationMode = value;
        if (draft.questDestinationMode() == QuestDestinationMode.PRESET_MAP && selectedMap().isEmpty() && !maps.isEmpty()) {
            applyMap(maps.get(0));
        }
    }

    /**
     * Lists only maps flagged `enabled`, labelled "name [id]" and sorted case-insensitively. The
     * chosen id is matched exactly against `maps` before `applyMap` runs.
     */
    private void openPresetMapPicker() {
        read();
        var entries = maps.stream().filter(map -> map.enabled)
                .map(map -> new QuestSelectionListScreen.Entry(map.id,
                        map.displayNameComponent().getString() + " [" + map.id + "]"))
                .sorted(Comparator.comparing(QuestSelectionListScreen.Entry::name, String.CASE_INSENSITIVE_ORDER)).toList();
        openEntries("screen.hunting_quest.editor.choose_preset_map", entries, id -> maps.stream()
                .filter(map -> map.id.equals(id)).findFirst().ifPresent(this::applyMap));
    }

    /**
     * Matches `presetMap` case-insensitively. A null `presetMap` matches nothing, giving an empty
     * Optional.
     */
    private Optional<QuestMapManifest> selectedMap() {
        return maps.stream().filter(map -> map.id.equalsIgnoreCase(draft.presetMap)).findFirst();
    }

    /**
     * Copies the map's id and dimension into the draft. The current structure is kept only when
     * one of the map's placements names exactly the same structure; otherwise it becomes empty.
     */
    private void applyMap(QuestMapManifest map) {
        draft.presetMap = map.id;
        draft.dimension = map.dimension;
        if (map.structurePlacements == null || map.structurePlacements.stream().noneMatch(placement -> placement.structure.equals(draft.structure))) {
            draft.structure = "";
        }
    }

    /**
     * Shows biome ids under their translated names, sorted case-insensitively by those names. The
     * chosen id goes straight into `draft.biome`.
     */
    private void openBiomePicker() {
        read();
        var entries = biomeIds.stream()
                .map(id -> new QuestSelectionListScreen.Entry(id, registryName(id, "biome")))
                .sorted(Comparator.comparing(QuestSelectionListScreen.Entry::name, String.CASE_INSENSITIVE_ORDER)).toList();
        openEntries("screen.hunting_quest.editor.choose_biome", entries, id -> draft.biome = id);
    }

    private void openDimensionPicker() {
        read();
        var entries = dimensionIds.stream()
                .map(id -> new QuestSelectionListScreen.Entry(id, registryName(id, "dimension")))
                .sorted(Comparator.comparing(QuestSelectionListScreen.Entry::name, String.CASE_INSENSITIVE_ORDER)).toList();
        openEntries("screen.hunting_quest.editor.choose_dimension", entries, id -> draft.dimension = id);
    }

    /**
     * The first entry always has an empty id, meaning no structure. In preset-map mode the choices
     * are the distinct structures placed by the selected map; in other modes they are all of
     * `structureIds`. Both are sorted by display name.
     */
    private void openStructurePicker() {
        read();
        var entries = new ArrayList<QuestSelectionListScreen.Entry>();
        entries.add(new QuestSelectionListScreen.Entry("", Component.m_237115_("screen.hunting_quest.editor.no_structure").getString()));
        (draft.questDestinationMode() == QuestDestinationMode.PRESET_MAP
                ? selectedMap().stream().flatMap(map -> map.structurePlacements.stream()).map(placement -> placement.structure).distinct()
                : structureIds.stream()).map(id -> new QuestSelectionListScreen.Entry(id, registryName(id, "structure")))
                .sorted(Comparator.comparing(QuestSelectionListScreen.Entry::name, String.CASE_INSENSITIVE_ORDER))
                .forEach(entries::add);
        openEntries("screen.hunting_quest.editor.choose_structure", entries, id -> draft.structure = id);
    }

    /**
     * Opens the list picker with a callback that applies the chosen id and then switches back to
     * this same screen instance, so the draft and current section carry over.
     */
    private void openEntries(String titleKey, List<QuestSelectionListScreen.Entry> entries, Consumer<String> applied) {
        f_96541_.m_91152_(new QuestSelectionListScreen(this, Component.m_237115_(titleKey), entries, id -> {
            applied.accept(id);
            f_96541_.m_91152_(this);
        }));
    }

    /**
     * Same as the overload above, with filter options passed to the picker.
     */
    private void openEntries(String titleKey, List<QuestSelectionListScreen.Entry> entries,
                             List<QuestSelectionListScreen.FilterOption> filters, Consumer<String> applied) {
        f_96541_.m_91152_(new QuestSelectionListScreen(this, Component.m_237115_(titleKey), entries, filters, id -> {
            applied.accept(id);
            f_96541_.m_91152_(this);
        }));
    }

    /**
     * `read()` runs before leaving the screen. HUNT tasks choose from entities and every other
     * type chooses from items; either choice returns to this screen with `draft.target` set.
     */
    private void openTargetPicker() {
        read();
        if (draft.questType() == QuestTasks.QuestType.HUNT) {
            f_96541_.m_91152_(new QuestEntityPickerScreen(this, id -> {
                draft.target = id;
                f_96541_.m_91152_(this);
            }));
        } else {
            f_96541_.m_91152_(new QuestItemPickerScreen(this, id -> {
                draft.target = id;
                f_96541_.m_91152_(this);
            }));
        }
    }

    /**
     * Chooses an item id for the reward and returns here. `rewardName()` then shows its display
     * name.
     */
    private void openRewardPicker() {
        read();
        f_96541_.m_91152_(new QuestItemPickerScreen(this, id -> {
            draft.rewardItem = id;
            f_96541_.m_91152_(this);
        }));
    }

    /**
     * Out-of-range indexes are ignored. `valueOf` accepts only enum constant names, which is what
     * the dropdown ids are. The old value is replaced by the default for the new type, because it
     * may not suit the new type.
     */
    private void changeRequirementType(int index, String value) {
        if (index < 0 || index >= draft.requirements.size()) {
            return;
        }
        QuestRequirementConfig requirement = draft.requirements.get(index);
        requirement.type = QuestRequirementType.valueOf(value).name();
        requirement.value = defaultRequirementValue(requirement.requirementType());
    }

    /**
     * Builds the choices for the row's type. Quest choices leave out the task being edited and
     * carry filter tags; advancement and FTB choices come from the catalogs; mod choices come from
     * the loaded mod list. Types with no list return before any screen opens.
     */
    private void openRequirementValuePicker(int index) {
        read();
        QuestRequirementConfig requirement = draft.requirements.get(index);
        List<QuestSelectionListScreen.Entry> entries = switch (requirement.requirementType()) {
            case QUEST_COMPLETED -> taskCatalog.stream().filter(task -> !task.id.equals(draft.id))
                    .map(task -> new QuestSelectionListScreen.Entry(task.id, task.titleComponent().getString(),
                            taskFilterTags(task)))
                    .sorted(Comparator.comparing(QuestSelectionListScreen.Entry::name, String.CASE_INSENSITIVE_ORDER)).toList();
            case ADVANCEMENT_COMPLETED -> catalogEntries(advancements);
            case FTB_QUEST_COMPLETED -> catalogEntries(ftbQuests);
            case MOD_LOADED -> ModList.get().getMods().stream()
                    .map(mod -> new QuestSelectionListScreen.Entry(mod.getModId(), mod.getDisplayName()))
                    .sorted(Comparator.comparing(QuestSelectionListScreen.Entry::name, String.CASE_INSENSITIVE_ORDER)).toList();
            default -> List.of();
        };
        if (entries.isEmpty()) {
            return;
        }
        // Quest and FTB lists get their own tag filters. Every other type gets filters built by
        // `namespaceFilters` from the entries themselves.
        List<QuestSelectionListScreen.FilterOption> filters = switch (requirement.requirementType()) {
            case QUEST_COMPLETED -> taskFilters();
            case FTB_QUEST_COMPLETED -> ftbFilters();
            default -> QuestSelectionListScreen.namespaceFilters(entries);
        };
        // The picked id is written through the index captured when the picker opened.
        openEntries("screen.hunting_quest.editor.choose_requirement_value", entries, filters,
                id -> draft.requirements.get(index).value = id);
    }

    /**
     * An entry with a category gets a "category:" tag in the same form as the tags `ftbFilters`
     * offers. An entry with no category gets no tags.
     */
    private static List<QuestSelectionListScreen.Entry> catalogEntries(List<QuestCatalogJson.Entry> source) {
        return source.stream()
                .map(entry -> new QuestSelectionListScreen.Entry(entry.id(), entry.name(),
                        entry.categoryId().isBlank() ? List.of() : List.of("category:" + entry.categoryId())))
                .toList();
    }

    private static String requirementGroup(QuestRequirementType type) {
        return switch (type) {
            case QUEST_COMPLETED, RANK_AT_LEAST -> "requirement:quest";
            case ADVANCEMENT_COMPLETED -> "requirement:minecraft";
            case FTB_QUEST_COMPLETED, MOD_LOADED, GAME_STAGE -> "requirement:integration";
        };
    }

    /**
     * Builds the tags each quest entry carries. They must match the "rank:", "role:", "type:" and
     * "enabled:" tags built in `taskFilters`, or filtering finds nothing.
     */
    private static List<String> taskFilterTags(QuestTaskConfig task) {
        return List.of("rank:" + task.rank,
                "role:" + task.questRole().name(),
                "type:" + task.questType().name(),
                "enabled:" + task.enabled);
    }

    /**
     * Lists "all" first, then one rank filter per distinct catalog rank in ascending order, then
     * roles and types that at least one task uses, in enum order. Both enabled and disabled
     * filters are always added, even when no task has that state.
     */
    private List<QuestSelectionListScreen.FilterOption> taskFilters() {
        var filters = new ArrayList<QuestSelectionListScreen.FilterOption>();
        filters.add(QuestSelectionListScreen.FilterOption.all());
        taskCatalog.stream().map(task -> task.rank).distinct().sorted().forEach(rank -> filters.add(
                QuestSelectionListScreen.FilterOption.tag("rank:" + rank,
                        Component.m_237110_("screen.hunting_quest.editor.list_filter.rank",
                                QuestTaskConfig.rankLabel(rank)))));
        for (QuestRole role : QuestRole.values()) {
            if (taskCatalog.stream().anyMatch(task -> task.questRole() == role)) {
                filters.add(QuestSelectionListScreen.FilterOption.tag("role:" + role.name(),
                        Component.m_237110_("screen.hunting_quest.editor.list_filter.role", role.displayName())));
            }
        }
        for (var type : QuestTasks.QuestType.values()) {
            if (taskCatalog.stream().anyMatch(task -> task.questType() == type)) {
                filters.add(QuestSelectionListScreen.FilterOption.tag("type:" + type.name(),
                        Component.m_237110_("screen.hunting_quest.editor.list_filter.type", type.displayName())));
            }
        }
        filters.add(QuestSelectionListScreen.FilterOption.tag("enabled:true", Component.m_237110_(
                "screen.hunting_quest.editor.list_filter.status",
                Component.m_237115_("screen.hunting_quest.editor.enabled_short"))));
        filters.add(QuestSelectionListScreen.FilterOption.tag("enabled:false", Component.m_237110_(
                "screen.hunting_quest.editor.list_filter.status",
                Component.m_237115_("screen.hunting_quest.editor.disabled_short"))));
        return filters;
    }

    /**
     * Categories with a blank id or name are skipped. Entries are sorted by category name before
     * `putIfAbsent`, so the `LinkedHashMap` keeps that order, and when two entries share an id,
     * the first name in that order wins.
     */
    private List<QuestSelectionListScreen.FilterOption> ftbFilters() {
        var filters = new ArrayList<QuestSelectionListScreen.FilterOption>();
        filters.add(QuestSelectionListScreen.FilterOption.all());
        Map<String, String> categories = new LinkedHashMap<>();
        ftbQuests.stream().filter(entry -> !entry.categoryId().isBlank() && !entry.categoryName().isBlank())
                .sorted(Comparator.comparing(QuestCatalogJson.Entry::categoryName, String.CASE_INSENSITIVE_ORDER))
                .forEach(entry -> categories.putIfAbsent(entry.categoryId(), entry.categoryName()));
        categories.forEach((id, name) -> filters.add(QuestSelectionListScreen.FilterOption.tag("category:" + id,
                Component.m_237110_("screen.hunting_quest.editor.list_filter.ftb_category", name))));
        return filters;
    }

    /**
     * `RANK_AT_LEAST` and `GAME_STAGE` have no picker. FTB quests get one only when the FTB
     * catalog is not empty.
     */
    private boolean hasRequirementPicker(QuestRequirementType type) {
        return switch (type) {
            case QUEST_COMPLETED, ADVANCEMENT_COMPLETED, MOD_LOADED -> true;
            case FTB_QUEST_COMPLETED -> !ftbQuests.isEmpty();
            default -> false;
        };
    }

    /**
     * Returns the id of the first catalog task that is not the one being edited, or empty when
     * there is none.
     */
    private String defaultQuestId() {
        return taskCatalog.stream().filter(task -> !task.id.equals(draft.id)).map(task -> task.id).findFirst().orElse("");
    }

    /**
     * Advancements fall back to a fixed id when the catalog is empty, while FTB quests fall back
     * to an empty value. Mod and stage defaults are fixed strings.
     */
    private String defaultRequirementValue(QuestRequirementType type) {
        return switch (type) {
            case QUEST_COMPLETED -> defaultQuestId();
            case ADVANCEMENT_COMPLETED -> advancements.isEmpty() ? "minecraft:story/root" : advancements.get(0).id();
            case FTB_QUEST_COMPLETED -> ftbQuests.isEmpty() ? "" : ftbQuests.get(0).id();
            case MOD_LOADED -> "minecraft";
            case RANK_AT_LEAST -> "1";
            case GAME_STAGE -> "entered_nether";
        };
    }

    private static String requirementHint(QuestRequirementType type) {
        return switch (type) {
            case QUEST_COMPLETED -> "screen.hunting_quest.editor.requirement_hint.quest";
            case ADVANCEMENT_COMPLETED -> "screen.hunting_quest.editor.requirement_hint.advancement";
            case FTB_QUEST_COMPLETED -> "screen.hunting_quest.editor.requirement_hint.ftb";
            case MOD_LOADED -> "screen.hunting_quest.editor.requirement_hint.mod";
            case RANK_AT_LEAST -> "screen.hunting_quest.editor.requirement_hint.rank";
            case GAME_STAGE -> "screen.hunting_quest.editor.requirement_hint.stage";
        };
    }

    /**
     * Counts how many requirement rows fit between the first row and the `+` button row, at least
     * one. For example, with `controlHeight` 20, `top` 39 and `f_96544_` 400: `contentTop` = 39 +
     * 40 + 35 = 114, `localBottom` = 360, so (360 - 114) / 25 = 9 rows.
     */
    private int visibleRequirementRows() {
        int controlHeight = controlHeight();
        int contentTop = top + controlHeight * 2 + 35;
        int localBottom = f_96544_ - controlHeight * 2;
        return Math.max(1, (localBottom - contentTop) / (controlHeight + 5));
    }

    /**
     * Zero while every requirement fits. With 12 requirements and 9 visible rows it is 3.
     */
    private int maxRequirementScroll() {
        return Math.max(0, draft.requirements.size() - visibleRequirementRows());
    }

    /**
     * The same 280-pixel threshold `layout()` uses to pick the tighter header.
     */
    private int controlHeight() {
        return this.f_96544_ < 280 ? 18 : 20;
    }

    /**
     * Shows the item's display name when the registry knows the id. Otherwise it shows the raw id
     * string.
     */
    private String rewardName() {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(draft.rewardItem));
        return item == null ? draft.rewardItem : new ItemStack(item).m_41786_().getString();
    }

    /**
     * Builds a key from the prefix, namespace and path, with slashes in the path turned into dots.
     * For example, "minecraft:plains" with "biome" gives "biome.minecraft.plains". When the
     * translated text equals the key (no entry exists) or the id does not parse, the raw id is
     * returned.
     */
    private static String registryName(String id, String keyPrefix) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return id;
        }
        String key = keyPrefix + "." + location.m_135827_() + "." + location.m_135815_().replace('/', '.');
        String value = Component.m_237115_(key).getString();
        return value.equals(key) ? id : value;
    }

    private static int nextTime(int current) {
        if (current < 0) {
            return 1000;
        }
        if (current < 6000) {
            return 6000;
        }
        if (current < 12000) {
            return 12000;
        }
        if (current < 18000) {
            return 18000;
        }
        return -1;
    }

    /**
     * Maps a value to a label by range: below 0 is the world-time label, below 4000 day, below
     * 9000 noon, below 15000 dusk, and anything else night. So the dropdown values 1000, 6000,
     * 12000 and 18000 each get a different label.
     */
    private static String timeName(int value) {
        if (value < 0) {
            return text("screen.hunting_quest.editor.time_world");
        }
        if (value < 4000) {
            return text("screen.hunting_quest.editor.time_day");
        }
        if (value < 9000) {
            return text("screen.hunting_quest.editor.time_noon");
        }
        if (value < 15000) {
            return text("screen.hunting_quest.editor.time_dusk");
        }
        return text("screen.hunting_quest.editor.time_night");
    }

    /**
     * `read()` runs on every frame so the preview reflects text still being typed. The panels,
     * tabs and preview are painted before the widgets, and the dropdown after them so it appears
     * on top.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        read();
        drawShell(graphics);
        drawNavigation(graphics, mouseX, mouseY);
        drawSectionLabels(graphics);
        drawDetailPreview(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderDropdown(graphics, mouseX, mouseY);
    }

    /**
     * The button, when pressed, saves box text and opens a menu at least as wide as the button,
     * widened to the longest entry plus 12 and capped at the screen width minus 12. The menu opens
     * below the button if it fits, otherwise above it. For example, with a 20-tall button at y
     * 300, five rows (100 tall) and `f_96544_` 400, below would end at 421, past 394, so the menu
     * goes to y 199.
     */
    private Button addDropdown(Component label, int x, int y, int width, int height,
                               List<QuestSelectionListScreen.Entry> entries, Consumer<String> selected) {
        Button button = Button.m_253074_(label, pressed -> {
            read();
            int menuWidth = width;
            for (var entry : entries) {
                menuWidth = Math.max(menuWidth, f_96547_.m_92895_(entry.name()) + 12);
            }
            menuWidth = Math.min(menuWidth, Math.max(width, this.f_96543_ - 12));
            int menuHeight = entries.size() * height;
            // The menu's x is clamped to keep a 6-pixel margin from both screen edges.
            int menuX = Math.max(6, Math.min(pressed.m_252754_(), this.f_96543_ - menuWidth - 6));
            int below = pressed.m_252907_() + pressed.m_93694_() + 1;
            int menuY = below + menuHeight <= this.f_96544_ - 6 ? below : Math.max(6, pressed.m_252907_() - menuHeight - 1);
            dropdown = new InlineDropdown(menuX, menuY, menuWidth, height, List.copyOf(entries), selected);
        }).m_252987_(x, y, width, height).m_253136_();
        m_142416_(button);
        return button;
    }

    private static QuestSelectionListScreen.Entry entry(String id, Component name) {
        return new QuestSelectionListScreen.Entry(id, name.getString());
    }

    /**
     * Drawn last and lifted to z 600 so it covers the widgets, inside a 1-pixel dark border. The
     * hovered row is highlighted. Names are trimmed to the menu width minus 10 and centred
     * vertically, which is 6 pixels down for a 20-tall row.
     */
    private void renderDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (dropdown == null) {
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 600.0F);
        int bottom = dropdown.y + dropdown.rowHeight * dropdown.entries.size();
        graphics.m_280509_(dropdown.x - 1, dropdown.y - 1, dropdown.x + dropdown.width + 1, bottom + 1, 0xFF080808);
        for (int index = 0; index < dropdown.entries.size(); index++) {
            int y = dropdown.y + index * dropdown.rowHeight;
            boolean hovered = mouseX >= dropdown.x && mouseX < dropdown.x + dropdown.width
                    && mouseY >= y && mouseY < y + dropdown.rowHeight;
            graphics.m_280509_(dropdown.x, y, dropdown.x + dropdown.width, y + dropdown.rowHeight,
                    hovered ? 0xFF596273 : 0xEE242424);
            String value = f_96547_.m_92834_(dropdown.entries.get(index).name(), dropdown.width - 10);
            graphics.m_280056_(f_96547_, value, dropdown.x + 5, y + (dropdown.rowHeight - 8) / 2, 0xFFFFFF, false);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * An open menu's screen rectangle, its rows, and the callback that receives the chosen entry
     * id.
     */
    private record InlineDropdown(int x, int y, int width, int rowHeight,
                                  List<QuestSelectionListScreen.Entry> entries,
                                  Consumer<String> selected) {
        /**
         * Returns the row under the mouse, or -1 outside the menu. For example, with y 199 and
         * `rowHeight` 20, a mouse y of 245 gives (245 - 199) / 20 = 2.
         */
        private int optionAt(double mouseX, double mouseY) {
            if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + rowHeight * entries.size()) {
                return -1;
            }
            return ((int) mouseY - y) / rowHeight;
        }
    }

    /**
     * Dark backing panels behind the nav and form columns, drawn from 12 pixels above `top` down
     * to 5 above the screen bottom.
     */
    private void drawShell(GuiGraphics graphics) {
        drawPanel(graphics, navX - 5, top - 12, navX + navWidth + 5, f_96544_ - 5);
        drawPanel(graphics, formX - 7, top - 12, formX + formWidth + 7, f_96544_ - 5);
    }

    /**
     * Row positions here must match `navAt`: each tab starts at top + 6 + index × `navRow` and is
     * drawn 4 pixels shorter than the row, leaving a gap. The current tab gets a bright left
     * stripe and a highlighted label.
     */
    private void drawNavigation(GuiGraphics graphics, int mouseX, int mouseY) {
        Section[] sections = Section.values();
        for (int index = 0; index < sections.length; index++) {
            int y = top + 6 + index * navRow;
            boolean current = sections[index] == section;
            boolean hover = mouseX >= navX && mouseX <= navX + navWidth && mouseY >= y && mouseY <= y + navRow - 4;
            graphics.m_280509_(navX, y, navX + navWidth, y + navRow - 4, current ? 0xAA7D6846 : hover ? 0x66513A28 : 0x4433261A);
            if (current) {
                graphics.m_280509_(navX, y, navX + 2, y + navRow - 4, 0xFFFFE9B0);
            }
            String label = Component.m_237115_(sections[index].key).getString();
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(label, navWidth - 8), navX + 5, y + 5,
                    current ? 0xFFE9B0 : 0xD8D8D8, false);
        }
    }

    /**
     * Draws the current section's title, the description caption above the description box in the
     * basic section, and the scrollbar of the list sections.
     */
    private void drawSectionLabels(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, Component.m_237115_(section.key), formX, top - 7, 0xFFE9B0, false);
        if (section == Section.BASIC && descriptionBox != null) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.hunting_quest.editor.description"),
                    formX, descriptionBox.m_252907_() - 11, 0xD0D0D0, false);
        }
        if (section == Section.REQUIREMENTS) {
            drawRequirementScrollbar(graphics);
        }
        if (section == Section.DIALOGUE) {
            drawDialogueScrollbar(graphics);
        }
    }

    private void drawDialogueScrollbar(GuiGraphics graphics) {
        if (maxDialogueScroll() <= 0) {
            return;
        }
        QuestScrollbar.render(graphics, dialogueScrollbarX(), dialogueTrackTop(),
                dialogueTrackHeight(), dialogueThumbTop(), dialogueThumbHeight());
    }

    private int dialogueTrackTop() {
        return top + 20 + controlHeight() + 4;
    }

    /**
     * The track covers the visible dialogue rows, each `controlHeight` + 2 tall, minus the final
     * 2-pixel gap.
     */
    private int dialogueTrackHeight() {
        return visibleDialogueRows() * (controlHeight() + 2) - 2;
    }

    private int dialogueScrollbarX() {
        return formX + formWidth + 2;
    }

    private int dialogueThumbHeight() {
        return QuestScrollbar.thumbHeight(
                dialogueTrackHeight(), visibleDialogueRows(), draft.dialogueEntries.size());
    }

    private int dialogueThumbTop() {
        return QuestScrollbar.thumbTop(
                dialogueTrackTop(), dialogueTrackHeight(), dialogueThumbHeight(),
                dialogueScroll, maxDialogueScroll());
    }

    /**
     * The scrollbar is drawn only when the list has more requirements than visible rows.
     */
    private void drawRequirementScrollbar(GuiGraphics graphics) {
        if (maxRequirementScroll() <= 0) {
            return;
        }
        QuestScrollbar.render(graphics, requirementScrollbarX(), requirementTrackTop(),
                requirementTrackHeight(), requirementThumbTop(), requirementThumbHeight());
    }

    /**
     * With `controlHeight` 20 and `top` 39, the track starts at 89.
     */
    private int requirementTrackTop() {
        return top + controlHeight() * 2 + 10;
    }

    /**
     * The track ends 17 pixels above the `+` row and is at least 18 tall. With `f_96544_` 400 it
     * ends at 343, so its height is 343 - 89 = 254.
     */
    private int requirementTrackHeight() {
        int trackBottom = f_96544_ - controlHeight() * 2 - 17;
        return Math.max(18, trackBottom - requirementTrackTop());
    }

    private int requirementScrollbarX() {
        return formX + formWidth + 2;
    }

    private int requirementThumbHeight() {
        return QuestScrollbar.thumbHeight(
                requirementTrackHeight(), visibleRequirementRows(), draft.requirements.size());
    }

    private int requirementThumbTop() {
        return QuestScrollbar.thumbTop(
                requirementTrackTop(), requirementTrackHeight(), requirementThumbHeight(),
                requirementScroll, maxRequirementScroll());
    }

    /**
     * A translucent fill with a faint light top line and a darker bottom line.
     */
    private void drawPanel(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.m_280509_(left, top, right, bottom, 0x76000000);
        graphics.m_280509_(left, top, right, top + 1, 0x44FFFFFF);
        graphics.m_280509_(left, bottom - 1, right, bottom, 0x33000000);
    }

    /**
     * Paints the preview card from the draft: a rank label with role and type, the title, an image
     * frame, target, location and reward fact rows, and a scrollable description. The frame and
     * description rectangles are stored in fields for click handling and `previewLayout()`.
     */
    private void drawDetailPreview(GuiGraphics graphics) {
        int x0 = previewX;
        int y0 = top - 12;
        int x1 = previewX + previewWidth;
        int y1 = this.f_96544_ - 6;
        graphics.m_280509_(x0 - 4, y0 + 4, x1 - 2, y1 + 3, 0x66000000);
        graphics.m_280509_(x0, y0, x1, y1, 0xFFEDE1C1);
        graphics.m_280509_(x0, y0, x1, y0 + 2, 0xFF9A835F);
        graphics.m_280509_(x0, y1 - 2, x1, y1, 0xFF806B4E);
        int contentLeft = x0 + 9;
        int contentRight = x1 - 9;
        int contentWidth = Math.max(30, contentRight - contentLeft);
        String label = QuestTaskConfig.rankLabel(draft.rank);
        graphics.m_280056_(f_96547_, label, contentLeft, y0 + 8, 0xFF7A342A, false);
        String role = draft.questRole().displayName().getString() + " / " + draft.questType().displayName().getString();
        int roleWidth = Math.max(10, contentWidth - f_96547_.m_92895_(label) - 5);
        String roleText = f_96547_.m_92834_(role, roleWidth);
        graphics.m_280056_(f_96547_, roleText, contentRight - f_96547_.m_92895_(roleText), y0 + 8, 0xFF7A6650, false);
        String title = draft.titleComponent().getString();
        graphics.m_280137_(f_96547_, f_96547_.m_92834_(title, contentWidth),
                x0 + previewWidth / 2, y0 + 23, 0xFF392F24);
        graphics.m_280509_(contentLeft, y0 + 36, contentRight, y0 + 37, 0xFFAF9870);
        previewFrameX = contentLeft;
        previewFrameY = y0 + 43;
        previewFrameWidth = contentWidth;
        // The frame takes 38 percent of the card height, clamped to 56..96. For `f_96544_` 400 and
        // `top` 39 the card spans 367, which gives 139, capped at 96.
        int availableImage = Math.max(70, y1 - y0);
        previewFrameHeight = Math.max(56, Math.min(96, availableImage * 38 / 100));
        graphics.m_280509_(previewFrameX, previewFrameY, previewFrameX + previewFrameWidth,
                previewFrameY + previewFrameHeight, 0xFFD8C89D);
        // Faint grid lines every 12 pixels across and down the frame, under its outline.
        for (int grid = previewFrameX + 12; grid < previewFrameX + previewFrameWidth; grid += 12) {
            graphics.m_280509_(grid, previewFrameY, grid + 1, previewFrameY + previewFrameHeight, 0x224B4030);
        }
        for (int grid = previewFrameY + 12; grid < previewFrameY + previewFrameHeight; grid += 12) {
            graphics.m_280509_(previewFrameX, grid, previewFrameX + previewFrameWidth, grid + 1, 0x224B4030);
        }
        graphics.m_280637_(previewFrameX, previewFrameY, previewFrameWidth, previewFrameHeight, 0xFF8D7857);

        int factsY = previewFrameY + previewFrameHeight + 7;
        String target = QuestManagerScreen.targetName(draft) + " x" + draft.targetCount;
        // The distance is added to the target line for every HUNT task, even when the distance
        // cycler is hidden.
        if (draft.questType() == QuestTasks.QuestType.HUNT) {
            target += " / " + text("screen.hunting_quest.editor.distance", draft.targetDistance);
        }
        drawFact(graphics, text("screen.hunting_quest.editor.preview_target"), target, contentLeft, contentRight, factsY);
        String where;
        String world;
        // In preset-map mode the location uses the map's name and dimension, falling back to the
        // raw `presetMap` and `draft.dimension` when no map matches. Otherwise it shows the
        // structure, or the biome when no structure is set.
        if (draft.questDestinationMode() == QuestDestinationMode.PRESET_MAP) {
            QuestMapManifest map = selectedMap().orElse(null);
            where = map == null ? draft.presetMap : map.displayNameComponent().getString();
            world = registryName(map == null ? draft.dimension : map.dimension, "dimension");
        } else {
            where = draft.structure == null || draft.structure.isBlank()
                    ? registryName(draft.biome, "biome") : registryName(draft.structure, "structure");
            world = registryName(draft.dimension, "dimension");
        }
        drawFact(graphics, text("screen.hunting_quest.editor.preview_location"), world + " / " + where,
                contentLeft, contentRight, factsY + 13);
        String reward = rewardName() + " x" + draft.rewardCount;
        // Experience appears in the reward line only when it is above zero.
        if (draft.rewardExperience > 0) {
            reward += " / " + text("label.hunting_quest.experience_levels", draft.rewardExperience);
        }
        drawFact(graphics, text("screen.hunting_quest.editor.preview_reward"), reward,
                contentLeft, contentRight, factsY + 26);
        int descriptionLabelY = factsY + 43;
        graphics.m_280056_(f_96547_, text("screen.hunting_quest.editor.preview_description"),
                contentLeft, descriptionLabelY, 0xFF7A342A, false);
        int descriptionY = descriptionLabelY + 12;
        previewDescriptionX = contentLeft;
        previewDescriptionY = descriptionY;
        previewDescriptionWidth = contentWidth;
        previewDescriptionHeight = Math.max(10, y1 - descriptionY - 5);
        // Lines are 10 pixels tall. A 100-pixel area shows 10 lines, so 25 wrapped lines allow a
        // scroll of 15.
        int visibleDescriptionLines = Math.max(1, previewDescriptionHeight / 10);
        List<FormattedCharSequence> descriptionLines = f_96547_.m_92923_(
                Component.m_237113_(draft.description == null ? "" : draft.description), Math.max(10, contentWidth - 5));
        int maximumPreviewScroll = Math.max(0, descriptionLines.size() - visibleDescriptionLines);
        // The offset is clamped on every frame, so a shorter description never leaves it past the
        // end.
        previewDescriptionScroll = Math.max(0, Math.min(maximumPreviewScroll, previewDescriptionScroll));
        graphics.m_280588_(contentLeft, descriptionY, contentRight, y1 - 5);
        // Draws at most the visible number of lines, starting at the scroll offset, and stops
        // early when fewer lines remain.
        for (int index = 0; index < Math.min(visibleDescriptionLines, descriptionLines.size() - previewDescriptionScroll); index++) {
            graphics.m_280649_(f_96547_, descriptionLines.get(index + previewDescriptionScroll),
                    contentLeft, descriptionY + index * 10, 0xFF594B39, false);
        }
        graphics.m_280618_();
        if (maximumPreviewScroll > 0) {
            int thumbHeight = previewDescriptionThumbHeight();
            int thumbTop = previewDescriptionThumbTop();
            graphics.m_280509_(previewDescriptionScrollbarX(), previewDescriptionY,
                    previewDescriptionScrollbarX() + 1, previewDescriptionY + previewDescriptionHeight, 0x557D694E);
            graphics.m_280509_(previewDescriptionScrollbarX() - 1, thumbTop,
                    previewDescriptionScrollbarX() + 3, thumbTop + thumbHeight, 0xAA7A342A);
        }
    }

    /**
     * Wraps the description again with the width recorded at the last draw. The scroll helpers use
     * it between frames.
     */
    private List<FormattedCharSequence> previewDescriptionLines() {
        return f_96547_.m_92923_(Component.m_237113_(draft.description == null ? "" : draft.description),
                Math.max(10, previewDescriptionWidth - 5));
    }

    /**
     * Returns 0 before the first draw has set the description area. Otherwise it is the wrapped
     * line count minus the lines that fit, at least zero.
     */
    private int maxPreviewDescriptionScroll() {
        if (previewDescriptionHeight <= 0 || previewDescriptionWidth <= 0) {
            return 0;
        }
        return Math.max(0, previewDescriptionLines().size() - Math.max(1, previewDescriptionHeight / 10));
    }

    private int previewDescriptionScrollbarX() {
        return previewDescriptionX + previewDescriptionWidth - 2;
    }

    /**
     * The thumb is sized from visible lines against total lines.
     */
    private int previewDescriptionThumbHeight() {
        return QuestScrollbar.thumbHeight(previewDescriptionHeight,
                Math.max(1, previewDescriptionHeight / 10), previewDescriptionLines().size());
    }

    private int previewDescriptionThumbTop() {
        return QuestScrollbar.thumbTop(previewDescriptionY, previewDescriptionHeight,
                previewDescriptionThumbHeight(), previewDescriptionScroll, maxPreviewDescriptionScroll());
    }

    private boolean previewDescriptionScrollbarActive() {
        return maxPreviewDescriptionScroll() > 0 && previewDescriptionHeight > 0;
    }

    private boolean previewDescriptionHit(double mouseX, double mouseY) {
        return mouseX >= previewDescriptionX && mouseX <= previewDescriptionX + previewDescriptionWidth
                && mouseY >= previewDescriptionY && mouseY <= previewDescriptionY + previewDescriptionHeight;
    }

    /**
     * The label is drawn first. The value starts after an indent of the label width plus 5,
     * clamped to 26..36, and is trimmed to the remaining width. A thin rule is drawn under the
     * row.
     */
    private void drawFact(GuiGraphics graphics, String label, String value, int left, int right, int y) {
        graphics.m_280056_(f_96547_, label, left, y, 0xFF7A342A, false);
        int indent = Math.min(36, Math.max(26, f_96547_.m_92895_(label) + 5));
        graphics.m_280056_(f_96547_, f_96547_.m_92834_(value, Math.max(10, right - left - indent)),
                left + indent, y, 0xFF493D2D, false);
        graphics.m_280509_(left, y + 10, right, y + 11, 0x557D694E);
    }

    /**
     * Resolves a translation key with arguments to plain text right away.
     */
    private static String text(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /**
     * Saves the boxes first, then returns the live draft itself, not a copy, so changes made by
     * the caller reach the editor.
     */
    public QuestTaskConfig previewTask() {
        read();
        return draft;
    }

    /**
     * Empty until `drawDetailPreview` has recorded a frame larger than one pixel in each
     * direction.
     */
    public Optional<PreviewLayout> previewLayout() {
        if (previewFrameWidth <= 1 || previewFrameHeight <= 1) {
            return Optional.empty();
        }
        return Optional.of(new PreviewLayout(previewFrameX, previewFrameY, previewFrameWidth, previewFrameHeight));
    }

    /**
     * Releases the entity preview renderer's resources before the normal cleanup.
     */
    @Override
    public void m_7861_() {
        QuestEntityPreviewRenderer.release();
        super.m_7861_();
    }

    /**
     * Goes back to the parent without `read()` or `applyDraft`, so the same as Cancel.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    /**
     * The declaration order is the tab order. `navAt` and `drawNavigation` both index into
     * `values()`, and `m_6375_` maps a clicked index back with `values()`.
     */
    private enum Section {
        BASIC("screen.hunting_quest.editor.tab.basic"),
        TARGET("screen.hunting_quest.editor.tab.target"),
        DESTINATION("screen.hunting_quest.editor.tab.destination"),
        REWARD("screen.hunting_quest.editor.tab.reward"),
        REQUIREMENTS("screen.hunting_quest.editor.tab.requirements"),
        DIALOGUE("screen.hunting_quest.editor.tab.dialogue");

        private final String key;

        Section(String key) {
            this.key = key;
        }
    }

    private enum DialogueLanguage {
        ZH_CN("screen.hunting_quest.editor.dialogue.language.zh_cn"),
        EN_US("screen.hunting_quest.editor.dialogue.language.en_us");

        private final String key;

        DialogueLanguage(String key) {
            this.key = key;
        }
    }

    /**
     * The frame rectangle returned by `previewLayout()`, as doubles.
     */
    public record PreviewLayout(double x, double y, double width, double height) {
    }
}
