package io.selvetec.core;

public final class R {
    private R() {}
}
