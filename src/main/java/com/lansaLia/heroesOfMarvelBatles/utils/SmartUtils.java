/*
 * Wraps Unity Ads: init starts the SDK with the given activity, and each show method displays an
 * ad only when its checks pass and an ad is ready. The time of the last allowed ad is one static
 * field shared by all three show methods, so an ad from any of them delays the next from the
 * others.
 */
package com.lansaLia.heroesOfMarvelBatles.utils;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.UnityAds;

import java.util.Random;

public class SmartUtils {

    private static final String UNITY_GAME_ID               = "YOUR_UNITY_GAME_ID";

    private static final long BETWEEN_DURATION_LONG_UNITY   = 90000;
    private static final long BETWEEN_DURATION_NORMAL_UNITY = 70000;

    private enum Duration {NORMAL, LONG}

    /**
     * Minus one means no ad has been allowed yet, so the first check passes and records the time.
     */
    private static long oldShow = -1;

    public static void init(Context context) {

        initAds(context);
    }

    public static void initAds( Context context )
    {
        initUnity( context );
    }

    private static void initUnity(Context context)
    {
        // The cast needs the context to be an Activity.
        UnityAds.initialize( (Activity)context, UNITY_GAME_ID, null );
    }

    /**
     * Example: with an ad allowed at time 0, a NORMAL check at 69,999 ms fails, and one at 70,000
     * ms passes and moves oldShow to that time.
     */
    private static boolean unityEnable(Duration duration){

        if(oldShow == -1){

            oldShow = System.currentTimeMillis();

            return true;

        }else{

            long duracao = duration == Duration.NORMAL ? BETWEEN_DURATION_NORMAL_UNITY : BETWEEN_DURATION_LONG_UNITY;

            boolean enable = System.currentTimeMillis() - oldShow >= duracao;

            if( enable ) oldShow = System.currentTimeMillis();

            return enable;
        }
    }



    public static void showAds( Context context ){

        // The gap is checked last, so it is used up only when the 5-in-100 roll (values 95 to 99)
        // passes and an ad is ready.
        if( (new Random()).nextInt(100) > 94 && UnityAds.isReady() && unityEnable( Duration.LONG ) ){

            oldShow = System.currentTimeMillis();

            UnityAds.show((Activity) context);
        }
    }

    public static void showAdsBoolean( Context context ){

        // About half of calls pass the coin flip; the gap is checked last, so it is used up only
        // when an ad is ready.
        if( new Random().nextBoolean() && UnityAds.isReady() && unityEnable( Duration.NORMAL ) ){

            UnityAds.show((Activity) context);
        }
    }

    public static void forceShowAds(Context context){

        // No random roll here, so any ready ad shows once the normal gap has passed.
        if(UnityAds.isReady() && unityEnable(Duration.NORMAL))
            UnityAds.show((Activity) context);
    }

}
