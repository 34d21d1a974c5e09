// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.Chapter: a titled chapter in a group.
package dev.ftb.mods.ftbquests.quest;

public class Chapter extends QuestObject {
    final ChapterGroup group;

    Chapter(long id, String title, ChapterGroup group) {
        super(id, title);
        this.group = group;
    }

    public ChapterGroup getGroup() {
        return group;
    }
}
