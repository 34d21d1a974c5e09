/*
 * Runs a client-side quest board whose markup lives in an AUI document, which this code reaches
 * only through reflection. A server packet calls prepare to store tasks, progress and dialogue,
 * and to open a 100-tick bind window. clientTick then watches for the AUI container screen, links
 * its document, attaches click listeners once per document, and shows either the root view or the
 * pending dialogue. Navigation moves between four views: root, rank list, quest list and message;
 * goBack steps up one level. Row slides and the confirmation stamp advance once per tick and block
 * other clicks until they finish. All state is static and shared by the tick handler, the click
 * callbacks and the preview readers.
 */
package com.mivinor.huntingquest.client;

import com.mivinor.huntingquest.HuntingQuest;
import com.mivinor.huntingquest.network.RequestDialoguePacket;
import com.mivinor.huntingquest.network.StartQuestPacket;
import com.mivinor.huntingquest.quest.QuestRole;
import com.mivinor.huntingquest.quest.QuestTaskConfig;
import com.mivinor.huntingquest.quest.QuestTasks;
import com.mivinor.huntingquest.quest.QuestTasks.QuestTaskDefinition;
import com.mivinor.huntingquest.quest.QuestTasks.QuestType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered for client-side events only, so clientTick receives client ticks.
 */
@Mod.EventBusSubscriber(modid = "hunting_quest", value = Dist.CLIENT)
public final class QuestBoardAuiClient {
    /**
     * Container ids switched by activateView, which gives exactly one of them the active-view
     * class.
     */
    private static final String[] VIEW_IDS = {"root-view", "rank-view", "quest-view", "message-view"};
    /**
     * acceptTask sets this and tickConfirmedTask decrements it before testing, so with 8 the
     * StartQuestPacket goes out on the eighth end-phase tick after the click.
     */
    private static final int CONFIRM_STAMP_TICKS = 8;
    /**
     * Number of ticks a row slide lasts, measured in calls to tickSelectedRowSlide.
     */
    private static final int SELECT_SLIDE_TICKS = 6;
    /**
     * Left margin in pixels that a sliding row reaches when its slide ends.
     */
    private static final double SELECT_SLIDE_DISTANCE = 5.0;

    /**
     * AUI container screen seen on the last tick it was open; bindActions reads its document and
     * ownsQuestBoardScreen claims it directly.
     */
    private static Screen pendingScreen;
    private static boolean pendingGroupMode;
    private static String pendingDialogueSpeaker = "";
    private static String pendingDialogueText = "";
    private static String pendingDialogueId = "";
    /**
     * Ticks in which an unlinked AUI screen is still claimed. prepare sets it to 100 and a
     * successful bind sets it to 0. clientTick counts it down only while no AUI container screen
     * is open.
     */
    private static int bindTicks;
    /**
     * Document the listeners were attached to; comparing against it keeps listeners from being
     * added a second time on later ticks.
     */
    private static Object boundDocument;
    /**
     * A value of -1 means no size has been applied yet, so the next syncViewport always writes the
     * frame size.
     */
    private static int boundViewportWidth = -1;
    private static int boundViewportHeight = -1;
    private static BoardView currentView = BoardView.ROOT;
    private static QuestRole currentSection = QuestRole.MAIN;
    private static int currentRank = 1;
    /**
     * Tasks in the displayed order; an index here matches the suffix of questRowId, and the click
     * callbacks capture that index.
     */
    private static List<QuestTaskDefinition> currentQuestRows = List.of();
    private static QuestTaskDefinition selectedQuestTask;
    /**
     * Task waiting for its stamp delay to end; while it is non-null, selecting, sliding, going
     * back and accepting are all ignored.
     */
    private static QuestTaskDefinition pendingConfirmedTask;
    private static int confirmStampTicks;
    /**
     * Id of the row being animated; while it is non-null, new slides, selection, back and accept
     * are ignored.
     */
    private static String slidingRowId;
    private static int selectSlideTick;
    /**
     * Runs once when the current slide ends; it is null for the highlight slide that selectQuest
     * starts.
     */
    private static Runnable slideCompletionAction;

    private QuestBoardAuiClient() {
    }

    /**
     * Only the AUI container screen class qualifies. Such a screen is claimed if it is the one
     * seen last tick, if its linked document already holds main-quest-button, or, failing both,
     * while the bind window is still open.
     */
    static boolean ownsQuestBoardScreen(Screen screen) {
        if (screen == null || !screen.getClass().getName().equals("com.sighs.apricityui.instance.ApricityContainerScreen")) {
            return false;
        }
        if (screen == pendingScreen) {
            return true;
        }

        try {
            Object document = screen.getClass().getMethod("getLinkedDocument").invoke(screen);
            if (document != null && element(document, "main-quest-button") != null) {
                return true;
            }
        } catch (ReflectiveOperationException ignored) {
            // A not-yet-linked AUI container screen is not an error during the early bind window.
        }
        // During the bind window any AUI container screen counts as the board, even one whose
        // document is not linked yet.
        return bindTicks > 0;
    }

