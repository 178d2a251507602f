/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl interface, which no served
 * package holds and MicroEmulator lacks: only the members City calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Unlike MMAPI, extends Control rather than GUIControl, so USE_GUI_PRIMITIVE is absent.
 */
public interface VideoControl extends Control
{
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);
}
