/*
 * A pull-to-refresh header inflates loading_layout and drives its ProgressView from the pull
 * position. Once attached under a PtrFrameLayout it registers itself for that layout's UI
 * callbacks. onUIPositionChange turns the pull percent into an angle through onPullImpl and
 * redraws the progress view, switching branch when the percent goes above 1. onUIRefreshBegin
 * starts an endless rotation plus the loading state, and onUIRefreshComplete stops both.
 */
package in.srain.cube.views.ptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.view.ProgressView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class RotateLoadingLayout extends FrameLayout implements PtrUIHandler {

    /**
     * One 0–720 degree cycle lasts this many milliseconds, which is two full turns every 1.5
     * seconds.
     */
    static final int ROTATION_ANIMATION_DURATION = 1500;

    static final LinearInterpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
    private Animation mRotateAnimation = null;
    private Matrix mHeaderImageMatrix = null;

    private boolean mRotateDrawableWhilePulling;
    private ProgressView progressView;

    public RotateLoadingLayout(Context context) {
        super(context);
        initHeaderView();
        // FrameLayout skips onDraw by default, so this flag makes it run.
        setWillNotDraw(false);
    }


    public RotateLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeaderView();
        setWillNotDraw(false);
    }

    public RotateLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initHeaderView();
    }

    private void initHeaderView() {

        // The view is inflated with the application context and no parent. The root's own layout
        // attributes are therefore dropped, and addView at the end supplies FrameLayout's default
        // params.
        View view = LayoutInflater.from(MoneyTreeApplication.app).inflate(R.layout.loading_layout, null);
        progressView = (ProgressView) view.findViewById(R.id.progress_view);

        mRotateDrawableWhilePulling = true;
        // Rotation is around the center of the view being animated.
        mRotateAnimation = new RotateAnimation(0, +720, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);

        addView(view);
    }

    protected void onPullImpl(float scaleOfLayout) {
        float angle;
        if (mRotateDrawableWhilePulling) {
            // The progress grows in proportion to the pull. A percent of 0.5 gives an angle of 90
            // and reDraw(180), and 1.0 gives 180 and reDraw(360).
            angle = scaleOfLayout * 180f;
        } else {
            // This branch only runs when the percent is above 1, where percent*360-180 is already
            // over 180. The clamp therefore always yields 180, e.g. 1.2 gives 252, clamped to 180.
            angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
        }
        // The cast binds to angle before the doubling, so 90.6 becomes 90 and then reDraw(180).
        progressView.reDraw((int) angle * 2);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The header of its PtrFrameLayout gets that layout's UI callbacks.
        if (getParent() instanceof PtrFrameLayout) {
            ((PtrFrameLayout) getParent()).addPtrUIHandler(this);
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {

        // The animation repeats without end until clearAnimation in onUIRefreshComplete stops it.
        progressView.startAnimation(mRotateAnimation);
        progressView.beginLoading();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        // Resetting the flag means the next pull starts in proportional mode.
        mRotateDrawableWhilePulling = true;
        progressView.endLoading();
        progressView.clearAnimation();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        float currentPercent = ptrIndicator.getCurrentPercent();
        // A percent above 1 selects the clamped branch in onPullImpl, and 1 or below selects the
        // proportional one.
        if (currentPercent > 1) {
            mRotateDrawableWhilePulling = false;
        } else {
            mRotateDrawableWhilePulling = true;
        }
        onPullImpl(currentPercent);
    }

    private void resetImageRotation() {
        if (null != mHeaderImageMatrix) {
        }
    }
}
