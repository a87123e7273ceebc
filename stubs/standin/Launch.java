// The start command: launches Activity_Main under Robolectric (the host here) with the stand-ins of
// stubs/, prints the texts on its screen and saves a PNG of it. Run it with the README's start command.
package standin;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasato.fileJoin_and_Split.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File stage = new File(System.getProperty("stage.dir", "target/stage"));
		ServiceHost.install(app);
		CIFSProxyService.install(app, new File(stage, "cifs"));
		CloudServer cloud = CloudServer.start(new File(stage, "cloud"));
		Activity activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle() + " ==");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("screen.png", "target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png);
		cloud.stop();
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
