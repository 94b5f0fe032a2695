package promo.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewPrompt {

    SharedPreferences prefs;
    Context context;

    public ReviewPrompt(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The same-day check compares this string, which follows the device's default time zone.
     */
    private static String todayDate() {
        // 10 symbols
        return new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
    }

    private static void ignoreResult(Task<Void> task) {
        // do nothing, we don't care if it succeeds or fails
    }

    /**
     * Counters are updated only when request.isSuccessful() holds. The context must be an
     * Activity for the cast below.
     */
    private void requestReview(final int openDaysCount, int numRequests, ReviewManager manager, final Task<ReviewInfo> request) {
        if (request.isSuccessful()) {
            ReviewInfo reviewInfo = request.getResult();
            // The interval check in onAppOpened counts open days from this stored value.
            putInt("IARR_LAST_REQUESTED_AT_COUNT", openDaysCount);
            putInt("IARR_NUM_REQUESTS", numRequests + 1);
            Task<Void> flow = manager.launchReviewFlow((Activity)context, reviewInfo);
            flow.addOnCompleteListener(ReviewPrompt::ignoreResult);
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
        ReviewManager reviewManager = ReviewManagerFactory.create(context);
        // trigger the in-App review Flow
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> requestReview(openDaysCount, numRequests, reviewManager, task));
    }

    public void onAppStart() {
        // The first request comes on the 3rd open day, and later ones after more than 30 further
        // open days.
        onAppOpened(3, 30, 3, false);
    }

}
