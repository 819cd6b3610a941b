/*
 * Runs one activity under Robolectric against StandInServer and prints its view tree, then the
 * tree of any dialog still showing and the next activity it started. run picks the activity from
 * the screen property and lets background threads and the main looper run. It then hands each
 * decor view to dump, which walks the tree depth first.
 */
package com.galrolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

/**
 * Not a test (its name does not end in Test): runs the app's launcher activity, or -Dscreen=SomeActivity, under
 * Robolectric against the stand-in server and prints what the screen and its dialog show.
 *
 *   mvn -q test -Dtest=ScreenRunner [-Dscreen=LoginActivity]
 */
@RunWith(GalroliaTestRunner.class)
public class ScreenRunner {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// An empty or blank property means the launcher activity. A name without a dot gets the
		// package as prefix, so LoginActivity becomes app.getPackageName() + ".LoginActivity". A
		// name with a dot is used as the full class name.
		String screen = System.getProperty("screen", "").trim();
		Intent intent = screen.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, screen.contains(".") ? screen : app.getPackageName() + "." + screen);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("=== screen " + cls.getName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Twenty rounds of 50 ms real sleep and 100 ms of looper time give about one second to
		// background threads and two seconds to posted or delayed tasks before the screen is read.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		dump(activity.getWindow().getDecorView(), "");
		// Only the newest dialog is printed, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("=== dialog");
			dump(dialog.getWindow().getDecorView(), "");
		}
		// peek leaves the intent queued, so this only reports it.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null)
			System.out.println("=== started " + next);
	}

	/**
	 * Prints one line per view: the class name, #entry name when the id has a resource entry, the
	 * quoted text of a TextView, and (hidden) for anything not VISIBLE. It then recurses into the
	 * children two spaces deeper.
	 */
	static void dump(View v, String indent) {
		StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			// An id with no resource entry throws NotFoundException; the line is then printed
			// without a name.
			try {
				s.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException ignored) {
			}
		}
		if (v instanceof TextView)
			s.append(" \"").append(((TextView) v).getText()).append('"');
		if (v.getVisibility() != View.VISIBLE)
			s.append(" (hidden)");
		System.out.println(s);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), indent + "  ");
		}
	}
}
