package io.github.miterel.pvzportable;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.miterel.pvzportable.plantcorp";
    public static final String BUILD_TYPE = "debug";
    public static final String BUNDLED_RESOURCE_SHA256 = "2eb04d49ada6046628a879f3e48009f276ab9331b4350fa99a5a3920eba676f5";
    public static final int VERSION_CODE = 2026100302;
    public static final String VERSION_NAME = "PlantCorp-notice-style-20261003";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
