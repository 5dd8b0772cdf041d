/*
 * A full-screen overlay that dims the screen with a black gradient, shows clock, date, battery and
 * a centre group, and closes when the user drags downward past a quarter of its height and lets
 * go. A one-second main-thread tick refreshes the clock and countdown and, after the chosen
 * inactivity timeout, switches to a plain black screen that the next touch undoes. Level and
 * timeout buttons write to CurtainPrefs, and the shared-preference listener pushes the new values
 * back into the labels and gradient. The countdown panel edits a minute value and hands it to
 * CountdownScheduler. When the pocket flag is on, all touches are swallowed until a single press
 * is held for five seconds; detaching from the window stops callbacks and unregisters the
 * receivers.
 */
package com.example.curtain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 全屏遮罩 View：渐变幕布 + 垂直居中的小窗口样 UI。
 *
 * 外部通过 {@link OnExitListener} 接收关闭回调。
 */
public class CurtainOverlayView extends FrameLayout {

    public interface OnExitListener {
        void onExit();
    }

    // 解锁需要滑动的高度占比（相对遮罩总高度）
    private static final float UNLOCK_FRACTION = 0.25f;
    private static final long TICK_MS = 1000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View topBar;
    private View bottomBar;
    private View centerGroup;
    private TextView tvTime;
    private TextView tvDate;
    private TextView tvBattery;
    private TextView tvHint;
    private TextView btnLevel;
    private TextView tvCountdown;
    private TextView btnTimeout;
    private TextView btnPocket;
    private LinearLayout countdownPanel;
    private TextView tvPickValue;
    private ImageView ivIcon;

    private SharedPreferences prefs;
    private boolean receiverRegistered;
    private int level;
    private LinearGradient gradientShader;
    private int shaderWidth;
    private int shaderHeight;
    private int shaderLevel;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    private boolean dragging;
    private boolean armedToClose;
    private float dragStartY;

    private OnExitListener exitListener;

    // 无活动检测
    private long lastTouchTime;
    private boolean plainMode;
    private int timeoutIndex;

    /**
     * 防误触模式：一旦开启，所有点击/拖动/手势都被忽略（本 View 吞掉不触发任何
     * 动作），只有"连续按住屏幕 5 秒"才解除。记录触点按压开始的时刻，按满 5 秒
     * 由延时回调解锁并关闭开关。
     */
    private long pocketDownAt;

    // 倒计时选择器的状态：进入面板时默认 5 分钟；单击 ±1；长按连点（先 80ms 后 120ms 一次，
    // 到达 10 次后每次跳 2、第 20 次以上跳 5，模拟步进器的“加速”手感）。
    private int pickMinutes = 5;
    private int repeatTotal;            // 长按期间累计点击次数，用来决定步长
    private Runnable repeatRunnable;    // 长按连发的定时器

    // 上一次更新时钟的分钟数，避免每秒重画 TextView 都去调 SimpleDateFormat
    private long lastRenderedMinute = -1L;

    /**
     * Labels are refreshed here instead of in the button handlers, so any writer of these keys
     * updates the view. The countdown text is redrawn for every key, including the pocket key,
     * which has no other branch.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sp, key) -> {
                if (CurtainPrefs.KEY_LEVEL.equals(key)) applyLevel();
                else if (CurtainPrefs.KEY_TIMEOUT.equals(key)) applyTimeoutLabel();
                updateCountdown();
            };

    // 电池电量只有变化时才重画，BATTERY_CHANGED 在变化时广播，初始值在 init 时读一次
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // The Context the broadcast passes in is used, so the sticky re-read in updateBattery
        // works even if the view's own context differs.
        @Override public void onReceive(Context c, Intent i) {
            updateBattery(c);
        }
    };

    /**
     * Re-posts itself after each run, so one post in init keeps it going until
     * onDetachedFromWindow clears the handler. The clock only redraws when the minute changes, but
     * the countdown and the inactivity check run every second.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            updateTime(false);
            updateCountdown();
            checkAutoPlain();
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * 防误触解锁回调：开启防误触后连续按住满 5 秒才触发。
     */
    private static final long POCKET_LONG_PRESS_MS = 5000L;
    /**
     * Runs only if the pocket flag is still set when the five seconds are up. It clears the flag,
     * shows a notice, and posts a restore of the normal hint 2.2 seconds later.
     */
    private final Runnable pocketUnlock = () -> {
        if (CurtainPrefs.pocket(getContext())) {
            CurtainPrefs.setPocket(getContext(), false);
            applyPocketLabel();
            tvHint.setText("防误触已解除");
            handler.postDelayed(() -> tvHint.setText(R.string.overlay_hint), 2200L);
        }
    };

