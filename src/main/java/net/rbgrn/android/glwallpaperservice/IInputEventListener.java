/*
 * Callback invoked by each InputEvent run for the slot it was added to.
 */
package net.rbgrn.android.glwallpaperservice;

public interface IInputEventListener {
	public void onInput(InputEvent event);
}
