// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.Quest: a titled quest in a chapter.
package dev.ftb.mods.ftbquests.quest;

public class Quest extends QuestObject {
    final Chapter chapter;

    Quest(long id, String title, Chapter chapter) {
        super(id, title);
        this.chapter = chapter;
    }

    public Chapter getQuestChapter() {
        return chapter;
    }
}
