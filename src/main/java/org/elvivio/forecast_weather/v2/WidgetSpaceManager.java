/*
 * Tracks the widget's remaining vertical space as a running budget. The constructor subtracts the
 * title bar and a fixed bottom margin, addDay and addEvent deduct sizes, and the checks test
 * whether more content still fits without the total going negative.
 */
package org.elvivio.forecast_weather.v2;

/**
 * Keep track of used space in the widget, tell if we can add more days/events
 */
public class WidgetSpaceManager {

    private static final boolean LOGD = false;

    private static final String TAG = "WidgetSpaceManager";

    private static final int BOTTOM_MARGIN = 4;

    private int spaceLeft = 1000;
    private int eventHeigh = 0;
    private int dayBarHeigh = 0;

    public WidgetSpaceManager(int totalHeigh, int titleBarHeigh, int dayBarHeigh_p, int eventHeigh_p) {
        spaceLeft = totalHeigh - titleBarHeigh - BOTTOM_MARGIN;
        dayBarHeigh = dayBarHeigh_p;
        eventHeigh = eventHeigh_p;
    }

    public void addEvent() {
        spaceLeft -= eventHeigh;
    }

    public void addEvent(int heigh) {
        spaceLeft -= heigh;
    }

    public void addDay() {
        spaceLeft -= dayBarHeigh;
    }

    public boolean isSpaceLeftForNewDay() {
        // Requires room for the day bar and one default event together. With 40 left, a bar of 15
        // and an event of 20 leaves 5, so the result is true; 30 left gives -5 and false.
        int testSpaceLeft = spaceLeft - dayBarHeigh - eventHeigh;
        boolean isTestSpaceLeftOk = testSpaceLeft >= 0;

        if (!isTestSpaceLeftOk) return false;

        return true;
    }

    public boolean isSpaceLeftForNewEvent() {
        int testSpaceLeft = spaceLeft - eventHeigh;
        boolean isTestSpaceLeftOk = testSpaceLeft >= 0;

        if (!isTestSpaceLeftOk) return false;

        return true;
    }

    public int getSpaceLeft() {
        return spaceLeft;
    }
}
