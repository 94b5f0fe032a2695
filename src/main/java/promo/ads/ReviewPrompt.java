package promo.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import w4.b_2;
import w4.c_2;
import w4.d_2;
import z3.i_2;

public class ReviewPrompt {

    SharedPreferences prefs;
    Context context;

    public ReviewPrompt(Context context) {
        this.context = context;
        prefs = h0.b_2.a(context);
    }

    /**
     * The same-day check compares this string, which follows the device's default time zone.
     */
    private static String todayDate() {
        // 10 symbols
        return new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
    }

    private static void ignoreResult(i_2 task) {
        // do nothing, we don't care if it succeeds or fails
    }

    /**
     * Counters are updated only when request.m() holds. The context must be an Activity for the
     * cast below.
     */
    private void requestReview(final int openDaysCount, int numRequests, c_2 manager, final i_2 request) {
        if (request.m()) {
            b_2 reviewInfo = (b_2) request.j();
            // The interval check in onAppOpened counts open days from this stored value.
            putInt("IARR_LAST_REQUESTED_AT_COUNT", openDaysCount);
            putInt("IARR_NUM_REQUESTS", numRequests + 1);
            i_2 flow = manager.b((Activity)context, reviewInfo);
            flow.c(ReviewPrompt::ignoreResult);
        }
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        // commit writes synchronously, so the value is stored before the next read.
        edit.commit();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Counts distinct calendar days on which the app is opened, not launches.
     */
    public void onAppOpened(final int minOpenDays, final int minOpenDaysPerReview,
                            final int maxReviewRequests, boolean force) {
        final String lastAppOpenDateKey = "IARR_LAST_OPEN_DATE";
        final String openDaysCountKey = "IARR_OPEN_DAYS_COUNT";

        // When the app was already opened today, no need to increment number of app opens
        String lastAppOpenDate = prefs.getString(lastAppOpenDateKey, "");
        String today = todayDate();
        if (lastAppOpenDate.equals(today))
            return;

        // Commit today to preferences as the last app open date
        putString(lastAppOpenDateKey, today);

        // Increment number of times user opened the app on different days
        int openDaysCount = prefs.getInt(openDaysCountKey, 0) + 1;
        putInt(openDaysCountKey, openDaysCount);

        int numRequests = prefs.getInt("IARR_NUM_REQUESTS", 0);
        // Still didn't open enough days to try requesting a review
        if (!force) {
            if (openDaysCount < minOpenDays) {
                return;
            }
            // A limit of 0 or less means no limit.
            if (maxReviewRequests > 0) {
                if (numRequests >= maxReviewRequests) {
                    // Enough review requests have been made
                    return;
                }
            }

            // This is true only on exactly the minOpenDays-th day.
            boolean reachedOpenDaysCount = openDaysCount == minOpenDays;
            // Example with minOpenDaysPerReview 30: after a request on day 3, day 34 qualifies but
            // day 33 does not. A value of 0 or less disables repeat requests.
            boolean intervalPassedSinceLastRequest = (minOpenDaysPerReview > 0) && ((openDaysCount - prefs.getInt("IARR_LAST_REQUESTED_AT_COUNT", 0)) > minOpenDaysPerReview);

            if (!(reachedOpenDaysCount || intervalPassedSinceLastRequest)) {
                // If enough open days haven't passed since the last review request, don't
                // request another one
                return;
            }
        }

        // Get an instance of the review manager
        c_2 reviewManager = d_2.a(context);
        // trigger the in-App review Flow
        i_2 request = reviewManager.a();
        final ReviewPrompt self = this;
        request.c((x) -> self.requestReview(openDaysCount, numRequests, reviewManager, x));
    }

    public void onAppStart() {
        // The first request comes on the 3rd open day, and later ones after more than 30 further
        // open days.
        onAppOpened(3, 30, 3, false);
    }

}
