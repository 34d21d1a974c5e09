// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.QuestObject: anything in the quest file with a numeric id and a title.
package dev.ftb.mods.ftbquests.quest;

import net.minecraft.network.chat.Component;

public abstract class QuestObject {
    final long id;
    final String title;

    QuestObject(long id, String title) {
        this.id = id;
        this.title = title == null ? "" : title;
    }

    /** The id as 16 hex digits, the form quest codes are written in. */
    public String getCodeString() {
        return String.format("%016X", id);
    }

    public String getRawTitle() {
        return title;
    }

    /** The raw title as text, or the code when it has none. */
    public Component getTitle() {
        return Component.m_237113_(title.isBlank() ? getCodeString() : title);
    }
}
