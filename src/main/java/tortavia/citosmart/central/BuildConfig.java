package tortavia.citosmart.central;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
