// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.api.FTBQuestsAPI: the entry point that hands out the quest file.
package dev.ftb.mods.ftbquests.api;

import dev.ftb.mods.ftbquests.quest.QuestFile;

public final class FTBQuestsAPI {
    private static final API INSTANCE = isClient -> QuestFile.get();

    private FTBQuestsAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public interface API {
        /** One file serves both sides here. */
        QuestFile getQuestFile(boolean isClient);
    }
}
