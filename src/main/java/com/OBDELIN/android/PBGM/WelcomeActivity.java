/*
 * Splash screen that plays the welcome_anim frame animation, extended by one extra frame shown for
 * 3000 ms. With a valid meter ID, that frame is the drawable named welcome2_ followed by the ID
 * padded to three digits, found by reflection over ResourceIds.Drawable. If that drawable is not
 * found, or the ID is not valid, welcome2_255 is used instead. On resume the animation is started,
 * and the main-screen task is posted 4000 ms later through a Handler.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.OBDELIN.android.SmartPBGM.R;

import java.lang.reflect.Field;
import java.text.NumberFormat;

public class WelcomeActivity extends Activity {
    private ImageView welcomeImage;

     AnimationDrawable welcomeAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        welcomeImage = (ImageView) findViewById(R.id.welcome);

        welcomeImage.setImageResource(R.drawable.welcome_anim);

        // The cast assumes that welcome_anim is an animation-list drawable, so that frames can be
        // appended to it.
        welcomeAnimation = (AnimationDrawable) welcomeImage.getDrawable();

        Drawable addFrame;

        int addFrameId;

        if (PbgmApp.appSettings.isMeterIdValid()) {
            NumberFormat nf = NumberFormat.getInstance();
            String resourceId = "welcome2_";

            // Pads to at least three digits; for example, meter ID 7 gives welcome2_007.
            nf.setMinimumIntegerDigits(3);
            resourceId += nf.format(PbgmApp.appSettings.getMeterId());

            addFrameId = getResourceIdByName(resourceId, ResourceIds.Drawable.class);
            if (addFrameId == -1)
            	addFrameId = R.drawable.welcome2_255;
            
            addFrame = getResources().getDrawable(addFrameId);
        }
        else {
            addFrameId = R.drawable.welcome2_255;

            addFrame = getResources().getDrawable(addFrameId);
        }

        welcomeAnimation.addFrame(addFrame, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Handler myHandler = new Handler();

        myHandler.post(new StartAnimationTask(this));

        myHandler.postDelayed(new StartMainTask(this), 4000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the frame animation whenever the screen leaves the foreground.
        welcomeAnimation.stop();
    }

    /**
     * Reads a static int field named resourceName from class c. The object passed to getInt is
     * ignored for static fields. Any failure, such as a missing field, is printed and returns -1.
     */
    public static int getResourceIdByName(String resourceName, Class<?> c) {
        int id = -1;

        try {
            Field idField = c.getDeclaredField(resourceName);

            id = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }
}
