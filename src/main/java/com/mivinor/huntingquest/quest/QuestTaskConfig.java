/*
 * Holds one quest definition as public, JSON-friendly fields and turns them into game objects on
 * demand. Enum-like fields are stored as strings and read through lenient parse calls. Id fields
 * are read through validId, so bad text falls back to a fixed default instead of failing.
 * sanitize() rewrites the fields in place: it clamps numbers, trims text, fills null collections,
 * moves inline dialogue into per-phase entries and keeps one entry per phase. defaults() builds
 * the built-in quest list with the hunt, gather and presetEvent builders and then patches chosen
 * quests by id.
 */
package com.mivinor.huntingquest.quest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/**
 * Fields are public and unchecked until sanitize() runs, but the accessor methods parse with
 * fallbacks, so they give usable values even before that.
 */
public final class QuestTaskConfig {
    /**
     * Each new instance draws a fresh random id from newId(), so configs built with new get
     * distinct ids unless one is overwritten.
     */
    public String id = newId();
    /**
     * Clamped to at least 1 by sanitize(); rankLabel renders it as stars.
     */
    public int rank = 1;
    /**
     * Stored as an enum name string; questRole() parses it, and sanitize() writes back the parsed
     * name, so unrecognized text becomes whatever QuestRole.parse returns.
     */
    public String role = QuestRole.MAIN.name();
    public String listing = QuestListing.STANDARD.name();
    /**
     * The type also decides the fallback target id in targetId() and the targetCount cap in
     * sanitize().
     */
    public String type = QuestTasks.QuestType.HUNT.name();
    public String title = "";
    public String description = "";
    /**
     * Empty for editor-created quests. Built-in quests always use a translation key.
     */
    public String titleKey = "";
    /** Translation key for the description; the plain description is its fallback. */
    public String descriptionKey = "";

    /**
     * Read through dimensionId(), which substitutes the overworld when the text does not parse or
     * has an empty path.
     */
    public String dimension = "minecraft:overworld";
    public String biome = "minecraft:plains";
    /** Optional structure id such as minecraft:monument; empty when none. */
    public String structure = "";
    /**
     * PRESET_MAP is the mode that presetEvent pairs with presetMap. The three reference fields
     * below are only lowercased, restricted to letters, digits and _./:- and length-capped; they
     * are never resolved here.
     */
    public String destinationMode = QuestDestinationMode.RANDOM.name();
    public String presetMap = "";
    public String campPoint = "";
    public String targetPoint = "";
    /** An entity type id for hunt quests, an item id for gather quests. */
    public String target = "minecraft:zombie";
    /** Optional NBT for the target; empty when unused. */
    public String targetNbt = "";
    /**
     * sanitize() clamps this to 1-16 for hunt quests and to 1-64 for any other type.
     */
    public int targetCount = 1;
    /**
     * Clamped to 16-512 by sanitize().
     */
    public int targetDistance = 64;
    public String rewardItem = "minecraft:emerald";
    /**
     * Clamped to 0-64, so a reward of zero items is allowed.
     */
    public int rewardCount = 4;
    /**
     * Clamped to 0-100 by sanitize().
     */
    public int rewardExperience = 1;
    /** -1 allows every time of day; 0-23999 accepts a Minecraft day-time tick. */
    public int timeOfDay = -1;
    /** Optional mod id that must be loaded for this quest to be available. */
    public String requiredMod = "";
    /**
     * Only AND and OR survive sanitize(); any other text, null included, becomes AND.
     */
    public String requirementLogic = "AND";
    public List<QuestRequirementConfig> requirements = new ArrayList<>();
    /** Inline dialogue text, migrated into dialogueEntries when those are empty. */
    public QuestInlineDialogues dialogueText = new QuestInlineDialogues();
    /**
     * After sanitize() this holds at most one entry per dialogue phase, in the Phase enum's
     * declaration order.
     */
    public List<QuestTaskDialogueEntry> dialogueEntries = new ArrayList<>();
    /** Legacy dialogue links, still kept and sanitized. */
    @Deprecated public QuestDialogueLinks dialogues = new QuestDialogueLinks();
    /**
     * Set to true by the built-in builders; sanitize() leaves both this flag and enabled
     * unchanged.
     */
    public boolean builtIn;
    public boolean enabled = true;
    public long editedAt;

