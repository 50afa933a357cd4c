/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** Whether calls start with video and whether a video offer from the other side is taken without asking. */
public final class VideoActivationPolicy {
	boolean initiate, accept;

	VideoActivationPolicy copy() {
		VideoActivationPolicy copy = new VideoActivationPolicy();
		copy.initiate = initiate; copy.accept = accept;
		return copy;
	}

	public void setAutomaticallyInitiate(boolean value) { initiate = value; }
	public void setAutomaticallyAccept(boolean value) { accept = value; }
}
