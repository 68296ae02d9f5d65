/*
 * Shows an alert dialog where minutes, seconds and milliseconds are each edited by a PickerView
 * that owns one slot of the shared mTimeFields array. Each slot changes through plus and minus
 * buttons, a held button that repeats the step, or a typed number. Every change ends in
 * pickerRefresh, which redraws that picker's controls and rebuilds the shared mm:ss:SSS text from
 * all three slots. The step size starts from SharedPreferences, and each picker's toggle switches
 * its own step and saves it. On OK the focused field is cleared first, so a pending typed value
 * gets parsed before the listener receives the slots and text.
 */
package roman10.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import roman10.utils.Logger;
import roman10.video.videotogif.R;

/**
 * TimePickerDialog for selecting time values consisting of minute, second
 * and millisecond.
 */
public final class TimePickerDialog extends AlertDialog {
	
	private static final String TAG = "TimePickerDialog";
	
	/**
	 * Name of the SharedPreferences file that holds the step size under INCREMENT_PREF, stored as
	 * an IncrementValue ordinal.
	 */
	private static final String PICKER_PREFS = "TimePickerPreferences";
	private static final String INCREMENT_PREF = "increment";
	
	/**
	 * May be null, in which case OK only closes the dialog.
	 */
	private OnTimeSetListener listener;
	
    /**
     * Each PickerView reads and writes only the slot given by its fieldIndex, but every refresh
     * rebuilds timeText from all three slots.
     */
    private int[] mTimeFields = new int[3]; //min, second, ms
    //use one string builder and formatter to reduce memory usage
    private StringBuilder mStrBuilder = new StringBuilder();
    /**
     * Formatter appends to mStrBuilder, so the builder must be emptied before each use, as
     * pickerRefresh does.
     */
    private Formatter formatter = new Formatter(mStrBuilder, Locale.US);
    
    private PickerView minutePicker, secondPicker, msPicker;
    private TextView timeText;

    // Stores the last chosen increment value.
    private SharedPreferences prefs;

    /**
     * Override this interface to listen to changes in the users choice for the
     * time.
     */
    public interface OnTimeSetListener {
        /**
         * Called when the user confirms the time.
         * 
         * @param minuteField The minutes given.
         * @param secondField The seconds given.
         * @param msField The milliseconds given.
         * @param formatStr The time formatted as mm:ss:SSS.
         */
        void onTimeSet(int minuteField, int secondField, int msField, String formatStr );
    }

