/*
 * An empty final class with no fields or methods.
 */
package com.talbevan.meet;

public final class Placeholder {}
