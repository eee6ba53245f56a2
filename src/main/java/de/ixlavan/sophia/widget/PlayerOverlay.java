/*
 * A touch-driven overlay that sits over media playback, showing a navigation bar, play/pause and
 * seek controls, a volume bar, text labels and an optional follow-up view, and fading the
 * configured parts in and out. setConfiguration builds the list of components that fade together
 * and starts them hidden. The owner then feeds in duration, progress and play state, and receives
 * user actions through the listener interfaces. Tapping the overlay toggles it with a show or hide
 * animation whose end callbacks apply the final visibility, and while playing, a delayed handler
 * message hides it again after the fade delay. Touches are swallowed during animations, and when
 * hidden they may first be offered to an InputOverride.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.util.OverlayConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/** An overlay widget to display playback controls and other metadata. */
public class PlayerOverlay extends RelativeLayout {

  private static final String LOG_TAG = "PlayerOverlay";

  /**
   * The only message type the handler acts on; any other what value is logged as an error.
   */
  private static final int MSG_AUTOHIDE = 1;
  private static final long FADE_DELAY = 3000; // fade after 3s

  /**
   * Lower bound on the volume bar's max, so that devices with few volume levels still get a
   * fine-grained bar; see setVolumeController.
   */
  private static final int MIN_VOLUME_STEPS = 100;

  /**
   * Views that fade together on toggle and whose visibility applyVisibility sets;
   * initOverlayComponents adds only parts whose config asks for auto-hide, so parts outside it
   * keep their configured visibility.
   */
  private final List<View> autoHideComponents = new LinkedList<>();

  private OverlayConfig config;
  private OverlayAttributeProvider attributeProvider;

  private Handler handler;

  private OnTogglePlayListener togglePlayListener;
  private OnSeekListener seekListener;
  private OnPlaybackSkippedListener playbackSkippedListener;
  private OnPlaybackCancelledListener playbackCancelledListener;
  private OnPlaybackRestartedListener playbackRestartedListener;

  private FontIcon togglePlayButton;
  private NavigationBar navigationBar;
  private TextView elapsedTime;
  private TextView remainingTime;
  private SeekBar seekBar;
  private SeekBar volumeBar;
  private View seekControls;
  private View playerButtons;

  private View playerControls;
  private View volumeControls;
  private View overlayContainer;
  private View followUpView;
  private Animation overlayHideAnimation;
  private Animation overlayShowAnimation;
  /**
   * True from an animation's start callback until its end callback; toggleWithAnimation, hide and
   * show do nothing while it is set.
   */
  private boolean isAnimating = false;
  private boolean isPlaying = false;
  /**
   * Set only by applyVisibility, so it flips when an animation ends, not when it starts;
   * initOverlayComponents sets it false by hiding everything.
   */
  private boolean isVisible = true;

  // HACK:
  // forces one extra layout pass of the overlay container on the first toggle.
  private boolean visibilityHackApplied = false;

  /**
   * Cleared while an animation runs; onTouchEvent then consumes every touch without acting on it.
   */
  private boolean touchInputEnabled = true;

  private VolumeController volumeController;
  private VolumeController.VolumeChangeListener volumeListener;
  /**
   * Seek bar units per device volume level, set in setVolumeController; it is 1.0 when the device
   * has at least MIN_VOLUME_STEPS levels and larger otherwise.
   */
  private double volumeStepScale;
  /**
   * Last level sent to or reported by the controller, so dragging within one level does not call
   * setVolume again.
   */
  private int lastVolumeLevel;

  /**
   * Total length in the same unit as seek progress, used to compute the remaining-time label.
   */
  private int playDuration;
  private InputOverride inputOverride;

  public PlayerOverlay(Context context) {
    super(context);
    initialize();
  }

