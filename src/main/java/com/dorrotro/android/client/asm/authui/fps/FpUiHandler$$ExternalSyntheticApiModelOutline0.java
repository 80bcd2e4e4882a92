/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.dorrotro.android.client.asm.authui.fps;

public final /* synthetic */ class FpUiHandler$$ExternalSyntheticApiModelOutline0 {
}
