package com.syrira.syriraSDK.loyalty.base.wrappers;

public interface ActionCallback {
  /**
   * Callback for an event with an id, a name, a numeric value and an extra string.
   */
  void onEvent(int eventId, String eventName, int value, String extra);
}
