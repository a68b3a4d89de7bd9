package idle.swordscat.chs;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Holds the custom permission name, scoped by the application id, that guards message delivery.
   */
  public static final class permission {
    /**
     * Permission required to receive messages
     */
    public static final String C2D_MESSAGE = "idle.swordscat.chs.permission.C2D_MESSAGE";
  }
}
