package diary.plus.plus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import diary.R;
import diary.activities.MyBaseActivity;

/**
 * Sharing (the app, an entry, a PIN or pattern backup picture) and rating the app in the store.
 */
public class RateShareHelper {
    private static String storeLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private static void share(Context context, Intent send) {
        // The share sheet puts the app in the background: no relock for it.
        MyBaseActivity.ShareIsActive = true;
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share));
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Recommends the app with a link to its store page. */
    public static void shareDiary(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.i_would_like_to_recommend) + "\n" + storeLink(context));
        share(context, send);
    }

    /** Shares one entry as text: title, date, text. */
    public static void shareDiaryEntry(Activity activity, String title, String details, String dateTime) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, title + "\n" + dateTime + "\n\n" + details + "\n\n"
                + activity.getString(R.string.shared_using) + " " + activity.getString(R.string.app_name));
        share(activity, send);
    }

    /** Shares the picture of a new PIN or (isPattern) pattern, to keep it somewhere safe. */
    public static void shareImage(Activity activity, Uri imageUri, boolean isPattern) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, imageUri);
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(isPattern ? R.string.your_new_unlock_pattern : R.string.your_new_unlock_pin));
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.tend_to_forget_n_store_your_unlock_credentials));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share(activity, send);
    }

    /** Opens the app's store page (the store app, else the web page). */
    public static void rateTheApp(Activity activity) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(market);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(activity))));
        }
    }
}
