/*
 * Resizes and moves views by editing their current layout params in place, with position given as
 * left and top margins. Only margin-capable params are changed; any others are logged and left as
 * they are.
 */
package app.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class LayoutUtil {

	public static void setFrame(float newx, float newy, float neww, float newh, View v) {
		if (v == null)
			return;
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// With no params yet, this starts from FrameLayout params, which take margins, so the size
		// and position are still applied.
		if (lp == null)
			lp = new FrameLayout.LayoutParams((int) neww, (int) newh);
		boolean isMarginLayout = (lp instanceof ViewGroup.MarginLayoutParams);
		if (!isMarginLayout) {
			Log.e("lxNew", "setFrame()  LayoutParams:" + lp + "   \nView:" + v);
		} else {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
			marginLayoutParams.width = (int) neww;
			marginLayoutParams.height = (int) newh;
			// Right and bottom margins are reset to 0; e.g. (12.7, 30, 200, 80) gives left 12, top
			// 30 and a 200×80 size.
			marginLayoutParams.setMargins((int) newx, (int) newy, 0, 0);
			v.setLayoutParams(lp);
		}
	}

	/**
	 * Change size
	 * 有时只变化了大小，不需要位置（不做setMargins）
	 *如: setFrameSize(412, 96, person);
	 * @param neww
	 * @param newh
	 * @param v
	 */
	public static void setFrameSize(float neww, float newh, View v) {
		if (v == null)
			return;
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			lp = new FrameLayout.LayoutParams((int) neww, (int) newh);
			Log.e("lxNew", "setFrame()  LayoutParams:null   \nView:" + v);
		}
		boolean isMarginLayout = (lp instanceof ViewGroup.MarginLayoutParams);
		if (!isMarginLayout) {
			Log.e("lxNew", "setFrame()  LayoutParams:" + lp + "   \nView:" + v);
		} else {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
			marginLayoutParams.width = (int) neww;
			marginLayoutParams.height = (int) newh;
			// Setting the same mutated params again makes the view request a new layout. The
			// existing margins are kept.
			v.setLayoutParams(lp);
		}
	}

}
