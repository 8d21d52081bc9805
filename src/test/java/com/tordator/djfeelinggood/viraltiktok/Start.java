/*
 * Launches the player screen class named by the "screen" system property under Robolectric through
 * Host. It then waits until a RecyclerView somewhere in the screen's window has at least one
 * child, and prints the text of every TextView inside those children. The grid is searched
 * repeatedly inside the readiness check, then once more to read its children. Host.start comes
 * before launch, and Host.stop runs after printing.
 */
package com.tordator.djfeelinggood.viraltiktok;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The start example (not a test, so a plain "mvn test" skips it): launches one player screen
 * under Robolectric, with the host helper doing Android's part, and prints the track titles its
 * grid shows. Run: mvn -q test -Dtest=Start -Dscreen=Audioplayer_1584978104_7e036a861f
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        final String screen = System.getProperty("screen", "Audioplayer_1584978104_1a47f84f23");
        Host.start();
        // The property holds only the simple class name and this class's package is prepended, so
        // the screen must sit in the same package and extend Activity, or asSubclass throws
        // ClassCastException.
        final Activity activity = Host.launch(Class.forName(Start.class.getPackage().getName() + "." + screen).asSubclass(Activity.class));
        final BooleanSupplier shown = new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                final RecyclerView grid = findGrid(activity.getWindow().getDecorView());
                return grid != null && grid.getChildCount() > 0;
            }
        };
        // Host.runUntil polls the supplier with a limit of 10000; a false result means no grid
        // with children appeared, so the run fails and names the screen.
        if (!Host.runUntil(shown, 10000)) {
            throw new AssertionError(screen + " shows no tracks");
        }
        // The supplier's grid is local to it, so it is found again here; once the check has
        // passed, this cannot be null.
        final RecyclerView grid = findGrid(activity.getWindow().getDecorView());
        for (int i = 0; i < grid.getChildCount(); i++) {
            printTexts(grid.getChildAt(i));
        }
        Host.stop();
    }

    /**
     * Depth-first, pre-order search that returns the first RecyclerView met, or null if the tree
     * has none.
     */
    private static RecyclerView findGrid(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final RecyclerView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /**
     * Prints each TextView's text on its own line, in tree order; other views that are not groups
     * print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
