package diary.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import java.util.Locale;

public class TextUtils {
    /**
     * Marks every occurrence of the query in the text, ignoring case. A null or empty query marks
     * nothing; a null text gives an empty result.
     */
    public static CharSequence getHighlightedText(String text, String query) {
        if (text == null) return "";
        SpannableString spannable = new SpannableString(text);
        if (query == null || query.trim().isEmpty()) return spannable;
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerQuery = query.trim().toLowerCase(Locale.getDefault());
        for (int start = lowerText.indexOf(lowerQuery); start >= 0;
             start = lowerText.indexOf(lowerQuery, start + lowerQuery.length())) {
            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), start, start + lowerQuery.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
