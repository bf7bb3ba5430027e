/*
 * Draws a two-octave keyboard of 14 white and 10 black keys and reports touched keys to a
 * NoteListener by note name. onSizeChanged builds the key rectangles for the view's size, and
 * updateKeysNotes names them from the current scale number. onTouchEvent marks the keys under each
 * pointer as down and fires playNote at most once per debounce window for each key. It also
 * schedules delayed releases, which redraw the view through the Handler. onDraw paints the white
 * keys, then the divider lines, then the black keys, so the black keys lie on top.
 */
package com.sybeto.busybaby.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.sybeto.busybaby.R;
import com.sybeto.busybaby.models.Key;

import java.util.ArrayList;
import java.util.HashMap;

public class PianoView extends View {
    public static final int NB = 14;
    /**
     * Both maps take an index within one octave. blackNotes gives the letter whose sharp each
     * black key plays.
     */
    public static final SparseArray<String> whiteNotes = new SparseArray();
    public static final SparseArray<String> blackNotes = new SparseArray();
    /**
     * A key held down replays no sooner than this many milliseconds after it last played.
     */
    private static final Long DEBOUNCE_MILLIS = 275L;
    private Paint white, black, orange;
    private int height;
    private int keyWidth;
    private ArrayList<Key> whites = new ArrayList();
    private ArrayList<Key> blacks = new ArrayList();
    /**
     * Maps each Key to the time at which it may play again. Key does not override equals, so
     * entries are matched by the key object itself.
     */
    private HashMap<Key, Long> debounceMap;
    private NoteListener mNoteListener = null;
    private int scale = 3;

