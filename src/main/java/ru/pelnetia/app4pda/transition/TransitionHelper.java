/*
 * Animates layout changes under a view. The static block builds a single transition set once, when
 * the class loads: outgoing views fade and slide toward the bottom, and incoming views fade and
 * slide in from the top, all over 120 ms. beginTransition asks TransitionManager to animate the
 * next changes under the given root with that set, and does nothing when the enabled flag is
 * false.
 */
package ru.pelnetia.app4pda.transition;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.transition.Visibility;
import android.view.Gravity;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TransitionHelper {
    private static boolean enabled = true;
    private static Transition transition;

    static {
        if (enabled) {
            Slide slideOut = new Slide(Gravity.BOTTOM);
            slideOut.setMode(Visibility.MODE_OUT);
            Slide slideIn = new Slide(Gravity.TOP);
            slideIn.setMode(Visibility.MODE_IN);

            Transition exit = new TransitionSet()
                    .addTransition(new Fade(Fade.OUT))
                    .addTransition(slideOut)
            ;

            Transition enter = new TransitionSet()
                    .addTransition(new Fade(Fade.IN))
                    .addTransition(slideIn)
            ;

            // setDuration on the outer set is passed down to every child transition, so both the
            // exit and the enter parts run 120 ms.
            transition = new TransitionSet().addTransition(exit).addTransition(enter).setDuration(120);
        } else {
            transition = null;
        }
    }

    public static void beginTransition(ViewGroup sceneRoot) {
        if (enabled) {
            // Changes made to sceneRoot's descendants after this call, up to the next layout pass,
            // are animated with the shared transition.
            TransitionManager.beginDelayedTransition(sceneRoot, transition);
        }
    }

}
