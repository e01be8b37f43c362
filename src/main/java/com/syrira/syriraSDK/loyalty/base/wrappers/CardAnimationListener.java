package com.syrira.syriraSDK.loyalty.base.wrappers;

/**
 * Told when the picked scratch card's animation has ended.
 */
public interface CardAnimationListener {
  /**
   * Called once per pick, since the card disables itself on the tap.
   */
  void onCardAnimationEnd();
}
