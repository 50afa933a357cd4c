/* Stand-in for the Linphone SDK, not the real thing: only what this app calls, written from its callers. */
package org.linphone.mediastream.video.capture;

import android.content.Context;
import android.view.TextureView;

/** The view a core draws the local camera preview into; here a plain TextureView. */
public class CaptureTextureView extends TextureView {
	public CaptureTextureView(Context context) { super(context); }
}
