/*
 * Plays presentations through PresentationActivity and its PlayerOverlay under Robolectric's
 * ShadowMediaPlayer. Each player created is collected in players, so the last element is the
 * newest one. surfaceCreated fires the display surface's callbacks and runs the looper, and the
 * checks read the player only after it. Time moves only when the main looper is idled. That drives
 * the overlay's auto-hide, seeks, and playback to the end of the MEDIA_DURATION ms media. Further
 * checks cover pause and resume keeping position and state, an overlay built from per-presentation
 * settings in an installed document, and the NavigationBar widget's button flags, titles and icons
 * on their own.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.PlayerOverlay;
import de.ixlavan.sophia.widget.VideoSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Players in creation order, filled by the create listener registered in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Host.bindContentService();
        // Registered before any activity starts, so players created during setup are caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void presentationFromExhibitListPlaysPausesSeeksSetsVolumeAndFollowsUp() {
        HTMLActivity home = Host.openHome(0);
        Host.follow(home, "sophiacontent://sample/exhibit/1");
        ExhibitActivity exhibit = Host.startNext(home, ExhibitActivity.class);
        shadowOf(Host.list(exhibit)).performItemClick(0);
        PresentationActivity presentation = Host.startNext(exhibit, PresentationActivity.class);
        // Fires the surface callbacks and runs the looper; only then is the latest player read and
        // found playing.
        surfaceCreated(presentation);
        MediaPlayer player = players.get(players.size() - 1);
        PlayerOverlay overlay = Host.find(presentation.getWindow().getDecorView(), PlayerOverlay.class);
        TextView playButton = overlay.findViewById(R.id.play_button);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("Pause", playButton.getText().toString());

        // A tap shows the controls. They are still visible after 500 ms and hidden once another
        // 3000 ms have passed, so the auto-hide falls between 500 and 3500 ms after the tap.
        overlay.performClick();
        idle(500);
        assertTrue(overlay.isVisible());
        idle(3000);
        assertFalse(overlay.isVisible());

        playButton.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals("Play", playButton.getText().toString());
        SeekBar seekBar = overlay.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        // A drag to 1000 ms is simulated as start tracking, a progress change and stop tracking;
        // idle(0) then runs the pending main-looper work.
        seek.onProgressChanged(seekBar, 1000, true);
        seek.onStopTrackingTouch(seekBar);
        idle(0);
        assertEquals(1000, player.getCurrentPosition());
        // Times are minutes and seconds: 1000 ms elapsed shows 00:01, and 5000 − 1000 = 4000 ms
        // remaining shows -00:04.
        assertEquals("00:01", ((TextView) overlay.findViewById(R.id.time_elapsed)).getText().toString());
        assertEquals("-00:04", ((TextView) overlay.findViewById(R.id.time_remaining)).getText().toString());
        playButton.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        AudioManager audio = (AudioManager) presentation.getSystemService(AudioManager.class);
        SeekBar volumeBar = overlay.findViewById(R.id.volume_control);
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        shadowOf(volumeBar).getOnSeekBarChangeListener().onProgressChanged(volumeBar, 40, true);
        // The volume bar works in percent of the stream maximum: 40% of 15 gives 6. The volume key
        // raises it one step to 7, and the bar follows at 7 / 15 × 100 ≈ 46.7, shown as 47.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        presentation.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(47, volumeBar.getProgress());

        // Idling the full media length exceeds the 4000 ms left after the seek, so playback
        // completes.
        idle(Host.MEDIA_DURATION);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
        // The follow-up preview names the next row of the exhibit list, The oceans, presentation
        // 13.
        assertEquals("The oceans", ((TextView) overlay.findViewById(R.id.followup_preview_name)).getText().toString());
        View followUpPlay = overlay.findViewById(R.id.followup_play_button);
        assertTrue(followUpPlay.isShown());
        followUpPlay.performClick();
        // Playing the follow-up closes this presentation and starts the next one.
        assertTrue(presentation.isFinishing());
        Intent next = shadowOf(presentation).getNextStartedActivity();
        assertEquals(13, next.getIntExtra(PresentationActivity.PRESENTATION_ID, 0));
    }

    @Test
    public void leavingAndComingBackResumesAtSamePositionAndPausedStateAndCancelCloses() {
        ActivityController<PresentationActivity> controller = Robolectric.buildActivity(PresentationActivity.class,
                new Intent().putExtra(PresentationActivity.PRESENTATION_ID, 21)).setup();
        PresentationActivity presentation = controller.get();
        // a tap before the display is ready queues play, and the button then shows pause
        presentation.findViewById(R.id.play_button).performClick();
        surfaceCreated(presentation);
        assertEquals("Pause", ((TextView) presentation.findViewById(R.id.play_button)).getText().toString());
        idle(1000);
        presentation.findViewById(R.id.play_button).performClick();
        // The position after about 1000 ms of playback, taken right after the second tap pauses
        // it.
        int position = players.get(players.size() - 1).getCurrentPosition();

        // Leaving and returning must bring back a paused player whose pending seek is the saved
        // position.
        controller.pause().resume();
        surfaceCreated(presentation);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // the shadow player never completes a seek that a pause follows at once
        assertEquals(position, shadowOf(player).getPendingSeek());

        presentation.findViewById(R.id.play_button).performClick();
        // This time the player is left playing for 500 ms, so after resume it must be STARTED
        // again, less than 500 ms past the saved position.
        idle(500);
        position = player.getCurrentPosition();
        controller.pause().resume();
        surfaceCreated(presentation);
        player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.getCurrentPosition() >= position && player.getCurrentPosition() < position + 500);

        // The navigation bar's left button closes the presentation.
        presentation.findViewById(R.id.navbar_left_button).performClick();
        assertTrue(presentation.isFinishing());
    }

    @Test
    public void overlayShowsOnlyConfiguredParts() throws Exception {
        // Presentation 1 hides the buttons, disables the seek bar, asks for a popup follow-up, and
        // adds one static name label in MINI size that does not auto-hide. Presentation 2, its
        // follow-up, has image 'none'.
        Intent intent = Host.installDocument("overlay", "{exhibits: [{id: 1, presentations: ["
                + "{id: 1, name: 'first', file: 'a.wav', overlay: {controls: {buttonSetting: 'HIDDEN', seekbarSetting: 'DISABLED'},"
                + " followUp: {type: 'POPUP'}, labels: [{attributeName: 'name', size: 'MINI', autoHide: false}]}},"
                + "{id: 2, name: 'second', file: 'a.wav', image: 'none'}]}]}", PresentationActivity.class);
        PresentationActivity presentation = Robolectric.buildActivity(PresentationActivity.class,
                intent.putExtra(PresentationActivity.PRESENTATION_ID, 1)).setup().get();
        PlayerOverlay overlay = Host.find(presentation.getWindow().getDecorView(), PlayerOverlay.class);

        // The HIDDEN button setting removes the navigation bar, the volume controls and the player
        // buttons.
        assertEquals(View.GONE, overlay.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.volume_controls).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.player_buttons).getVisibility());
        assertFalse(overlay.findViewById(R.id.seek_bar).isEnabled());
        // a popup without the next presentation's image falls back to the simple follow-up
        assertTrue(overlay.findViewById(R.id.followup_play_button) != null && overlay.findViewById(R.id.followup_preview_name) == null);
        TextView label = (TextView) ((ViewGroup) overlay.findViewById(R.id.overlay_static_labels)).getChildAt(0);
        assertEquals("first", label.getText().toString());
        // getTextSize returns pixels, and the MINI label measures 10.
        assertEquals(10, label.getTextSize(), 0.1);
        assertTrue(label.isShown());
    }

    @Test
    public void navigationBarButtonFlagsTitlesReplacementAndIcons() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NavigationBar bar = new NavigationBar(activity);
        // A new bar shows the left button, keeps the middle button's space as INVISIBLE, and drops
        // the right button as GONE.
        assertVisibility(bar, View.VISIBLE, View.INVISIBLE, View.GONE);
        // An extra 0x8 bit alongside ALL_BUTTONS still leaves all three buttons visible.
        bar.setVisibleButtons(NavigationBar.ALL_BUTTONS | 0x8);
        assertVisibility(bar, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        bar.setButtonVisibility(NavigationBar.LEFT_BUTTON | NavigationBar.MIDDLE_BUTTON, false);
        // Hidden buttons differ: left turns INVISIBLE, middle turns GONE.
        assertVisibility(bar, View.INVISIBLE, View.GONE, View.VISIBLE);
        bar.setVisibleButtons(0);
        assertVisibility(bar, View.GONE, View.GONE, View.GONE);

        TextView title = bar.findViewById(R.id.navbar_title);
        // A drawable resource id as the title shows that drawable at the start with no text; a
        // string title clears the drawable again.
        bar.setTitle(R.drawable.list_item_decoration_info);
        assertEquals("", title.getText().toString());
        assertTrue(title.getCompoundDrawables()[0] != null);
        bar.setTitle("Globe");
        assertEquals("Globe", title.getText().toString());
        assertTrue(title.getCompoundDrawables()[0] == null);
        bar.setDetailText("detail");
        assertTrue(bar.findViewById(R.id.navbar_details).getVisibility() == View.VISIBLE);
        // Null detail text hides the details view.
        bar.setDetailText(null);
        assertEquals(View.GONE, bar.findViewById(R.id.navbar_details).getVisibility());

        bar.setVisibleButtons(NavigationBar.MIDDLE_BUTTON);
        TextView replacement = new TextView(activity);
        // A mask naming several buttons replaces none of them. Only the single MIDDLE_BUTTON flag
        // swaps in the replacement, which joins navbar_extra_buttons, visible and wrap_content
        // wide.
        bar.setButton(NavigationBar.ALL_BUTTONS, replacement, false);
        assertFalse(bar.getMiddleButton() == replacement);
        bar.setButton(NavigationBar.MIDDLE_BUTTON, replacement, false);
        assertSame(replacement, bar.getMiddleButton());
        assertSame(bar.findViewById(R.id.navbar_extra_buttons), replacement.getParent());
        assertEquals(View.VISIBLE, replacement.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, replacement.getLayoutParams().width);

        // setButtonIcon takes a string resource; for icon_play, the right button reads Play.
        bar.setButtonIcon(NavigationBar.RIGHT_BUTTON, R.string.icon_play);
        assertEquals("Play", ((TextView) bar.getRightButton()).getText().toString());
        // Disabling makes the buttons unclickable; once enabled again, the left button finishes
        // the activity.
        bar.setEnabled(false);
        assertFalse(bar.getLeftButton().isClickable());
        bar.setEnabled(true);
        bar.getLeftButton().performClick();
        assertTrue(activity.isFinishing());
    }

    private static void assertVisibility(NavigationBar bar, int left, int middle, int right) {
        assertEquals(left, bar.getLeftButton().getVisibility());
        assertEquals(middle, bar.getMiddleButton().getVisibility());
        assertEquals(right, bar.getRightButton().getVisibility());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs everything that falls due,
        // delayed callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The host's part: the surface of the player's display comes into being.
     */
    private static void surfaceCreated(PresentationActivity presentation) {
        VideoSurface surface = Host.find(presentation.getWindow().getDecorView(), VideoSurface.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Runs the work the callbacks queued, so the player is set up before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
