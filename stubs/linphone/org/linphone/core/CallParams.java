/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.core;

/** Media wanted for a call (local params) or agreed on (current) or offered by the other side (remote). */
public final class CallParams {
	boolean audio = true, video, ringingDisabled;
	MediaDirection videoDirection = MediaDirection.SendRecv;

	CallParams copy() {
		CallParams copy = new CallParams();
		copy.audio = audio; copy.video = video; copy.ringingDisabled = ringingDisabled;
		copy.videoDirection = videoDirection;
		return copy;
	}

	CallParams withVideo(boolean value) {
		CallParams copy = copy();
		copy.video = value;
		return copy;
	}

	public boolean isVideoEnabled() { return video; }
	public void setVideoEnabled(boolean value) { video = value; }
	public void setVideoDirection(MediaDirection direction) { videoDirection = direction; }
	public void setAudioEnabled(boolean value) { audio = value; }
	public void disableRinging(boolean value) { ringingDisabled = value; }
}