    /**
     * Serializes to JSON and parses it back with the shared Gson instance, so nested lists and
     * dialogue objects in the result are new instances rather than shared with this config.
     */
    public QuestTaskConfig copy() {
        return QuestTaskJson.GSON.fromJson(QuestTaskJson.GSON.toJson(this), QuestTaskConfig.class);
    }

    /**
     * Parses the stored string on every call with nothing cached, so a change to type takes effect
     * immediately.
     */
    public QuestTasks.QuestType questType() {
        return QuestTasks.QuestType.parse(type);
    }

    public QuestRole questRole() {
        return QuestRole.parse(role);
    }

    public QuestListing questListing() {
        return QuestListing.parse(listing);
    }

    public QuestDestinationMode questDestinationMode() {
        return QuestDestinationMode.parse(destinationMode);
    }

    /**
     * Falls back to plains when biome is null, blank or fails to parse.
     */
    public ResourceLocation biomeId() {
        return validId(biome, "minecraft:plains");
    }

    public ResourceLocation dimensionId() {
        return validId(dimension, "minecraft:overworld");
    }

    /**
     * Built from dimensionId(), so an invalid dimension string still yields the overworld's key.
     */
    public ResourceKey<Level> dimensionKey() {
        return ResourceKey.m_135785_(Registries.f_256858_, dimensionId());
    }

