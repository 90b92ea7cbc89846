/*
 * Stand-in host (not a device): Robolectric plays the Android device. It starts the stand-in
 * cloud (stubs/cloud) on 127.0.0.1, port 8080 or -Dcloud.port, launches the manifest's launcher
 * activity with the real application class and leaves a screenshot of the first screen in
 * target/start-screen.png. Run: mvn test -Dtest=AppHost
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import cloud.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		StandInCloud cloud = new StandInCloud(Integer.getInteger("cloud.port", 8080));
		cloud.start();
		System.out.println("Stand-in cloud at " + cloud.address());
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
			System.out.println("Started " + activity.getClass().getName() + " of " + activity.getApplication().getClass().getName());

			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start-screen.png");
		} finally {
			cloud.stop();
		}
	}
}
