package com.mivinor.huntingquest.quest;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Where a task is offered: STANDARD tasks follow the rank ladder, EVENT tasks sit apart and open
 * only once unlocked. Configs store name(), so renaming a constant makes older entries parse as
 * STANDARD.
 */
public enum QuestListing {
  STANDARD("label.hunting_quest.listing_standard"),
  EVENT("label.hunting_quest.listing_event");

  private final String translationKey;

  QuestListing(String translationKey) {
    this.translationKey = translationKey;
  }

  /**
   * Case-insensitive; null, blank or unknown names fall back to STANDARD, so a typo keeps the task
   * on the ordinary board instead of hiding it behind an event unlock.
   */
  public static QuestListing parse(String value) {
    try {
      return QuestListing.valueOf(value == null ? "" : value.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException exception) {
      return STANDARD;
    }
  }

  public Component displayName() {
    return Component.m_237115_(translationKey);
  }
}
