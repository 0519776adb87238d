package ru.telroria.currency.lite;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