    /**
     * Every message, whatever it holds, just triggers a redraw.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    static {
        whiteNotes.put(0, "C");
        whiteNotes.put(1, "D");
        whiteNotes.put(2, "E");
        whiteNotes.put(3, "F");
        whiteNotes.put(4, "G");
        whiteNotes.put(5, "A");
        whiteNotes.put(6, "B");
        blackNotes.put(0, "C");
        blackNotes.put(1, "D");
        blackNotes.put(2, "F");
        blackNotes.put(3, "G");
        blackNotes.put(4, "A");

    }

    public PianoView(Context context) {
        super(context);
        init(null, 0);
    }

    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PianoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The attribute array is obtained and then recycled without any values being read.
        final TypedArray b = getContext().obtainStyledAttributes(attrs, R.styleable.PianoView, defStyle, 0);
        black = new Paint();
        black.setColor(Color.BLACK);
        white = new Paint();
        white.setColor(Color.WHITE);
        white.setStyle(Paint.Style.FILL);
        orange = new Paint();
        orange.setColor(getResources().getColor(R.color.colorPrimaryLight));
        orange.setStyle(Paint.Style.FILL);
        b.recycle();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Old keys are discarded on every resize, so their debounce entries are cleared too.
        debounceMap = new HashMap();
        // Rebuild the keys for the new size
        whites.clear();
        blacks.clear();
        // Integer division can leave spare pixels, and these go to the last white key. For
        // example, w=1000 gives keyWidth 71, and the last key spans 923 to 1000.
        this.keyWidth = w / NB;
        this.height = h;

        for (int i = 0; i < NB; ++i) {
            int left = i * keyWidth;
            int right = left + keyWidth;
            if (i == NB - 1) {
                right = w;
            }
            RectF rectF = new RectF(left, 0, right, h);
            whites.add(new Key(rectF, null));
            // White keys 0, 3, 7 and 10 (each C and F) have no black key on their left edge.
            if (i == 0 || i == 3 || i == 7 || i == 10) {
                continue;
            }
            // The black key straddles the line between white keys i-1 and i, running from (i-0.25)
            // to (i+0.25) key widths and covering 67% of the height. For example, with keyWidth 71
            // and i=1 it spans 53.25 to 88.75.
            RectF rrect = new RectF((i - 1) * keyWidth + (keyWidth * 0.5f) + (keyWidth * .25f), 0, i * keyWidth + (keyWidth * .25f), h * .67f);
            blacks.add(new Key(rrect, null));
        }

        updateKeysNotes();
    }

    private void updateKeysNotes() {
        for (int i = 0; i < whites.size(); ++i) {
            // The first seven white keys use the current scale and the next seven use scale+1.
            // With scale 3 this gives C3 to B3, then C4 to B4.
            if (i < 7) {
                whites.get(i).note = whiteNotes.get(i % 7) + scale;
            } else {
                whites.get(i).note = whiteNotes.get(i % 7) + (scale+1);
            }

        }

        for (int i = 0; i < blacks.size(); ++i) {
            // There are five black keys per octave, named as letter, octave, then "#". With scale
            // 3 they run C3# to A3#, then C4# to A4#.
            if (i < 5) {
                blacks.get(i).note = blackNotes.get(i%5) + scale + "#";
            } else {
                blacks.get(i).note = blackNotes.get(i%5) + (scale+1) + "#";
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Key key : whites) {
            canvas.drawRect(key.rect, key.down ? orange : white);
        }
        // The dividers are drawn before the black keys so that the black keys cover them.
        for (int i = 1; i < NB; ++i) {
            canvas.drawLine(i * keyWidth, 0, i * keyWidth, height, black);
        }
        for (Key key : blacks) {
            canvas.drawRect(key.rect, key.down ? orange : black);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        // UP, POINTER_UP and CANCEL leave this false, which lifts the keys under the pointers.
        boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_POINTER_DOWN;

        for (int i = 0; i < event.getPointerCount(); ++i) {
            // Black keys are tested first because they overlap the top of the white keys.
            Key key = keyForCoords(event.getX(i), event.getY(i));
            if (key != null) {
                // When one finger of several lifts, only its key goes up.
                key.down = down || (action == MotionEvent.ACTION_POINTER_UP && i != event.getActionIndex());
            }
        }
        // Every key is checked, not just the ones touched, because keys not under any pointer keep
        // their earlier down state.
        ArrayList<Key> allKeys = new ArrayList(whites);
        allKeys.addAll(blacks);
        for (Key key : allKeys) {
            if (key.down) {
                Long lastTime = debounceMap.get(key);
                // For example, a key pressed at 1000 ms may play again from 1275 ms. A move event
                // at 1100 ms only schedules a release, and a later event after 1275 ms with the
                // key still down plays it again.
                if (lastTime == null || lastTime < SystemClock.uptimeMillis()) {
                    debounceMap.put(key, SystemClock.uptimeMillis() + DEBOUNCE_MILLIS);

                    if (mNoteListener != null) {
                        mNoteListener.playNote(key.note);
                    }

                    invalidate();
                } else {
                    /* Simulate slower button release */
                    releaseKey(key);
                    continue;
                }
            } else /* Process negative edge of a keypress (release) */ {
                // Each touch event posts one delayed release for every key that is not down.
                releaseKey(key);
            }
        }

        return true;
    }

    private void releaseKey(Key k) {
        // The delay keeps the pressed colour visible briefly after the key is released.
        int delay = 200; // in ms
        // Use the Handler to delay sending the message.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                k.down = false; // "Release" the keystroke
                // This runs after the key is cleared, so the redraw shows it lifted.
                handler.sendEmptyMessage(0);
            }
        }, delay);
    }

    private Key keyForCoords(float x, float y) {
        for (Key key : blacks) {
            if (key.rect.contains(x, y)) {
                return key;
            }
        }

        for (Key key : whites) {
            if (key.rect.contains(x, y)) {
                return key;
            }
        }

        return null;
    }

    public void setScale(int scale) {
        // Out-of-range values fall back to 2, not to the starting value of 3.
        if (scale >= 1 && scale <= 4) {
            this.scale = scale;
        } else {
            this.scale = 2;
        }

        // Existing keys are renamed at once. Before the first layout the lists are empty, and
        // onSizeChanged applies the names later.
        updateKeysNotes();
    }

    public void setNoteListener(NoteListener listener) {
        this.mNoteListener = listener;
    }

    public interface NoteListener {
        /**
         * Receives names such as "E4" or "C3#", or null before the keys are named.
         */
        public void playNote(String noteName);
    }

}
