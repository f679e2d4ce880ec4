package dradeno.lock.screen.rose.utils;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The item animator of the shape rows.
 */
public class PinItemAnimator extends DefaultItemAnimator {
}
