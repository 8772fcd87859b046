/*
 * Between resume and pause each scene frame goes to ArPresenter through one held listener, and
 * touches on the scene view go to it as action codes. The presenter calls back through
 * ArPresenterCallback to draw overlay views on the fragment: points and lines kept one per name in
 * overlayViews, plus a single aim line kept apart. Button clicks and main-thread bus events are
 * handed to the presenter. onCreate's order matters: init builds the presenter, which initTutorial
 * reads, and initViews finds the buttons that initListeners wires.
 */
package com.zalrotia.ar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.TransformationSystem;
import com.zalrotia.ar.tutorial.ArTutorialAdapter;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgBaseActivity;
import com.zalrotia.sdk.activities.events.BatteryEvent;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;

/**
 * AR measuring screen: hosts LvgArFragment, draws the measured points and lines over the scene and
 * forwards the controls and stream events to ArPresenter. Started by ArStarter.
 */
public class ArActivity extends LvgBaseActivity implements ArPresenter.ArPresenterCallback {

    /**
     * Used as the log tag for the tutorial messages.
     */
    private static final String TAG = ArActivity.class.getSimpleName();
    private static final String EXTRA_WORK_STATUS = "EXTRA_WORK_STATUS";
    /**
     * The photo is taken this long after the tap, once the scene has dropped the aim and plane
     * overlay.
     */
    private static final long SNAPSHOT_DELAY_MILLIS = 100;
    /**
     * Converted to pixels with the display density each time a line is built.
     */
    private static final int LINE_THICKNESS_DP = 2;

    private ArPresenter presenter;
    private LvgArFragment arFragment;
    private StreamActivityConf conf;
    private View controls;
    private View focusButton;
    private View recordButton;
    private TextView timerText;
    private View aimLine;
    /**
     * One view per name the presenter gives, created on first use and moved on later calls;
     * clearAll takes them all off the overlay and empties the map.
     */
    private final HashMap<String, View> overlayViews = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onPause removes the very instance onResume added; a new lambda there
     * would not match and the listener would stay.
     */
    private final Scene.OnUpdateListener sceneUpdateListener =
            frameTime -> presenter.onSceneUpdated(frameTime);

    /**
     * The work status travels as a serializable extra and the conf only when given, so init may
     * find a null conf; the screen is started without asking for a result.
     */
    public static void starter(AppCompatActivity activity, WorkStatus workStatus, StreamActivityConf conf) {
        Intent intent = new Intent(activity, ArActivity.class);
        intent.putExtra(EXTRA_WORK_STATUS, workStatus);
        if (conf != null) {
            conf.attachToIntent(intent);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);
        init();
        initViews();
        initListeners();
        initTutorial();
    }

    /** The tutorial's pages over the screen: Back and Next turn them, Close and "Got it" close it. */
    private void initTutorial() {
        RecyclerView tutorial = findViewById(R.id.ar_tutorial);
        tutorial.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(tutorial);
        ArTutorialAdapter adapter = new ArTutorialAdapter(new ArTutorialAdapter.Navigation() {
            @Override
            public void onBackButtonClicked(int position) {
                tutorial.scrollToPosition(position - 1);
            }

            @Override
            public void onNextButtonClicked(int position) {
                tutorial.scrollToPosition(position + 1);
            }

            @Override
            public void onCloseButtonClicked() {
                tutorial.setVisibility(View.GONE);
            }
        }, presenter.isOnlineModeEnabled());
        adapter.setAdapterClickListener(position -> Log.d(TAG, "tutorial read to page " + position));
        tutorial.setAdapter(adapter);
    }

    @Override
    protected void init() {
        conf = StreamActivityConf.getFromIntent(getIntent());
        // With no extra this is null, which counts as not online below.
        WorkStatus workStatus = (WorkStatus) getIntent().getSerializableExtra(EXTRA_WORK_STATUS);
        presenter = new ArPresenter(this);
        presenter.setOnlineMode(workStatus == WorkStatus.ONLINE_MODE, this);
        presenter.onCreate();
        // From here the presenter also gets this activity's lifecycle events, besides the onCreate
        // call just made.
        getLifecycle().addObserver(presenter);
    }

