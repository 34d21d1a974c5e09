/*
 * Tracks dialogue shown to each player on the quest board and turns quest task phases into
 * on-screen notices or queued dialogue. A board dialogue is remembered per player, and only a
 * matching, unexpired acknowledge completes it and then sends the next pending one or opens the
 * quest board. Task phases use a matching inline entry on the task, then the task's legacy inline
 * text, then a linked dialogue id, then a fallback category. Queued inline dialogues are stored as
 * synthetic ids and rebuilt by resolve when they come up. Completing a dialogue marks it seen,
 * removes it from the pending queue and applies its effects.
 */
package com.mivinor.huntingquest.dialogue;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.block.GuildCoreBlock;
import com.mivinor.huntingquest.network.QuestDialoguePacket;
import com.mivinor.huntingquest.network.QuestNoticePacket;
import com.mivinor.huntingquest.quest.QuestInlineDialogues;
import com.mivinor.huntingquest.quest.QuestProgression;
import com.mivinor.huntingquest.quest.QuestRequirements;
import com.mivinor.huntingquest.quest.QuestTaskConfig;
import com.mivinor.huntingquest.quest.QuestTaskDialogueEntry;
import com.mivinor.huntingquest.quest.QuestTaskStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class DialogueRuntime {
    /**
     * Marks ids built from a task's inline dialogue, in the form prefix, task id, slash, phase id,
     * for example "task_inline/wolf_hunt/completed".
     */
    private static final String INLINE_PREFIX = "task_inline/";
    /**
     * Added to the counter from m_129921_() to set a presentation's expiry; a later acknowledge is
     * ignored.
     */
    private static final int PRESENTATION_TIMEOUT_TICKS = 12000; // ten minutes
    /**
     * Holds at most one presentation per player key, kept only in memory; a new one replaces the
     * old, and acknowledge removes it whether or not it matches.
     */
    private static final Map<UUID, Presentation> PRESENTED = new HashMap<>();

    private DialogueRuntime() {
    }

    /**
     * A null dialogue returns early and leaves any earlier presentation in place.
     */
    public static void rememberBoardDialogue(ServerPlayer player, DialogueConfig dialogue) {
        if (dialogue == null) return;
        PRESENTED.put(player.m_20148_(), new Presentation(dialogue.id, player.f_8924_.m_129921_() + PRESENTATION_TIMEOUT_TICKS));
    }

    /**
     * When no CHAT dialogue qualifies, an empty board dialogue is sent and nothing is remembered,
     * so a later acknowledge finds no presentation and does nothing.
     */
    public static void requestChat(ServerPlayer player) {
        DialogueConfig dialogue = DialogueStore.select(player, DialogueCategory.CHAT, "", QuestTaskStore.get().gameplayTasks()).orElse(null);
        if (dialogue == null) {
            sendBoardDialogue(player, null);
            return;
        }
        rememberBoardDialogue(player, dialogue);
        sendBoardDialogue(player, dialogue);
    }

    /**
     * A mismatched id or an expired presentation only discards the entry, with nothing completed
     * or sent. On a match the entry is removed first, then the dialogue is completed, so it leaves
     * the pending queue before nextPending looks for the next one.
     */
    public static void acknowledge(ServerPlayer player, String dialogueId) {
        Presentation presentation = PRESENTED.get(player.m_20148_());
        if (presentation == null || presentation.expiresAtTick < player.f_8924_.m_129921_() || !presentation.dialogueId.equals(dialogueId)) {
            PRESENTED.remove(player.m_20148_());
            return;
        }
        PRESENTED.remove(player.m_20148_());
        // resolve checks requirements and the seen state again here, so a dialogue that no longer
        // qualifies gets no effects and stays pending.
        resolve(player, dialogueId).ifPresent(dialogue -> complete(player, dialogue));
        Optional<DialogueConfig> next = nextPending(player);
        if (next.isPresent()) {
            DialogueConfig dialogue = next.get();
            rememberBoardDialogue(player, dialogue);
            sendBoardDialogue(player, dialogue);
        } else {
            GuildCoreBlock.openQuestBoard(player);
        }
    }

    public static void showQuestOverlay(ServerPlayer player, String dialogueId) {
        showQuestOverlay(player, dialogueId, DialogueCategory.QUEST_ACCEPTED);
    }

    /**
     * A linked dialogue wins over the fallback category. The notice is sent and the dialogue
     * completed at once, with no acknowledge step.
     */
    public static void showQuestOverlay(ServerPlayer player, String dialogueId, DialogueCategory fallback) {
        select(player, dialogueId, fallback).ifPresent(dialogue -> {
            HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new QuestNoticePacket(
                    dialogue.speakerComponent(), dialogue.textComponent(), 6, 100, 10));
            complete(player, dialogue);
        });
    }

    /**
     * On the inline path the text is sent under the receptionist speaker, but nothing is marked
     * seen or consumed and no effects run; entry effects go through completeTaskDialogue. With
     * blank inline text, the legacy linked id is used instead.
     */
    public static void showTaskOverlay(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase, DialogueCategory fallback) {
        String text = inlineText(player, task, phase);
        if (text.isBlank()) {
            showQuestOverlay(player, legacyId(task, phase), fallback);
            return;
        }
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new QuestNoticePacket(
                Component.m_237115_("dialogue.hunting_quest.guild_receptionist"),
                Component.m_237113_(text), 6, 100, 10));
    }

    /**
     * Only the id is stored, so text and requirements are checked again when resolve runs at
     * display time.
     */
    public static void queue(ServerPlayer player, String dialogueId, DialogueCategory fallback) {
        select(player, dialogueId, fallback).ifPresent(dialogue -> QuestProgression.queueDialogue(player, dialogue.id));
    }

    /**
     * Queues the synthetic inline id, not the text, so resolve picks the entry when the dialogue
     * is shown.
     */
    public static void queueTask(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase, DialogueCategory fallback) {
        if (!inlineText(player, task, phase).isBlank()) {
            QuestProgression.queueDialogue(player, inlineId(task, phase));
            return;
        }
        queue(player, legacyId(task, phase), fallback);
    }

    /**
     * Inline ids that no longer resolve are removed from the queue, while other unresolved ids
     * stay queued for later. The highest priority wins and ties go to the smaller id: priorities
     * 100 "b", 100 "a" and 50 "c" give "a".
     */
    public static Optional<DialogueConfig> nextPending(ServerPlayer player) {
        List<DialogueConfig> resolved = new ArrayList<>();
        for (String id : QuestProgression.pendingDialogues(player)) {
            DialogueConfig dialogue = resolve(player, id).orElse(null);
            if (dialogue != null) {
                resolved.add(dialogue);
            } else if (id.startsWith(INLINE_PREFIX)) {
                QuestProgression.consumeDialogue(player, id);
            }
        }
        return resolved.stream()
                .sorted(Comparator.comparingInt((DialogueConfig dialogue) -> dialogue.priority).reversed()
                        .thenComparing(dialogue -> dialogue.id))
                .findFirst();
    }

    /**
     * A blank or unknown linked id, or one whose requirements or seen state fail, falls through to
     * the fallback category.
     */
    private static Optional<DialogueConfig> select(ServerPlayer player, String dialogueId, DialogueCategory fallback) {
        Optional<DialogueConfig> linked = DialogueStore.selectLinked(player, dialogueId);
        return linked.isPresent() ? linked : DialogueStore.select(player, fallback, "", QuestTaskStore.get().gameplayTasks());
    }

    /**
     * Builds a one-line DialogueConfig for inline ids and looks every other id up in the store.
     * For "task_inline/a/b/completed" the reference is "a/b/completed" and the last slash splits
     * it into task id "a/b" and phase text "completed".
     */
    private static Optional<DialogueConfig> resolve(ServerPlayer player, String dialogueId) {
        if (dialogueId != null && dialogueId.startsWith(INLINE_PREFIX)) {
            String reference = dialogueId.substring(INLINE_PREFIX.length());
            int separator = reference.lastIndexOf('/');
            // Rejects an empty task id ("task_inline//x") or an empty phase ("task_inline/x/").
            if (separator <= 0 || separator >= reference.length() - 1) return Optional.empty();
            String taskId = reference.substring(0, separator);
            QuestInlineDialogues.Phase phase = QuestInlineDialogues.Phase.parse(reference.substring(separator + 1));
            if (phase == null) return Optional.empty();
            // If no task has this id, task is null, selectedEntry is empty and the legacy text is
            // "", so the result is empty.
            QuestTaskConfig task = QuestTaskStore.get().tasks().stream()
                    .filter(candidate -> candidate.id.equals(taskId))
                    .findFirst()
                    .orElse(null);
            QuestTaskDialogueEntry entry = selectedEntry(player, task, phase).orElse(null);
            String text = entry == null ? legacyInlineText(player, task, phase) : entry.forPlayer(player);
            if (text.isBlank()) return Optional.empty();
            DialogueConfig dialogue = new DialogueConfig();
            dialogue.id = dialogueId;
            dialogue.category = category(phase).name();
            dialogue.speakerKey = "dialogue.hunting_quest.guild_receptionist";
            dialogue.lines = List.of(text);
            // Legacy text has no entry, so it gets priority 100 and no effects.
            dialogue.priority = entry == null ? 100 : entry.priority;
            dialogue.effects = entry == null ? List.of() : new ArrayList<>(entry.effects);
            dialogue.sanitize();
            return Optional.of(dialogue);
        }
        return DialogueStore.selectLinked(player, dialogueId);
    }

    /**
     * Returns "" for a null task or phase. A matching entry's text comes first, then the task's
     * legacy phase text.
     */
    private static String inlineText(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        if (task == null || phase == null) return "";
        String selected = selectedEntry(player, task, phase).map(entry -> entry.forPlayer(player)).orElse("");
        if (!selected.isBlank()) return selected;
        return legacyInlineText(player, task, phase);
    }

    private static String legacyInlineText(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        return task == null || phase == null || task.dialogueText == null ? ""
                : task.dialogueText.phase(phase).forPlayer(player);
    }

    /**
     * Keeps only entries for this phase whose requirements match and whose text for this player is
     * not blank, and takes the highest priority. The sort is stable, so tied entries keep their
     * list order.
     */
    private static Optional<QuestTaskDialogueEntry> selectedEntry(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        if (task == null || phase == null || task.dialogueEntries == null) return Optional.empty();
        return task.dialogueEntries.stream()
                .filter(entry -> entry.dialoguePhase() == phase)
                .filter(entry -> QuestRequirements.matches(player, entry.requirements, entry.requirementLogic))
                .filter(entry -> !entry.forPlayer(player).isBlank())
                .sorted(Comparator.comparingInt((QuestTaskDialogueEntry entry) -> entry.priority).reversed())
                .findFirst();
    }

    public static String taskText(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        return inlineText(player, task, phase);
    }

    /**
     * Picks the same entry as inlineText, but keeps the entry's own component instead of
     * flattening it to plain text.
     */
    public static Component taskComponent(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        QuestTaskDialogueEntry entry = selectedEntry(player, task, phase).orElse(null);
        if (entry != null) return entry.textComponent(player);
        return Component.m_237113_(legacyInlineText(player, task, phase));
    }

    /**
     * Nothing is applied when no entry qualifies. The id holds the entry id as well as the task
     * and phase, so applyOnce sees a different id for each entry.
     */
    public static void completeTaskDialogue(ServerPlayer player, QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        selectedEntry(player, task, phase).ifPresent(entry -> {
            DialogueConfig dialogue = new DialogueConfig();
            dialogue.id = inlineId(task, phase) + "/" + entry.id;
            dialogue.effects = new ArrayList<>(entry.effects);
            dialogue.sanitize();
            DialogueEffects.applyOnce(player, dialogue);
        });
    }

    private static String inlineId(QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        return INLINE_PREFIX + task.id + "/" + phase.id();
    }

    /**
     * BEFORE_START reads the accepted link. A null task or null links give "", which selectLinked
     * treats as no link.
     */
    private static String legacyId(QuestTaskConfig task, QuestInlineDialogues.Phase phase) {
        if (task == null || task.dialogues == null) return "";
        return switch (phase) {
            case UNLOCKED -> task.dialogues.unlocked;
            case BEFORE_START -> task.dialogues.accepted;
            case COMPLETED -> task.dialogues.completed;
            case FAILED -> task.dialogues.failed;
        };
    }

    /**
     * Uses the same phase pairing as legacyId, so inline and linked dialogue for a phase share a
     * category.
     */
    private static DialogueCategory category(QuestInlineDialogues.Phase phase) {
        return switch (phase) {
            case UNLOCKED -> DialogueCategory.EVENT_UNLOCKED;
            case BEFORE_START -> DialogueCategory.QUEST_ACCEPTED;
            case COMPLETED -> DialogueCategory.QUEST_COMPLETED;
            case FAILED -> DialogueCategory.QUEST_FAILED;
        };
    }

    /**
     * A null dialogue sends an empty id with empty speaker and text components.
     */
    private static void sendBoardDialogue(ServerPlayer player, DialogueConfig dialogue) {
        HuntingQuest.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), dialogue == null
                ? new QuestDialoguePacket("", Component.m_237119_(), Component.m_237119_())
                : new QuestDialoguePacket(dialogue.id, dialogue.speakerComponent(), dialogue.textComponent()));
    }

    /**
     * Marks the dialogue seen (markSeen does so only for once dialogues), removes its id from the
     * pending queue, then applies its effects.
     */
    private static void complete(ServerPlayer player, DialogueConfig dialogue) {
        DialogueStore.markSeen(player, dialogue);
        QuestProgression.consumeDialogue(player, dialogue.id);
        DialogueEffects.applyOnce(player, dialogue);
    }

    /**
     * expiresAtTick is absolute, comparable with the counter read in acknowledge.
     */
    private record Presentation(String dialogueId, int expiresAtTick) {
    }
}
