/*
 * Starts each activity under Robolectric and checks what it does on start. The entry screen must
 * show a LinearLayout as its root content. ConfigureActivity must register itself as
 * BluetoothInterface's context, set result code 1 and finish at once.
 */
package cn.com.velrezo.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.velrezo.communication.bluetooth.BluetoothInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	@Test
	public void entryScreenShowsMainLayout() {
		AC_CommunicationModuleActivity activity = Robolectric.setupActivity(AC_CommunicationModuleActivity.class);
		// android.R.id.content is the frame holding the view given to setContentView, so its first
		// child is the screen's layout.
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LinearLayout);
	}

	@Test
	public void configureRegistersBluetoothContextAndFinishesWithResultOne() {
		ConfigureActivity activity = Robolectric.setupActivity(ConfigureActivity.class);
		assertSame(activity, BluetoothInterface.con);
		assertEquals(1, Shadows.shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
