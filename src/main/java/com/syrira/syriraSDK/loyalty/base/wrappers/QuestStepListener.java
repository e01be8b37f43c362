package com.syrira.syriraSDK.loyalty.base.wrappers;

/**
 * stepIndex is the tapped step; progress belongs to the quest, not the step.
 */
public interface QuestStepListener {
  /**
   * Called when a step of a quest view is tapped: the step's index, the quest's id, its progress
   * and its type ("GROUPS" or "STEPS").
   */
  void onStepClicked(int stepIndex, String questId, int progress, String questType);
}