    public CurtainOverlayView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, and without this call the gradient would never be
        // painted.
        setWillNotDraw(false);
        init(context);
    }

    public void setOnExitListener(OnExitListener l) {
        this.exitListener = l;
    }

    // 叠加到普通 padding 上的额外边距（px）。给边缘手势留出空间——
    // 手势本身在 View 边缘启动，我们的按钮留出空间就不会被误触。
    private int extraEdgeInset;

    /** 由外部注入的边缘安全垫。 */
    public void setExtraEdgeInset(int px) {
        // The new inset is applied at once, because applyEdgeInsets replaces the bar padding each
        // time rather than adding to it.
        this.extraEdgeInset = px;
        applyEdgeInsets();
    }

    private void applyEdgeInsets() {
        // Each side gets its dimension resource plus the same extra inset; for example, a 16px
        // side resource plus a 24px inset gives 40px of left and right padding.
        int side = getResources().getDimensionPixelSize(R.dimen.overlay_side_padding) + extraEdgeInset;
        int topPad = getResources().getDimensionPixelSize(R.dimen.overlay_top_padding) + extraEdgeInset;
        int bottomPad = getResources().getDimensionPixelSize(R.dimen.overlay_bottom_padding) + extraEdgeInset;
        topBar.setPadding(side, topPad, side, 0);
        bottomBar.setPadding(side, 0, side, bottomPad);
    }

    /**
     * 解锁所需的下滑距离：遮罩高度的 25%。
     */
    private float unlockDistance() {
        // Reads the current height on every call, so the threshold tracks rotation or resizing;
        // for example, a 2000px-tall overlay needs a 500px drag.
        return getHeight() * UNLOCK_FRACTION;
    }

    /** 从 SharedPreferences 重新读取档位与超时设置。 */
    public void refreshFromPrefs() {
        applyLevel();
        applyTimeoutLabel();
    }

    /** 设置 App 图标；drawable 为 null 时回落到内置锁图标。 */
    public void setAppIcon(Drawable drawable, String contentDesc) {
        // The icon view is optional in the layout; without it, this call does nothing.
        if (ivIcon == null) return;
        if (drawable == null) {
            ivIcon.setImageResource(R.drawable.ic_lock);
            // 内置锁图标加一点 padding
            ivIcon.setPadding(dp(18), dp(18), dp(18), dp(18));
        } else {
            ivIcon.setImageDrawable(drawable);
            ivIcon.setPadding(0, 0, 0, 0);
        }
        ivIcon.setContentDescription(contentDesc);
    }

    // ===== 初始化 =====

    private void init(Context context) {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.curtain_overlay, this, true);

        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        centerGroup = findViewById(R.id.center_group);
        tvTime = findViewById(R.id.tv_time);
        tvDate = findViewById(R.id.tv_date);
        tvBattery = findViewById(R.id.tv_battery);
        tvHint = findViewById(R.id.tv_hint);
        btnLevel = findViewById(R.id.btn_level);
        tvCountdown = findViewById(R.id.tv_countdown);
        btnTimeout = findViewById(R.id.btn_timeout);
        btnPocket = findViewById(R.id.btn_pocket);
        countdownPanel = findViewById(R.id.countdown_panel);
        tvPickValue = findViewById(R.id.cd_value);
        ivIcon = findViewById(R.id.iv_icon);

        // Level and timeout index are cached in fields, because the click handlers compute the
        // next value from these copies.
        prefs = CurtainPrefs.get(context);
        level = CurtainPrefs.level(context);
        timeoutIndex = CurtainPrefs.timeoutIndex(context);

        // Formats must exist before updateTime(true), which uses them right away.
        rebuildFormats(context);
        applyLevel();
        applyTimeoutLabel();
        updateTime(true);
        updateBattery(context);
        lastTouchTime = System.currentTimeMillis();
        // Starts the tick before the view is attached, so the clock and inactivity timer run from
        // construction.
        handler.post(tickRunnable);

        // 电量广播只来自系统，注册为不导出
        ContextCompat.registerReceiver(
                context, batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Lets onDetachedFromWindow unregister only once, even if detach happens more than once.
        receiverRegistered = true;
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // Cycles levels 1 to 5: 3 becomes 4, and 5 wraps to 1. The button label updates later,
        // through prefListener.
        btnLevel.setOnClickListener(
                v -> CurtainPrefs.setLevel(context, (level % CurtainPrefs.LEVEL_MAX) + 1));
        // Wraps the index over the TIMEOUT_MS table, so the last entry goes back to index 0.
        btnTimeout.setOnClickListener(v -> CurtainPrefs.setTimeoutIndex(
                context, (timeoutIndex + 1) % CurtainPrefs.TIMEOUT_MS.length));
        // Unlike level and timeout, the label is updated here directly, since prefListener does
        // not handle the pocket key.
        btnPocket.setOnClickListener(v -> {
            boolean on = !CurtainPrefs.pocket(context);
            CurtainPrefs.setPocket(context, on);
            applyPocketLabel();
            if (CurtainPrefs.pocket(context)) {
                tvHint.setText("防误触已开，长按 5 秒解除");
            }
        });
        applyPocketLabel();

        tvCountdown.setOnClickListener(v -> {
            if (countdownPanel == null) return;
            // The same tap toggles the panel, so one handler both opens and closes it.
            boolean willShow = countdownPanel.getVisibility() != View.VISIBLE;
            if (willShow) {
                // 进入面板时把当前剩余分钟初始化进去；没在倒计时就回到 5 分钟默认
                long remaining = CountdownScheduler.remaining(context);
                // Rounds leftover time up to whole minutes, with 1 as the floor; for example,
                // 90,000 ms left gives ceil(1.5) = 2, and 1 ms gives 1.
                pickMinutes = remaining > 0 ? Math.max(1, (int) Math.ceil(remaining / 60000.0)) : 5;
                refreshPickValue();
            }
            // 面板隐藏/显示都要停掉长按连发，防止残留 runnable 一路累加
            stopRepeat();
            countdownPanel.setVisibility(willShow ? View.VISIBLE : View.GONE);
        });
        // A long press cancels a running countdown without opening the panel.
        tvCountdown.setOnLongClickListener(v -> {
            CountdownScheduler.cancel(context);
            updateCountdown();
            return true;
        });

        // 面板按钮：± 微调（含长按连发），预设按钮直接设值，✓ 启动、✕ 解除
        bindPick(R.id.cd_minus, -1);
        // Each handler changes only pickMinutes; nothing is scheduled until the start button is
        // pressed.
        bindPick(R.id.cd_plus, +1);
        bindPreset(R.id.cd_preset_5, 5);
        bindPreset(R.id.cd_preset_10, 10);
        bindPreset(R.id.cd_preset_30, 30);
        bindPreset(R.id.cd_preset_60, 60);
        View startBtn = findViewById(R.id.cd_start);
        if (startBtn != null) {
            startBtn.setOnClickListener(v -> {
                // Converts the chosen minutes to milliseconds, for example 5 becomes 300,000.
                CountdownScheduler.start(context, pickMinutes * 60_000L);
                hideCountdownPanel();
                updateCountdown();
            });
        }
        View offBtn = findViewById(R.id.cd_off);
        if (offBtn != null) {
            offBtn.setOnClickListener(v -> {
                CountdownScheduler.cancel(context);
                hideCountdownPanel();
                updateCountdown();
            });
        }

        applyEdgeInsets();
        updateCountdown();
    }

    /**
     * 绑定 ± 按钮：单击 ±1；按住继续累积，步长随总点击次数渐进（1/2/5），
     * 模拟步进器"长按更快"的经典体验。
     */
    private void bindPick(int id, int delta) {
        // A missing button id is skipped, so layouts without the panel still work.
        View v = findViewById(id);
        if (v == null) return;
        v.setOnClickListener(view -> {
            pickMinutes = clampMinutes(pickMinutes + delta);
            refreshPickValue();
        });
        // Starts a new chain of repeats, after cancelling any earlier one, and consumes the long
        // click so the single-step click does not also fire.
        v.setOnLongClickListener(view -> {
            stopRepeat();
            repeatTotal = 0;
            repeatRunnable = new Runnable() {
                @Override public void run() {
                    repeatTotal++;
                    // The step depends on the tick count: ticks 1 to 9 add 1, ticks 10 to 19 add
                    // 2, and tick 20 onward adds 5. About 2.3 seconds into a hold, the value is
                    // already moving by 5 each time.
                    int step = repeatTotal >= 20 ? 5 : (repeatTotal >= 10 ? 2 : 1);
                    pickMinutes = clampMinutes(pickMinutes + delta * step);
                    refreshPickValue();
                    // Keeps repeating every 120 ms until stopRepeat removes it on finger-up, on
                    // cancel, or when the panel is toggled.
                    handler.postDelayed(this, 120L);
                }
            };
            handler.postDelayed(repeatRunnable, 80L);
            return true;
        });
        // 抬起或取消时停止连发
        v.setOnTouchListener((tv, ev) -> {
            // Returning false below leaves the click and long-click detection to run as normal;
            // this listener only watches for the press ending.
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                stopRepeat();
            }
            return false;
        });
    }

    private void bindPreset(int id, int minutes) {
        View v = findViewById(id);
        if (v == null) return;
        v.setOnClickListener(view -> {
            pickMinutes = minutes;
            refreshPickValue();
        });
    }

    private int clampMinutes(int m) {
        // Holds the picker between 1 and 180 minutes; 178 plus a step of 5 gives 180.
        return Math.max(1, Math.min(180, m));
    }

    /**
     * Also resets the step counter, so the next long press starts again at step 1.
     */
    private void stopRepeat() {
        if (repeatRunnable != null) {
            handler.removeCallbacks(repeatRunnable);
            repeatRunnable = null;
        }
        repeatTotal = 0;
    }

    private void refreshPickValue() {
        if (tvPickValue != null) tvPickValue.setText(pickMinutes + " 分钟");
    }

    private void hideCountdownPanel() {
        if (countdownPanel != null) countdownPanel.setVisibility(View.GONE);
    }

    /**
     * Redrawn every tick, so the remaining time counts down without any separate timer.
     */
    private void updateCountdown() {
        if (tvCountdown == null) return;
        long remaining = CountdownScheduler.remaining(getContext());
        // The visibility check avoids a redundant layout request on every one-second call.
        if (tvCountdown.getVisibility() != View.VISIBLE) {
            tvCountdown.setVisibility(View.VISIBLE);
        }
        // A zero or negative remaining time means no countdown is running, and the start prompt is
        // shown instead.
        tvCountdown.setText(remaining <= 0
                ? "＋ 倒计时"
                : getContext().getString(R.string.countdown_overlay_format, MainActivity.formatRemaining(remaining)));
    }

    // ===== 时间 / 电池 / 等级 更新 =====

    /**
     * 系统 pattern 自动尊重用户 12/24 小时偏好，
     * 24 小时下不带 AM/PM，12 小时下自动加（如 "1:05 PM"）。
     */
    private void rebuildFormats(Context c) {
        Locale locale = Locale.getDefault();
        // The skeleton picks the hour field for the user's 12/24-hour setting;
        // getBestDateTimePattern then orders the fields and adds separators for the locale.
        String timeSkeleton = DateFormat.is24HourFormat(c) ? "Hm" : "hm";
        String timePattern = DateFormat.getBestDateTimePattern(locale, timeSkeleton);
        timeFormat = new SimpleDateFormat(timePattern, locale);
        // dateFormat 与 12/24 小时制无关
        dateFormat = new SimpleDateFormat(
                DateFormat.getBestDateTimePattern(locale, "MMMdEEE"), locale);
    }

    private void updateTime(boolean force) {
        long now = System.currentTimeMillis();
        // Whole minutes since the epoch, so calls within the same minute match lastRenderedMinute
        // and return early unless forced.
        long currentMin = now / 60000;
        if (!force && currentMin == lastRenderedMinute) return;
        lastRenderedMinute = currentMin;
        Date date = new Date(now);
        tvTime.setText(timeFormat.format(date));
        tvDate.setText(dateFormat.format(date));
    }

    private void updateBattery(Context ctx) {
        // Registering with a null receiver just returns the last sticky battery broadcast. It is
        // used both at start-up and on each change.
        Intent i = ctx.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return;
        int batteryLevel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (batteryLevel < 0 || scale <= 0) return;
        // Scales the raw level to a percentage, for example level 45 on a scale of 50 gives 90.
        int pct = Math.round(batteryLevel * 100f / scale);
        tvBattery.setText(getContext().getString(R.string.battery_format, pct));
    }

    private void applyLevel() {
        // Always re-reads the stored level rather than trusting the field, then invalidate forces
        // onDraw to rebuild the gradient for it.
        level = CurtainPrefs.level(getContext());
        btnLevel.setText(getContext().getString(R.string.level_format, level));
        invalidate();
    }

    private void applyPocketLabel() {
        if (btnPocket == null) return;
        boolean on = CurtainPrefs.pocket(getContext());
        btnPocket.setText(on ? "防误触 ✓" : "防误触");
    }

    private void applyTimeoutLabel() {
        timeoutIndex = CurtainPrefs.timeoutIndex(getContext());
        // timeoutIndex indexes both TIMEOUT_LABEL_RES here and TIMEOUT_MS in checkAutoPlain, so
        // both tables must be the same length.
        btnTimeout.setText(CurtainPrefs.TIMEOUT_LABEL_RES[timeoutIndex]);
    }

    // ===== 无活动检测 =====

    private void checkAutoPlain() {
        if (plainMode) return;
        // Reads the index cached by applyTimeoutLabel, so a changed preference takes effect on the
        // next tick.
        long timeoutMs = CurtainPrefs.TIMEOUT_MS[timeoutIndex];
        // Long.MAX_VALUE marks the never-time-out choice.
        if (timeoutMs == Long.MAX_VALUE) return;
        if (System.currentTimeMillis() - lastTouchTime >= timeoutMs) {
            setPlainMode(true);
        }
    }

    /**
     * Hiding the bars and centre group leaves only the black fill drawn by onDraw.
     */
    private void setPlainMode(boolean plain) {
        if (plainMode == plain) return;
        plainMode = plain;
        int vis = plain ? View.GONE : View.VISIBLE;
        topBar.setVisibility(vis);
        bottomBar.setVisibility(vis);
        centerGroup.setVisibility(vis);
        // Leaving plain mode restarts the inactivity timer, so the screen does not return to plain
        // mode on the next tick.
        if (!plain) lastTouchTime = System.currentTimeMillis();
        invalidate();
    }

    // ===== 绘制 =====

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before the first layout the size is zero; a gradient built from it would be useless and
        // would be cached.
        if (w == 0 || h == 0) return;

        // An opaque fill replaces the gradient, so the screen is fully black.
        if (plainMode) {
            canvas.drawColor(0xff000000);
            return;
        }

        // 四个色标：两端为边缘暗度，中段 35%-65% 为边缘暗度的 60%。
        paint.setShader(gradientFor(w, h));
        canvas.drawRect(0, 0, w, h, paint);
    }

    private LinearGradient gradientFor(int w, int h) {
        // The shader is rebuilt only when size or level changes, which keeps allocation out of the
        // per-frame draw.
        if (gradientShader != null && w == shaderWidth && h == shaderHeight
                && level == shaderLevel) {
            return gradientShader;
        }
        int edgeAlpha = CurtainPrefs.EDGE_ALPHA[level - 1];
        // Integer math: an edge alpha of 200 gives a middle alpha of 120.
        int midAlpha = edgeAlpha * CurtainPrefs.CENTER_ALPHA_RATIO_PERCENT / 100;
        int[] colors = new int[]{
                Color.argb(edgeAlpha, 0, 0, 0),
                Color.argb(midAlpha, 0, 0, 0),
                Color.argb(midAlpha, 0, 0, 0),
                Color.argb(edgeAlpha, 0, 0, 0)
        };
        float[] positions = new float[]{0f, 0.35f, 0.65f, 1f};
        Shader.TileMode tile = Shader.TileMode.CLAMP;
        LinearGradient gr;
        // The gradient runs along the longer side, so the darker ends sit at the short edges in
        // both orientations.
        if (w > h) {
            gr = new LinearGradient(0, 0, w, 0, colors, positions, tile);
        } else {
            gr = new LinearGradient(0, 0, 0, h, colors, positions, tile);
        }
        gradientShader = gr;
        shaderWidth = w;
        shaderHeight = h;
        shaderLevel = level;
        return gr;
    }

    // ===== 手势排除区 =====

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Exclusion rectangles are in view coordinates, so they must be recomputed whenever the
        // size changes.
        applyGestureExclusion(w, h);
    }

    /**
     * 向系统声明"左右边缘 ~12%（≤50dp）不接收系统手势"，
     * 防止边缘滑不下去。不声明会被系统优先吃掉。
     */
    private void applyGestureExclusion(int w, int h) {
        // The exclusion API exists only from Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (w <= 0 || h <= 0) return;
        // The band is the smaller of 12% of the width and 50dp; for example, 1080px wide at
        // density 3 gives min(129.6, 150), which is 129px on each side.
        int band = (int) Math.min(w * 0.12f, 50 * getResources().getDisplayMetrics().density);
        if (band <= 0) return;
        List<Rect> rects = new ArrayList<>(2);
        rects.add(new Rect(0, 0, band, h));
        rects.add(new Rect(w - band, 0, w, h));
        try {
            setSystemGestureExclusionRects(rects);
        } catch (Throwable t) {
            // 设置失败时忽略，不影响主功能
        }
    }

    // ===== 拖动解锁 =====

    /** Touches bound for the buttons count as activity too; pocket mode takes them from the buttons. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        lastTouchTime = System.currentTimeMillis();
        return CurtainPrefs.pocket(getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event, including swallowed ones, counts as activity for the plain-mode timer.
        lastTouchTime = System.currentTimeMillis();

        // 防误触：手势被彻底吞掉，只有持续按住 5 秒不抬起才解锁
        if (CurtainPrefs.pocket(getContext())) {
            // Only a full press and release is tracked, so a finger held for five seconds unlocks
            // even while it moves.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pocketDownAt = System.currentTimeMillis();
                    // If the finger is still down when the delay ends, pocketUnlock runs; lifting
                    // first removes it.
                    handler.postDelayed(pocketUnlock, POCKET_LONG_PRESS_MS);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(pocketUnlock);
                    pocketDownAt = 0L;
                    break;
            }
            // Returning true keeps receiving the rest of the gesture, so the up event that cancels
            // the unlock is delivered.
            return true; // 吞掉所有事件
        }

        // While the screen is plain, every event is consumed. The down that wakes the screen does
        // not start a drag, because dragging is never set on this path.
        if (plainMode) {
            // Waking only on the down event means the rest of that gesture is swallowed instead of
            // toggling anything again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) setPlainMode(false);
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                armedToClose = false;
                // The drag is measured from where the finger landed, not from the top of the view.
                dragStartY = event.getY();
                centerGroup.animate()
                        .scaleX(0.92f).scaleY(0.92f)
                        .setDuration(90L).start();
                break;

            case MotionEvent.ACTION_MOVE:
                if (!dragging) break;
                float deltaY = event.getY() - dragStartY;
                // Upward movement counts as zero, so the group never moves above its resting
                // place.
                if (deltaY < 0) deltaY = 0;
                float d = unlockDistance();
                centerGroup.setTranslationY(Math.min(deltaY, d));
                // Reaching the full distance arms the close; moving back above it disarms, because
                // setArmed is called on every move.
                boolean armed = deltaY >= d;
                setArmed(armed);
                if (!armed) {
                    // The hint fades with distance but never below 0.3; for example, with d = 500
                    // and a 250px drag the alpha is 1 − 250/1000 = 0.75.
                    float alpha = Math.max(0.3f, 1f - deltaY / (d * 2f));
                    tvHint.setAlpha(alpha);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) break;
                dragging = false;
                // The armed state is read before the animations start, so the choice to close is
                // fixed when the finger lifts.
                boolean shouldClose = armedToClose;
                centerGroup.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(120L).start();
                if (shouldClose) {
                    // Closing is left to the listener; the view itself is not removed here.
                    if (exitListener != null) exitListener.onExit();
                } else {
                    // When the drag falls short, the hint, position and opacity are animated back
                    // to their resting values.
                    armedToClose = false;
                    tvHint.setText(R.string.overlay_hint);
                    centerGroup.animate().translationY(0).setDuration(200L).start();
                    tvHint.animate().alpha(1f).setDuration(180L).start();
                }
                break;

            default:
                break;
        }
        return true;
    }

    private void setArmed(boolean armed) {
        // Changes only on a transition, so the text and scale animation are not restarted on every
        // move event.
        if (armedToClose == armed) return;
        armedToClose = armed;
        tvHint.setText(armed ? R.string.overlay_release_to_close : R.string.overlay_hint);
        // Resets any partial fade from the drag, so the armed message is fully visible.
        tvHint.setAlpha(1f);
        centerGroup.animate()
                .scaleX(armed ? 1.06f : 0.92f)
                .scaleY(armed ? 1.06f : 0.92f)
                .setDuration(110L).start();
    }

    /**
     * 判断遮罩坐标 (x, y) 是否落在 View 范围内，四周留 20dp 缓冲。
     */
    private boolean isInside(float x, float y, View v) {
        // Both views' screen positions are subtracted to bring v into this overlay's coordinates
        // before comparing.
        if (v == null) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int[] base = new int[2];
        getLocationOnScreen(base);
        // The offset of v's top-left corner relative to the overlay's top-left corner.
        float vx = loc[0] - base[0];
        float vy = loc[1] - base[1];
        float pad = dp(20);
        return x >= vx - pad && x <= vx + v.getWidth() + pad
                && y >= vy - pad && y <= vy + v.getHeight() + pad;
    }

    // ===== 生命周期 =====

    @Override
    protected void onDetachedFromWindow() {
        // Clearing every callback and message stops the tick, any long-press repeat, a pending
        // pocket unlock and the delayed hint reset.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            try {
                getContext().unregisterReceiver(batteryReceiver);
            } catch (Throwable ignored) {
            }
            receiverRegistered = false;
        }
        if (prefs != null) {
            try {
                prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
            } catch (Throwable ignored) {
            }
        }
        // Cleanup is done before the superclass call, while getContext is still the one used to
        // register the receiver.
        super.onDetachedFromWindow();
    }

    private int dp(int v) {
        // Truncates toward zero, so 18dp at density 2.625 becomes 47px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
