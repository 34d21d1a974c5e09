// Stand-in for FTB Quests' chapter group: a titled group of chapters; chapters without a group are in the file's default group.
package dev.ftb.mods.ftbquests.quest;

public class ChapterGroup extends QuestObject {
    private final boolean defaultGroup;

    ChapterGroup(long id, String title, boolean defaultGroup) {
        super(id, title);
        this.defaultGroup = defaultGroup;
    }

    public boolean isDefaultGroup() {
        return defaultGroup;
    }
}
