/*
 * Hosts a framework preference hierarchy in a fragment by driving a PreferenceManager almost
 * entirely through reflection. onCreate builds the manager and routes its tree clicks to
 * onPreferenceTreeClick through a dynamic proxy. setPreferenceScreen or addPreferencesFromResource
 * hand the manager a screen, which is bound to the ListView either directly in onActivityCreated
 * or, after that has run, through a queued handler message. Stop, destroy and activity-result
 * callbacks are forwarded to the manager, and every reflective call goes through callManager,
 * which yields null when the manager is missing or the call throws.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import ru.pelnetia.app4pda.fragments.base.BaseFragment;

/**
 * Shows a tree of framework preferences (android.preference.*) in a ListView, on the app's
 * BaseFragment. The PreferenceManager members that drive a preference screen are not public, so
 * they are reached by reflection.
 */
public abstract class PreferenceFragment extends BaseFragment {

    private static final String TAG = "PreferenceFragment";
    /**
     * Passed to the manager's constructor as its first request code.
     */
    private static final int FIRST_REQUEST_CODE = 100;
    private static final int MSG_BIND_PREFERENCES = 1;

    private PreferenceManager mPreferenceManager;
    private ListView mList;
    /**
     * Set once a screen is accepted, so that onActivityCreated knows whether to bind.
     */
    private boolean mHavePrefs;
    /**
     * Becomes true after the list exists; from then on new screens are bound through the handler
     * instead of by onActivityCreated.
     */
    private boolean mInitDone;

    /**
     * Binding is deferred through this handler so that repeated setPreferenceScreen calls after
     * setup collapse into one bind.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If construction fails, mPreferenceManager stays null and later manager calls return
            // null or do nothing.
            Constructor<PreferenceManager> c = PreferenceManager.class
                    .getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "PreferenceManager", e);
        }
        // Clicks on a preference reach onPreferenceTreeClick through the manager's tree listener.
        try {
            Class<?> listenerClass = Class.forName(
                    "android.preference.PreferenceManager$OnPreferenceTreeClickListener");
            // The listener interface is reached by name, so the proxy implements it without
            // compiling against it.
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if ("onPreferenceTreeClick".equals(method.getName())) {
                                return onPreferenceTreeClick((PreferenceScreen) args[0], (Preference) args[1]);
                            } else if ("equals".equals(method.getName())) {
                                // Identity equality and hash keep the proxy usable as a listener
                                // key; any other method, such as toString, gets TAG.
                                return proxy == args[0];
                            } else if ("hashCode".equals(method.getName())) {
                                return System.identityHashCode(proxy);
                            }
                            return TAG;
                        }
                    });
            callManager("setOnPreferenceTreeClickListener", new Class<?>[]{listenerClass}, listener);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "OnPreferenceTreeClickListener", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is found by android.R.id.list, the id that onCreateView gives the ListView it
        // builds.
        mList = (ListView) mFragmentView.findViewById(android.R.id.list);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        callManager("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        mList = null;
        // Drops a queued bind so that it can't run after the list reference is cleared.
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callManager("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        // A null result from a failed reflective call counts as not accepted, so nothing is marked
        // or bound.
        if (Boolean.TRUE.equals(callManager("setPreferences",
                new Class<?>[]{PreferenceScreen.class}, preferenceScreen)) && preferenceScreen != null) {
            mHavePrefs = true;
            // Before onActivityCreated, only mHavePrefs is set; if a bind is already queued, no
            // second one is added.
            if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
                mHandler.sendEmptyMessage(MSG_BIND_PREFERENCES);
            }
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // Inflates into the current screen as the root, so a second resource adds to the existing
        // preferences.
        setPreferenceScreen((PreferenceScreen) callManager("inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        // Returns null when the manager could not be built.
        return mPreferenceManager == null ? null : mPreferenceManager.findPreference(key);
    }

    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The list is null before onActivityCreated and after onDestroyView, so binding is skipped
        // then.
        if (preferenceScreen != null && mList != null) {
            preferenceScreen.bind(mList);
        }
    }

    /**
     * Calls a PreferenceManager member that the SDK does not publish. Returns null when the call
     * fails.
     */
    private Object callManager(String name, Class<?>[] types, Object... args) {
        if (mPreferenceManager == null) {
            return null;
        }
        try {
            // Looks the member up on each call by name and exact parameter types; a mismatch lands
            // in the catch and yields null.
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            Log.e(TAG, name, e);
            return null;
        }
    }
}
