/*
 * Callback invoked by each ResumeEvent run for the slot it was added to.
 */
package net.rbgrn.android.glwallpaperservice;

public interface IResumeEventListener {
	public void onResume(ResumeEvent event);
}