  private void initialize() {
    // Inflates the layout into this view itself; every findViewById below depends on those ids
    // being present in it.
    inflate(getContext(), R.layout.player_overlay, this);

    if (isInEditMode()) {
      // layout editor preview: don't hook up any listeners.
      return;
    }

    // The handler binds to the looper of the constructing thread, which is where autohide messages
    // and posted progress updates run.
    handler = new AutohideHandler(this);

    overlayContainer = findViewById(R.id.player_overlay);

    playerControls = overlayContainer.findViewById(R.id.player_controls);
    playerButtons = overlayContainer.findViewById(R.id.player_buttons);

    togglePlayButton = playerButtons.findViewById(R.id.play_button);
    togglePlayButton.setOnClickListener(
        v -> {
          if (togglePlayListener != null) {
            // The listener performs the toggle and returns the resulting play state, which then
            // drives the icon and the autohide timer.
            setIsPlaying(togglePlayListener.onTogglePlay());
          }
        });

    navigationBar = overlayContainer.findViewById(R.id.navigation_bar);
    // Only the left button is shown; it reports playback cancellation.
    navigationBar.setVisibleButtons(NavigationBar.LEFT_BUTTON);
    navigationBar
        .getLeftButton()
        .setOnClickListener(
            v -> {
              if (playbackCancelledListener != null) {
                playbackCancelledListener.onPlaybackCancelled();
              }
            });

    seekControls = overlayContainer.findViewById(R.id.seek_controls);
    elapsedTime = seekControls.findViewById(R.id.time_elapsed);
    remainingTime = seekControls.findViewById(R.id.time_remaining);
    seekBar = seekControls.findViewById(R.id.seek_bar);
    seekBar.setProgress(0);
    seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            if (volumeController != null) {
              volumeController.unmute();
            }
            if (isPlaying) {
              startAutohide();
            }
            if (seekListener != null) {
              seekListener.endSeek();
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Audio is muted while the user drags, and the pending autohide is cancelled so the
            // overlay stays up during the drag; onStopTrackingTouch reverses both.
            if (volumeController != null) {
              volumeController.mute();
            }
            handler.removeMessages(MSG_AUTOHIDE);
            if (seekListener != null) {
              seekListener.startSeek();
            }
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are forwarded, so the programmatic setProgress in updateProgress
            // never comes back as a seekTo.
            if (fromUser) {
              updateTimeDisplay(progress);
              if (seekListener != null) {
                seekListener.seekTo(progress);
              }
            }
          }
        });

    volumeControls = overlayContainer.findViewById(R.id.volume_controls);
    volumeBar = volumeControls.findViewById(R.id.volume_control);

    volumeBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
              return;
            }
            // Maps bar units back to a device level. For example, with 15 levels the bar has 100
            // units and a scale of about 6.67, so progress 50 becomes round(7.5) = 8.
            int newVolume = (int) Math.round(progress / volumeStepScale);

            if (newVolume != lastVolumeLevel) {
              lastVolumeLevel = newVolume;
              if (volumeController != null) {
                volumeController.setVolume(newVolume);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeMessages(MSG_AUTOHIDE);
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            if (isPlaying) {
              startAutohide();
            }
          }
        });

    // Keeps the bar in sync with volume changes made elsewhere; for example, level 8 of 15 becomes
    // round(53.3) = 53, and lastVolumeLevel is updated so a later drag compares against the
    // current level.
    volumeListener =
        volume -> {
          lastVolumeLevel = volume;
          volumeBar.setProgress((int) Math.round(volume * volumeStepScale));
          return true;
        };

    // A tap anywhere on the overlay cancels the pending autohide and toggles visibility.
    setOnClickListener(
        view -> {
          handler.removeMessages(MSG_AUTOHIDE);
          toggleWithAnimation();
        });

    overlayShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_show);
    overlayHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_hide);

    // Both animations share the start handler; the end handlers apply the final visibility, since
    // a view animation only changes drawing and not the View's visibility.
    overlayHideAnimation.setAnimationListener(
        new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            onOverlayAnimationStarted();
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            onOverlayHideAnimationEnded();
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });

    overlayShowAnimation.setAnimationListener(
        new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            onOverlayAnimationStarted();
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            onOverlayShowAnimationEnded();
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });
  }

  void onOverlayAnimationStarted() {
    isAnimating = true;
    // any touch events during animation are likely intended for initiating or canceling the
    // animation.
    touchInputEnabled = false;
  }

  void onOverlayHideAnimationEnded() {
    // Hides each fading component now that the fade-out has been drawn, which also clears
    // isVisible.
    applyVisibility(INVISIBLE);

    // A follow-up view that does not auto-hide is not in autoHideComponents, so it is hidden here
    // separately.
    if (followUpView != null && !config.followUp.autoHide) {
      followUpView.setVisibility(INVISIBLE);
    }

    isAnimating = false;

    if (isPlaying) {
      startAutohide();
    }
    // animation finished, accept touch input again.
    touchInputEnabled = true;
  }

  void onOverlayShowAnimationEnded() {
    // Must come before startAutohide, which refuses to schedule while isVisible is false.
    applyVisibility(VISIBLE);
    isAnimating = false;
    if (isPlaying) {
      startAutohide();
    } else {
      // not playing: also show a follow-up view that doesn't autohide.
      if (followUpView != null && !config.followUp.autoHide) {
        followUpView.setVisibility(VISIBLE);
      }
    }
    touchInputEnabled = true;
  }

  /**
   * Set up player for configuration, partially replacing the hard-coded default values in the xml
   * file. Only necessary properties of {@code config} will be changed.
   *
   * @param config configuration object
   * @param attributeProvider callback to read data about currently playing file when needed
   */
  public void setConfiguration(OverlayConfig config, OverlayAttributeProvider attributeProvider) {
    // A null config is stored but builds nothing; setIsPlaying, onPlaybackCompleted and toggling
    // read config, so a non-null one must be set before they run.
    this.config = config;
    this.attributeProvider = attributeProvider;

    if (config != null) {
      initOverlayComponents();
    }
  }

  /**
   * Shows or removes each configured section and collects the ones marked auto-hide into the fade
   * list. Titles and labels are read from attributeProvider, so it must be non-null when
   * navigation or labels are configured. Removed sections are set GONE and also skip drawing.
   */
  private void initOverlayComponents() {
    if (config.navigation != null) {
      navigationBar.setVisibility(VISIBLE);
      navigationBar.setTitle(
          attributeProvider.getOverlayAttribute(config.navigation.titleProperty));

      if (config.navigation.autoHide) {
        autoHideComponents.add(navigationBar);
      }
    } else {
      navigationBar.setVisibility(GONE);
      navigationBar.setWillNotDraw(true);
    }

    if (config.volume != null) {
      volumeControls.setVisibility(VISIBLE);
      if (config.volume.autoHide) {
        autoHideComponents.add(volumeControls);
      }
    } else {
      volumeControls.setVisibility(GONE);
      volumeControls.setWillNotDraw(true);
    }

    if (config.controls != null) {
      playerControls.setVisibility(VISIBLE);

      // Only HIDDEN removes the buttons; every other setting shows them.
      switch (config.controls.buttonSetting) {
        case HIDDEN:
          playerButtons.setVisibility(GONE);
          playerButtons.setWillNotDraw(true);
          break;
        default:
          playerButtons.setVisibility(VISIBLE);
          break;
      }
      // DISABLED keeps the bar as a read-only progress display with no visible thumb; HIDDEN
      // removes the whole seek row, including both time labels.
      switch (config.controls.seekbarSetting) {
        case DISABLED:
          seekBar.setVisibility(VISIBLE);
          seekBar.setEnabled(false);
          seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
          break;
        case HIDDEN:
          seekControls.setVisibility(GONE);
          seekControls.setWillNotDraw(true);
          break;
        default:
          seekBar.setVisibility(VISIBLE);
          break;
      }
      if (config.controls.autoHide) {
        autoHideComponents.add(playerControls);
      }
    } else {
      playerControls.setVisibility(GONE);
      playerControls.setWillNotDraw(true);
    }

    if (config.followUp != null) {
      boolean positionIsDynamic = false;
      ViewStub followUp = findViewById(R.id.followup_dialog);
      // A POPUP with an image path gets the dialog with preview image and title. A POPUP without
      // one, and every other type, falls through to the simple layout with positionIsDynamic true.
      switch (config.followUp.type) {
        case POPUP:
          File imagePath =
              attributeProvider != null ? attributeProvider.getFollowUpImagePath() : null;
          if (imagePath != null) {
            followUp.setLayoutResource(R.layout.followup_dialog);
            followUpView = followUp.inflate();
            positionIsDynamic = false;

            if (config.followUp != null
                && config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
              ImageView imageView = followUpView.findViewById(R.id.followup_preview_image);
              Picasso.with(getContext()).load(imagePath).into(imageView);

              String title = attributeProvider.getFollowUpTitle();
              if (title == null) {
                title = "";
              }

              TextView nameLabel = followUpView.findViewById(R.id.followup_preview_name);
              nameLabel.setText(title);
            }
            break;
          }

          // fallthrough
        default:
          positionIsDynamic = true;
          followUp.setLayoutResource(R.layout.simple_follow_up);
          followUpView = followUp.inflate();
          break;
      }

      initializeFollowUpDialog(positionIsDynamic);

      // A follow-up that does not auto-hide starts invisible and is made visible only by the show
      // animation's end handler, and only while not playing.
      if (config.followUp.autoHide) {
        autoHideComponents.add(followUpView);
      } else {
        followUpView.setVisibility(INVISIBLE);
      }
    }

    if (config.labels != null) {
      ViewGroup dynamicLabels = overlayContainer.findViewById(R.id.overlay_autohide_labels);
      ViewGroup staticLabels = overlayContainer.findViewById(R.id.overlay_static_labels);
      Context ctx = getContext();
      // Each label goes to the auto-hide group or the static group by its own flag; the auto-hide
      // group joins the fade list only if at least one label landed in it.
      for (OverlayConfig.OverlayLabelConfig labelCfg : config.labels) {
        TextView labelView = new TextView(ctx);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setMaxLines(labelCfg.maxLines);
        labelView.setTextColor(labelCfg.color);

        // Sizes are in scaled pixels, the unit setTextSize(float) uses.
        switch (labelCfg.size) {
          case MINI:
            labelView.setTextSize(10);
            break;
          case LARGE:
            labelView.setTextSize(28);
            break;
          case JUMBO:
            labelView.setTextSize(38);
            break;
          case NORMAL:
            labelView.setTextSize(18);
            break;
        }

        labelView.setText(attributeProvider.getOverlayAttribute(labelCfg.attributeName));
        if (labelCfg.autoHide) {
          dynamicLabels.addView(labelView);
        } else {
          staticLabels.addView(labelView);
        }
      }
      if (dynamicLabels.getChildCount() > 0) {
        dynamicLabels.setVisibility(VISIBLE);
        autoHideComponents.add(dynamicLabels);
      }
      if (staticLabels.getChildCount() > 0) {
        staticLabels.setVisibility(VISIBLE);
      }
    }

    // Starts every fading component hidden and sets isVisible false, so the first tap plays the
    // show animation.
    applyVisibility(INVISIBLE);
  }

  /**
   * Set text to display on the navigation bar.
   *
   * @param detail
   */
  public void setDetailText(String detail) {
    navigationBar.setDetailText(detail);
  }

  /**
   * Register a {@link VolumeController} to be used with the overlay.
   *
   * @param volumeController
   */
  public void setVolumeController(VolumeController volumeController) {
    // Unregisters from the previous controller first, so that controller no longer moves this bar.
    if (this.volumeController != null) {
      this.volumeController.removeVolumeChangeListener(volumeListener);
    }

    this.volumeController = volumeController;

    if (this.volumeController != null) {
      int maxState = volumeController.getMaxVolume();

      // ensure a minimum volume resolution of MIN_VOLUME_STEPS
      int maxSeekBarProgress = Math.max(maxState, MIN_VOLUME_STEPS);
      // For example, 15 levels give a bar of 100 units and a scale of about 6.67, while 200 levels
      // give a bar of 200 units and a scale of 1.0.
      volumeStepScale = maxSeekBarProgress / (double) maxState;

      lastVolumeLevel = volumeController.getVolume();

      volumeBar.setMax(maxSeekBarProgress);
      volumeBar.setProgress((int) Math.round(lastVolumeLevel * volumeStepScale));

      volumeController.addVolumeChangeListener(volumeListener);
    }
  }

  /**
   * Set the playback duration.
   *
   * @param duration
   */
  public void setPlayDuration(int duration) {
    // Because the bar's max equals the duration, progress passed to updateProgress must use the
    // same unit, milliseconds per updateTimeDisplay.
    playDuration = duration;
    seekBar.setMax(duration);
  }

  /**
   * Callback for clicking the play/pause button.
   *
   * @param listener
   */
  public void setTogglePlayListener(OnTogglePlayListener listener) {
    this.togglePlayListener = listener;
  }

  /**
   * Callback for user interaction with the seek bar.
   *
   * @param listener
   */
  public void setSeekListener(OnSeekListener listener) {
    this.seekListener = listener;
  }

  public void setOnPlaybackSkippedListener(OnPlaybackSkippedListener listener) {
    playbackSkippedListener = listener;
  }

  public void setOnPlaybackCancelledListener(OnPlaybackCancelledListener listener) {
    playbackCancelledListener = listener;
  }

  public void setOnPlaybackRestartedListener(OnPlaybackRestartedListener listener) {
    playbackRestartedListener = listener;
  }

  /**
   * The play button in either layout reports a skip. The popup's preview image, close and repeat
   * buttons exist only in the popup layout, so they are wired only for it.
   */
  private void initializeFollowUpDialog(boolean positionIsDynamic) {
    OnClickListener onClickPlayNext =
        view -> {
          if (playbackSkippedListener != null) {
            playbackSkippedListener.onPlaybackSkipped();
          }
        };

    followUpView.findViewById(R.id.followup_play_button).setOnClickListener(onClickPlayNext);
    if (!positionIsDynamic && config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
      ImageView previewImage = followUpView.findViewById(R.id.followup_preview_image);
      previewImage.setOnClickListener(onClickPlayNext);

      View closeButton = followUpView.findViewById(R.id.followup_close_button);
      closeButton.setOnClickListener(view -> toggleWithAnimation());

      View repeatButton = followUpView.findViewById(R.id.followup_repeat_button);
      repeatButton.setOnClickListener(
          view -> {
            if (playbackRestartedListener != null) {
              // Repeat hides the overlay before restarting, and does nothing at all when no
              // restart listener is set.
              hide();
              playbackRestartedListener.onPlaybackRestarted();
            }
          });
    }
  }

  /**
   * Update play button icon.
   *
   * @param isPlaying indicates if the media is currently playing.
   */
  public void setIsPlaying(boolean isPlaying) {
    // Repeated calls with the same state are ignored.
    if (this.isPlaying == isPlaying) {
      return;
    }
    this.isPlaying = isPlaying;
    // The new state is recorded even when the buttons are hidden or controls are absent, but then
    // there is no icon change and no autohide scheduling here.
    if (config.controls == null
        || config.controls.buttonSetting == OverlayConfig.ControlsButtonSetting.HIDDEN) {
      return;
    }

    if (isPlaying) {
      togglePlayButton.setText(R.string.icon_pause);
      togglePlayButton.setContentDescription(getResources().getString(R.string.describe_player_pause));
      // Starting playback schedules the hide; pausing cancels any pending one so the overlay stays
      // up.
      startAutohide();
    } else {
      togglePlayButton.setText(R.string.icon_play);
      togglePlayButton.setContentDescription(getResources().getString(R.string.describe_player_play));
      handler.removeMessages(MSG_AUTOHIDE);
    }
  }

  public void onPlaybackCompleted() {
    // Marks playback stopped, which cancels autohide when buttons are shown, then shows the
    // overlay if a follow-up view exists and the config asks for it.
    setIsPlaying(false);
    if (followUpView != null && config.followUp.autoShow) {
      show();
    }
  }

  public boolean isVisible() {
    return isVisible;
  }

  protected void updateProgress(final int progress, final boolean updateSeekbar) {
    // Posted to the handler so the view changes run on its thread even when called from elsewhere;
    // the bar always moves, but the time labels change only when updateSeekbar is true.
    handler.post(
        () -> {
          seekBar.setProgress(progress);
          if (updateSeekbar) {
            updateTimeDisplay(progress);
          }
        });
  }

  public void hide() {
    // Ignored mid-animation or when already hidden; show mirrors this for the shown state.
    if (!isAnimating && isVisible) {
      toggleWithAnimation();
    }
  }

  public void show() {
    if (!isAnimating && !isVisible) {
      toggleWithAnimation();
    }
  }

  private void toggleWithAnimation() {
    if (isAnimating) {
      return;
    }
    // The override learns the visibility the overlay is heading to before any animation starts.
    if (inputOverride != null && inputOverride.isEnabled()) {
      inputOverride.onToggleOverlay(!isVisible);
    }
    // isVisible still holds the current state here, since it changes only when the animation ends.
    final Animation animation = isVisible ? overlayHideAnimation : overlayShowAnimation;
    for (View view : autoHideComponents) {
      view.startAnimation(animation);
    }

    // The follow-up view outside the fade list animates with the rest only while playback is
    // stopped, matching the show end handler, which makes it visible only then.
    if (!(isPlaying || followUpView == null || config.followUp.autoHide)) {
      followUpView.startAnimation(animation);
      overlayContainer.requestLayout();
    }

    if (!visibilityHackApplied) {
      overlayContainer.requestLayout();
      visibilityHackApplied = true;
    }
  }

  public static interface OnSkipForwardListener {
    void onSkipForward();
  }

  public static interface OnSkipBackwardListener {
    void onSkipBackward();
  }

  public static interface OnVolumeChangeListener {
    void onVolumeChange(int newVolume);
  }

  /**
   * Called as startSeek, then seekTo for each user move with the new position, then endSeek when
   * the drag ends.
   */
  public static interface OnSeekListener {
    void startSeek();

    void endSeek();

    void seekTo(int pos);
  }

  public static interface OnPlaybackSkippedListener {
    void onPlaybackSkipped();
  }

  public static interface OnPlaybackCancelledListener {
    void onPlaybackCancelled();
  }

  public static interface OnPlaybackRestartedListener {
    void onPlaybackRestarted();
  }

  public static interface OnTogglePlayListener {
    /**
     * Returns the play state after toggling.
     */
    boolean onTogglePlay();
  }

  /**
   * Gets first chance at touches while the overlay is hidden and is told of each toggle; enabled
   * starts true, and clearing it stops both.
   */
  public static abstract class InputOverride {
    private PlayerOverlay playerOverlay;
    private boolean enabled = true;

    PlayerOverlay getPlayerOverlay() {
      return playerOverlay;
    }

    /**
     * setInputOverride sets this back-reference and clears it when the override is replaced.
     */
    void setPlayerOverlay(PlayerOverlay overlay) {
      this.playerOverlay = overlay;
    }

    void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    boolean isEnabled() {
      return enabled;
    }

    /**
     * Invoked whenever a touch event occurs on the overlay while it is hidden.
     *
     * @param event
     * @return true if the touch event was handled, false if it should be passed on to the overlay
     */
    abstract boolean onTouchEvent(MotionEvent event);

    /**
     * Receives the visibility the overlay is about to take, not the current one.
     */
    abstract void onToggleOverlay(boolean overlayVisible);
  }

  public static interface OverlayAttributeProvider {
    String getOverlayAttribute(String key);

    File getFollowUpImagePath();

    String getFollowUpTitle();
  }

  /**
   * Holds the overlay weakly so a queued autohide message does not keep a detached overlay alive;
   * if the overlay was collected, the message does nothing.
   */
  private static class AutohideHandler extends Handler {

    private final WeakReference<PlayerOverlay> overlayRef;

    public AutohideHandler(PlayerOverlay overlay) {
      overlayRef = new WeakReference<>(overlay);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_AUTOHIDE:
          PlayerOverlay overlay = overlayRef.get();
          if (overlay != null) {
            overlay.hide();
          }
          break;
        default:
          Log.e(LOG_TAG, "Unknown message type: " + msg.toString());
          break;
      }
    }
  }

  /**
   * Forcefully set the visibility of all animated overlay components.
   *
   * @param visibility
   */
  private void applyVisibility(int visibility) {
    // Only the fade list is touched; sections outside it keep the visibility initOverlayComponents
    // gave them.
    for (View v : autoHideComponents) {
      v.setVisibility(visibility);
    }
    isVisible = (visibility == VISIBLE);
  }

  public void startAutohide() {
    // No timer runs while hidden; the show animation's end handler calls this again.
    if (!isVisible) {
      return;
    }
    // Removing first restarts the countdown, so each call gives a full FADE_DELAY from now.
    handler.removeMessages(MSG_AUTOHIDE);
    handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTOHIDE), FADE_DELAY);
  }

  /**
   * Update the elapsed and remaining time labels.
   *
   * @param progress The current playback position in milliseconds
   */
  private void updateTimeDisplay(int progress) {
    // For example, progress 125000 with duration 300000 gives 125 s, shown as 02:05, and 175000 ms
    // remaining, shown as -02:55. Minutes are taken modulo 60, so hours are not shown.
    StringBuilder time = new StringBuilder(6);
    time.append(
        String.format(
            "%02d:%02d",
            ((progress / 1000) / 60) % 60, // minutes
            (progress / 1000) % 60)); // seconds

    elapsedTime.setText(time.toString());

    time.setLength(0);
    time.append(
        String.format(
            "-%02d:%02d",
            (((playDuration - progress) / 1000) / 60) % 60, // minutes
            ((playDuration - progress) / 1000) % 60)); // seconds

    remainingTime.setText(time.toString());
  }

  public void setInputOverride(InputOverride inputOverride) {
    if (this.inputOverride != null) {
      // The previous override loses its back-reference to this overlay.
      this.inputOverride.setPlayerOverlay(null);
    }
    this.inputOverride = inputOverride;
    if (inputOverride != null) {
      inputOverride.setPlayerOverlay(this);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!touchInputEnabled) {
      // ignore all touches during animation
      return true;
    }
    // While shown or animating, touches go to normal view handling, which fires the tap-to-toggle
    // click listener.
    if (isVisible || isAnimating) {
      return super.onTouchEvent(event);
    }

    // When hidden, an enabled override may consume the touch; otherwise it falls through, and a
    // tap shows the overlay.
    if ((inputOverride != null && inputOverride.isEnabled())
        && inputOverride.onTouchEvent(event)) {
      return true;
    }

    return super.onTouchEvent(event);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Drops any pending hide and clears isAnimating, so an animation cut off by detaching does not
    // leave later toggles refused.
    isAnimating = false;
    handler.removeMessages(MSG_AUTOHIDE);
  }
}
