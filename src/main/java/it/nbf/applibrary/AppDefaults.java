package it.nbf.applibrary;

public final class AppDefaults {

    public static final class Menu {
        /** Slide menu animation, in seconds. */
        public static final Integer animationTime = 1;
    }
}
