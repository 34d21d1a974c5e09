// Stand-in for FTB Quests' team data: the quests one team (here, one player) has completed.
package dev.ftb.mods.ftbquests.quest;

import java.util.LinkedHashSet;
import java.util.Set;

public class TeamData {
    final Set<Long> completed = new LinkedHashSet<>();

    public boolean isCompleted(QuestObject object) {
        return completed.contains(object.id);
    }
}