    @Override
    protected void initViews() {
        controls = findViewById(R.id.ar_controls);
        focusButton = findViewById(R.id.ar_focus_btn);
        recordButton = findViewById(R.id.stream_btn);
        timerText = findViewById(R.id.timer_txt);
        // With no conf the record button keeps the visibility set by the layout.
        if (conf != null) {
            recordButton.setVisibility(conf.getStartStreamVisibility());
        }
        // A recreated activity finds the fragment the system restored.
        if (getSupportFragmentManager().findFragmentById(R.id.ar_fragment_container) instanceof LvgArFragment) {
            arFragment = (LvgArFragment) getSupportFragmentManager().findFragmentById(R.id.ar_fragment_container);
        } else {
            arFragment = new LvgArFragment();
            // commitNow adds the fragment before this method returns, so arFragment is attached
            // when initListeners and later calls use it.
            getSupportFragmentManager().beginTransaction().replace(R.id.ar_fragment_container, arFragment).commitNow();
        }
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        // The drawn views go first, then the presenter hears of it.
        findViewById(R.id.ar_clear_btn).setOnClickListener(v -> {
            clearAll();
            presenter.onCancelAllButtonClicked();
        });
        focusButton.setOnClickListener(v -> presenter.onFocusButtonClicked());
        focusButton.setOnLongClickListener(v -> {
            presenter.onFocusLongClick();
            return true;
        });
        recordButton.setOnClickListener(v -> presenter.onStartRecordButtonClicked(this, false));
        findViewById(R.id.snapshot_btn).setOnClickListener(v -> {
            presenter.onPhotoButtonClicked();
            // The presenter is told at once, and the capture runs SNAPSHOT_DELAY_MILLIS later on
            // the main thread with the full display size; a capture still pending is dropped in
            // onDestroy.
            mainHandler.postDelayed(() -> presenter.processSnapshot(arFragment, getScreenSize()), SNAPSHOT_DELAY_MILLIS);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArSceneView sceneView = getArSceneView();
        if (sceneView != null) {
            // Matched by the removal in onPause, so frames reach the presenter only while the
            // screen is in front.
            sceneView.getScene().addOnUpdateListener(sceneUpdateListener);
            // Returning true consumes every touch, so the scene view's own touch handling never
            // sees it; the presenter gets only the masked action code.
            sceneView.setOnTouchListener((v, event) -> {
                presenter.onScreenTouchAction(event.getActionMasked());
                return true;
            });
        }
    }

    @Override
    protected void onPause() {
        ArSceneView sceneView = getArSceneView();
        if (sceneView != null) {
            sceneView.getScene().removeOnUpdateListener(sceneUpdateListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes any delayed snapshot so processSnapshot cannot run once the screen is gone.
        mainHandler.removeCallbacksAndMessages(null);
        presenter.clear();
        // The capture service is only needed while this screen can record.
        stopService(new Intent(this, ScreenCaptureService.class));
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.permissionRequestResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The presenter is told before super.onBackPressed, which by default finishes the
        // activity.
        presenter.onBackButtonClicked();
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToggleStreamEvent(EventToggleStream event) {
        presenter.onToggleStreamEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopStreamEvent(EventStopStream event) {
        presenter.onProcessStopEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartbeatEvent(EventHeartbeat event) {
        presenter.onHeartBeatEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryEvent(BatteryEvent event) {
        presenter.onBatteryEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneCallStateEvent(EventPhoneCallState event) {
        presenter.onProcessPhoneCallStateEvent(event.getCurrentState());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoipStatusEvent(CommonSingleton.VOIPStatus status) {
        presenter.onVOIPEventHandler(status);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        // Only the stream info and stream button elements change this screen; all other elements
        // are ignored.
        switch (event.element) {
            case INFO_STREAM:
                // The presenter's timer text is shown as given, and the box becomes visible on the
                // first update.
                timerText.setText(event.timer);
                timerText.setVisibility(View.VISIBLE);
                break;
            case BTN_STREAM:
                // Only STREAMING counts as on: it activates the button and switches its
                // background.
                boolean streaming = event.streamState == StreamState.STREAMING;
                recordButton.setActivated(streaming);
                recordButton.setBackgroundResource(streaming ? R.drawable.camera_on_bg_selector : R.drawable.bg_camera_selector);
                // NOT_STREAM hides the timer but keeps its space; other non-streaming states leave
                // the timer as it was.
                if (event.streamState == StreamState.NOT_STREAM) {
                    timerText.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    // region ArPresenterCallback

    @Override
    public Session getSession() {
        ArSceneView sceneView = getArSceneView();
        // Each of these getters returns null while the fragment or its scene view is missing, so
        // callers must check.
        return sceneView == null ? null : sceneView.getSession();
    }

    @Override
    public ArSceneView getArSceneView() {
        return arFragment == null ? null : arFragment.getArSceneView();
    }

    @Override
    public Scene getScene() {
        ArSceneView sceneView = getArSceneView();
        return sceneView == null ? null : sceneView.getScene();
    }

    @Override
    public Camera getCamera() {
        Scene scene = getScene();
        return scene == null ? null : scene.getCamera();
    }

    @Override
    public TransformationSystem getTransformationSystem() {
        return arFragment == null ? null : arFragment.getTransformationSystem();
    }

    /**
     * The whole display: the scene fills it, also before it is laid out.
     */
    @Override
    public Size getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so on a 1080 x 2340 display this is 1080 x 2340
        // even when bars take part of the window.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void setFocusButtonState(boolean value) {
        // Enabled and activated always change together.
        focusButton.setEnabled(value);
        focusButton.setActivated(value);
    }

    @Override
    public void clearAll() {
        // Only the named points and lines are in the map; the aim line is removed apart by
        // clearAimLine.
        for (View view : overlayViews.values()) {
            arFragment.removeView(view);
        }
        overlayViews.clear();
        clearAimLine();
    }

    @Override
    public void canShowInterface(boolean canShow) {
        // INVISIBLE keeps the controls' space, so the layout does not shift when they come back.
        controls.setVisibility(canShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void updateAimLine(String name, String labelValue, float x, float y, int length, float dx, float dy,
                              float rotationLine, float rotationText) {
        // The aim line is built once and added to the overlay, then only moved until clearAimLine
        // drops it.
        if (aimLine == null) {
            aimLine = createLine();
            arFragment.addView(aimLine);
        }
        placeLine(aimLine, labelValue, x, y, length, dx, dy, rotationLine, rotationText);
    }

    @Override
    public void clearAimLine() {
        if (aimLine != null) {
            arFragment.removeView(aimLine);
            aimLine = null;
        }
    }

    @Override
    public void updatePoint(String namePoint, float x, float y, int offsetMinus) {
        View point = overlayViews.get(namePoint);
        // A new point is inflated with no parent, given a square size of twice the offset (a 24 px
        // ar_point_size gives 24 x 24), and then added to the overlay.
        if (point == null) {
            point = getLayoutInflater().inflate(R.layout.view_ar_transparent_point, null);
            int size = getPointOffset() * 2;
            point.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            overlayViews.put(namePoint, point);
            arFragment.addView(point);
        }
        // offsetMinus carries the colour resource of the point.
        ((ImageView) point).setColorFilter(ContextCompat.getColor(this, offsetMinus));
        point.setX(x);
        point.setY(y);
    }

    @Override
    public void updateLine(String nameLine, float x, float y, int length, float dx, float dy, float rotationLine,
                           float rotationText, String label) {
        View line = overlayViews.get(nameLine);
        if (line == null) {
            // Added to the overlay before placeLine runs, because the strip has no layout params
            // until it is added.
            line = createLine();
            overlayViews.put(nameLine, line);
            arFragment.addView(line);
        }
        placeLine(line, label, x, y, length, dx, dy, rotationLine, rotationText);
    }

    /**
     * Half the size of a drawn point, in pixels: points and lines are placed by their centre.
     */
    @Override
    public int getPointOffset() {
        // Integer division: an odd size rounds down, so 25 px gives 12.
        return getResources().getDimensionPixelSize(R.dimen.ar_point_size) / 2;
    }

    @Override
    public void onSnapshotTaken() {
        Toast.makeText(this, R.string.message_snapshot_taken, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void needToDestroyActivity() {
        finish();
    }

    @Override
    public void showOrHidePlaneDiscovery(boolean show) {
        View handLayout = findViewById(R.id.sceneform_hand_layout);
        if (handLayout != null) {
            handLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    // endregion

    /**
     * A line is a strip as high as a point, with the thin line along its middle and the distance
     * label over it.
     */
    private View createLine() {
        FrameLayout strip = new FrameLayout(this);
        View stroke = new View(this);
        stroke.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // At density 2.75, 2 dp is 5.5 and rounds to 6 px, and the line never gets thinner than
        // that rounding.
        int thickness = Math.round(LINE_THICKNESS_DP * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams strokeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness, Gravity.CENTER_VERTICAL);
        // The strip is length plus this offset wide (see placeLine), so the stroke after the
        // margin is exactly length pixels: length 300 with offset 12 gives a 312 px strip and a
        // 300 px stroke.
        strokeParams.leftMargin = getPointOffset();
        strip.addView(stroke, strokeParams);
        TextView label = new TextView(this);
        label.setTextColor(ContextCompat.getColor(this, R.color.white));
        label.setBackgroundColor(ContextCompat.getColor(this, R.color.darken_mask));
        // The label must stay the second child: placeLine finds it with getChildAt(1).
        strip.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return strip;
    }

    /**
     * Puts the strip's left centre at (x + dx, y + dy), the line's first point, turned about it by
     * rotationLine degrees; the label is turned by rotationText so it never reads upside down.
     */
    private void placeLine(View strip, String label, float x, float y, int length, float dx, float dy,
                           float rotationLine, float rotationText) {
        // Non-null only once the strip is in the overlay, which updateLine and updateAimLine
        // ensure before calling here.
        ViewGroup.LayoutParams params = strip.getLayoutParams();
        int width = length + getPointOffset();
        int height = getPointOffset() * 2;
        // the strip is already in the overlay, whose own kind of layout params it keeps
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            strip.setLayoutParams(params);
        }
        strip.setX(x);
        strip.setY(y);
        // Rotation turns the strip about this point inside it, given in the strip's own pixels.
        strip.setPivotX(dx);
        strip.setPivotY(dy);
        strip.setRotation(rotationLine);
        // Child 0 is the stroke and child 1 the label, as createLine adds them.
        TextView labelView = (TextView) ((ViewGroup) strip).getChildAt(1);
        labelView.setText(label);
        // The label's rotation is relative to the already rotated strip.
        labelView.setRotation(rotationText);
    }
}