    /**
     * Clears all navigation, animation and binding state and stores the data the next bound
     * document will show. Null strings become empty so later isBlank checks need no null test.
     * Clearing pendingScreen and boundDocument makes the next document seen count as new.
     */
    public static void prepare(boolean groupMode, List<QuestTaskConfig> tasks, int unlockedRank,
                               String completedTasks, String dialogueId, String dialogueSpeaker,
                               String dialogueText) {
        pendingScreen = null;
        pendingGroupMode = groupMode;
        pendingDialogueSpeaker = dialogueSpeaker == null ? "" : dialogueSpeaker;
        pendingDialogueText = dialogueText == null ? "" : dialogueText;
        pendingDialogueId = dialogueId == null ? "" : dialogueId;
        QuestTasks.setClientTasks(tasks);
        QuestTasks.setClientProgress(unlockedRank, completedTasks);
        // Opens the bind window; if no AUI screen shows up, clientTick logs a timeout once this
        // count reaches 0.
        bindTicks = 100;
        boundDocument = null;
        boundViewportWidth = -1;
        boundViewportHeight = -1;
        currentView = BoardView.ROOT;
        currentSection = QuestRole.MAIN;
        currentRank = 1;
        currentQuestRows = List.of();
        selectedQuestTask = null;
        pendingConfirmedTask = null;
        confirmStampTicks = 0;
        slidingRowId = null;
        selectSlideTick = 0;
        slideCompletionAction = null;
        HuntingQuest.LOGGER.info("Received AUI quest board preparation packet");
    }

    /**
     * Stores the dialogue and, if a board is bound, shows it at once. Blank text shows the generic
     * chat message instead, and showMessage clears the id, so that dialogue is never acknowledged.
     */
    public static void receiveDialogue(String dialogueId, String speaker, String dialogue) {
        pendingDialogueId = dialogueId == null ? "" : dialogueId;
        pendingDialogueSpeaker = speaker == null ? "" : speaker;
        pendingDialogueText = dialogue == null ? "" : dialogue;
        if (boundDocument == null) {
            return;
        }
        if (pendingDialogueText.isBlank()) {
            showMessage(boundDocument, text("aui.hunting_quest.chat_message"));
        } else {
            showDialogue(boundDocument, pendingDialogueSpeaker, pendingDialogueText);
        }
    }

