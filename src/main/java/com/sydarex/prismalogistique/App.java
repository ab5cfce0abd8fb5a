/*
 * Application subclass that, from process start, keeps a static application context and a weak
 * reference to the activity currently in the foreground, updated by lifecycle callbacks registered
 * in onCreate. Other code reads both through the static getters, and
 * SessionManager.clearAuthentication is called once per process start.
 */
package com.sydarex.prismalogistique;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sydarex.prismalogistique.others.SessionManager;

import java.lang.ref.WeakReference;

public class App extends Application
{
    private static Context context ;

    /**
     * Weak so the held activity can still be garbage-collected; starts empty so the getter yields
     * null until the first resume.
     */
    private static WeakReference<Activity> activiteCourante = new  WeakReference<Activity>(null);

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned first in onCreate; until then getAppContext returns null.
        App.context = getApplicationContext();
        suivreActiviteCourante( ) ;
        SessionManager.clearAuthentication(this);
    }

    public static Context  getAppContext()
    {
        return App.context ;
    }

    public static Activity getActiviteCourante( )
    {
        // Null when no activity is resumed or the referenced one was collected.
        return activiteCourante.get() ;
    }

    private void suivreActiviteCourante ( )
    {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void  onActivityPaused(  Activity activity )
            {
                // Identity check clears only when the paused activity is the tracked one, so a
                // pause arriving after another activity resumed leaves that newer activity in
                // place.
                if ( activiteCourante.get( ) == activity )
                {
                    activiteCourante= new WeakReference<>(null);
                }
            }

            @Override
            public void  onActivityResumed(  Activity activity )
            {
                // Every resume replaces the reference, so the latest resumed activity wins.
                activiteCourante= new WeakReference< Activity >( activity );
            }

            @Override
            public void  onActivityCreated(  Activity activity,  Bundle savedInstanceState){}

            @Override
            public void  onActivityDestroyed(  Activity activity){}

            @Override
            public void  onActivitySaveInstanceState(  Activity activity,  Bundle outState){}

            @Override
            public void  onActivityStarted( Activity activity){}

            @Override
            public void  onActivityStopped( Activity activity){}
        });
    }
}