    /**
     * Unlike the other ids, this has no fallback. Blank text, or text whose parse returns null,
     * gives an empty Optional, and sanitize() then stores an empty string.
     */
    public Optional<ResourceLocation> structureId() {
        if (structure == null || structure.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(ResourceLocation.m_135820_(structure.trim()));
    }

    /**
     * A null or blank requiredMod means no mod is needed; otherwise ModList decides, so the answer
     * depends on the mods loaded at call time.
     */
    public boolean isAvailable() {
        return requiredMod == null || requiredMod.isBlank() || ModList.get().isLoaded(requiredMod);
    }

    /**
     * A non-blank titleKey wins and is passed together with title. Without a key, a blank title
     * gives the shared unnamed label instead of an empty component.
     */
    public Component titleComponent() {
        if (titleKey != null && !titleKey.isBlank()) {
            return Component.m_264568_(titleKey, title);
        }
        return title == null || title.isBlank()
                ? Component.m_237115_("screen.hunting_quest.editor.unnamed")
                : Component.m_237113_(title);
    }

    /**
     * Unlike the title, a missing key with a blank description still builds from the description
     * text itself and uses no placeholder.
     */
    public Component descriptionComponent() {
        return descriptionKey == null || descriptionKey.isBlank()
                ? Component.m_237113_(description)
                : Component.m_264568_(descriptionKey, description);
    }

    /**
     * The fallback depends on the quest type: a hunt quest with a bad target becomes
     * minecraft:zombie, and any other type becomes minecraft:apple.
     */
    public ResourceLocation targetId() {
        return validId(target, questType() == QuestTasks.QuestType.HUNT
                ? "minecraft:zombie" : "minecraft:apple");
    }

    public ResourceLocation rewardItemId() {
        return validId(rewardItem, "minecraft:emerald");
    }

    /**
     * Each parsed field is written back as the string form of its accessor's result. After this
     * call the stored strings already hold the fallbacks the accessors would otherwise substitute
     * on every read.
     */
    public void sanitize() {
        // Runs first and can replace a blank id with a freshly generated one.
        id = sanitizeId(id);
        rank = Math.max(1, rank);
        role = questRole().name();
        listing = questListing().name();
        type = questType().name();
        // The title is cut at 120 characters, the description at 2048 and both keys at 180;
        // limited() also trims surrounding whitespace.
        title = limited(title, 120, "");
        description = limited(description, 2048, "");
        titleKey = limited(titleKey, 180, "");
        descriptionKey = limited(descriptionKey, 180, "");
        dimension = dimensionId().toString();
        biome = biomeId().toString();
        // A structure that fails to parse is dropped to an empty string rather than replaced by a
        // default.
        structure = structureId().map(ResourceLocation::toString).orElse("");
        destinationMode = questDestinationMode().name();
        presetMap = sanitizeReference(presetMap, 160);
        campPoint = sanitizeReference(campPoint, 80);
        targetPoint = sanitizeReference(targetPoint, 80);
        target = targetId().toString();
        targetNbt = limited(targetNbt, 4096, "");
        // Example: a HUNT quest with targetCount 40 becomes 16, a GATHER quest with 40 stays 40,
        // and 0 becomes 1 for either type.
        targetCount = Math.max(1, Math.min(questType() == QuestTasks.QuestType.HUNT ? 16 : 64, targetCount));
        targetDistance = Math.max(16, Math.min(512, targetDistance));
        rewardItem = rewardItemId().toString();
        rewardCount = Math.max(0, Math.min(64, rewardCount));
        rewardExperience = Math.max(0, Math.min(100, rewardExperience));
        // Any negative value collapses to -1 (any time); for example, -5 becomes -1 and 30000
        // becomes 23999.
        timeOfDay = timeOfDay < 0 ? -1 : Math.min(23999, timeOfDay);
        // Trimmed and lowercased before isAvailable() passes it to ModList.
        requiredMod = requiredMod == null ? "" : requiredMod.trim().toLowerCase(Locale.ROOT);
        // Case-insensitive: "or" becomes OR, and anything else, including null, becomes AND.
        requirementLogic = "OR".equalsIgnoreCase(requirementLogic) ? "OR" : "AND";
        if (requirements == null) {
            requirements = new ArrayList<>();
        }
        // Nulls are removed before each remaining requirement sanitizes itself, so the forEach
        // never meets a null.
        requirements.removeIf(Objects::isNull);
        requirements.forEach(QuestRequirementConfig::sanitize);
        // The deprecated links get the same null guard and sanitize call as the newer dialogue
        // fields.
        if (dialogues == null) {
            dialogues = new QuestDialogueLinks();
        }
        dialogues.sanitize();
        if (dialogueText == null) {
            dialogueText = new QuestInlineDialogues();
        }
        dialogueText.sanitize();
        if (dialogueEntries == null) {
            dialogueEntries = new ArrayList<>();
        }
        // Inline text is migrated only when no entries exist, and is moved rather than copied:
        // left in dialogueText, it would come back each time the editor deletes every entry.
        // dialogueText has been null-guarded and sanitized by this point.
        if (dialogueEntries.isEmpty()) {
            migrateInlineDialogues();
            dialogueText = new QuestInlineDialogues();
        }
        // Nulls are removed before indexing, so each entry's sanitize receives its position in the
        // null-free list.
        dialogueEntries.removeIf(Objects::isNull);
        for (int i = 0; i < dialogueEntries.size(); i++) {
            dialogueEntries.get(i).sanitize(i);
        }
        // Deduplication runs last, so each entry's phase is read from its already sanitized state.
        normalizeDialoguePhases();
    }

    /**
     * Keeps one entry per phase and rebuilds the list. The first pass picks a winner per phase
     * with betterDialogue. The second pass writes the winners out in Phase declaration order and
     * sets each winner's id and phase to the phase id. Example: two entries for one phase with
     * priorities 1 and 3 leave only the priority 3 entry.
     */
    private void normalizeDialoguePhases() {
        EnumMap<QuestInlineDialogues.Phase, QuestTaskDialogueEntry> unique =
                new EnumMap<>(QuestInlineDialogues.Phase.class);
        for (QuestTaskDialogueEntry entry : dialogueEntries) {
            QuestInlineDialogues.Phase phase = entry.dialoguePhase();
            QuestTaskDialogueEntry current = unique.get(phase);
            // betterDialogue requires a strict improvement, so on a full tie the entry met earlier
            // in the list stays.
            if (current == null || betterDialogue(entry, current)) {
                unique.put(phase, entry);
            }
        }
        // A new list replaces the old one, so losing entries are discarded, not just reordered.
        dialogueEntries = new ArrayList<>();
        for (QuestInlineDialogues.Phase phase : QuestInlineDialogues.Phase.values()) {
            QuestTaskDialogueEntry entry = unique.get(phase);
            if (entry == null) {
                continue;
            }
            // Resetting the id to the phase id keeps ids unique, because at most one entry remains
            // per phase.
            entry.id = phase.id();
            entry.phase = phase.id();
            dialogueEntries.add(entry);
        }
    }

    /**
     * Ranks two entries of the same phase. Higher priority wins. On equal priority, an entry with
     * non-blank text beats one without. If still tied, strictly more translations wins, with a
     * null map counting as zero. Example: equal priorities, both with text, 2 translations against
     * 1, so the candidate wins.
     */
    private static boolean betterDialogue(QuestTaskDialogueEntry candidate,
                                          QuestTaskDialogueEntry current) {
        if (candidate.priority != current.priority) {
            return candidate.priority > current.priority;
        }
        boolean candidateHasText = candidate.text != null && !candidate.text.isBlank();
        boolean currentHasText = current.text != null && !current.text.isBlank();
        if (candidateHasText != currentHasText) {
            return candidateHasText;
        }
        // A candidate with a null translations map never wins at this step, even against a current
        // entry whose map is also null.
        return candidate.translations != null && candidate.translations.size()
                > (current.translations == null ? 0 : current.translations.size());
    }

    /**
     * Turns each non-empty phase of dialogueText into an entry whose id and phase are the phase
     * id. English is preferred as the entry text, with the Chinese text as its fallback, and each
     * non-blank language is also stored under its locale key.
     */
    private void migrateInlineDialogues() {
        for (QuestInlineDialogues.Phase phase : QuestInlineDialogues.Phase.values()) {
            QuestLocalizedText old = dialogueText.phase(phase);
            if (old == null || old.isEmpty()) {
                continue;
            }
            QuestTaskDialogueEntry entry = new QuestTaskDialogueEntry();
            entry.id = phase.id();
            entry.phase = phase.id();
            // Example: a blank enUs with a set zhCn gives the Chinese text here and a single zh_cn
            // translation.
            entry.text = old.enUs != null && !old.enUs.isBlank() ? old.enUs : old.zhCn;
            if (old.zhCn != null && !old.zhCn.isBlank()) {
                entry.translations.put("zh_cn", old.zhCn);
            }
            if (old.enUs != null && !old.enUs.isBlank()) {
                entry.translations.put("en_us", old.enUs);
            }
            dialogueEntries.add(entry);
        }
    }

    /**
     * Ranks 1 to 9 repeat the star string that many times; larger ranks pass a single star and the
     * number to the overflow key instead. Values below 1 display as rank 1. Example: rank 3 gives
     * three stars, and rank 12 gives one star plus 12.
     */
    public static String rankLabel(int rank) {
        int safeRank = Math.max(1, rank);
        // Resolved to a String at call time, so the label follows whatever translation is active
        // when it is called.
        String star = Component.m_237115_("label.hunting_quest.star").getString();
        return safeRank <= 9
                ? Component.m_237110_("label.hunting_quest.rank", star.repeat(safeRank)).getString()
                : Component.m_237110_("label.hunting_quest.rank_overflow", star, safeRank).getString();
    }

    /**
     * Builds a fresh list on each call, so callers may modify the result. The builders fill the
     * base fields, then the lookups below add mod requirements, structures and times of day by id.
     * A lookup whose id is not in the list changes nothing.
     */
    public static List<QuestTaskConfig> defaults() {
        List<QuestTaskConfig> tasks = new ArrayList<>();
        // hunt arguments after the role: dimension, biome, target, target count, reward item,
        // reward count, experience, target distance.
        tasks.add(hunt("r1_main_zombie", 1, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:plains", "minecraft:zombie", 3, "minecraft:iron_ingot", 8, 2, 64));
        tasks.add(hunt("r1_main_skeleton", 1, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:taiga", "minecraft:skeleton", 3, "minecraft:arrow", 24, 2, 64));
        tasks.add(hunt("r1_main_spider", 1, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:dark_forest", "minecraft:spider", 4, "minecraft:string", 16, 3, 64));
        tasks.add(hunt("r1_main_drowned", 1, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:river", "minecraft:drowned", 3, "minecraft:emerald", 6, 3, 64));
        tasks.add(hunt("r1_main_slime", 1, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:swamp", "minecraft:slime", 3, "minecraft:slime_ball", 12, 3, 64));
        // gather arguments after the rank: dimension, biome, item target, count, reward item,
        // reward count, experience; gather itself fixes the role and distance.
        tasks.add(gather("r1_side_wheat", 1,
                "minecraft:overworld", "minecraft:plains", "minecraft:wheat", 12, "minecraft:bread", 8, 2));
        tasks.add(gather("r1_side_apple", 1,
                "minecraft:overworld", "minecraft:forest", "minecraft:apple", 8, "minecraft:golden_apple", 1, 3));
        tasks.add(gather("r1_side_coal", 1,
                "minecraft:overworld", "minecraft:stony_peaks", "minecraft:coal", 16, "minecraft:torch", 32, 3));
        tasks.add(gather("r1_side_leather", 1,
                "minecraft:overworld", "minecraft:plains", "minecraft:leather", 8, "minecraft:emerald", 8, 3));
        tasks.add(hunt("r1_urgent_golem", 1, QuestRole.URGENT,
                "minecraft:overworld", "minecraft:desert", "minecraft:iron_golem", 1, "minecraft:emerald", 12, 5, 64));

        tasks.add(hunt("r2_main_ravager", 2, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:plains", "minecraft:pillager", 5, "minecraft:emerald", 24, 8, 72));
        tasks.add(hunt("r2_main_witch", 2, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:swamp", "minecraft:witch", 2, "minecraft:glowstone_dust", 16, 8, 72));
        tasks.add(hunt("r2_main_elder_guardian", 2, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:deep_ocean", "minecraft:elder_guardian", 1, "minecraft:prismarine_shard", 24, 10, 80));
        tasks.add(hunt("r2_main_hoglin", 2, QuestRole.MAIN,
                "minecraft:the_nether", "minecraft:crimson_forest", "minecraft:hoglin", 3, "minecraft:gold_ingot", 12, 10, 72));
        tasks.add(hunt("r2_main_shulker", 2, QuestRole.MAIN,
                "minecraft:the_end", "minecraft:end_highlands", "minecraft:shulker", 3, "minecraft:ender_pearl", 8, 12, 80));
        tasks.add(hunt("r2_side_evoker", 2, QuestRole.SIDE,
                "minecraft:overworld", "minecraft:dark_forest", "minecraft:evoker", 1, "minecraft:emerald", 32, 12, 72));
        tasks.add(hunt("r2_side_piglin_brute", 2, QuestRole.SIDE,
                "minecraft:the_nether", "minecraft:nether_wastes", "minecraft:piglin_brute", 2, "minecraft:ancient_debris", 1, 12, 72));
        tasks.add(gather("r2_side_guardian", 2,
                "minecraft:overworld", "minecraft:deep_ocean", "minecraft:prismarine_crystals", 16, "minecraft:sea_lantern", 8, 10));
        tasks.add(gather("r2_side_enderman", 2,
                "minecraft:the_end", "minecraft:end_highlands", "minecraft:chorus_fruit", 16, "minecraft:ender_pearl", 8, 10));
        tasks.add(hunt("r2_urgent_wither", 2, QuestRole.URGENT,
                "minecraft:the_nether", "minecraft:soul_sand_valley", "minecraft:wither", 1, "minecraft:nether_star", 1, 20, 96));

        tasks.add(hunt("r3_main_dragon", 3, QuestRole.MAIN,
                "minecraft:the_end", "minecraft:the_end", "minecraft:ender_dragon", 1, "minecraft:dragon_breath", 8, 40, 128));
        tasks.add(hunt("r3_main_warden", 3, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:deep_dark", "minecraft:warden", 1, "minecraft:sculk_catalyst", 4, 30, 96));
        tasks.add(hunt("r3_main_wither", 3, QuestRole.MAIN,
                "minecraft:the_nether", "minecraft:soul_sand_valley", "minecraft:wither", 1, "minecraft:nether_star", 2, 35, 112));
        tasks.add(hunt("r3_main_elder_guardian", 3, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:deep_ocean", "minecraft:elder_guardian", 3, "minecraft:heart_of_the_sea", 1, 30, 96));
        tasks.add(hunt("r3_main_evoker", 3, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:dark_forest", "minecraft:evoker", 4, "minecraft:totem_of_undying", 1, 28, 96));
        tasks.add(hunt("r3_side_wither", 3, QuestRole.SIDE,
                "minecraft:the_nether", "minecraft:soul_sand_valley", "minecraft:wither", 1, "minecraft:nether_star", 1, 32, 112));
        tasks.add(hunt("r3_side_dragon", 3, QuestRole.SIDE,
                "minecraft:the_end", "minecraft:the_end", "minecraft:ender_dragon", 1, "minecraft:ender_pearl", 32, 35, 128));
        tasks.add(hunt("r3_side_warden", 3, QuestRole.SIDE,
                "minecraft:overworld", "minecraft:deep_dark", "minecraft:warden", 2, "minecraft:echo_shard", 4, 30, 96));
        tasks.add(hunt("r3_side_guardian", 3, QuestRole.SIDE,
                "minecraft:overworld", "minecraft:deep_ocean", "minecraft:elder_guardian", 2, "minecraft:prismarine_shard", 64, 28, 96));
        tasks.add(hunt("r3_urgent_dragon", 3, QuestRole.URGENT,
                "minecraft:the_end", "minecraft:the_end", "minecraft:ender_dragon", 1, "minecraft:dragon_egg", 1, 64, 128));
        // These quests use ids outside the minecraft namespace; requireMod below ties them to a
        // required mod, so isAvailable() returns false when that mod is not loaded.
        tasks.add(hunt("mx_r3_main_ignathos", 3, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:stony_peaks",
                "monsterexpansion:ignathos", 1,
                "monsterexpansion:catalytic_ignition_crop", 1, 18, 112));
        tasks.add(hunt("mx_r3_main_rhyza", 3, QuestRole.MAIN,
                "minecraft:the_end", "minecraft:end_highlands",
                "monsterexpansion:rhyza", 1,
                "monsterexpansion:serrated_sharpclaw", 1, 24, 128));
        tasks.add(hunt("mx_r4_main_rakoth", 4, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:badlands",
                "monsterexpansion:rakoth", 1,
                "monsterexpansion:bedrock_core", 1, 34, 144));
        tasks.add(hunt("mx_r4_main_skrythe", 4, QuestRole.MAIN,
                "minecraft:overworld", "minecraft:plains",
                "monsterexpansion:skrythe", 1,
                "monsterexpansion:vocal_resonance_fold", 1, 36, 144));
        tasks.add(hunt("mx_r4_urgent_leivekilth", 4, QuestRole.URGENT,
                "minecraft:overworld", "minecraft:frozen_ocean",
                "monsterexpansion:leivekilth", 1,
                "monsterexpansion:deepfreeze_gland", 1, 48, 160));
        // presetEvent arguments: id, rank, preset map id, target, count, reward item, reward
        // count, experience.
        tasks.add(presetEvent("event_ancient_forest", 1, "ancient_forest",
                "minecraft:zombie", 6, "minecraft:emerald", 12, 6));
        tasks.add(presetEvent("event_sunscorched_gorge", 2, "sunscorched_gorge",
                "minecraft:ravager", 1, "minecraft:emerald", 32, 16));
        tasks.add(presetEvent("event_frostfang_highlands", 2, "frostfang_highlands",
                "minecraft:stray", 8, "minecraft:diamond", 3, 16));
        tasks.add(presetEvent("event_ashen_caldera", 3, "ashen_caldera",
                "minecraft:wither", 1, "minecraft:nether_star", 2, 36));
        // Sets requiredMod on every matching task, not just on the first match.
        requireMod(tasks, "monsterexpansion",
                "mx_r3_main_ignathos", "mx_r3_main_rhyza", "mx_r4_main_rakoth",
                "mx_r4_main_skrythe", "mx_r4_urgent_leivekilth");
        assignStructure(tasks, "r2_main_ravager", "minecraft:pillager_outpost");
        assignStructure(tasks, "r2_main_elder_guardian", "minecraft:monument");
        assignStructure(tasks, "r2_main_shulker", "minecraft:end_city");
        assignStructure(tasks, "r2_side_evoker", "minecraft:mansion");
        assignStructure(tasks, "r2_side_piglin_brute", "minecraft:bastion_remnant");
        assignStructure(tasks, "r2_side_guardian", "minecraft:monument");
        assignStructure(tasks, "r3_main_elder_guardian", "minecraft:monument");
        assignStructure(tasks, "r3_main_evoker", "minecraft:mansion");
        assignStructure(tasks, "r3_side_guardian", "minecraft:monument");
        // Each of these four quests gets the fixed day-time tick 18000 instead of -1 (any time).
        assignTime(tasks, "r1_main_zombie", 18000);
        assignTime(tasks, "r1_main_skeleton", 18000);
        assignTime(tasks, "r1_main_spider", 18000);
        assignTime(tasks, "r1_main_drowned", 18000);
        // Runs after every other pass and rewrites only the target and count of r2_main_ravager.
        reviseOutpostTask(tasks);
        return tasks;
    }

    /**
     * Sets the structure only on the first task with this id; any later task with the same id
     * keeps its own.
     */
    private static void assignStructure(List<QuestTaskConfig> tasks, String taskId, String structureId) {
        tasks.stream()
                .filter(task -> task.id.equals(taskId))
                .findFirst()
                .ifPresent(task -> task.structure = structureId);
    }

    private static void assignTime(List<QuestTaskConfig> tasks, String taskId, int timeOfDay) {
        tasks.stream().filter(task -> task.id.equals(taskId)).findFirst()
                .ifPresent(task -> task.timeOfDay = timeOfDay);
    }

    /**
     * Set.of throws if taskIds contains a duplicate or a null.
     */
    private static void requireMod(List<QuestTaskConfig> tasks, String modId, String... taskIds) {
        Set<String> requiredIds = Set.of(taskIds);
        tasks.stream().filter(task -> requiredIds.contains(task.id))
                .forEach(task -> task.requiredMod = modId);
    }

    private static void reviseOutpostTask(List<QuestTaskConfig> tasks) {
        tasks.stream().filter(task -> task.id.equals("r2_main_ravager"))
                .findFirst()
                .ifPresent(task -> {
                    task.target = "minecraft:pillager";
                    task.targetCount = 5;
                });
    }

    /**
     * Base builder for every built-in quest. It clears the plain title and description and derives
     * both translation keys from the id; for example, r1_main_zombie gives
     * task.hunting_quest.builtin.r1_main_zombie.title. Listing and destination mode keep their
     * field defaults.
     */
    private static QuestTaskConfig hunt(String id, int rank, QuestRole role, String dimension, String biome,
                                        String target, int targetCount, String reward, int rewardCount,
                                        int experience, int distance) {
        QuestTaskConfig task = new QuestTaskConfig();
        task.id = id;
        task.rank = rank;
        task.role = role.name();
        task.type = QuestTasks.QuestType.HUNT.name();
        task.title = "";
        task.description = "";
        task.titleKey = "task.hunting_quest.builtin." + id + ".title";
        task.descriptionKey = "task.hunting_quest.builtin." + id + ".description";
        task.dimension = dimension;
        task.biome = biome;
        task.target = target;
        task.targetCount = targetCount;
        task.targetDistance = distance;
        task.rewardItem = reward;
        task.rewardCount = rewardCount;
        task.rewardExperience = experience;
        task.builtIn = true;
        return task;
    }

    /**
     * Reuses hunt with role SIDE and distance 64, then switches the type to GATHER, so gather
     * quests get the same key scheme and builtIn flag.
     */
    private static QuestTaskConfig gather(String id, int rank, String dimension, String biome, String target,
                                          int targetCount, String reward, int rewardCount, int experience) {
        QuestTaskConfig task = hunt(id, rank, QuestRole.SIDE, dimension, biome, target, targetCount,
                reward, rewardCount, experience, 64);
        task.type = QuestTasks.QuestType.GATHER.name();
        return task;
    }

    /**
     * Event quests get the dimension hunting_quest:quest_map_<mapId>, biome plains, distance 96,
     * listing EVENT, destination PRESET_MAP and one RANK_AT_LEAST requirement whose value is the
     * quest's own rank. Example: rank 2 with map frostfang_highlands gives dimension
     * hunting_quest:quest_map_frostfang_highlands and requirement value "2".
     */
    private static QuestTaskConfig presetEvent(String id, int rank, String mapId, String target,
                                               int targetCount, String reward, int rewardCount,
                                               int experience) {
        QuestTaskConfig task = hunt(id, rank, QuestRole.SIDE, "hunting_quest:quest_map_" + mapId,
                "minecraft:plains", target, targetCount, reward, rewardCount, experience, 96);
        task.listing = QuestListing.EVENT.name();
        task.destinationMode = QuestDestinationMode.PRESET_MAP.name();
        task.presetMap = mapId;
        QuestRequirementConfig requirement = new QuestRequirementConfig();
        requirement.type = QuestRequirementType.RANK_AT_LEAST.name();
        requirement.value = Integer.toString(rank);
        // Wrapped in an ArrayList because List.of is immutable, and sanitize() calls removeIf on
        // this list.
        task.requirements = new ArrayList<>(List.of(requirement));
        return task;
    }

    /**
     * Takes the first 12 hex digits of a random UUID with the dashes removed, giving an
     * 18-character id of the form quest_ plus those digits, which already meets sanitizeId's
     * character rule.
     */
    public static String newId() {
        return "quest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Null or blank input gets a new random id. Otherwise the text is lowercased, and every
     * character outside a-z, 0-9 and _.- becomes an underscore before trimming and the
     * 80-character cap; for example, " Boss Hunt!" becomes "_boss_hunt_".
     */
    private static String sanitizeId(String value) {
        if (value == null || value.isBlank()) {
            return newId();
        }
        String result = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return result.isBlank() ? newId() : limited(result, 80, newId());
    }

    /**
     * Null gives the fallback. Other text is trimmed, a blank result is replaced only by a
     * non-blank fallback, and the result is cut to max characters. Example: "  abcdef " with max 3
     * gives "abc".
     */
    private static String limited(String value, int max, String fallback) {
        String result = value == null ? fallback : value.trim();
        if (result.isBlank() && !fallback.isBlank()) {
            result = fallback;
        }
        return result.length() <= max ? result : result.substring(0, max);
    }

    /**
     * Works like sanitizeId but also allows ':' and '/', maps null to an empty string and never
     * falls back. Example: "Camp A" becomes "camp_a".
     */
    private static String sanitizeReference(String value, int max) {
        String result = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        result = result.replaceAll("[^a-z0-9_./:-]", "_");
        return result.length() <= max ? result : result.substring(0, max);
    }

    /**
     * Null is parsed as an empty string. The fallback is used when parsing returns null or an
     * empty path, as a blank value gives, so every fallback passed here must itself be a valid id.
     */
    private static ResourceLocation validId(String value, String fallback) {
        ResourceLocation id = ResourceLocation.m_135820_(value == null ? "" : value.trim());
        return id == null || id.m_135815_().isEmpty() ? ResourceLocation.m_135820_(fallback) : id;
    }
}
