/*
 * Draws the main screen: a background bitmap scaled to fill the surface, covered by one draggable,
 * tappable sprite per shout item. A ShoutsToSpaceThread built around this view is started in
 * surfaceCreated and joined in surfaceDestroyed. updateShoutItems brings the sprite list in line
 * with freshly downloaded items and may play a notification sound or start vibration. Sprites that
 * drop out of the download are only flagged dead, and the next onDraw prunes them. Touches first
 * pass through a GestureDetector, whose listener picks the sprite to drag; onTouchEvent then moves
 * and releases it.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.EchoItem;
import com.mironia.ss.app.domain.ShoutItem;
import com.mironia.ss.app.service.VibrationService;
import com.mironia.ss.app.ui.EchoSprite;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.ui.ShoutsToSpaceThread;
import com.mironia.ss.app.utils.ImageCropUtil;
import com.mironia.ss.app.utils.Tardis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class MainBackgroundSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Replaced by a new thread in each surfaceCreated, because a Java Thread can be started only
     * once; the one built in initialize keeps the field non-null before the first surface exists.
     */
    private ShoutsToSpaceThread spaceThread;
    private GestureDetector gestureDetector;
    /**
     * Sprite being dragged, or null; LongPressListener sets it on touch down and onTouchEvent
     * clears it on touch up.
     */
    private ShoutSprite movingSprite;
    /**
     * Kept in order of addition, so later entries are drawn last and appear on top, which is why
     * hit tests walk the list backwards; onDraw swaps in a new list each frame.
     */
    private List<ShoutSprite> shoutSpriteList = new ArrayList<>();

    /**
     * Background cropped to the surface size; rebuilt in surfaceCreated and surfaceChanged.
     */
    private Bitmap scaled;

    public MainBackgroundSurface(Context context) {
        super(context);
        initialize(context);
    }

    public MainBackgroundSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MainBackgroundSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        spaceThread = new ShoutsToSpaceThread(this);
        getHolder().addCallback(this);
        gestureDetector = new GestureDetector(context, new LongPressListener());
    }


    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (canvas != null) {
                canvas.drawBitmap(scaled, 0, 0, null);
                // Live sprites are copied into a fresh list that replaces the field, so pruning
                // needs no removal while iterating. If the list changes during the loop,
                // ConcurrentModificationException drops the rest of this frame.
                List<ShoutSprite> aliveList = new ArrayList<>();
                for (ShoutSprite item : shoutSpriteList) {
                    if (item.isAlive()) {
                        aliveList.add(item);
                    }
                }
                for (ShoutSprite sprite : aliveList) {
                    sprite.onDraw(canvas);
                }
                shoutSpriteList = aliveList;
            }
        } catch (ConcurrentModificationException e) {
            // ignore, try again next time
        }
    }

    /**
     * update current list from newly downloaded
     *
     * @param actualItems
     */
    public void updateShoutItems(List<ShoutItem> actualItems) {

        // items to kill
        Iterator<ShoutSprite> shoutSpriteIterator = shoutSpriteList.iterator();
        // First pass: each sprite whose id appears in the new items takes the fresh item, and any
        // sprite whose id is missing is flagged dead for the next onDraw to drop.
        while (shoutSpriteIterator.hasNext()) {
            ShoutSprite sprite = shoutSpriteIterator.next();
            boolean alive = false;
            for (ShoutItem newItem : actualItems) {
                if (sprite.getShoutItem().getId().equals(newItem.getId())) {
                    sprite.setShoutItem(newItem);
                    alive = true;
                    break;
                }
            }
            if (!alive) {
                sprite.setAlive(false);
            }
        }

        // new to add
        boolean addedNewItem = false;
        // Second pass: items matching no sprite get a new one appended. For example, sprites {1,2}
        // and items {2,3} leave sprite 1 flagged dead, update sprite 2, add a sprite for 3 and set
        // addedNewItem.
        for (ShoutItem newItem : actualItems) {
            boolean existed = false;
            for (ShoutSprite sprite : shoutSpriteList) {
                if (newItem.getId().equals(sprite.getShoutItem().getId())) {
                    sprite.setShoutItem(newItem);
                    existed = true;
                    break;
                }
            }
            if (!existed) {
                addedNewItem = true;
                ShoutSprite sprite;

                // EchoItem instances, subclasses included, get an EchoSprite; every other item
                // gets a plain ShoutSprite.
                if (EchoItem.class.isInstance(newItem)) {
                    sprite = new EchoSprite(this, getResources());
                } else {
                    sprite = new ShoutSprite(this, getResources());
                }
                sprite.setShoutItem(newItem);
                shoutSpriteList.add(sprite);
            }
        }
        if (addedNewItem) {
            // The sound and vibration fire once per update that adds at least one sprite, not once
            // per new item, and only when a notification scheme is loaded with new-shout alerts
            // on.
            if (Tardis.getNotificationScheme() != null && Tardis.getNotificationScheme().isOnNewShouts()) {
                // notify
                Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The player is released by the completion listener after playback, or at once in
                // whichever catch branch runs, so it is freed once playback ends or fails.
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(getContext(), defaultRingtoneUri);
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mp.prepare();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });
                    mp.start();
                } catch (IllegalArgumentException e) {
                    Log.d(this.getClass().getName(), e.getMessage(), e);
                    mp.release();
                } catch (SecurityException e) {
                    Log.d(this.getClass().getName(), e.getMessage(), e);
                    mp.release();
                } catch (IllegalStateException e) {
                    Log.d(this.getClass().getName(), e.getMessage(), e);
                    mp.release();
                } catch (IOException e) {
                    Log.d(this.getClass().getName(), e.getMessage(), e);
                    mp.release();
                } catch (Exception e) {
                    Log.d(this.getClass().getName(), e.getMessage(), e);
                    mp.release();
                }
                if (Tardis.getNotificationScheme().isVibration()) {
                    Intent serviceIntent = new Intent(getContext(), VibrationService.class);
                    // VibrationService gets a length of 200 as an extra; this follows the scheme's
                    // vibration flag whether or not the sound played.
                    serviceIntent.putExtra("VIBRATE_LENGTH", 200);
                    getContext().startService(serviceIntent);
                }
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Bitmap original = null;
            // "none" is the BackgroundPreference default meaning no custom image; a custom image
            // that loads as null also falls back to the built-in drawable.
            if (!Tardis.getCustomBackgroundUrl().equals("none")) {
                original = ImageCropUtil.getCustomBackground(Tardis.getCustomBackgroundUrl());
            }
            if (original == null) {
                original = BitmapFactory.decodeResource(getResources(), R.drawable.zadny_plan1);
            }
            scaled = ImageCropUtil.scaleCenterCrop(original, getHeight(), getWidth());
            original.recycle();
            // A fresh thread for each surface, since surfaceDestroyed joined the previous one.
            spaceThread = new ShoutsToSpaceThread(this);
            spaceThread.setRunning(true);
            spaceThread.start();
        } catch (OutOfMemoryError e) {
            // too little memory to load a bitmap - try again next time
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Rebuilds the background for the new size, without the OutOfMemoryError guard of
        // surfaceCreated, then calls redrawValid on each sprite whose selfValid returns false.
        Bitmap original = null;
        if (!Tardis.getCustomBackgroundUrl().equals("none")) {
            original = ImageCropUtil.getCustomBackground(Tardis.getCustomBackgroundUrl());
        }
        if (original == null) {
            original = BitmapFactory.decodeResource(getResources(), R.drawable.zadny_plan1);
        }
        scaled = ImageCropUtil.scaleCenterCrop(original, getHeight(), getWidth());
        original.recycle();

        for (ShoutSprite shoutSprite : shoutSpriteList) {
            if (!shoutSprite.selfValid()) {
                shoutSprite.redrawValid();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // setRunning(false) asks the thread's loop to stop, and join waits for it, retrying after
        // each interruption, so this method returns only once the thread has ended.
        spaceThread.setRunning(false);
        while (retry) {
            try {
                spaceThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector sees each event first, so on touch down onDown can choose the dragged
        // sprite before the move and up checks below run.
        gestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_MOVE && getMovingSprite()  != null) {
            getMovingSprite().setXY(event.getX(), event.getY());
        }
        if (event.getAction() == MotionEvent.ACTION_UP && getMovingSprite() != null) {
            getMovingSprite().setMoving(false);
            setMovingSprite(null);
        }

        super.onTouchEvent(event);
        // Returning true always claims the gesture, which is needed to keep receiving the MOVE and
        // UP events that drag and release the sprite.
        return true;
    }


    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent e) {
            // Walking from the end finds the topmost sprite under the finger, and only that one is
            // grabbed.
            for (int i = (shoutSpriteList.size() - 1); i >= 0; i--) {
                final ShoutSprite sprite = shoutSpriteList.get(i);
                if (sprite.isCollition(e.getX(), e.getY())) {
                    setMovingSprite(sprite);
                    sprite.setMoving(true);
                    break;
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Unlike onDown, this does not stop at the first hit: every sprite under the tap gets
            // performClick, topmost first. The detector reports it only once a double tap is ruled
            // out.
            for (int i = (shoutSpriteList.size() - 1); i >= 0; i--) {
                final ShoutSprite sprite = shoutSpriteList.get(i);
                if (sprite.isCollition(motionEvent.getX(), motionEvent.getY())) {
                    sprite.performClick();
                }
            }
            return false;
        }

    }

    public ShoutSprite getMovingSprite() {
        return movingSprite;
    }

    public void setMovingSprite(ShoutSprite movingSprite) {
        this.movingSprite = movingSprite;
    }
}
