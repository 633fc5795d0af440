/*
 * Reads and writes three tracing identifiers in the SLF4J mapped diagnostic context, which is per
 * thread, so values set here appear in later log calls on that thread. Each setter goes through
 * mdcPutSafe, and each getter returns null when its key is absent.
 */
package dev.evvinex.store;

import org.slf4j.MDC;

public final class VizStore {

  public static final String OPERATION_ID_KEY = "EvvinexOperationId";
  public static final String EVENT_ID_KEY = "EventId";
  public static final String PARENT_ID_KEY = "ParentId";

  /**
   * Holds only static members; the private constructor blocks instantiation.
   */
  private VizStore() {}

  public static String getOperationId() {
    return MDC.get(OPERATION_ID_KEY);
  }

  public static String getEventId() {
    return MDC.get(EVENT_ID_KEY);
  }

  public static String getParentId() {
    return MDC.get(PARENT_ID_KEY);
  }

  public static void setEventId(String eventId) {
    mdcPutSafe(EVENT_ID_KEY, eventId);
  }

  public static void setOperationId(String operationId) {
    mdcPutSafe(OPERATION_ID_KEY, operationId);
  }

  public static void setParentId(String parentId) {
    mdcPutSafe(PARENT_ID_KEY, parentId);
  }

  // A null value clears the key instead of storing it.
  private static void mdcPutSafe(String key, String value) {
    if (value != null) {
      MDC.put(key, value);
    } else {
      MDC.remove(key);
    }
  }
}
