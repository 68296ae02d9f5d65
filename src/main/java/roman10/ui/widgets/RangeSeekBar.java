package roman10.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs, start and end of a range between an absolute minimum and maximum, and a
 * progress marker, drawn with plain shapes. Values are kept as doubles and handed out as T.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Told when the user drags a thumb and when the progress is set.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * @param pIfStart true when the start thumb moved, false for the end thumb
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T min, T max, boolean pIfStart);

        void onProgValueChanged(RangeSeekBar<?> bar, T prog);
    }

    private final T mAbsMin;
    private final double mAbsMinD, mAbsMaxD;
    // the smallest distance kept between the two thumbs, in value units
    private final double mMinGap;
    private double mMin, mMax, mProg;
    private final float mThumbR;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // the thumb being dragged: TRUE start, FALSE end, null none
    private Boolean mDragStart;
    private OnRangeSeekBarChangeListener<T> mListener;

    /**
     * @param minGap the smallest distance kept between the start and end thumbs
     */
    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context, int minGap) {
        super(context);
        mAbsMin = absoluteMin;
        mMin = mProg = mAbsMinD = absoluteMin.doubleValue();
        mMax = mAbsMaxD = absoluteMax.doubleValue();
        mMinGap = minGap;
        mThumbR = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toT(mMin);
    }

    public T getSelectedMaxValue() {
        return toT(mMax);
    }

    public void setSelectedMinValue(T value) {
        mMin = Math.max(mAbsMinD, Math.min(value.doubleValue(), mMax - mMinGap));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mMax = Math.min(mAbsMaxD, Math.max(value.doubleValue(), mMin + mMinGap));
        invalidate();
    }

    public void setSelectedProgValue(T value) {
        mProg = value.doubleValue();
        invalidate();
        if (mListener != null) {
            mListener.onProgValueChanged(this, value);
        }
    }

    /** Integer bars give Integer values; any other T is handed out as Double. */
    @SuppressWarnings("unchecked")
    private T toT(double v) {
        return (T) (mAbsMin instanceof Integer ? (Number) Integer.valueOf((int) Math.round(v)) : Double.valueOf(v));
    }

    private float toX(double v) {
        return (float) (mThumbR + (v - mAbsMinD) / (mAbsMaxD - mAbsMinD) * (getWidth() - 2 * mThumbR));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (mThumbR * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        mPaint.setStrokeWidth(mThumbR / 3);
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(toX(mAbsMinD), y, toX(mAbsMaxD), y, mPaint);
        mPaint.setColor(0xFF33B5E5);
        canvas.drawLine(toX(mMin), y, toX(mMax), y, mPaint);
        canvas.drawCircle(toX(mMin), y, mThumbR, mPaint);
        canvas.drawCircle(toX(mMax), y, mThumbR, mPaint);
        mPaint.setColor(Color.RED);
        canvas.drawRect(toX(mProg) - mThumbR / 6, y - mThumbR * 1.4f, toX(mProg) + mThumbR / 6, y + mThumbR * 1.4f, mPaint);
    }

    /**
     * A press picks the nearer thumb; it then follows the finger, never past the other thumb, and
     * each change of its value is reported.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double v = mAbsMinD + (event.getX() - mThumbR) / (getWidth() - 2 * mThumbR) * (mAbsMaxD - mAbsMinD);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDragStart = Math.abs(v - mMin) < Math.abs(v - mMax);
            getParent().requestDisallowInterceptTouchEvent(true);
            // fall through: the picked thumb jumps to the finger
        case MotionEvent.ACTION_MOVE:
            if (mDragStart == null) {
                break;
            }
            double oldMin = mMin, oldMax = mMax;
            if (mDragStart) {
                setSelectedMinValue(toT(v));
            } else {
                setSelectedMaxValue(toT(v));
            }
            if ((oldMin != mMin || oldMax != mMax) && mListener != null) {
                mListener.onRangeSeekBarValuesChanged(this, toT(mMin), toT(mMax), mDragStart);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragStart = null;
            break;
        }
        return true;
    }
}
