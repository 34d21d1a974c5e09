package com.mivinor.huntingquest.quest;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * How a task picks where it takes place: RANDOM searches the task's dimension and biome, while
 * PRESET_MAP sends the party into one of the quest maps. Configs store name(), so renaming a
 * constant makes older entries parse as RANDOM.
 */
public enum QuestDestinationMode {
  RANDOM("label.hunting_quest.destination_random"),
  PRESET_MAP("label.hunting_quest.destination_preset_map");

  private final String translationKey;

  QuestDestinationMode(String translationKey) {
    this.translationKey = translationKey;
  }

  /**
   * Case-insensitive; null, blank or unknown names fall back to RANDOM, which needs no map and so
   * still works when the named mode cannot be read.
   */
  public static QuestDestinationMode parse(String value) {
    try {
      return QuestDestinationMode.valueOf(value == null ? "" : value.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException exception) {
      return RANDOM;
    }
  }

  public Component displayName() {
    return Component.m_237115_(translationKey);
  }
}