    public TimePickerDialog(Context context, String title,
            OnTimeSetListener callBack) {
        super(context);
        this.listener = callBack;
        
        prefs = context.getSharedPreferences(PICKER_PREFS, Context.MODE_PRIVATE);
        // The saved value is an ordinal, so it would point at a different constant if the
        // IncrementValue order changed; with nothing saved yet the step is FIVE.
        int incPref = prefs.getInt(INCREMENT_PREF, IncrementValue.FIVE.ordinal());
        IncrementValue defaultIncrement = IncrementValue.values()[incPref];

        // initialize the dialog
        setButton(AlertDialog.BUTTON_POSITIVE, "OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A value typed into a field is parsed when the field loses focus, so the focus
                // is cleared first for a value that has not been confirmed yet.
                View focus = getCurrentFocus();
                if (focus != null) focus.clearFocus();
                if (TimePickerDialog.this.listener != null) {
                    // mTimeFields already holds every adjusted or parsed value, and timeText was
                    // rebuilt from it on the last refresh, so the numbers and the text passed here
                    // agree.
                    TimePickerDialog.this.listener.onTimeSet(mTimeFields[0],
                    		mTimeFields[1], mTimeFields[2], timeText.getText().toString());
                }
            }
        });

        setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });

        // set a title if one has been passed
        if (title.length() != 0) {
            // An empty title leaves the dialog with neither a title nor an icon.
            setTitle(title);
            setIcon(R.drawable.ic_dialog_time);
        }

        // initialize the interface
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View body_view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(body_view);

        // initialize the formatted time text
        timeText = (TextView)body_view.findViewById(R.id.picker_text);

        // initialize the minute picker
        minutePicker = new PickerView(0, "%02d");
        // Each picker builds its own Increment from the same saved default, so toggling the step
        // in one picker changes only that picker's buttons until the dialog is built again.
        minutePicker.inflate(body_view, R.id.picker_minute, true, defaultIncrement);

        // initialize the second picker
        secondPicker = new PickerView(1, "%02d");
        secondPicker.inflate(body_view, R.id.picker_second, true, defaultIncrement);

        // initialize the millisecond picker
        msPicker = new PickerView(2, "%03d");
        msPicker.inflate(body_view, R.id.picker_ms, true, defaultIncrement);
    }

    public TimePickerDialog(Context context, String title, int minute, int second, int ms,
            OnTimeSetListener callBack) {
        // The chained constructor has already inflated all three pickers and shown zeros, so the
        // given values are stored afterwards and each picker is refreshed to display them.
        this(context, title, callBack);
        mTimeFields[0] = minute;
        mTimeFields[1] = second;
        mTimeFields[2] = ms;
        minutePicker.pickerRefresh();
        secondPicker.pickerRefresh();
        msPicker.pickerRefresh();
    }

    /**
     * Step sizes for the plus and minus buttons; cycling goes by ordinal, FIVE then ONE and back,
     * and the ordinal is what gets saved.
     */
    private enum IncrementValue {
        FIVE(5), ONE(1);
        
        private int value;
        
        IncrementValue(int value) {
            this.value = value;
        }
        
        public int value() {
            return value;
        }
    }

    /**
     * fieldIndex is an index into mTimeFields (0 minute, 1 second, 2 ms).
     */
    private final class PickerView {
        /**
         * Set once at construction; every read and write of mTimeFields in this picker goes
         * through it.
         */
        private int fieldIndex;
        private EditText text = null;
        private Increment increment = null;
        private Button incrementValueButton = null;
        private Button plus = null;
        private Button minus = null;
        private String formatString;
        
        public PickerView(int fieldIndex, String frmStr) {
            this.fieldIndex = fieldIndex;
            this.formatString = frmStr;
        }
        
        /**
         * Replaces the ViewStub with the picker layout and wires its controls; it must run before
         * pickerRefresh, which writes to the views found here.
         */
        public void inflate(View parentView, int resourceId, 
                boolean showIncrement, IncrementValue defaultIncrement) {
            ViewStub stub = (ViewStub)parentView.findViewById(resourceId); 
            View view = stub.inflate();

            // initialize the text field
            text =  (EditText)view.findViewById(R.id.time_value);
            text.setOnFocusChangeListener(new TextChangeListener());
            text.setOnEditorActionListener(new TextChangeListener());
            
            // initialize the update button
            increment = new Increment(defaultIncrement);
            incrementValueButton = (Button)view.findViewById(R.id.time_increment);
            incrementValueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The new step is saved at once with commit, so the next dialog starts with
                    // it, and the refresh relabels this picker's buttons.
                    increment.cycleToNext();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(INCREMENT_PREF, increment.value.ordinal());
                    editor.commit();
                    pickerRefresh();
                }
            });
            // When false the step toggle is hidden; the dialog passes true for every picker.
            if (showIncrement) {
                incrementValueButton.setVisibility(View.VISIBLE);
            } else {
                incrementValueButton.setVisibility(View.GONE);
            }

            // initialize the plus button
            plus = (Button)view.findViewById(R.id.time_plus);
            // One listener object takes click, touch and long click, so its touch handler can stop
            // the repeats that its long click starts.
            TimeIncrementListener incrementListener = new TimeIncrementListener();
            plus.setOnClickListener(incrementListener);
            plus.setOnTouchListener(incrementListener);
            plus.setOnLongClickListener(incrementListener);

            // initialize the minus button
            minus = (Button)view.findViewById(R.id.time_minus);
            TimeDecrementListener decrementListener = new TimeDecrementListener();
            minus.setOnClickListener(decrementListener);
            minus.setOnTouchListener(decrementListener);
            minus.setOnLongClickListener(decrementListener);
            
            pickerRefresh();
        }
        
        /**
         * Writes this picker's slot with its format string, so 7 ms shows as 007, and labels the
         * buttons; the toggle shows the step it would switch to, so with FIVE active it reads +/-
         * 1 while plus reads +5.
         */
        public void pickerRefresh() {
            int fieldValue = mTimeFields[fieldIndex];
            text.setText(String.format(formatString, fieldValue));
            incrementValueButton.setText("+/- " + String.valueOf(increment.nextValue().value()));
            plus.setText("+" + increment.value());
            minus.setText("-" + increment.value());
            // Clearing the shared builder keeps earlier text from being appended to; minutes 1,
            // seconds 5 and ms 40 give 01:05:040.
            mStrBuilder.setLength(0);
            timeText.setText(formatter.format("%02d:%02d:%03d", 
            		mTimeFields[0],mTimeFields[1],mTimeFields[2]).toString());
        }
        
        private final class Increment {
            private IncrementValue value;
            
            public Increment(IncrementValue value) {
                this.value = value;
            }
            
            public IncrementValue nextValue() {
                // With two constants this flips between ordinals 0 and 1: FIVE (0) gives (0+1)%2 =
                // 1, ONE, and ONE gives (1+1)%2 = 0, FIVE.
                int next = (value.ordinal() + 1) % IncrementValue.values().length;
                return IncrementValue.values()[next];
            }
            
            public void cycleToNext() {
                value = nextValue();
            }
            
            public int value() {
                return value.value();
            }
        }
        
        private final class TextChangeListener implements View.OnFocusChangeListener, 
                        TextView.OnEditorActionListener {
            /**
             * Runs when the field gains or loses focus and on any editor action. A value that
             * parses is stored as is, with no range check, while a failure leaves the slot
             * unchanged. The refresh then rewrites the field in padded form either way, which also
             * replaces unparsable text with the old value.
             */
            private void handleChange() {
                try {
                    int newValue = Integer.parseInt(text.getText().toString());
                    mTimeFields[fieldIndex] = newValue;
                }  catch (NumberFormatException e) {
                    if(null != e && null != e.getMessage()){
                        Log.e(TAG, e.getMessage());
                    }
                    if(null != e){
                        e.printStackTrace();
                    }
                }
                pickerRefresh();
            }

            public void onFocusChange(View v, boolean hasFocus) {
                handleChange();
            }

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                handleChange();
                // Returning false leaves the default handling of the action in place.
                return false;
            }
        }
        
        private abstract class TimeAdjustListener 
        implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
            /**
             * Each listener has its own Handler and runnable, so releasing plus cancels only the
             * repeats started on plus.
             */
            private Handler handler = new Handler();
            
            /**
             * This repeats every 150 ms until an ACTION_UP or ACTION_CANCEL removes the pending
             * callback.
             */
            private Runnable delayedAdjust = new Runnable() {
                public void run() {
                    adjust();
                    handler.postDelayed(delayedAdjust, 150);
                }
            };
            
            private void adjust() {
            	Logger.d(this, "before update: " +fieldIndex+":"+increment.value()+":"+mTimeFields[fieldIndex]);
            	// Minutes stop only at zero and have no upper limit; 3 minus 5 gives -2, which is
            	// set to 0.
            	if (PickerView.this.fieldIndex == 0) {
            		mTimeFields[fieldIndex] += increment.value() * sign();
            		if (mTimeFields[fieldIndex] < 0) mTimeFields[fieldIndex] = 0;
            		Logger.d(this, fieldIndex+":"+increment.value()+":"+mTimeFields[fieldIndex]);
            	}
            	else if (1 == PickerView.this.fieldIndex) {
            		mTimeFields[fieldIndex] += increment.value() * sign();
            		// Adding 60 before the modulo makes a step below zero wrap: from 2 seconds,
            		// minus 5 gives -3 and (-3+60)%60 = 57, while 58 plus 5 gives 63 and becomes
            		// 3.
            		mTimeFields[fieldIndex] = (mTimeFields[fieldIndex]+60)%60;
            		Logger.d(this, fieldIndex+":"+increment.value()+":"+mTimeFields[fieldIndex]);
            	}
            	else {
            		mTimeFields[fieldIndex] += increment.value() * sign();
            		// The same wrap over 1000: 998 plus 5 is 1003, kept as 3, and 2 minus 5 is -3,
            		// kept as 997.
            		mTimeFields[fieldIndex] = (mTimeFields[fieldIndex]+1000)%1000;
            		Logger.d(this, fieldIndex+":"+increment.value()+":"+mTimeFields[fieldIndex]);
            	}
            	pickerRefresh();
            }
            
            /**
             * Gives the step direction, +1 or -1, supplied by the subclasses below so that plus
             * and minus share all the step and repeat logic.
             */
            protected abstract int sign();
            
            /**
             * A short tap makes exactly one step.
             */
            public void onClick(View v) {
                adjust();
            }
            
            public boolean onLongClick(View v) {
                // The first adjust runs at once, and later ones are scheduled by the runnable
                // itself. Returning true keeps the release from also counting as a click.
                delayedAdjust.run();
                return true;
            }
            
            /**
             * Only ACTION_UP and ACTION_CANCEL are handled. Returning false lets the button still
             * detect clicks and long clicks.
             */
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Removing callbacks when none are pending does nothing, so the release after
                    // a plain tap is harmless.
                    handler.removeCallbacks(delayedAdjust);
                }
                return false;
            }
        }
        
        private final class TimeIncrementListener extends TimeAdjustListener {
            protected int sign() {
                return 1;
            }
        }

        private final class TimeDecrementListener extends TimeAdjustListener {
            protected int sign() {
                return -1;
            }
        }
    }
}
