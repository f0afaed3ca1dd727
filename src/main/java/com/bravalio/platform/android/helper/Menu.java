package com.bravalio.platform.android.helper;

/** Placeholder until the help screen's issue writes it. */
public abstract class Menu extends DocumentObject {
}