    /**
     * Works only in the END phase. While an AUI screen is open it records the screen, tries to
     * bind, and advances the slide and then the stamp. Otherwise it cancels the animations and the
     * stamp and counts down the bind window.
     */
    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Screen currentScreen = Minecraft.m_91087_().f_91080_;
        if (currentScreen != null
                && currentScreen.getClass().getName().equals("com.sighs.apricityui.instance.ApricityContainerScreen")) {
            pendingScreen = currentScreen;
            bindActions();
            tickSelectedRowSlide();
            tickConfirmedTask();
            return;
        }
        // Closing the screen while the stamp is pending drops the task, so no StartQuestPacket is
        // sent for it.
        pendingConfirmedTask = null;
        confirmStampTicks = 0;
        slidingRowId = null;
        selectSlideTick = 0;
        slideCompletionAction = null;
        // Decrements only a positive count, so the timeout error is logged once, on the tick the
        // count reaches 0.
        if (bindTicks > 0 && --bindTicks == 0) {
            HuntingQuest.LOGGER.error("Timed out waiting for the AUI quest board screen");
        }
        // A successful bind already set the count to 0, so the first tick with no AUI screen open
        // releases the preview and forgets the document; the next prepare then starts from
        // scratch.
        if (bindTicks == 0) {
            if (boundDocument != null) {
                QuestEntityPreviewRenderer.release();
                selectedQuestTask = null;
            }
            boundDocument = null;
            boundViewportWidth = -1;
            boundViewportHeight = -1;
        }
    }

    /**
     * Ease-out cubic slide. For example, at tick 3 of 6 progress is 0.5, eased progress is 1 -
     * 0.5³ = 0.875, and the offset is 5 × 0.875 = 4.375, which is stored as 4.38px. At tick 6 the
     * offset is 5.0px and the slide ends.
     */
    private static void tickSelectedRowSlide() {
        if (slidingRowId == null || boundDocument == null) {
            return;
        }
        selectSlideTick++;
        double progress = Math.min(1.0, selectSlideTick / (double) SELECT_SLIDE_TICKS);
        double easedProgress = 1.0 - Math.pow(1.0 - progress, 3.0);
        // Rounds the offset to two decimals so the style string stays short.
        double offset = Math.round(SELECT_SLIDE_DISTANCE * easedProgress * 100.0) / 100.0;
        setAttributeQuiet(boundDocument, slidingRowId, "style", "margin-left:" + offset + "px;");
        if (progress >= 1.0) {
            // The state is cleared before the completion runs because that action may start a new
            // slide or call hideDetail. slideRow would refuse while slidingRowId is still set.
            Runnable completionAction = slideCompletionAction;
            slidingRowId = null;
            selectSlideTick = 0;
            slideCompletionAction = null;
            if (completionAction != null) {
                completionAction.run();
            }
        }
    }

    /**
     * Ignored while another slide or the stamp is pending, so extra clicks are dropped rather than
     * queued. It only resets the margin and records the slide; tickSelectedRowSlide moves the row
     * on later ticks.
     */
    private static void slideRow(Object document, String rowId, Runnable completionAction) {
        if (slidingRowId != null || pendingConfirmedTask != null) {
            return;
        }
        setAttributeQuiet(document, rowId, "style", "margin-left:0px;");
        slidingRowId = rowId;
        selectSlideTick = 0;
        slideCompletionAction = completionAction;
    }

    /**
     * Runs only while a task is pending, and returns until the decremented count reaches 0. The
     * pending task is cleared before sending, so the packet goes out once.
     */
    private static void tickConfirmedTask() {
        if (pendingConfirmedTask == null || --confirmStampTicks > 0) {
            return;
        }
        QuestTaskDefinition task = pendingConfirmedTask;
        pendingConfirmedTask = null;
        confirmStampTicks = 0;
        HuntingQuest.CHANNEL.sendToServer(new StartQuestPacket(task.id()));
        HuntingQuest.LOGGER.info("Sent StartQuestPacket for task {} after confirmation stamp", task.id());
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * Returns quietly until the linked document exists and contains main-quest-button. The
     * viewport is checked on every tick, and forced for a new document, but listeners and the
     * initial view are set up only once per document.
     */
    private static void bindActions() {
        if (pendingScreen == null) {
            return;
        }

        try {
            Object document = pendingScreen.getClass().getMethod("getLinkedDocument").invoke(pendingScreen);
            if (document == null || element(document, "main-quest-button") == null) {
                return;
            }

            boolean newDocument = document != boundDocument;
            syncViewport(document, newDocument);
            if (!newDocument) {
                return;
            }

            // Each root row first slides and only then acts, so the view change waits for the
            // slide to finish.
            addClick(document, "main-quest-button", () -> slideRow(document, "main-quest-button", () -> {
                currentSection = QuestRole.MAIN;
                showRanks(document);
            }));
            addClick(document, "side-quest-button", () -> slideRow(document, "side-quest-button", () -> {
                currentSection = QuestRole.SIDE;
                showRanks(document);
            }));
            addClick(document, "chat-button", () -> slideRow(document, "chat-button",
                    () -> HuntingQuest.CHANNEL.sendToServer(RequestDialoguePacket.chat())));
            addClick(document, "travel-button", () -> slideRow(document, "travel-button",
                    () -> showMessage(document, text("aui.hunting_quest.travel_message"))));
            addClick(document, "accept-task", () -> acceptTask(document));
            addClick(document, "back-button", () -> goBack(document));
            // Acts only in the message view while a dialogue id is pending; goBack then
            // acknowledges that id. Plain notices have no id, so only the back button leaves them.
            addClick(document, "dialogue-continue", () -> {
                if (currentView == BoardView.MESSAGE && !pendingDialogueId.isBlank()) {
                    goBack(document);
                }
            });
            // Labels are written before the first view is chosen because showDialogue then
            // overwrites message-title, notice-body and back-label.
            setStaticLabels(document);
            // Dialogue text delivered with prepare opens the board directly on the dialogue
            // instead of the root view.
            if (pendingDialogueText.isBlank()) {
                showRoot(document);
            } else {
                showDialogue(document, pendingDialogueSpeaker, pendingDialogueText);
            }

            boundDocument = document;
            // Ends the bind window; from here on the board is claimed through pendingScreen or its
            // main-quest-button.
            bindTicks = 0;
            HuntingQuest.LOGGER.info("Bound all Hunting Quest navigation actions to the AUI document");
        } catch (ReflectiveOperationException exception) {
            // While an AUI screen is open the bind count is not decremented, so failures during
            // the window retry silently each tick. Once the count is 0 the error is logged and
            // pendingScreen is dropped until the next tick sets it again.
            if (bindTicks == 0) {
                HuntingQuest.LOGGER.error("Unable to bind Hunting Quest AUI actions", exception);
                pendingScreen = null;
            }
        }
    }

    /**
     * Removes inline styles from the three root rows that slides may have moved; travel-button's
     * style is cleared in showRanks instead. hideDetail also cancels any slide or stamp.
     */
    private static void showRoot(Object document) {
        resetRowOffsets(document, "main-quest-button", "side-quest-button", "chat-button");
        currentView = BoardView.ROOT;
        activateView(document, "root-view");
        showTextTitle(document, text("aui.hunting_quest.guild_counter"));
        setTextQuiet(document, "page-subtitle", text("aui.hunting_quest.select_action"));
        setClassQuiet(document, "selection-note", "selection-note hidden-note");
        setTextQuiet(document, "back-label", text("button.hunting_quest.back"));
        hideDetail(document);
    }

    /**
     * Sets the title from currentSection, which the root button's completion action has just set,
     * then rebuilds the rank list.
     */
    private static void showRanks(Object document) {
        resetRowOffsets(document, "travel-button");
        currentView = BoardView.RANK;
        activateView(document, "rank-view");
        showTextTitle(document, currentSection == QuestRole.SIDE
                ? text("aui.hunting_quest.side_quests")
                : text("aui.hunting_quest.main_quests"));
        setTextQuiet(document, "page-subtitle", text("aui.hunting_quest.select_rank"));
        setClassQuiet(document, "selection-note", "selection-note hidden-note");
        hideDetail(document);
        rebuildRankRows(document);
    }

    /**
     * Does not call hideDetail itself: rebuildQuestRows either selects a row, which shows the
     * detail panel, or hides the panel when the rank has no tasks.
     */
    private static void showQuests(Object document, int rank) {
        currentView = BoardView.QUEST;
        currentRank = rank;
        activateView(document, "quest-view");
        showRankTitle(document, currentRank);
        setTextQuiet(document, "page-subtitle", currentSection == QuestRole.SIDE
                ? text("aui.hunting_quest.side_quests")
                : text("aui.hunting_quest.main_quests"));
        setClassQuiet(document, "selection-note", "selection-note visible-note");
        rebuildQuestRows(document);
    }

    /**
     * Empties the container with an empty innerHTML, then adds one ribbon per available rank. The
     * unlocked rank gets the primary style and a red marker. On a reflection failure the error is
     * logged and the rows built so far remain.
     */
    private static void rebuildRankRows(Object document) {
        try {
            Object container = element(document, "dynamic-rank-list");
            container.getClass().getMethod("setInnerHTML", String.class).invoke(container, "");
            int unlocked = QuestTasks.clientUnlockedRank();
            for (int rank : QuestTasks.clientAvailableRanks()) {
                String rowId = "dynamic-rank-row-" + rank;
                Object row = createElement(document, "div");
                setAttribute(row, "id", rowId);
                setClass(row, rank == unlocked ? "list-ribbon rank-ribbon primary-ribbon" : "list-ribbon rank-ribbon");
                append(row, imageElement(document, "ribbon-marker",
                        rank == unlocked ? "icon_diamond_red.png" : "icon_diamond_blue.png"));
                append(row, textElement(document, "span", "ribbon-label rank-ribbon-label rank-text", rankText(rank)));
                append(container, row);
                // The row must be appended first because addClick finds it by id through the
                // document. Each lambda captures its own rank value.
                addClick(document, rowId, () -> slideRow(document, rowId, () -> showQuests(document, rank)));
            }
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.error("Unable to build dynamic AUI rank rows", exception);
        }
    }

    /**
     * Clears the dialogue id so that neither continue nor back sends an acknowledgement for this
     * notice.
     */
    private static void showMessage(Object document, String title) {
        pendingDialogueId = "";
        currentView = BoardView.MESSAGE;
        activateView(document, "message-view");
        showTextTitle(document, text("aui.hunting_quest.guild_notice"));
        setTextQuiet(document, "page-subtitle", text("aui.hunting_quest.content_pending"));
        setTextQuiet(document, "message-title", title);
        setTextQuiet(document, "notice-body", text("aui.hunting_quest.notice_body"));
        setTextQuiet(document, "dialogue-hint", text("screen.hunting_quest.dialogue.continue"));
        setTextQuiet(document, "back-label", text("button.hunting_quest.back"));
        setClassQuiet(document, "selection-note", "selection-note hidden-note");
        hideDetail(document);
    }

    /**
     * Keeps pendingDialogueId, so back or continue will acknowledge it. It hides the accept button
     * and relabels back as continue; showRoot puts the back label back.
     */
    private static void showDialogue(Object document, String speaker, String dialogue) {
        currentView = BoardView.MESSAGE;
        activateView(document, "message-view");
        showTextTitle(document, text("aui.hunting_quest.guild_counter"));
        setTextQuiet(document, "page-subtitle", speaker);
        setTextQuiet(document, "message-title", speaker);
        setTextQuiet(document, "notice-body", dialogue);
        setTextQuiet(document, "dialogue-hint", text("screen.hunting_quest.dialogue.continue"));
        setClassQuiet(document, "selection-note", "selection-note hidden-note");
        hideDetail(document);
        setClassQuiet(document, "accept-task", "action-button hidden-action");
        setTextQuiet(document, "back-label", text("button.hunting_quest.continue"));
    }

    /**
     * Text and rank titles share one slot; each show method unhides its own element and adds
     * hidden-title to the other.
     */
    private static void showTextTitle(Object document, String title) {
        setTextQuiet(document, "page-title-text", title);
        setClassQuiet(document, "page-title-text", "page-title-text");
        setClassQuiet(document, "page-rank-title", "page-rank-title hidden-title");
    }

    /**
     * The rank label is written both to the page title and to the paper panel.
     */
    private static void showRankTitle(Object document, int stars) {
        setClassQuiet(document, "page-title-text", "page-title-text hidden-title");
        setClassQuiet(document, "page-rank-title", "page-rank-title");
        setTextQuiet(document, "page-rank-label", rankText(stars));
        setTextQuiet(document, "paper-rank-label", rankText(stars));
    }

    private static String rankText(int stars) {
        return QuestTaskConfig.rankLabel(stars);
    }

    /**
     * Sizes #ui-frame to the width and height read from the client window. The write is skipped
     * unless forced or the size changed since the last write. A missing frame is raised as a
     * reflection exception, so bindActions treats it like any other bind failure.
     */
    private static void syncViewport(Object document, boolean force) throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        if (!force && width == boundViewportWidth && height == boundViewportHeight) {
            return;
        }

        Object frame = element(document, "ui-frame");
        if (frame == null) {
            throw new NoSuchMethodException("Missing AUI element #ui-frame");
        }
        setAttribute(frame, "style", "width:" + width + "px;height:" + height + "px;");
        boundViewportWidth = width;
        boundViewportHeight = height;
    }

    /**
     * Copies the tasks for the current rank and section, writes completion as completed/total (for
     * example "2/5"), and builds one row per task with ids by index. Locked tasks get an extra
     * class and a gray marker. Side tasks get an empty marker span instead of an image.
     */
    private static void rebuildQuestRows(Object document) {
        try {
            Object container = element(document, "dynamic-quest-list");
            container.getClass().getMethod("setInnerHTML", String.class).invoke(container, "");
            currentQuestRows = new ArrayList<>(QuestTasks.tasksForRank(currentRank, currentSection));
            QuestTasks.Completion completion = QuestTasks.clientCompletionForRank(currentRank, currentSection);
            setTextQuiet(document, "quest-completion", completion.completed() + "/" + completion.total());
            // Example: a rank whose only task has the URGENT role shows the urgent heading; two or
            // more tasks show the section heading even if one of them is urgent.
            boolean urgentOnly = currentQuestRows.size() == 1
                    && currentQuestRows.get(0).role() == QuestRole.URGENT;
            setTextQuiet(document, "quest-list-heading", urgentOnly
                    ? text("label.hunting_quest.role_urgent")
                    : currentSection == QuestRole.SIDE
                    ? text("label.hunting_quest.role_side")
                    : text("label.hunting_quest.role_main"));

            for (int index = 0; index < currentQuestRows.size(); index++) {
                QuestTaskDefinition task = currentQuestRows.get(index);
                boolean completed = QuestTasks.clientCompleted(task.id());
                Object row = createElement(document, "div");
                setAttribute(row, "id", questRowId(index));
                String initialClass = task.implemented() ? "dynamic-quest-row" : "dynamic-quest-row dynamic-row-locked";
                setClass(row, initialClass);
                setAttribute(row, "data-task", task.id());
                if (task.role() == QuestRole.SIDE) {
                    append(row, textElement(document, "span", "dynamic-row-marker dynamic-row-marker-empty", ""));
                } else {
                    append(row, imageElement(document, "dynamic-row-marker",
                            task.implemented() ? "icon_diamond_red.png" : "icon_diamond_gray.png"));
                }
                append(row, taskTypeIconElement(document, task.type()));
                append(row, textElement(document, "span", "dynamic-row-name", task.title().getString()));
                append(row, textElement(document, "small", "dynamic-row-state",
                        task.implemented() ? "" : text("aui.hunting_quest.locked")));
                if (completed) {
                    append(row, textElement(document, "small",
                            "dynamic-row-progression dynamic-row-completed",
                            text("aui.hunting_quest.completed")));
                } else {
                    append(row, textElement(document, "span",
                            "dynamic-row-progression dynamic-row-progression-empty", ""));
                }
                append(container, row);
                // Copy of the loop index, since a lambda can only capture an effectively final
                // value.
                int rowIndex = index;
                addClick(document, questRowId(index), () -> selectQuest(document, rowIndex));
            }

            // The first implemented row is selected initially. For rows [locked, open, open] that
            // is index 1; if every row is locked, index 0 is selected and its accept button is
            // shown disabled.
            if (!currentQuestRows.isEmpty()) {
                int initialIndex = 0;
                for (int index = 0; index < currentQuestRows.size(); index++) {
                    if (currentQuestRows.get(index).implemented()) {
                        initialIndex = index;
                        break;
                    }
                }
                // This usually runs inside a slide's completion, after tickSelectedRowSlide has
                // cleared slidingRowId, so selectQuest is not blocked by its own guard.
                selectQuest(document, initialIndex);
            } else {
                hideDetail(document);
            }
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.error("Unable to build dynamic AUI quest rows", exception);
            hideDetail(document);
        }
    }

    /**
     * Ignored during a slide or a pending stamp, and for indexes outside the current rows. Every
     * row's class and margin is rewritten, so only the chosen row carries the selected class.
     */
    private static void selectQuest(Object document, int selectedIndex) {
        if (pendingConfirmedTask != null || slidingRowId != null) {
            return;
        }
        if (selectedIndex < 0 || selectedIndex >= currentQuestRows.size()) {
            return;
        }
        QuestTaskDefinition task = currentQuestRows.get(selectedIndex);
        selectedQuestTask = task;
        for (int index = 0; index < currentQuestRows.size(); index++) {
            QuestTaskDefinition rowTask = currentQuestRows.get(index);
            String className = "dynamic-quest-row";
            if (!rowTask.implemented()) {
                className += " dynamic-row-locked";
            }
            if (index == selectedIndex) {
                className += " dynamic-row-selected";
            }
            setClassQuiet(document, questRowId(index), className);
            setAttributeQuiet(document, questRowId(index), "style", "margin-left:0px;");
        }
        // The guards above passed, so this slide always starts; it has no completion action and
        // only nudges the highlighted row.
        slideRow(document, questRowId(selectedIndex), null);
        // Locked tasks can still be selected and their details read; only the accept button class
        // shows them as disabled, and acceptTask checks implemented again.
        setTextQuiet(document, "paper-type", task.role().displayName().getString()
                + " / " + task.type().displayName().getString());
        setTextQuiet(document, "paper-title", task.title().getString());
        setTextQuiet(document, "paper-description", task.summary().getString());
        // Reward, location and target strings have any leading label cut off by fieldValue.
        setTextQuiet(document, "paper-reward", fieldValue(task.reward().getString()));
        setTextQuiet(document, "paper-location", fieldValue(task.location().getString()));
        setTextQuiet(document, "paper-target", fieldValue(task.target().getString()));
        setTextQuiet(document, "preview-caption", previewCaption(task));
        // Shows the panel and resets the stamp class, hiding any stamp left from an earlier
        // accept.
        setClassQuiet(document, "detail-panel", "detail-panel visible-detail");
        setClassQuiet(document, "paper-stamp", "paper-stamp");
        setClassQuiet(document, "accept-task", task.implemented()
                ? "action-button"
                : "action-button action-button-disabled");
        // Scrolls the detail paper back to the top for each newly selected task.
        setScrollTopQuiet(document, "paper-scroll", 0.0);
    }

    /**
     * The caption is the string returned from the target id, with underscores turned into spaces
     * and uppercased, followed by the material sketch label for gather quests or the field sketch
     * label otherwise. For example, cave_spider becomes "CAVE SPIDER / " plus the label.
     */
    private static String previewCaption(QuestTaskDefinition task) {
        ResourceLocation target = task.config().targetId();
        String suffix = task.type() == QuestType.GATHER
                ? text("aui.hunting_quest.material_sketch")
                : text("aui.hunting_quest.field_sketch");
        return target.m_135815_().replace('_', ' ').toUpperCase() + " / " + suffix;
    }

    /**
     * Called once per bound document; the mode label reflects the group flag received in prepare.
     */
    private static void setStaticLabels(Object document) {
        setTextQuiet(document, "main-quest-label", text("aui.hunting_quest.main_quests"));
        setTextQuiet(document, "side-quest-label", text("aui.hunting_quest.side_quests"));
        setTextQuiet(document, "chat-label", text("aui.hunting_quest.chat"));
        setTextQuiet(document, "chat-state", text("aui.hunting_quest.soon"));
        setTextQuiet(document, "travel-label", text("aui.hunting_quest.travel"));
        setTextQuiet(document, "travel-state", text("aui.hunting_quest.locked"));
        setTextQuiet(document, "quest-completion-label", text("aui.hunting_quest.completion"));
        setTextQuiet(document, "notice-kicker", text("aui.hunting_quest.guild_notice"));
        setTextQuiet(document, "message-title", text("aui.hunting_quest.notice_closed"));
        setTextQuiet(document, "notice-body", text("aui.hunting_quest.notice_body"));
        setTextQuiet(document, "dialogue-hint", text("screen.hunting_quest.dialogue.continue"));
        setTextQuiet(document, "paper-stamp", text("aui.hunting_quest.confirm_stamp"));
        setTextQuiet(document, "paper-catalog-label", text("aui.hunting_quest.catalog"));
        setTextQuiet(document, "paper-details-label", text("aui.hunting_quest.details"));
        setTextQuiet(document, "paper-target-label", text("aui.hunting_quest.target"));
        setTextQuiet(document, "paper-location-label", text("aui.hunting_quest.location"));
        setTextQuiet(document, "paper-reward-label", text("aui.hunting_quest.reward"));
        setTextQuiet(document, "paper-description-label", text("aui.hunting_quest.description"));
        setTextQuiet(document, "mode-label", pendingGroupMode
                ? text("label.hunting_quest.mode_group")
                : text("label.hunting_quest.mode_solo"));
        setTextQuiet(document, "selection-note", text("aui.hunting_quest.select_task"));
        setTextQuiet(document, "accept-label", text("button.hunting_quest.accept_task"));
        setTextQuiet(document, "back-label", text("button.hunting_quest.back"));
    }

    /**
     * Builds a Component from the key and arguments and returns its string form.
     */
    private static String text(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /**
     * A full-width colon wins over an ASCII colon even if it comes later: "A:B：C" gives "C".
     * "Reward: 20 gold" gives "20 gold". Text with no colon, or ending in the colon, is returned
     * unchanged.
     */
    private static String fieldValue(String text) {
        int chineseColon = text.indexOf('：');
        int asciiColon = text.indexOf(':');
        int separator = chineseColon >= 0 ? chineseColon : asciiColon;
        return separator < 0 || separator + 1 >= text.length() ? text : text.substring(separator + 1).trim();
    }

    private static String questRowId(int index) {
        return "dynamic-quest-row-" + index;
    }

    /**
     * Always uses the type's fallback icon as the image source.
     */
    private static Object taskTypeIconElement(Object document, QuestType type) throws ReflectiveOperationException {
        return imageElement(document, "dynamic-row-type", type.fallbackIcon());
    }

    /**
     * Besides hiding the panel, this cancels any slide and pending stamp and clears the selection,
     * so previewLayout returns empty afterwards.
     */
    private static void hideDetail(Object document) {
        pendingConfirmedTask = null;
        confirmStampTicks = 0;
        slidingRowId = null;
        selectSlideTick = 0;
        slideCompletionAction = null;
        selectedQuestTask = null;
        setClassQuiet(document, "detail-panel", "detail-panel hidden-detail");
        setClassQuiet(document, "paper-stamp", "paper-stamp");
        setClassQuiet(document, "accept-task", "action-button action-button-disabled");
    }

    /**
     * Ignored during a slide or a pending stamp. A pending dialogue is acknowledged before the
     * view changes. From the root view, the back action leaves the board; every other view steps
     * up one level.
     */
    private static void goBack(Object document) {
        if (pendingConfirmedTask != null || slidingRowId != null) {
            return;
        }
        if (currentView == BoardView.MESSAGE && !pendingDialogueId.isBlank()) {
            HuntingQuest.CHANNEL.sendToServer(RequestDialoguePacket.acknowledge(pendingDialogueId));
            pendingDialogueId = "";
        }
        switch (currentView) {
            case ROOT -> Minecraft.m_91087_().m_91152_(null);
            case RANK -> showRoot(document);
            case QUEST -> showRanks(document);
            case MESSAGE -> showRoot(document);
        }
    }

    /**
     * Ignored during a slide or a pending stamp, when nothing is selected, when the task is
     * locked, or when the channel is missing. Otherwise it only starts the stamp delay;
     * tickConfirmedTask sends the packet later, and only if the screen stays open.
     */
    private static void acceptTask(Object document) {
        if (pendingConfirmedTask != null || slidingRowId != null) {
            return;
        }
        QuestTaskDefinition task = selectedQuestTask;
        HuntingQuest.LOGGER.info("AUI quest confirm clicked; selected={}",
                task == null ? "<none>" : task.id());
        if (task == null || !task.implemented()) {
            HuntingQuest.LOGGER.warn("Ignored AUI quest confirmation because no available quest is selected");
            return;
        }
        if (HuntingQuest.CHANNEL == null) {
            HuntingQuest.LOGGER.error("Unable to start quest {} because the network channel is not ready",
                    task.id());
            return;
        }
        pendingConfirmedTask = task;
        confirmStampTicks = CONFIRM_STAMP_TICKS;
        // Plays the stamp sound, then shows the stamp and disables the button so the delay is
        // visible.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_11871_, 0.9F, 0.55F));
        setClassQuiet(document, "paper-stamp", "paper-stamp paper-stamp-visible");
        setClassQuiet(document, "accept-task", "action-button action-button-disabled");
        HuntingQuest.LOGGER.info("Showing confirmation stamp for task {}", task.id());
    }

    /**
     * Package-visible view of the selection; it is null whenever the detail panel is hidden or no
     * board is bound.
     */
    static QuestTaskDefinition selectedQuestTask() {
        return selectedQuestTask;
    }

    /**
     * The layout is the anchor's box plus its overlap with the scroll area. Example: an anchor
     * spanning x 100–200 and a scroll spanning x 120–300 give clipX 120 and clipWidth 80. It is
     * empty when nothing is bound or selected, when the anchor is 1px or smaller, or when the two
     * boxes do not overlap.
     */
    static Optional<PreviewLayout> previewLayout() {
        Object document = boundDocument;
        if (document == null || selectedQuestTask == null) {
            return Optional.empty();
        }
        try {
            DomRect anchor = bounds(element(document, "entity-preview-anchor"));
            DomRect scroll = bounds(element(document, "paper-scroll"));
            double clipLeft = Math.max(anchor.left(), scroll.left());
            double clipTop = Math.max(anchor.top(), scroll.top());
            double clipRight = Math.min(anchor.right(), scroll.right());
            double clipBottom = Math.min(anchor.bottom(), scroll.bottom());
            if (anchor.width() <= 1.0 || anchor.height() <= 1.0
                    || clipRight <= clipLeft || clipBottom <= clipTop) {
                return Optional.empty();
            }
            return Optional.of(new PreviewLayout(
                    anchor.left(), anchor.top(), anchor.width(), anchor.height(),
                    clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop));
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.debug("Unable to read the AUI entity preview bounds", exception);
            return Optional.empty();
        }
    }

    /**
     * Reads the six public double fields of the rect returned by getBoundingClientRect.
     */
    private static DomRect bounds(Object target) throws ReflectiveOperationException {
        Object rect = target.getClass().getMethod("getBoundingClientRect").invoke(target);
        Class<?> type = rect.getClass();
        return new DomRect(
                type.getField("left").getDouble(rect),
                type.getField("top").getDouble(rect),
                type.getField("width").getDouble(rect),
                type.getField("height").getDouble(rect),
                type.getField("right").getDouble(rect),
                type.getField("bottom").getDouble(rect));
    }

    /**
     * Writes the class of every view on each call, so a previously active view always loses
     * active-view.
     */
    private static void activateView(Object document, String activeId) {
        for (String viewId : VIEW_IDS) {
            setClassQuiet(document, viewId, viewId.equals(activeId) ? "view active-view" : "view");
        }
    }

    /**
     * A missing element throws, which makes bindActions fail and retry. The listener plays a click
     * sound before running the action, even when the action's own guards then ignore it.
     */
    private static void addClick(Object document, String id, Runnable action) throws ReflectiveOperationException {
        Object target = element(document, id);
        if (target == null) {
            throw new NoSuchMethodException("Missing AUI element #" + id);
        }
        Method addEventListener = target.getClass().getMethod(
                "addEventListener", String.class, Consumer.class);
        // The event object passed to the listener is not used.
        addEventListener.invoke(target, "click", (Consumer<Object>) ignored -> {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.m_203334_(), 1.0F, 0.45F));
            action.run();
        });
    }

    /**
     * Returns whatever getElementById returns; callers that need an element check the result for
     * null themselves.
     */
    private static Object element(Object document, String id) throws ReflectiveOperationException {
        return document.getClass().getMethod("getElementById", String.class).invoke(document, id);
    }

    private static Object createElement(Object document, String tag) throws ReflectiveOperationException {
        return document.getClass().getMethod("createElement", String.class).invoke(document, tag);
    }

    private static Object imageElement(Object document, String className, String source)
            throws ReflectiveOperationException {
        Object image = createElement(document, "img");
        setClass(image, className);
        setAttribute(image, "src", source);
        return image;
    }

    private static Object textElement(Object document, String tag, String className, String text)
            throws ReflectiveOperationException {
        Object element = createElement(document, tag);
        setClass(element, className);
        setText(element, text);
        return element;
    }

    /**
     * Loads the AUI Element class by name each call because append is looked up by that exact
     * parameter type.
     */
    private static void append(Object parent, Object child) throws ReflectiveOperationException {
        Class<?> elementClass = Class.forName("com.sighs.apricityui.init.Element");
        parent.getClass().getMethod("append", elementClass).invoke(parent, child);
    }

    private static void setAttribute(Object target, String name, String value) throws ReflectiveOperationException {
        target.getClass().getMethod("setAttribute", String.class, String.class).invoke(target, name, value);
    }

    private static void setClass(Object target, String className) throws ReflectiveOperationException {
        target.getClass().getMethod("setClassName", String.class).invoke(target, className);
    }

    private static void setText(Object target, String text) throws ReflectiveOperationException {
        target.getClass().getMethod("setTextContent", String.class).invoke(target, text);
    }

    /**
     * Only reflection failures are caught and logged, so one broken element does not stop the rest
     * of a view update.
     */
    private static void setTextQuiet(Object document, String id, String text) {
        try {
            setText(element(document, id), text);
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.error("Unable to update AUI text #{}", id, exception);
        }
    }

    private static void setClassQuiet(Object document, String id, String className) {
        try {
            Object target = element(document, id);
            target.getClass().getMethod("setClassName", String.class).invoke(target, className);
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.error("Unable to update AUI class #{}", id, exception);
        }
    }

    private static void setAttributeQuiet(Object document, String id, String name, String value) {
        try {
            Object target = element(document, id);
            target.getClass().getMethod("setAttribute", String.class, String.class).invoke(target, name, value);
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.error("Unable to update AUI attribute #{}", id, exception);
        }
    }

    private static void removeAttributeQuiet(Object document, String id, String name) {
        try {
            Object target = element(document, id);
            target.getClass().getMethod("removeAttribute", String.class).invoke(target, name);
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.error("Unable to remove AUI attribute #{}", id, exception);
        }
    }

    /**
     * Looks up setScrollTop with a primitive double parameter, matching the value passed in.
     */
    private static void setScrollTopQuiet(Object document, String id, double value) {
        try {
            Object target = element(document, id);
            target.getClass().getMethod("setScrollTop", double.class).invoke(target, value);
        } catch (ReflectiveOperationException exception) {
            HuntingQuest.LOGGER.error("Unable to reset AUI scroll position #{}", id, exception);
        }
    }

    /**
     * Removing the style attribute clears the margin a finished slide left on these rows.
     */
    private static void resetRowOffsets(Object document, String... rowIds) {
        for (String rowId : rowIds) {
            removeAttributeQuiet(document, rowId, "style");
        }
    }

    /**
     * Anchor box and clip box, both in the same coordinates as the document's bounding rects.
     */
    record PreviewLayout(double x, double y, double width, double height,
                         double clipX, double clipY, double clipWidth, double clipHeight) {
    }

    private record DomRect(double left, double top, double width, double height, double right, double bottom) {
    }

    /**
     * goBack maps each view to its parent: ROOT leaves the board, RANK goes to ROOT, QUEST goes to
     * RANK, and MESSAGE goes to ROOT.
     */
    private enum BoardView {
        ROOT,
        RANK,
        QUEST,
        MESSAGE
    }
}
